// Stand-in for the MoPub ad SDK: not the real library; it loads no ads and contacts no network.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class NativeAd {

    /** No ad content exists, so there is no view to show. */
    public View createAdView(Context context, ViewGroup parent) {
        return null;
    }

    public void renderAdView(View view) {
    }

    public void prepare(View view) {
    }

    public void destroy() {
    }
}
