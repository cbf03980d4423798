/*
 * An observer in slot 0 that plays the user's chosen alert type when the scheduler notifies. The
 * constructor reads notification_type from the default preferences. onNotify submits one task to a
 * fresh single-thread executor, which beeps, vibrates or does both, each through a new
 * AlertPlayer. An unrecognized type does nothing.
 */
package zenlano.androidapps.calltimerop;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoundObserver implements NotificationObserver {

    Context context = null;
    long repeatIntervalMs = 10000;
    boolean soundEnabled = false;
    long interval = 60000;
    String notificationType = null;
    private String soundUri = null;
    private int soundVolume = 5;
    boolean muted = false;

    public SoundObserver(Context ctx) {
        context = ctx;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        notificationType = pref.getString("notification_type",
                "beep");
        soundUri = pref.getString("soundconfig",
                "content://settings/system/notification_sound");
        soundVolume = pref.getInt("soundvolume",
                5);
    }

    private void playNotification() {

        // A new executor per alert keeps playback off the dispatching thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {

                    if (notificationType.equals("beep")) {
                        beep();
                    } else if (notificationType.equals("vibration")) {
                        vibrate();
                    } else if (notificationType.equals("beepvibration")) {
                        // Vibrator.vibrate returns without waiting, so the sound starts while the
                        // vibration runs.
                        vibrate();
                        beep();
                    }

                }
            });

        } catch (Exception e) {

            if (!executor.isShutdown()) {
                executor.shutdown();
            }

            e.printStackTrace();

        } finally {
            // shutdown only refuses new tasks; the submitted task still runs, and then the thread
            // exits.
            if (!executor.isShutdown()) {
                executor.shutdown();
            }
        }
    }

    private void vibrate() {
        // A new AlertPlayer each time, because play releases its MediaPlayer.
        new AlertPlayer(context).vibrateDefault();
    }

    private void beep() {
        new AlertPlayer(context).playDefault();
    }

    @Override
    public int getSlot() {
        // Index into CallNotificationScheduler's observer array.
        return 0;
    }

    @Override
    public void onNotify(final long millisLeft) {
        playNotification();
    }

}
