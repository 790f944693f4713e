/*
 * Stand-in for Vungle's ad configuration.
 */
package com.vungle.publisher;

public class AdConfig
{
	boolean incentivized = false;

	public void setIncentivized(boolean incentivized)
	{
		this.incentivized = incentivized;
	}
}
