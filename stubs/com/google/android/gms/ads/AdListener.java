// Stand-in for Google Mobile Ads (an ad service is not rebuilt here): only what Camera calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
