/*
 * Stand-in for the reward a Google Mobile Ads rewarded video grants.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem
{
}
