package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK, which needs Google Play services and the ad servers.
 * It takes the app id and serves no ads.
 */
public class MobileAds {

    /**
     * Empty body here, unlike the real SDK, which initializes itself.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
