// Stand-in for the ad service's interstitial: there is no ad server here, so loading brings no ad,
// no listener is ever called and nothing is shown.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	/**
	 * Both arguments are ignored.
	 */
	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void show() {
	}
}
