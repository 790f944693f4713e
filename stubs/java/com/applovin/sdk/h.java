/*
 * Stand-in for AppLovin's video playback listener: b_(ad) began, a(ad, percent, fully) ended.
 */
package com.applovin.sdk;

public interface h
{
	void b_(a ad);

	void a(a ad, double percentViewed, boolean fullyWatched);
}
