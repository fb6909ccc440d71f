// Stand-in for AdMob's AdListener: told when an ad has loaded, which with the AdMob stand-in never
// happens.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }
}
