// Stand-in for AdRequest of the Google Mobile Ads SDK (AdMob), which the package registry does not
// serve. A request carries no targeting here.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
