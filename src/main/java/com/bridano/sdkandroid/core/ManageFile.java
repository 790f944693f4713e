package com.bridano.sdkandroid.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide a suite of function to manage Views, Images and Files
 */
public final class ManageFile {

	/**
	 * Save Bitmap to the file system.<br>
	 * @param context [as a Context]: Context from which we are called to save the file
	 * @param b [as a Bitmap]: Bitmap to save in the file system
	 * @param directory [as a String]: Directory where to save the file 
	 */
	public static void saveBitmap(Context context, Bitmap b, String directory, Campaign campaign){
		try {
			ContextWrapper cw = new ContextWrapper(context);
			File thumbnailsDir = cw.getDir(directory, Context.MODE_PRIVATE);
			// Banners and thumbnails both take the campaign's thumbnail file name. Only the
			// directory keeps them apart.
			File saveFile = new File(thumbnailsDir, campaign.getThumbnailFileName());
			try (FileOutputStream out = new FileOutputStream(saveFile)) {
				// PNG is lossless, so the quality value of 100 has no effect.
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} catch (Exception e) {
			// Every failure lands here, including a null bitmap or campaign. Banners and
			// thumbnails are reported with different codes.
			if (directory.equals(DirectoryName.vc_banners.toString())) {
				if (campaign != null) {
					if (SdkInstance.getInstance()!= null && SdkInstance.getInstance().getSettings() != null && SdkInstance.getInstance().getSettings().getAnalyticsErrorLogCode() != null && SdkInstance.getInstance().getUserInfos() != null && SdkInstance.getInstance().getUserInfos().getAppName() != null) {
						Analytics.sendEvent(Analytics.EventType.ERROR, Analytics.EventCategory.Error, SdkInstance.getInstance().getSettings().getAnalyticsErrorLogCode(), "3506 : Banner file save failed", "ManageFile - "+ campaign.toString(), SdkInstance.getInstance().getUserInfos().getAppName());
					}
				}
			} else {
				if (campaign != null) {
					if (SdkInstance.getInstance()!= null && SdkInstance.getInstance().getSettings() != null && SdkInstance.getInstance().getSettings().getAnalyticsErrorLogCode() != null && SdkInstance.getInstance().getUserInfos() != null && SdkInstance.getInstance().getUserInfos().getAppName() != null) {
						Analytics.sendEvent(Analytics.EventType.ERROR, Analytics.EventCategory.Error,  SdkInstance.getInstance().getSettings().getAnalyticsErrorLogCode(), "3504 : Thumbnail file save failed", "ManageFile - "+ campaign.toString(), SdkInstance.getInstance().getUserInfos().getAppName());
					}
				}
			}
		}
		// The banner manager is refreshed after every banner save attempt, including a failed one.
		if (directory.equals(DirectoryName.vc_banners.toString())) {
			//let the sdk know that banners have been downloaded
			if (SdkInstance.getInstance() != null && SdkInstance.getInstance().getBannerManager() != null) {
				SdkInstance.getInstance().getBannerManager().refreshBanners();
			}
		}
	}

	
	/**
	 * Extracts a frame from the video file of the given campaign.
	 * @param context as a Context
	 * @param campaign as a Campaign
	 * @return a Bitmap at the guaranteed duration of the video, or null on failure
	 */
	private static Bitmap extractVideoFrame(Context context, Campaign campaign){
		Bitmap bitmap = null;
		try {
			ContextWrapper cw = new ContextWrapper(context);
			File videosDir =  cw.getDir(DirectoryName.vc_videos.toString(), Context.MODE_PRIVATE);
			File videoFile = new File(videosDir, campaign.getVideoFileName()) ;
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			mediaMetadataRetriever.setDataSource(videoFile.getAbsolutePath());
			// getFrameAtTime takes microseconds, so the value is scaled by 1000: a guaranteed
			// duration of 5 becomes 5000.
			bitmap = mediaMetadataRetriever.getFrameAtTime(campaign.getGuaranteedDuration()*1000);
			mediaMetadataRetriever.release();
			// A missing frame is reported with the same code as an exception and returns null.
			if (bitmap == null) {
				if (SdkInstance.getInstance()!= null && SdkInstance.getInstance().getSettings() != null && SdkInstance.getInstance().getSettings().getAnalyticsErrorLogCode() != null && SdkInstance.getInstance().getUserInfos() != null && SdkInstance.getInstance().getUserInfos().getAppName() != null) {
					Analytics.sendEvent(Analytics.EventType.ERROR, Analytics.EventCategory.Error, SdkInstance.getInstance().getSettings().getAnalyticsErrorLogCode(), "3505 : Local thumbnail request failed", "ManageFile - "+ campaign.toString(), SdkInstance.getInstance().getUserInfos().getAppName());
				}
			}
		} catch (Exception e) {
			bitmap = null;
			if (campaign != null) {
				if (SdkInstance.getInstance()!= null && SdkInstance.getInstance().getSettings() != null && SdkInstance.getInstance().getSettings().getAnalyticsErrorLogCode() != null && SdkInstance.getInstance().getUserInfos() != null && SdkInstance.getInstance().getUserInfos().getAppName() != null) {
					Analytics.sendEvent(Analytics.EventType.ERROR, Analytics.EventCategory.Error, SdkInstance.getInstance().getSettings().getAnalyticsErrorLogCode(), "3505 : Local thumbnail request failed", "ManageFile - "+ campaign.toString(), SdkInstance.getInstance().getUserInfos().getAppName());
				}
			}
		}
		return bitmap;
	}

	
	/**
	 * Retrieve saved thumbnails from the file system.
	 * @param context [as a Context]: Context from which we are called to read the file
	 * @param campaign [as a Campaign]: because it contains the references to get the file
	 * @param directory [as a String]: Directory where the file is saved
	 * @return [as a Bitmap]: the bitmap requested
	 */
	public static Bitmap getThumbnailFromStorage(Context context, Campaign campaign, String directory) {
		Bitmap b = null;
		try {
			// A null context returns null without reading the campaign.
			if (context != null) {
				ContextWrapper cw = new ContextWrapper(context);
				File thumbnailsDir = cw.getDir(directory, Context.MODE_PRIVATE);
				//load thumbnails
				File thumbnailFile = new File(thumbnailsDir, campaign.getThumbnailFileName());
				FileInputStream in = new FileInputStream(thumbnailFile);
				b = BitmapFactory.decodeStream(in);
				in.close();
			}
		}  catch (FileNotFoundException e) {
			// Only a missing file in the thumbnails directory falls back to a video frame. A
			// missing banner yields null.
			if (directory.equals(DirectoryName.vc_thumbnails.toString())) {
				b = extractVideoFrame(context, campaign);
				Logger.log(false, "com.bridano.sdkandroid", "No thumbnails taking screenshot of the movie instead", Logger.LOG_STATE.LOG_DEV);
			}
		}  catch (Exception e) {
			Logger.log(false, "com.bridano.sdkandroid", "Exception getThumbnailFromStorage - " + e.getMessage(), Logger.LOG_STATE.LOG_DEV);
		}

		return b;
	}
	
	/**
	 * Compute MD5 check sum of the fileName passed.
	 * @param fileName that is str value to find the file in the system
	 * @return [as a String]: The hexadecimal MD5 of the file, or null when it could not be computed
	 */
	public  static String computeFileMd5(final String fileName) {
		// Returns null on any failure, for example a missing file or a null name.
		String md5 = null;
		InputStream is = null;
		try {
			is = new FileInputStream(fileName);
			byte[] buffer = new byte[1024];
			MessageDigest algo = MessageDigest.getInstance("MD5");
			int read = 0;			
			// The loop ends when read returns -1. Reads of zero bytes add nothing to the digest.
			while (read != -1) {
				read = is.read(buffer); 
				if (read >0) { algo.update(buffer, 0, read); }
			}
			byte[] md5bytes = algo.digest();			
			md5 = toHex(md5bytes);
		} catch (Exception e) {			
		} finally	{
			if (is  != null) {
				try {
					is.close();
				} catch (Exception e) {
					Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
				}
			}
		}
		return md5;
	}
	
	/**
	 * Simple function to transform the given byte array to a hexadecimal string.<br>
	 * @param input [as a byte[]]: byte array to transform to hexadecimal string.
	 * @return [as a String]: The encoded hexadecimal string.
	 */
	private static String toHex(byte[] input) {
		String result = "";
		for (byte b : input) {
			int intVal = b & 0xff;
			// Adding 256 makes every value three hex digits, so substring(1) keeps two with a
			// leading zero: 0x0a gives 266, then "10a", then "0a".
			result += Integer.toString(intVal + 256, 16).substring(1);
		}
		return result;
	}
	
	
	/**
	 * Provide the list of all videos id present in the file system
	 * @param context [as a Context]: THe caller context to get access to the file system of its id.
	 * @return [as a JSONArray]: A list of JSONObject with the advertCode and the videoId of each video
	 */
	public static JSONArray getVideoList(Context context) {
		JSONArray list = new JSONArray();

		File videoDir = context.getDir(DirectoryName.vc_videos.toString(), Context.MODE_PRIVATE);
		File[] files = videoDir.listFiles();

		for (File file : files) {
			JSONObject campaign = new JSONObject();
			try {
				// Names are read as "<advertCode>-<videoId>-<digits>p.mp4": "abc-xyz-720p.mp4"
				// gives advertCode "abc" and videoId "xyz".
				campaign.put("advertCode", file.getName().replaceAll("-\\w*-[0-9]{1,}p.mp4", ""));
				campaign.put("videoId", file.getName().replaceAll("^\\w*-","").replaceAll("-[0-9]{1,}p.mp4", ""));
			} catch (JSONException e) {
				Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
			} catch (Exception e) {
				Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
			}
			// An entry is added for every file, even when a put failed and keys are missing.
			list.put(campaign);
		}
		return list;
	}
	
	/**
	 * Remove unlisted file from the file system.
	 * @param context as a Context
	 * @param keptNames as a List<String>
	 * @return a boolean: True when successly remove all the files, false otherwise
	 */
	public static boolean deleteUnlistedFiles(Context context, final List<String> keptNames) {
		// The && short-circuits: when a video could not be removed, banners and thumbnails are
		// left untouched.
		return deleteVideosNotIn(context, keptNames) && deleteBannersNotIn(context, keptNames) && deleteThumbnailsNotIn(context, keptNames);
	}
	
	/**
	 * Remove unlisted movie files from the file system.
	 * @param context as a Context
	 * @param keptNames as a List<String>
	 * @return a boolean: false when a removal failed, true otherwise (also when nothing was removed)
	 */
	private static boolean deleteVideosNotIn(Context context, final List<String> keptNames) {
		boolean removed = true;
		File videoDir = context.getDir(DirectoryName.vc_videos.toString(), Context.MODE_PRIVATE);
		File[] files = videoDir.listFiles( new  FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				boolean accept = true;
				for(String name : keptNames){
					// A file is deleted unless its name, with a trailing "-<digits>p.mp4" removed,
					// equals a kept name: kept "abc-xyz" keeps "abc-xyz-720p.mp4". An empty
					// keptNames deletes every file.
					accept = name.compareTo(filename.replaceAll("-[0-9]{1,}p.mp4$", ""))==0 ? false : accept;
				}
				return accept;
			}
		});
		// One failed removal makes the result false.
		if (files != null && files.length>0) {
			for (File file : files) {
				if(file.delete()){
					Logger.log(false, "com.bridano.sdkandroid", "Successly remove the movie from the disk", Logger.LOG_STATE.LOG_DEV);
				}else{
					removed = false;
					Logger.log(false, "com.bridano.sdkandroid", "Can not remove the movie from the disk", Logger.LOG_STATE.LOG_DEV);
				}
			}
		}
		return removed;
	}
	
	/**
	 * Remove unlisted movie thumbnails from the file system.
	 * @param context as a Context
	 * @param keptNames as a List<String>
	 * @return a boolean: false when a removal failed, true otherwise (also when nothing was removed)
	 */
	private static boolean deleteThumbnailsNotIn(Context context, final List<String> keptNames) {
		// Starts true, so an empty or unreadable directory counts as success.
		boolean removed = true;
		File thumbnailsDir = context.getDir(DirectoryName.vc_thumbnails.toString(), Context.MODE_PRIVATE);
		File[] files = thumbnailsDir.listFiles( new  FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				boolean accept = true;
				for(String name : keptNames){
					// A name without its ".png" is compared whole against the kept names.
					accept = name.compareTo(filename.replaceAll("\\.png$", ""))==0 ? false : accept;
				}
				return accept;
			}
		});
		if (files != null && files.length>0) {
			for (File file : files) {
				if(file.delete()){
					Logger.log(false, "com.bridano.sdkandroid", "Successly remove the thumbnails associated to the movie from the disk", Logger.LOG_STATE.LOG_DEV);
				}else{
					Logger.log(false, "com.bridano.sdkandroid", "Can not remove the thumbnail associated to the movie from the disk", Logger.LOG_STATE.LOG_DEV);
					removed = false;
				}
			}
		}
		return removed;
	}
	
	
	/**
	 * Remove unlisted movie banners from the file system.
	 * @param context as a Context
	 * @param keptNames as a List<String>
	 * @return a boolean: false when a removal failed, true otherwise (also when nothing was removed)
	 */
	private static boolean deleteBannersNotIn(Context context, final List<String> keptNames) {
		boolean removed = true;
		File bannersDir = context.getDir(DirectoryName.vc_banners.toString(), Context.MODE_PRIVATE);
		File[] files = bannersDir.listFiles( new  FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				boolean accept = true;
				for(String name : keptNames){
					// Same matching rule as for thumbnails: a name without its ".png" must equal a
					// kept name exactly.
					accept = name.compareTo(filename.replaceAll("\\.png$", ""))==0 ? false : accept;
				}
				return accept;
			}
		});
		if (files != null && files.length>0) {
			for (File file : files) {
				if(file.delete()){
					Logger.log(false, "com.bridano.sdkandroid", "Successly remove the banner associated to the movie from the disk", Logger.LOG_STATE.LOG_DEV);
				}else{
					Logger.log(false, "com.bridano.sdkandroid", "Can not remove the banner associated to the movie from the disk", Logger.LOG_STATE.LOG_DEV);
					removed = false;
				}
			}
		}
		return removed;
	}
	
	/**
	 * Remove the truncated video file when a video download was not completely succesful.
	 * @param context [as a Context]: Context within which we perform some File system commands.
	 * @param campaign [as a Campaign]: Campaign object to delete from the file system.
	 */
	public static void deleteTruncatedVideo(Context context, Campaign campaign) {
		File videoDir = context.getDir(DirectoryName.vc_videos.toString(), Context.MODE_PRIVATE);

		// Nothing happens when the file is absent. A failed delete is only logged.
		File videoFile = new File(videoDir+"/"+campaign.getVideoFileName());
		if (videoFile.exists()) {
			if(videoFile.delete()){
				Logger.log(false, "com.bridano.sdkandroid", "Successly remove the truncated video", Logger.LOG_STATE.LOG_DEV);
			} else {
				Logger.log(false, "com.bridano.sdkandroid", "Can not remove the truncated video", Logger.LOG_STATE.LOG_DEV);
			}
		}
	}
	
	/**
	 * Remove the specified  video file.
	 * @param context [as a Context]: Context within which we perform some File system commands.
	 * @param fileName [as a String]: File to delete from the file system.
	 */
	public static void deleteVideo(Context context, String fileName) {
		File videoDir = context.getDir(DirectoryName.vc_videos.toString(), Context.MODE_PRIVATE);

		File videoFile = new File(videoDir+"/"+fileName);
		if (videoFile.exists()) {
			if(videoFile.delete()){
				Logger.log(false, "com.bridano.sdkandroid", "Successly remove the video", Logger.LOG_STATE.LOG_DEV);
			} else {
				Logger.log(false, "com.bridano.sdkandroid", "Can not remove the video", Logger.LOG_STATE.LOG_DEV);
			}
		}
	}
	
	/**
	 * Copy resources in res/raw of the application to the internal file system of the SDK in order to process in a nominal way.
	 * @param videoName [as a String]: Name of the video in res/raw folder to copy.
	 * @param thumbnailName [as a String]: Name of the thumbnail in res/raw folder to copy.
	 * @param campaign [as a campaign]: Campaign to graft the video and thumbnail on.
	 * @param sdkInstance [as a SdkInstance]: Instance of the current SDK instance.
	 */
	public static void copyRawResources(String videoName, String thumbnailName, Campaign campaign, SdkInstance sdkInstance) {
		//save internally the video file
		try {
			byte[] buffer = new byte[512];
			// The resource is read through the class loader at "res/raw/<name>", not through the
			// Android resources API.
			// The copy goes to the vc_videos directory, where the player looks for the campaign's video.
			File videosDir = SdkInstance.getInstance().getContext().getDir(DirectoryName.vc_videos.toString(), Context.MODE_PRIVATE);
			try (InputStream is = sdkInstance.getClass().getClassLoader().getResourceAsStream("res/raw/"+videoName);
				OutputStream os =  new BufferedOutputStream(new FileOutputStream(new File(videosDir, campaign.getVideoFileName())))) {

				int readCount = 0;

				// Copies 512 bytes at a time until the stream reports -1.
				while( (readCount = is.read(buffer, 0, buffer.length)) != -1){
					os.write(buffer, 0, readCount);
				}

				os.flush();          
			}
		} catch (IOException e) {
			Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
		} catch (Exception e) {
			Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
		}
		//save internally the video thumbnails
		if (thumbnailName != null) {
			InputStream is2 = sdkInstance.getClass().getClassLoader().getResourceAsStream("res/raw/"+thumbnailName);
			// A missing or undecodable resource gives a null bitmap, which skips the save.
			Bitmap b = BitmapFactory.decodeStream(is2);
			try {
				if (is2 != null) {
					is2.close();
				}
			} catch (IOException e) {
				Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
			}
			if (b != null) {
				ManageFile.saveBitmap(sdkInstance.getContext(), b, DirectoryName.vc_thumbnails.toString(), campaign);
			}
		}
	}
	
	/**
	 * Describe the differents directory available.
	 */
	public enum DirectoryName {
		/**
		 * Constant names are used through toString() as directory names, so renaming one changes
		 * the directory used on disk.
		 */
		vc_thumbnails, vc_banners, vc_videos, vc_tmp
	}
}
