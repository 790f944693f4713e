/*
 * Stand-in for IronSource's rewarded video listener, under the short names the project uses.
 */
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.b;
import com.ironsource.mediationsdk.model.k;

public interface w
{
	/** The video opened. */
	void h();

	/** The video closed. */
	void i();

	/** The video's availability changed. */
	void b(boolean available);

	/** The user earned the placement's reward. */
	void a(k placement);

	/** The video could not be shown. */
	void e(b error);
}
