/*
 * Stand-in for Vungle's event listener.
 */
package com.vungle.publisher;

public interface EventListener
{
	void onAdStart();

	@Deprecated
	void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);

	void onAdEnd(boolean completed, boolean wasSuccessfulView);

	void onAdUnavailable(String reason);

	void onAdPlayableChanged(boolean isAdPlayable);
}
