/*
 * Stand-in for Google Mobile Ads' AdMob mediation adapter, named as the target of network extras.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter
{
}
