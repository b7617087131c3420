// Stand-in for the old AdMob SDK's ad sizes (com.google.ads.AdSize); only the banner is used.
package com.google.ads;

public class AdSize {

	/** 320x50 dp, the standard banner. */
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** The width in dp. */
	public int getWidth() {
		return width;
	}

	/** The height in dp. */
	public int getHeight() {
		return height;
	}
}
