/*
 * Stand-in for AppLovin's ad load listener: a(ad) received, a(errorCode) failed.
 */
package com.applovin.sdk;

public interface d
{
	void a(a ad);

	void a(int errorCode);
}
