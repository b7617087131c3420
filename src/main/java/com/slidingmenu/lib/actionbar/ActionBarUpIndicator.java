/*
 * Wraps reading and changing an activity's action bar up indicator: its theme drawable, a
 * replacement drawable, home-as-up state and content description.
 */
package com.slidingmenu.lib.actionbar;

import android.app.Activity;
import android.graphics.drawable.Drawable;

public interface ActionBarUpIndicator {
    Drawable getThemeUpIndicator(Activity activity);
    void setDrawable(Activity activity,Drawable drawable);
    void setDisplayHomeAsUpEnabled(Activity activity,boolean enbled);
    void setContentDescription(Activity activity,int resId);
}
