// Stand-in for the ad service's interstitial, which is not rebuilt here: show() only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void show() {
		Log.i("InterstitialAd", "interstitial shown");
	}
}
