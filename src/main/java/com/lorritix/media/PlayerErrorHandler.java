package com.lorritix.media;

/**
 * Told when a SafeMediaPlayer fails or ends a track that does not loop.
 */
public interface PlayerErrorHandler
{
	void handlePlayerFailure(SafeMediaPlayer player);
}
