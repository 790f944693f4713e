package com.lorritix.ads;

import com.lorritix.helpers.BaseHelper;
import com.lorritix.utils.Console;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base for every network helper. Subclasses override the hooks, and the final methods drive them
 * after checking activity and initialized.
 */
public class BaseAdNetworkHelper extends BaseHelper
{
	public static final String SUPERSONIC = "supersonic";
	public static final String AD_COLONY = "ad_colony";
	public static final String TAPJOY = "tapjoy";
	public static final String GOOGLE = "google";
	public static final String UNITY = "unity";
	public static final String APPLOVIN = "applovin";
	public static final String BRIDANO = "bridano";
	public static final String FB = "fb";
	public static final String VUNGLE = "vungle";
	
	/**
	 * Set by initialize and read by setVideoAvailability.
	 */
	protected String networkName = "";
	protected AtomicBoolean initialized = new AtomicBoolean( false );
	protected AtomicBoolean rewardGranted = new AtomicBoolean( false );
	/**
	 * True between onPause and onResume. While set, availability and end events wait in
	 * pendingTasks.
	 */
	protected AtomicBoolean videoInProgress = new AtomicBoolean( false );
	protected AtomicBoolean videoActive = new AtomicBoolean( false );
	/**
	 * Created only inside initialize's UI task when an activity exists, and null before that.
	 */
	protected Queue<Runnable> pendingTasks;
	
	public void initNetwork()
	{
		// network specific init code to be implemented by inheriting classes
	}
	
	public void requestVideoAd()
	{
		// network specific video request code to be implemented by inheriting classes
	}
	
	public boolean playVideo()
	{
		// network specific video play code to be implemented by inheriting classes
		return false;
	}
	
	public void onPlaybackStart()
	{
		// network specific video playback start handling code to be implemented by inheriting classes
	}
	
	public void onPlaybackEnd()
	{
		// network specific video playback end handling code to be implemented by inheriting classes
	}
	
	public final void initialize( final String networkName )
	{
		this.networkName = networkName;
		
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if( activity != null )
				{
					// Created before initNetwork so callbacks fired during init can already queue.
					pendingTasks = new LinkedList<Runnable>();
					initNetwork();
				}
			}
		});
	}
	
	public final void requestVideo()
	{
		if( activity != null && initialized.get() )
		{
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					requestVideoAd();
				}
			});
		}
	}
	
	public final boolean dispatchPlayVideo()
	{
		boolean result = false;
		
		if( activity != null && initialized.get() )
		{
			// Cleared before every play so a reward from an earlier video does not carry over.
			rewardGranted.set( false );
			
			final FutureTask<Boolean> dispatchPlayVideo = new FutureTask<Boolean>( new Callable<Boolean>()
			{
				@Override
				public Boolean call()
				{
					return playVideo();
				}
			});
			
			// Runs on the UI thread. The get() below blocks the caller until playVideo has
			// returned there.
			activity.runOnUiThread( dispatchPlayVideo );
			
			try
			{
				// A FutureTask runs only once, so the second get() returns the same stored result.
				Console.log( "BaseAdNetworkHelper", "dispatchPlayVideo -> " + dispatchPlayVideo.get().booleanValue() );
				
				result = dispatchPlayVideo.get();
			}
			catch( Exception e )
			{
				// do nothing
			}
		}
		
		return result;
	}
	
	@Override
	public void onPause()
	{
		if( initialized.get() && activity != null )
		{
			// The activity pausing is treated as a video taking over the screen until onResume.
			videoInProgress.set( true );
			onPlaybackStart();
		}
	}
	
	@Override
	public void onResume()
	{
		if( initialized.get() && activity != null )
		{
			videoInProgress.set( false );
			onPlaybackEnd();
			
			// flush the events queued while paused
			if( pendingTasks != null )
			{
				Runnable task = null;
				// Drains in arrival order, so native code sees availability and end events in the
				// order they happened.
				while( ( task = pendingTasks.poll() ) != null )
				{
					runOnNativeThread( task );
				}
			}
		}
	}
	
	public final void notifyVideoEnd()
	{
		if( activity != null && initialized.get() )
		{
			final Runnable dispatchVideoEnded = new Runnable()
			{
				@Override
				public void run()
				{
					Console.log( "BaseAdNetworkHelper", "dispatchVideoEnd" );
					
					// Cleared when the task runs, not when it is queued.
					videoActive.set( false );
					
					// The reward is checked at dispatch time, so a reward callback that arrives
					// while the task waits in the queue still pays out.
					if( rewardGranted.get() )
					{
						AdNativeInterface.nativeRewardUser();
					}
					
					// we can now proceed to next ad
					AdNativeInterface.nativeNextAd();
				}
			};
			
			// dispatch video changed event either immediately, or queue it up for now
			// if the video is still playing
			
			if( videoInProgress.get() )
			{
				// Waits here until onResume flushes the queue.
				pendingTasks.offer( dispatchVideoEnded );
				
				Console.log( "BaseAdNetworkHelper", "queue dispatchVideoEnd" );
			}
			else
			{
				runOnNativeThread( dispatchVideoEnded );
			}
		}
	}
	
	public final void setVideoAvailability( final boolean avail )
	{
		final Runnable setVideoAvailability = new Runnable()
		{
			@Override
			public void run()
			{
				AdNativeInterface.nativeSetNetworkAvailability( BaseAdNetworkHelper.this.networkName, avail );
			}
		};
		
		// dispatch video changed event either immediately, or queue it up for now
		// if the video is still playing
		
		if( videoInProgress.get() )
		{
			Console.log( "BaseAdNetworkHelper", "queue setVideoAvailability" );
			
			pendingTasks.offer( setVideoAvailability );
		}
		else
		{
			runOnNativeThread( setVideoAvailability );
		}
	}
}
