/*
 * Stand-in for AdColony's reward (V4VC) listener.
 */
package com.jirbo.adcolony;

public interface j
{
	void a(k reward);
}
