/*
 * Holds one button part's colors per state; the JSON key default is read into def and exposed
 * through getDefault.
 */
package com.bridano.sdkandroid.core;

import java.io.Serializable;

public class ButtonArray implements Serializable {
	@com.google.gson.annotations.SerializedName("default")
	private ColorArray def;

	private ColorArray highlighted;
	private ColorArray disabled;

	public ColorArray getDefault() {
		return def;
	}
}
