/*
 * Stand-in for AdColony's ad availability listener.
 */
package com.jirbo.adcolony;

public interface e
{
	void a(boolean available, String zoneId);
}
