package com.lorritix.facebook;

/**
 * Implemented in native code, except UserData, the friend data handed to it.
 */
public class FacebookNativeInterface
{
	/**
	 * Filled by FacebookHelper.parseUserData; what a friend's data leaves out keeps the values
	 * below.
	 */
	public static class UserData
	{
		public String id = "";
		public String first_name = "";
		public String last_name = "";
		public String name = "";
		public String gender = "";
		public String token_for_business = "";
		public String picture = "";
		public boolean is_silhouette = false;
		public int age_range_min = -1;
		public int age_range_max = -1;
	}

	public static native int nativeGetMaxFriendsPerRequest();
	public static native boolean nativeLoginStatusPointerExpired(long pointer);
	public static native void nativeAddAppFriend(UserData userData);
	public static native void nativeSetLaunchUrl(String url);
}
