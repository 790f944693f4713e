/*
 * Stand-in for an AdColony reward: a() tells whether it was earned.
 */
package com.jirbo.adcolony;

public class k
{
	private final boolean success;

	k(boolean success)
	{
		this.success = success;
	}

	public boolean a()
	{
		return success;
	}
}
