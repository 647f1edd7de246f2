package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the ads SDK, which no registry here serves: there is nothing to initialize. */
public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
