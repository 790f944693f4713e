/*
 * Groups a button's colors by part, background, title and border, each a ButtonArray of per-state
 * colors read from JSON keys of those names.
 */
package com.bridano.sdkandroid.core;

import java.io.Serializable;

public class ColorButtonArray implements Serializable {
	@com.google.gson.annotations.SerializedName("background")
	private ButtonArray background;

	@com.google.gson.annotations.SerializedName("title")
	private ButtonArray title;

	@com.google.gson.annotations.SerializedName("border")
	private ButtonArray border;

	public ButtonArray getTitle() {
		return title;
	}

	public ButtonArray getBackground() {
		return background;
	}
}
