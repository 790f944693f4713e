/*
 * Stand-in for AppLovin's ad display listener: b(ad) displayed, a_(ad) hidden.
 */
package com.applovin.sdk;

public interface c
{
	void b(a ad);

	void a_(a ad);
}
