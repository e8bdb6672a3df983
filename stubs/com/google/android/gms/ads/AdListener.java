// Stand-in for Google's Mobile Ads AdListener, which is not served here: the ad events the game listens to.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
