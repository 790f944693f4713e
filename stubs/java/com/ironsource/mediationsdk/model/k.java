/*
 * Stand-in for IronSource's placement of a reward.
 */
package com.ironsource.mediationsdk.model;

public class k
{
}
