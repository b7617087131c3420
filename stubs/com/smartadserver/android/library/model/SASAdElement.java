// Stand-in for the SmartAdServer SDK's ad description (com.smartadserver.android.library.model.SASAdElement).
// No ad is ever served here, so it carries nothing.
package com.smartadserver.android.library.model;

public class SASAdElement {
}
