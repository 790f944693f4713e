/*
 * Stand-in for Facebook's callback manager: the activity results of Facebook's screens reach it.
 * No Facebook screen is started here, so the one it creates handles none.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager
{
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManager()
			{
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data)
				{
					return false;
				}
			};
		}
	}
}
