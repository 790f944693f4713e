/*
 * Stand-in for Facebook's access token (Facebook sign-in is an outside service, not rebuilt here).
 * The run sets the current token, as a login would.
 */
package com.facebook;

public class AccessToken
{
	private static AccessToken currentAccessToken = null;

	private final String token;

	public AccessToken(String token)
	{
		this.token = token;
	}

	public static AccessToken getCurrentAccessToken()
	{
		return currentAccessToken;
	}

	public static void setCurrentAccessToken(AccessToken accessToken)
	{
		currentAccessToken = accessToken;
	}
}
