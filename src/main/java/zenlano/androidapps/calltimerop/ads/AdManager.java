/*
 * Process-wide singleton of flags shared between the call-handling code, the settings and the ad
 * side. Each flag is volatile, so a value written on one thread is seen by a later read on
 * another; there is no locking, so updates are single writes, not read-modify-write. The
 * incoming-call flag is not stored here. It is forwarded to DialerState, so both classes always
 * see the same value.
 */
package zenlano.androidapps.calltimerop.ads;

import android.content.Context;

import zenlano.androidapps.calltimerop.intermod.DialerState;

/**
 * Process-wide flags that the call code and the settings hand to the ad side.
 */
public class AdManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * synchronisation.
     */
    private static final AdManager instance = new AdManager();

    private volatile boolean running;
    private volatile int adOption;
    private volatile int callType;
    private volatile boolean summaryRequested;
    private volatile boolean startStop = true;
    /**
     * Reported by isAdShowing. While it is true, AdCacheRegistry.showAd opens nothing.
     */
    private volatile boolean summaryVisible;
    private volatile boolean preciseMode;

    private AdManager() {
    }

    public static AdManager getInstance() {
        return instance;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * No ad-free purchase exists in this build, so ads are never switched off.
     */
    public boolean isAdsDisabled(Context context) {
        return false;
    }

    public void setAdOption(int adOption) {
        this.adOption = adOption;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void setSummaryRequested(boolean summaryRequested) {
        this.summaryRequested = summaryRequested;
    }

    public boolean isAdShowing() {
        return summaryVisible;
    }

    public void setSummaryVisible(boolean summaryVisible) {
        this.summaryVisible = summaryVisible;
    }

    /**
     * The "incomingcall" flag is the one DialerState keeps (setSupported/isSupported).
     */
    public void setIncomingEnabled(boolean enabled) {
        // Writes through to DialerState instead of a field here, so the two classes cannot
        // disagree.
        DialerState.getInstance().setSupported(enabled);
    }

    public boolean isIncomingEnabled() {
        return DialerState.getInstance().isSupported();
    }

    public void setStartStop(boolean startStop) {
        this.startStop = startStop;
    }

    /**
     * Nothing in this build refreshes a banner.
     */
    public boolean isBannerRefreshPending() {
        return false;
    }

    public void setPreciseMode(boolean preciseMode) {
        this.preciseMode = preciseMode;
    }
}
