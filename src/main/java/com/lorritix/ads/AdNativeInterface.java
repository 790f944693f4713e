/*
 * Static bridge between the native game side and the per-network Java helpers. The native methods
 * let Java ask for placement ids and report availability, reward and ad completion. Calls from the
 * other direction (init, requestVideoAd and playVideoAd) look up a helper singleton by network
 * name and forward to its base-class dispatcher. initializeAll initializes the nine known networks
 * in a fixed order.
 */
package com.lorritix.ads;

public class AdNativeInterface
{
	public static native void nativeSetNetworkAvailability( String networkName, boolean available );
	public static native String nativeGetPlacementIdForPlayerProfile( String networkName );
	public static native String[] nativeGetAllPlacementIdsForNetwork( String networkName );
	public static native void nativeNextAd();
	public static native void nativeRewardUser();
	
	public static void init( String networkName )
	{
		BaseAdNetworkHelper network = findNetwork( networkName );
		
		if( network != null )
		{
			network.initialize( networkName );
		}
	}
	
	public static void requestVideoAd( String networkName )
	{
		BaseAdNetworkHelper network = findNetwork( networkName );
			
		if( network != null )
		{
			network.requestVideo();
		}
	}
	
	/**
	 * Blocks in dispatchPlayVideo until the UI thread has run the helper's playVideo; an unknown
	 * name or an uninitialized network gives false.
	 */
	public static boolean playVideoAd( String networkName )
	{
		boolean result = false;
		BaseAdNetworkHelper network = findNetwork( networkName );
			
		if( network != null )
		{
			result = network.dispatchPlayVideo();
		}
			
		return result;
	}
	
	public static void initializeAll()
	{
		init( BaseAdNetworkHelper.SUPERSONIC );
		init( BaseAdNetworkHelper.AD_COLONY );
		init( BaseAdNetworkHelper.TAPJOY );
		init( BaseAdNetworkHelper.GOOGLE );
		init( BaseAdNetworkHelper.UNITY );
		init( BaseAdNetworkHelper.APPLOVIN );
		init( BaseAdNetworkHelper.BRIDANO );
		init( BaseAdNetworkHelper.FB );
		init( BaseAdNetworkHelper.VUNGLE );
	}
	
	/**
	 * Compares the name with each network constant in turn and returns that network's lazily
	 * created singleton, so repeated lookups share one helper's state. An unrecognized name yields
	 * null, which init and requestVideoAd turn into a no-op and playVideoAd into false.
	 */
	private static BaseAdNetworkHelper findNetwork( String networkName )
	{
		BaseAdNetworkHelper network = null;
		
		if( networkName.equals( BaseAdNetworkHelper.SUPERSONIC ) )
		{
			network = SupersonicAdHelper.getInstance();
		}
		else if( networkName.equals( BaseAdNetworkHelper.AD_COLONY ) )
		{
			network = AdColonyAdHelper.getInstance();
		}
		else if( networkName.equals( BaseAdNetworkHelper.TAPJOY ) )
		{
			network = TapjoyVideoAdHelper.getInstance();
		}
		else if( networkName.equals( BaseAdNetworkHelper.GOOGLE ) )
		{
			network = GoogleAdHelper.getInstance();
		}
		else if( networkName.equals( BaseAdNetworkHelper.UNITY ) )
		{
			network = UnityVideoAdHelper.getInstance();
		}
		else if( networkName.equals( BaseAdNetworkHelper.APPLOVIN ) )
		{
			network = AppLovinAdHelper.getInstance();
		}
		else if( networkName.equals( BaseAdNetworkHelper.BRIDANO ) )
		{
			network = BridaNoAdHelper.getInstance();
		}
		else if( networkName.equals( BaseAdNetworkHelper.FB ) )
		{
			network = FacebookAdHelper.getInstance();
		}
		else if( networkName.equals( BaseAdNetworkHelper.VUNGLE ) )
		{
			network = VungleAdHelper.getInstance();
		}
		
		return network;
	}
}
