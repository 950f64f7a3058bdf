// Stand-in for the ad service's banner AdView (no network, no server): a view that shows nothing and
// logs each load.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "banner requested (stand-in: nothing shown)");
	}

	public void destroy() {
		Log.i("AdView", "destroyed");
	}
}
