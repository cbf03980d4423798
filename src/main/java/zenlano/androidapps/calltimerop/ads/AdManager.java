package zenlano.androidapps.calltimerop.ads;

import android.content.Context;

import zenlano.androidapps.calltimerop.intermod.DialerState;
import zenlano.androidapps.calltimerop.utils.AppSettings;

/**
 * Process-wide flags that the call code and the settings hand to the ad side.
 */
public class AdManager {

    private static final AdManager instance = new AdManager();

    private volatile boolean running;
    private volatile int adOption;
    private volatile int callType;
    private volatile boolean summaryRequested;
    // Null until set, then the "incomingcall" setting is read instead.
    private volatile Boolean incomingEnabled;
    private volatile boolean startStop = true;
    private volatile boolean summaryVisible;
    private volatile boolean bannerRefreshPending;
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

    public void setIncomingEnabled(boolean enabled) {
        incomingEnabled = enabled;
    }

    /**
     * Whether incoming calls are tracked. Before anything sets it (a fresh process), the stored
     * "incomingcall" setting answers.
     */
    public boolean isEnabled() {
        Boolean enabled = incomingEnabled;
        if (enabled == null) {
            return AppSettings.isIncomingCallEnabled(DialerState.getInstance().getContext());
        }
        return enabled;
    }

    public void setStartStop(boolean startStop) {
        this.startStop = startStop;
    }

    public boolean isBannerRefreshPending() {
        return bannerRefreshPending;
    }

    public void setPreciseMode(boolean preciseMode) {
        this.preciseMode = preciseMode;
    }
}
