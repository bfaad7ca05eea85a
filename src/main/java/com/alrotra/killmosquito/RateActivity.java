/*
 * Launch step: sets a bold font and an interstitial ad in static fields, then starts MainActivity
 * and finishes itself, so back does not return here.
 */
package com.alrotra.killmosquito;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import com.google.android.gms.ads.InterstitialAd;

public class RateActivity extends Activity {

	static Typeface font;
	static InterstitialAd interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		font = Typeface.DEFAULT_BOLD;
		interstitial = new InterstitialAd(this);

		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
