/*
 * Stand-in for an AdColony ad: a() tells whether it was not shown.
 */
package com.jirbo.adcolony;

public class AdColonyAd
{
	boolean shown = false;

	public boolean a()
	{
		return !shown;
	}
}
