/*
 * One color read from JSON keys r, g, b and a; red, green and blue are fractions scaled to 0-255
 * ints.
 */
package com.bridano.sdkandroid.core;

import java.io.Serializable;

public class ColorArray implements Serializable {
	@com.google.gson.annotations.SerializedName("r")
	private double red;

	@com.google.gson.annotations.SerializedName("g")
	private double green;

	@com.google.gson.annotations.SerializedName("b")
	private double blue;

	@com.google.gson.annotations.SerializedName("a")
	private float alpha;

	/**
	 * Truncates rather than rounds, so 0.5 gives 127.
	 */
	public int getRed() {
		return ((int) (red * 255));
	}

	public int getGreen() {
		return ((int) (green * 255));
	}

	public int getBlue() {
		return ((int) (blue * 255));
	}

	public float getAlpha() {
		return alpha;
	}

	/**
	 * A -1 in any channel marks the color as unset.
	 */
	public boolean isValid() {
		return (alpha != -1 && red != -1 && green != -1 && blue != -1);
	}
}
