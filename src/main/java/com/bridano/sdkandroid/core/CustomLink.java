/*
 * An extra link with a title and URL read from JSON; Campaign keeps an array of them as
 * customActivities.
 */
package com.bridano.sdkandroid.core;

import java.io.Serializable;

public class CustomLink implements Serializable {
	@com.google.gson.annotations.SerializedName("title")
	private String title;

	@com.google.gson.annotations.SerializedName("url")
	private String url;

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
