// Stand-in for Google Mobile Ads' AdView: a view that records the last request and, once an ad is
// loaded, shows a plain band in place of an ad (no network). Not the real library.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    /** Used when inflated from a layout. */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Records the request and shows the placeholder band; no ad is fetched. */
    public void loadAd(AdRequest request) {
        lastRequest = request;
        setBackgroundColor(Color.rgb(0xF4, 0x8F, 0xB1));
    }
}
