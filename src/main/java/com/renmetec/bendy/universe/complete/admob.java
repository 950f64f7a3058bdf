package com.renmetec.bendy.universe.complete;

/**
 * Counts article opens; Articles shows an interstitial when the count reaches nbShowInterstitial.
 */
public class admob {

	public static int mCount = 0;
	public static int nbShowInterstitial = 3;
}
