// Stand-in for the ad service's MobileAds (stubs/, not the real SDK): it sets nothing up and fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Ignores both arguments, unlike the real SDK.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
