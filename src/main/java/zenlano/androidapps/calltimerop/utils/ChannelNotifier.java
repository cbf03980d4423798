package zenlano.androidapps.calltimerop.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.provider.Settings;

import zenlano.androidapps.calltimerop.R;

/**
 * Constructing this registers three channels: "default", "second" and "headup". The builders below
 * post to them by id.
 */
public class ChannelNotifier extends ContextWrapper {
    private NotificationManager mManager;

    /**
     * Registers notification channels, which can be used later by individual notifications.
     *
     * @param ctx The application context
     */
    public ChannelNotifier(Context ctx) {

        // The wrapper must be set up before getString and getSystemService are used below.
        super(ctx);

        // Re-creating an existing channel id updates only its name and description. Later edits to
        // light, vibration or sound do not reach installs that already have the channel.
        NotificationChannel channel = new NotificationChannel("default", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);

        // Configure the notification channel.
        channel.setLightColor(Color.GREEN);
        // Private hides the notification's content on a secure lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getNotificationManager().createNotificationChannel(channel);

        channel = new NotificationChannel("second", "Ongoing call", NotificationManager.IMPORTANCE_HIGH);

        // Configure the notification channel.
        channel.setLightColor(Color.GREEN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getNotificationManager().createNotificationChannel(channel);

        channel = new NotificationChannel("headup", "Ongoing call", NotificationManager.IMPORTANCE_HIGH);

        // Configure the notification channel.
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        // Pattern in milliseconds: start at once, vibrate 500, pause 1000.
        channel.setVibrationPattern(new long[]{
                0, 500, 1000});
        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder().build());
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getNotificationManager().createNotificationChannel(channel);


    }

    /**
     * Get a notification builder for the default channel.
     * <p>
     * Provide the builder rather than the notification it's self as useful for making notification
     * changes.
     *
     * @param title        the title of the notification
     * @param body         the body text for the notification
     * @return the builder
     */
    public Notification.Builder createDefaultBuilder(String title, String body) {
        // Channel id must match the "default" channel registered in the constructor.
        return new Notification.Builder(getApplicationContext(), "default")
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getIconResource())
                .setAutoCancel(true);
    }

    /**
     * Get an ongoing notification builder for the "second" channel.
     *
     * @param title the title of the notification
     * @param body  the body text for the notification
     * @return the builder
     */
    public Notification.Builder createOngoingBuilder(String title, String body) {
        // Ongoing keeps the notification from being swiped away; auto-cancel still removes it when
        // tapped.
        return new Notification.Builder(getApplicationContext(), "second")
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getIconResource())
                .setOngoing(true)
                .setAutoCancel(true);
    }

    /**
     * Uses the high-importance "headup" channel, with sound and vibration, so the system may show
     * it as a heads-up notification.
     */
    public Notification.Builder createHeadUpBuilder(String title, String body) {
        return new Notification.Builder(getApplicationContext(), "headup")
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getIconResource())
                .setColor(Color.BLUE)
                .setOngoing(true)
                .setAutoCancel(true);
    }

    /**
     * Send a notification.
     *
     * @param id           The ID of the notification
     * @param notification The notification object
     */
    public void showNotification(int id, Notification.Builder notification) {
        getNotificationManager().notify(id, notification.build());
    }


    private int getIconResource(){
        return R.drawable.icon;
    }

    /**
     * Get the notification manager.
     * <p>
     * Utility method as this helper works with it a lot.
     *
     * @return The system service NotificationManager
     */
    public NotificationManager getNotificationManager() {
        // Looked up once and cached for later calls.
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }
}
