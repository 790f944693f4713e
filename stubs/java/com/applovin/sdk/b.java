/*
 * Stand-in for AppLovin's ad click listener.
 */
package com.applovin.sdk;

public interface b
{
	void a(a ad);
}
