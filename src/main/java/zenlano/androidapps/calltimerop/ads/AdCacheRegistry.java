/*
 * Process-wide single holder for one loaded ad and for the context used to launch the summary
 * screen. A loader stores the ad with setCachedAd. showAd then starts SumMedActivity from the
 * stored context, after checking AdManager so the screen is never opened twice.
 */
package zenlano.androidapps.calltimerop.ads;

import android.content.Context;
import android.content.Intent;

import zenlano.androidapps.calltimerop.SumMedActivity;

/**
 * Holds the one ad waiting to be shown; SumMedActivity takes it when it is created.
 */
public class AdCacheRegistry {

    private static final AdCacheRegistry instance = new AdCacheRegistry();

    /**
     * Volatile so an ad set on one thread is seen by the next read on another, without locking.
     */
    private volatile AdHolder cachedAd;
    private Context context;

    private AdCacheRegistry() {
    }

    public static AdCacheRegistry getInstance() {
        return instance;
    }

    public AdHolder getCachedAd() {
        return cachedAd;
    }

    public void setCachedAd(AdHolder ad) {
        cachedAd = ad;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Opens the summary screen to show the cached ad. With no ad cached, or while the summary is
     * already on screen, nothing happens.
     */
    public void showAd(int option) {
        if (cachedAd == null || AdManager.getInstance().isAdShowing()) {
            return;
        }
        // setContext must have been called before this point. NEW_TASK lets the stored context
        // start an activity even when it is not an Activity.
        context.startActivity(new Intent(context, SumMedActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
