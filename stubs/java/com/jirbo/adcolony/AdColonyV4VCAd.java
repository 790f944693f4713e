/*
 * Stand-in for an AdColony rewarded (V4VC) video of a zone: ready (c()) in a configured zone;
 * showing it (k()) starts it, rewards it and finishes it, on the main thread.
 */
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd
{
	private final String zone;
	private f listener;

	public AdColonyV4VCAd(String zone)
	{
		this.zone = zone;
	}

	/** Whether a video is ready in the zone. */
	public boolean c()
	{
		return zone != null && d.zones.contains(zone);
	}

	/** Sets the ad listener. */
	public AdColonyV4VCAd a(f listener)
	{
		this.listener = listener;
		return this;
	}

	/** Shows the video. */
	public void k()
	{
		d.mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				shown = c();
				if (shown)
				{
					listener.b(AdColonyV4VCAd.this);
					for (j rewardListener : d.rewardListeners)
					{
						rewardListener.a(new k(true));
					}
				}
				listener.a(AdColonyV4VCAd.this);
			}
		});
	}
}
