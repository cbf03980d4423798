/*
 * Process-wide singleton that other components use to share call flags; most fields are volatile
 * so that writes on one thread are seen on others. isPrecise and isSupported each read AppSettings
 * once, then cache the answer. Their setters also mark the value as checked, so a value set
 * explicitly is never overwritten by settings. setContext must run first: until then the two
 * getters return fixed defaults (true and false) without caching.
 */
package zenlano.androidapps.calltimerop.intermod;

import android.content.Context;
import android.telecom.Call;

import zenlano.androidapps.calltimerop.utils.AppSettings;

import java.util.ArrayList;

public class DialerState {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final DialerState instance = new DialerState();
    /**
     * Static, so the one Context is kept for the whole process once setContext stores it.
     */
    private static Context context;
    private final ArrayList<Call> calls = new ArrayList<Call>();
    private volatile boolean enabled=false;

    private volatile boolean dialing;
    private volatile boolean answered;
    private volatile boolean silenced=false;
    private volatile boolean ringing;
    private volatile int callCount;
    /**
     * These check flags are plain booleans, unlike most other flags here.
     */
    private boolean precisionChecked=false;
    private boolean supportChecked=false;
    volatile boolean connected = false;
    private boolean routed = false;
    private boolean speakerOn=false;
    private volatile boolean precise = true;
    private volatile boolean supported=false;
    private volatile boolean muted=false;
    private volatile boolean ended = false;


    private DialerState() {
    }

    public void setSilenced(boolean silenced) {
        this.silenced = silenced;
    }

    public boolean isRinging() {
        return ringing;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
    }

    public boolean isPrecise() {
        // Returns before caching, so the first call after setContext still reads the setting.
        if (context==null)
            return true;

        if (!precisionChecked) {
            precise = AppSettings.isStartStopEnabled(context);
            precisionChecked = true;
        }
        return precise;
    }

    public boolean isSupported() {
        if (context==null)
            return false;

        if (!supportChecked) {
            // Read at most once per process unless the value is set explicitly.
            supported = AppSettings.isIncomingCallEnabled(context);
            supportChecked = true;
        }
        return supported;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
        // Marks the check done, so later isSupported calls return this value and never consult
        // AppSettings.
        supportChecked = true;
    }

    public int getCallCount() {
        return callCount;
    }

    public void setPrecise(boolean precise) {
        this.precise = precise;
        // As with setSupported, this stops isPrecise from later reading AppSettings.
        precisionChecked = true;
    }

    public boolean isAnswered() {
        return answered;
    }

    public Context getContext() {
        return context;
    }

    public void setDialing(boolean dialing) {
        this.dialing = dialing;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public static DialerState getInstance() {
        return instance;
    }

    public void setContext(Context ctx) {
        context = ctx;
    }
}
