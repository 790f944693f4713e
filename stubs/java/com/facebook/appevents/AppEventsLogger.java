/*
 * Stand-in for Facebook's app event logging (an outside tracking service): it keeps what it was
 * sent, in order.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger
{
	public static final List<String> sent = new ArrayList<String>();

	public static void activateApp(Application application)
	{
		sent.add("activateApp(" + application.getPackageName() + ")");
	}

	public static AppEventsLogger newLogger(Context context)
	{
		return new AppEventsLogger();
	}

	public void logEvent(String eventName, Bundle parameters)
	{
		StringBuilder line = new StringBuilder("logEvent(").append(eventName);
		for (String key : new java.util.TreeSet<String>(parameters.keySet()))
		{
			line.append(", ").append(key).append('=').append(parameters.get(key));
		}
		sent.add(line.append(')').toString());
	}
}
