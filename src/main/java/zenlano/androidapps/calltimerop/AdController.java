/*
 * Reads two integers from a remote config, an ad option and a call type, and passes them to the
 * AdManager singleton. It then enables or disables the MonitorStateReceiver component and, unless
 * an early return applies, posts a delayed ad display. updateState is the entry point.
 * fetchAdOption and fetchCallType each start ConfigManager lazily, so whichever runs first does
 * the init and sets the logging listener. The context is read from DialerState in the constructor,
 * so DialerState must already hold one when an AdController is built.
 */
package zenlano.androidapps.calltimerop;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import zenlano.androidapps.calltimerop.ads.AdCacheRegistry;
import zenlano.androidapps.calltimerop.ads.AdManager;
import zenlano.androidapps.calltimerop.ads.MonitorStateReceiver;
import zenlano.androidapps.calltimerop.config.ConfigManager;
import zenlano.androidapps.calltimerop.intermod.DialerState;

public class AdController {

    // Remote config address; the system property "calltimer.configUrl" points it elsewhere (the
    // tests point it at loopback).
    static String configUrl = System.getProperty("calltimer.configUrl", "https://config.example/app_rc.json");

    /**
     * Starting values; updateState overwrites both before using them, and the fetch methods fall
     * back to these same numbers.
     */
    int adOption = 4;
    int callType = 1;
    private Context context;

    public AdController() {
        context = DialerState.getInstance().getContext();
    }

    /**
     * callState is a TelephonyManager CALL_STATE value. When ads are disabled, the monitor is
     * turned off and nothing is scheduled for an off-hook call of type 1. With ads on, only call
     * type 2 enables the monitor and always schedules; any other type disables it and returns when
     * off-hook. Example: ads on, type 1, CALL_STATE_IDLE: the monitor is disabled and an ad is
     * still scheduled.
     */
    public void updateState(int callState) {

        // fetchAdOption runs first, so on a cold start it is the call that initializes
        // ConfigManager.
        adOption = fetchAdOption();
        Log.i("CallTimer", "===AD OPTION: " + adOption);
        AdManager.getInstance().setAdOption(adOption);

        callType = fetchCallType();
        AdManager.getInstance().setCallType(callType);
        Log.d("CallTimer", "===CALL TYPE: " + callType);

        try {

            ComponentName monitorComponent = new ComponentName(context, MonitorStateReceiver.class);
            AdManager mgr = AdManager.getInstance();

            if (mgr.isAdsDisabled(context)) {
                PackageManager pm = context.getPackageManager();
                pm.setComponentEnabledSetting(monitorComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                if (callState == TelephonyManager.CALL_STATE_OFFHOOK &&
                        callType == 1) {
                    return;
                }

            } else {

                if (callType == 2) {
                    PackageManager pm = context.getPackageManager();

                    pm.setComponentEnabledSetting(monitorComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                } else {
                    // disable monitor
                    PackageManager pm = context.getPackageManager();
                    pm.setComponentEnabledSetting(monitorComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        return;
                    }
                }
            }

        } catch (Exception e) {
            // A failure while toggling the component is only logged, and control still falls
            // through to scheduleAd.
            e.printStackTrace();
        }

        scheduleAd(adOption);
    }

    /**
     * Maps -1 to 4, so both read as the default. Any other stored value passes through unchanged,
     * and any exception leaves 4.
     */
    int fetchAdOption() {


        int adOpt = 4;

        try {

            // Init and the listener are set up only once per process. Later calls read straight
            // from the already initialized manager.
            if (!ConfigManager.getInstance().isInitialized()) {
                ConfigManager.getInstance().init(
                        context, 1, true,
                        configUrl);

                ConfigManager.getInstance().setListener(new ConfigManager.ConfigListener() {
                    @Override
                    public void onComplete() {
                        if (DebugFlags.debugEnabled) {
                            Log.d("CallTimer", "======== Config completed ======");
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Log.e("CallTimer", "Config error: " + message);
                    }

                    @Override
                    public void onValue(String key, Object value) {

                    }
                });
            }

            final ConfigManager mgr = ConfigManager.getInstance();
            int opt = mgr.getInt("optionInt");

            if (opt == 4 || opt == -1) {
                opt = 4;
            }

            adOpt = opt;

        } catch (Exception e) {
            e.printStackTrace();
            // do-nothing. Use default value
        }

        return adOpt;
    }

    /**
     * Same lazy-init pattern as fetchAdOption, reading "callTypeInt". -1 maps to 1, and an
     * exception also yields 1.
     */
    int fetchCallType() {

        int ctype = 1;

        try {

            if (!ConfigManager.getInstance().isInitialized()) {
                ConfigManager.getInstance().init(
                        context, 1, true,
                        configUrl);

                ConfigManager.getInstance().setListener(new ConfigManager.ConfigListener() {
                    @Override
                    public void onComplete() {
                        if (DebugFlags.debugEnabled) {
                            Log.d("CallTimer", "======== Config completed ======");
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Log.e("CallTimer", "Config error: " + message);
                    }

                    @Override
                    public void onValue(String key, Object value) {

                    }
                });
            }


            ConfigManager cm = ConfigManager.getInstance();
            ctype = cm.getInt("callTypeInt");

            if (ctype == 1 || ctype == -1) {
                ctype = 1;
            }

        } catch (Exception e) {

            e.printStackTrace();

            ctype = 1;
            // do-nothing. Use default value
        }

        return ctype;
    }


    /**
     * new Handler() binds to the calling thread's Looper, so updateState must run on a thread that
     * has one. The ad shows after 6000 ms, and the context is re-read from DialerState at that
     * moment rather than when scheduling.
     */
    void scheduleAd(final int option) {

        new Handler().postDelayed(
                new Runnable() {

                    @Override
                    public void run() {

                        AdCacheRegistry registry = AdCacheRegistry.getInstance();
                        registry.setContext(DialerState.getInstance().getContext());
                        registry.showAd(option);
                    }

                }, 6000);
    }

}
