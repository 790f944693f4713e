/*
 * Stand-in for IronSource's error, with its message (b()).
 */
package com.ironsource.mediationsdk.logger;

public class b
{
	private final String message;

	public b(String message)
	{
		this.message = message;
	}

	public String b()
	{
		return message;
	}
}
