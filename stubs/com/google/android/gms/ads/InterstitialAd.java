// Stand-in for Google's Mobile Ads InterstitialAd, which is not served here: no ad service is
// reached, so an ad never loads, isLoaded() answers false and nothing is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

	private String adUnitId;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/** No ad ever loads, closes or fails to load here, so the listener is never called. */
	public void setAdListener(AdListener adListener) {
	}

	public void loadAd(AdRequest request) {
		Log.i("InterstitialAd", "loadAd " + adUnitId + ": no ad service here, nothing loads");
	}

	public boolean isLoaded() {
		return false;
	}

	/**
	 * Does nothing, unlike the real InterstitialAd, which shows a loaded ad full screen.
	 */
	public void show() {
	}
}
