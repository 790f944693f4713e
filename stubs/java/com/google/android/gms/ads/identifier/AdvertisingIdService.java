/*
 * Stand-in for the advertising-id service of Google Play services on a device (the binder that
 * "com.google.android.gms.ads.identifier.service.START" binds to). It answers transaction 1, after
 * checking the interface token, with this install's advertising id: a random id made on first use
 * and kept in the app's preferences.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public class AdvertisingIdService extends Binder
{
	static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	private final Context context;

	public AdvertisingIdService(Context context)
	{
		this.context = context.getApplicationContext();
	}

	static String advertisingId(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE);
		String id = prefs.getString("adid", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString("adid", id).commit();
		}
		return id;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		if (code != 1)
		{
			return super.onTransact(code, data, reply, flags);
		}
		data.enforceInterface(DESCRIPTOR);
		reply.writeNoException();
		reply.writeString(advertisingId(context));
		return true;
	}
}
