/*
 * Shares a caption or message with a fixed list of installed apps through a chooser, attaching a
 * bundled image where possible. share copies an asset image to a JPEG under the external storage
 * directory and finds the activities that accept plain-text ACTION_SEND. It keeps those whose
 * package matches the listed names, builds one targeted intent for each, and starts the chooser on
 * the UI thread with request code 1. onActivityResult deletes the stored copy when the chooser
 * returns, and activity from BaseHelper must be set before share is called.
 */
package com.lorritix.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;

import com.lorritix.helpers.BaseHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareHelper extends BaseHelper
{
	/**
	 * Created lazily by getInstance; the public constructor also allows separate instances.
	 */
	private static ShareHelper instance = null;
	
	private final String facebookPackage;
	private final String twitterPackage;
	private final String gmailPackage;
	private final String emailPackage;
	private final String talkPackage;
	private final String plusPackage;
	private final String shareImagePath;
	private final String sdcardUrlPrefix;
	private final String shareImageName;
	
	public ShareHelper()
	{
		this.facebookPackage = "com.facebook.katana";
		this.twitterPackage  = "com.twitter.android";
		this.gmailPackage    = "com.google.android.gm";
		this.emailPackage    = "com.google.android.email";
		this.talkPackage     = "com.google.android.talk";
		this.plusPackage     = "com.google.android.apps.plus";
		
		// Asset path of the image to share. Attached intents get a URI built from sdcardUrlPrefix
		// and shareImageName, separately from the File path that share writes.
		this.shareImagePath = "data/app/ui/loading/img_share.jpg";
		this.sdcardUrlPrefix = "file:///sdcard/";
		this.shareImageName = "criminalcase.jpg";
	}
	
	public static ShareHelper getInstance()
	{
		if( instance == null )
		{
			instance = new ShareHelper();
		}
		return instance;
	}

	/**
	 * caption goes to every kept app except one whose package contains facebookPackage, which gets
	 * message instead; title heads the chooser.
	 */
	public void share(String caption, String message, String title)
	{	
		final ArrayList<String> packages = new ArrayList<String>();
		packages.add(facebookPackage);
		packages.add(twitterPackage);
		packages.add(gmailPackage);
		packages.add(emailPackage);
		packages.add(talkPackage);
		packages.add(plusPackage);
		
		// load image
		AssetManager assetManager = activity.getAssets();
		InputStream input = null;
		try 
		{
			// If the asset cannot be opened, the stack trace is printed and the share continues
			// without an image.
			input = assetManager.open(shareImagePath);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		// save image
		File file = null;
		if(input != null)
		{
		    // The asset is decoded and re-encoded in memory as a JPEG at quality 100 before being
		    // written.
		    Bitmap bitmap= BitmapFactory.decodeStream(new BufferedInputStream(input));
		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		    try
		    {
		    	input.close();
		    }
		    catch (IOException e)
		    {
		    	e.printStackTrace();
		    }
		    
		    file = new File(Environment.getExternalStorageDirectory()+File.separator+shareImageName);
		    
		    // An existing copy is reused as it is; only a missing file is written.
		    if(!file.exists())
		    {
		    	try 
		    	{ 
		    		file.createNewFile(); 
		    		try (FileOutputStream fo = new FileOutputStream(file))
		    		{
		    			fo.write(stream.toByteArray()); 
		    		}
		    	} 
		    	catch (IOException e) 
		    	{ 
		    		e.printStackTrace(); 
		    		// No image is attached when the copy could not be written whole.
		    		file.delete();
		    		file = null;
		    	} 
		    }
		}
		
		// prepare sharing
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(shareIntent, 0);

		if (!resInfo.isEmpty())
		{
			for (ResolveInfo info : resInfo) 
			{
		        String appPackageName = info.activityInfo.packageName;
		        boolean addIt = false;
		        for(String pack : packages)
		        {
		        	// Matching is by containment: an installed package is kept when its name
		        	// appears inside a listed name, e.g. com.google.android.gm matches the
		        	// gmailPackage entry.
		        	if(pack.toLowerCase().contains(appPackageName))
		        	{
		        		addIt = true;
		        		break;
		        	}    
		        }
		        if(addIt)
		        {
		        	Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
		        	targetedShareIntent.setType("text/plain");
		        	// An app whose package contains facebookPackage gets only the message text;
		        	// every other kept app gets the caption and, when a copy exists, the image as
		        	// a JPEG stream.
		        	if (!appPackageName.toLowerCase().contains(facebookPackage)) 
		        	{
		        		// file is non-null when the asset opened and the copy exists, written now or
		        		// left from an earlier share.
		        		if(file != null)
		        		{
		        			targetedShareIntent.setType("image/jpeg");
		        			targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(sdcardUrlPrefix+shareImageName));
		        		}
		        		targetedShareIntent.putExtra(Intent.EXTRA_TEXT, caption);
		        	}
		        	else
		        	{
		        		targetedShareIntent.putExtra(Intent.EXTRA_TEXT, message);
		        	}
		        	targetedShareIntent.setPackage(appPackageName);
		        	targetedShareIntents.add(targetedShareIntent);
		        }        
		    }	
		}
		// The chooser must start on the UI thread; the first targeted intent becomes its main
		// intent and the rest are offered as initial intents.
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// Nothing to offer when none of the listed apps is installed
				if (targetedShareIntents.isEmpty())
				{
					return;
				}
				Intent chooserIntent;
				try 
				{
					// remove(0) takes the first intent out of the list so that it does not appear
					// twice.
					chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
					
					ShareHelper.this.activity.startActivityForResult(chooserIntent, 1);
				} 
				catch (ActivityNotFoundException ex) 
				{
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Deletes the shared copy for any request or result code, so the next share writes a fresh
	 * one.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		File file = new File(Environment.getExternalStorageDirectory()+File.separator+shareImageName);
	    
	    if(file.exists()) 	    
	    { 
	    	file.delete();
	    } 
	}
}
