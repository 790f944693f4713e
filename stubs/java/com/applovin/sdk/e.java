/*
 * Stand-in for AppLovin's reward listener: a(ad, map) verified, b(ad, map) over quota, c(ad, map)
 * rejected, a(ad, code) validation failed, c_(ad) declined.
 */
package com.applovin.sdk;

import java.util.Map;

public interface e
{
	void a(a ad, Map map);

	void b(a ad, Map map);

	void c(a ad, Map map);

	void a(a ad, int errorCode);

	void c_(a ad);
}
