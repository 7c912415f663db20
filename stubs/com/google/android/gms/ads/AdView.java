// Stand-in for Google Mobile Ads' AdView: an empty view that records the last request and shows
// nothing (no network). Not the real library.
package com.google.android.gms.ads;

import android.content.Context;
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

    /** Records the request; no ad is fetched or shown. */
    public void loadAd(AdRequest request) {
        lastRequest = request;
    }
}
