package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Stand-in for the ads SDK's banner, which no registry here serves: shows which kind of ad was asked for. */
public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setText("1".equals(request.extras.getString("npa")) ? "Ad: non-personalized" : "Ad: personalized");
    }
}
