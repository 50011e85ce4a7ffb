// Stand-in for AdListener of the Google Mobile Ads SDK (AdMob), which the package registry does
// not serve.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
