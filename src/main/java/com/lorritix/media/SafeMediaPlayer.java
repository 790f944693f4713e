/*
 * Wraps MediaPlayer so that illegal-state errors, playback errors and the end of a non-looping
 * track all reach one handler instead of propagating. It tracks its own playing, paused and ready
 * flags instead of querying the superclass, and caches volume and looping. It can also defer start
 * until preparation completes. Without a handler, a failure resets and releases the player.
 */
package com.lorritix.media;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer that handles failures from the Java call stack
 * Just implement PlayerErrorHandler to define failure behavior
 */
public class SafeMediaPlayer extends MediaPlayer
	implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
	MediaPlayer.OnPreparedListener
{
	private PlayerErrorHandler errorHandler;
	
	private boolean prepareCalled = false;
	private boolean ready = false;
	private boolean startWhenReady = false;
	private boolean playing = false;
	/**
	 * Set only by pause and cleared by start and stop, so resumeIfWasPlaying restarts a paused
	 * track but not one that was stopped or never started.
	 */
	private boolean wasPlaying = false;
	private boolean looping = false;
	/**
	 * Cached so that start can reapply the last volume; setVolume stores the values even when the
	 * underlying call throws.
	 */
	private float volumeLeft = 0.5f;
	private float volumeRight = 0.5f;
	
	/**
	 * Handle failure using your own failure handler implementation
	 * @param errorHandler handler notified when the player fails or completes
	 */
	public SafeMediaPlayer( PlayerErrorHandler errorHandler )
	{
		super();
		
		this.errorHandler = errorHandler;
	}
	
	@Override
	public void setVolume( float leftVolume, float rightVolume )
	{
		volumeLeft = leftVolume;
		volumeRight = rightVolume;
		
		try
		{
			super.setVolume( volumeLeft, volumeRight );
		}
		catch( IllegalStateException e )
		{
			handleFailure( errorHandler, this );
		}
	}
	
	public boolean isReady()
	{
		return ready;
	}
	
	@Override
	public boolean isPlaying()
	{
		return playing;
	}
	
	@Override
	public boolean isLooping()
	{
		return looping;
	}
	
	@Override
	public void setLooping( boolean looping )
	{
		this.looping = looping;
		super.setLooping( looping );
	}
	
	/**
	 * Call requestStartWhenReady and then prepareAsync to start music as soon as it's ready.
	 */
	public void requestStartWhenReady()
	{
		startWhenReady = true;
	}
	
	public void prepareMedia( boolean async, boolean startWhenReady ) throws IOException
	{
		// The flag is stored on every call, but preparation runs only on the first, so a later
		// call changes behaviour only while an asynchronous preparation is still pending.
		this.startWhenReady = startWhenReady;
		
		if( !prepareCalled )
		{
			if( async )
			{
				prepareAsync();
			}
			else
			{
				prepare();
			}
			
			prepareCalled = true;
		}
	}
	
	@Override
	public void prepare() throws IOException
	{
		setOnPreparedListener( this );
		setOnErrorListener( this );
		
		try
		{
			super.prepare();
		}
		catch( IllegalStateException e )
		{
			handleFailure( errorHandler, this );
		}
	}

	@Override
	public void prepareAsync()
	{
		setOnPreparedListener( this );
		setOnErrorListener( this );
		
		try
		{
			super.prepareAsync();
		}
		catch( IllegalStateException e )
		{
			handleFailure( errorHandler, this );
		}
	}
	
	@Override
	public void start()
	{
		// Calling start again while playing does nothing. For example: start, pause, then
		// resumeIfWasPlaying sets playing true again and clears wasPlaying.
		if( !playing )
		{
			playing = true;
			wasPlaying = false;
			
			setOnCompletionListener( this );
			setVolume( volumeLeft, volumeRight );
			
			try
			{
				super.start();
			}
			catch( IllegalStateException e )
			{
				handleFailure( errorHandler, this );
			}
		}
	}
	
	public void resumeIfWasPlaying() 
	{
		if( wasPlaying )
		{
			start();
		}
	}
	
	@Override
	public void stop()
	{
		// Checking wasPlaying as well lets a paused track be stopped, which clears both flags.
		if( wasPlaying || playing )
		{
			playing = false;
			wasPlaying = false;
			
			try
			{
				super.stop();
			}
			catch( IllegalStateException e )
			{
				handleFailure( errorHandler, this );
			}
		}
	}
	
	@Override
	public void pause()
	{
		if( playing )
		{
			wasPlaying = playing;
			playing = false;
			
			try
			{
				super.pause();
			}
			catch( IllegalStateException e )
			{
				handleFailure( errorHandler, this );
			}
		}
	}
	
	// MediaPlayer.OnPreparedListener
	@Override
	public void onPrepared( MediaPlayer mp )
	{
		ready = true;
		
		if( startWhenReady )
		{			
			start();
			
			// Cleared after starting, so a later preparation does not start playback unless it is
			// asked for again.
			startWhenReady = false;
		}
	}
	
	// MediaPlayer.OnCompletionListener
	@Override
	public void onCompletion( MediaPlayer mediaPlayer )
	{
		// A looping track never reaches the handler here; a non-looping one is stopped first and
		// then passed to the same handler as an error.
		if( !looping )
		{
			if( playing )
			{
				stop();
			}
			
			handleFailure( errorHandler, this );
		}
	}
	
	@Override
	public boolean onError( MediaPlayer mp, int what, int extra )
	{
		ready = false;
		
		handleFailure( errorHandler, this );
		
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
	
	public static void handleFailure( PlayerErrorHandler errorHandler, SafeMediaPlayer player )
	{
		if( errorHandler != null )
		{
			errorHandler.handlePlayerFailure( player );
		}
		else
		{
			// Exceptions are swallowed because reset or release can throw when the player is
			// already in a failed state.
			try
			{
				player.reset();
				player.release();
			}
			catch( Exception e )
			{
				// do nothing
			}
		}
	}
}
