/*
 * Stand-in for a Facebook Audience Network error.
 */
package com.facebook.ads;

public class AdError
{
	private final String errorMessage;

	public AdError(int errorCode, String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
}
