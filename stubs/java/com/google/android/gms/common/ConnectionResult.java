/*
 * Stand-in for Google Play services' connection result codes (Play services are not part of this
 * code base); only the codes the project and the GooglePlayServicesUtil stand-in use.
 */
package com.google.android.gms.common;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
