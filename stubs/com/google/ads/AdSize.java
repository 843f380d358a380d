// Plain stand-in for the legacy Google AdMob SDK (com.google.ads), which can't be had: only the
// members this project calls.
package com.google.ads;

/**
 * A banner size in density-independent pixels.
 */
public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);

	private final int width;

	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
