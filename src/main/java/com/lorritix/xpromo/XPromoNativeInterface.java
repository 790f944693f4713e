package com.lorritix.xpromo;

/**
 * Implemented in native code.
 */
public class XPromoNativeInterface
{
	public static native void nativeOnStoreClosed();
}
