/*
 * Requests one full-screen ad per call: each call builds a new InterstitialAd for the given
 * context, starts loading it, and shows it from the listener once loading finishes.
 */
package com.renmetec.bendy.universe.complete;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobInterstital {

	public void showInterstital(final Context cntx){
		final InterstitialAd mIntestitial=new InterstitialAd(cntx);
		mIntestitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		mIntestitial.loadAd(new AdRequest.Builder().build());
		mIntestitial.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				mIntestitial.show();
			}
		});
	}
	
}
