// Stand-in for the old AdMob SDK's ad sizes (com.google.ads.AdSize); only the banner is used.
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
