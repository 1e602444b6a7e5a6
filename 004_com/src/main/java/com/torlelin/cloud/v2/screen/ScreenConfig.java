/*
 * Frame geometry read from each screen header. Gson builds it through the implicit no-argument
 * constructor, so orientation stays -1 and rate stays 1 when the header omits those fields.
 */
package com.torlelin.cloud.v2.screen;

public class ScreenConfig {

	private int width;
	private int height;
	private int orientation = -1;
	private double rate = 1;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getOrientation() {
		return orientation;
	}

	public double getRate() {
		return rate;
	}

	@Override
	public String toString() {
		return "ScreenConfig [width=" + width + ", height=" + height + ", orientation=" + orientation + ", rate="
				+ rate + "]";
	}

}
