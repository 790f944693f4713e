/*
 * Stand-in for AdColony's ad listener: a(ad) when the attempt finished, b(ad) when it started.
 */
package com.jirbo.adcolony;

public interface f
{
	void a(AdColonyAd ad);

	void b(AdColonyAd ad);
}
