/*
 * Fetches the device advertising ID and must run off the main thread. On Amazon devices it reads
 * the ID from secure settings. Elsewhere it binds to the Google Play services advertising-ID
 * service, waits for the binder through AdIdServiceConnection, and requests the ID through
 * AdIdServiceProxy's binder call before unbinding. SneakyThrows lets checked exceptions, such as a
 * missing store package or a failed bind, reach the caller undeclared.
 */
package com.lorritix.supertracker;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.SneakyThrows;

public final class AdvertisingIdFetcher
{
	@SneakyThrows
	public static String getAdvertisingId(Context context)
	{
	   // takeBinder blocks until the service connects, and ServiceConnection callbacks arrive on
	   // the main thread, so a call from there could never get its binder.
	   if(Looper.myLooper() == Looper.getMainLooper())
	   {
	      throw new IllegalStateException("Cannot be called from the main thread");
	   }
	
	   if(Build.MANUFACTURER.equals("Amazon"))
	   {
	      // A missing limit_ad_tracking setting reads as 2, which, like 1, ends in an empty
	      // result.
	      ContentResolver cr = context.getContentResolver();
	
	      // check if ad-tracking is disabled
	      if(Settings.Secure.getInt(cr, "limit_ad_tracking", 2) == 0) // 0 -> enabled, 1-> disabled
	      {
	         String adid = Settings.Secure.getString(cr, "advertising_id");
	
	         // Zero UUID is default value returned when ad tracking is disabled
	         if(!adid.equals("00000000-0000-0000-0000-000000000000"))
	         {
	            return adid;
	         }
	      }
	
	      return "";
	   }

	   // Throws NameNotFoundException when the store package is not installed, so no bind is
	   // tried.
	   context.getPackageManager().getPackageInfo("com.android.vending", 0);
	
	   AdIdServiceConnection connection = new AdIdServiceConnection();
	
	   Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
	   intent.setPackage("com.google.android.gms");
	
	   // A false result from bindService leads to the IOException below; on success, the finally
	   // block unbinds whether the request returns or throws.
	   if(context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
	   {
	      try
	      {
	         AdIdServiceProxy adIdService = new AdIdServiceProxy(connection.takeBinder());
	         return adIdService.requestAdvertisingId();
	      }
	      finally
	      {
	         context.unbindService(connection);
	      }
	   }
	
	   throw new IOException("Google Play connection failed");
	}
	
	private static final class AdIdServiceConnection implements ServiceConnection
	{
	   /**
	    * Makes the connection single use: takeBinder may be called once.
	    */
	   boolean connected = false;
	   /**
	    * Capacity 1 holds the single binder handed from the connection callback to the waiting
	    * caller.
	    */
	   private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);
	
	   @Override
	   public void onServiceConnected(ComponentName name, IBinder service)
	   {
	      try
	      {
	         binderQueue.put(service);
	      }
	      catch(InterruptedException e)
	      {
	      }
	   }
	
	   @Override
	   public void onServiceDisconnected(ComponentName name)
	   {
	   }
	
	   /**
	    * Blocks until onServiceConnected has queued the binder; a second call throws
	    * IllegalStateException.
	    */
	   public IBinder takeBinder() throws InterruptedException
	   {
	      if(this.connected)
	      {
	         throw new IllegalStateException();
	      }
	      this.connected = true;
	
	      return this.binderQueue.take();
	   }
	}
	
	private static final class AdIdServiceProxy implements IInterface
	{
	   private IBinder binder;
	
	   public AdIdServiceProxy(IBinder pBinder)
	   {
	      this.binder = pBinder;
	   }

	   @Override
	   public IBinder asBinder()
	   {
	      return this.binder;
	   }
	
	   /**
	    * Sends one synchronous transaction with code 1 and the service's interface token.
	    * readException rethrows any exception the service reported before the ID string is read,
	    * and both parcels are recycled in every case.
	    */
	   public String requestAdvertisingId() throws RemoteException
	   {
	      Parcel data = Parcel.obtain();
	      Parcel reply = Parcel.obtain();
	      try
	      {
	         data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
	         this.binder.transact(0x1, data, reply, 0);
	         reply.readException();
	         return reply.readString();
	      }
	      finally
	      {
	         reply.recycle();
	         data.recycle();
	      }
	   }
	}
}
