/*
 * Wraps one loaded ad object together with a numeric type code and its load time. destroy() uses
 * the code to pick which ad class to cast to, so it can release that ad.
 */
package zenlano.androidapps.calltimerop.ads;

import com.google.android.gms.ads.AdView;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.NativeAd;

/**
 * One loaded ad with its type (2 NativeAd, 3 MoPubView, 4 AdView) and the time it was loaded.
 */
public class AdHolder {

    private final Object ad;
    private final int adType;
    private final long loadTime;

    public AdHolder(Object ad, int adType) {
        this.ad = ad;
        this.adType = adType;
        // Wall-clock milliseconds taken at construction, so callers can measure how old the ad is.
        this.loadTime = System.currentTimeMillis();
    }

    public Object getAd() {
        return ad;
    }

    public int getAdType() {
        return adType;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public void destroy() {
        // The code must match the object's real class, or the cast throws ClassCastException.
        // Unknown codes do nothing.
        switch (adType) {
            case 2:
                ((NativeAd) ad).destroy();
                break;
            case 3:
                ((MoPubView) ad).destroy();
                break;
            case 4:
                ((AdView) ad).destroy();
                break;
            default:
                break;
        }
    }
}
