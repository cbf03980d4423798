/*
 * Posts a one-line status bar notification whose text comes from a string resource. It uses
 * ChannelNotifier's default channel on API 26 and later and a plain builder on older releases. The
 * NotificationManager is fetched once, when the class loads, from DialerState's context, which
 * must therefore be available before this class is first touched.
 */
package zenlano.androidapps.calltimerop.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import zenlano.androidapps.calltimerop.R;
import zenlano.androidapps.calltimerop.intermod.DialerState;

public class NotificationHelper {

    private static Notification.Builder notificationBuilder;

    private static final NotificationManager notificationManager =
            (NotificationManager) DialerState.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);

    private static int notificationId = R.anim.abc_fade_out;

    public static void showDefaultNotification(int res )
    {
        // notificationId is passed as the notification id, so each call replaces the same
        // notification.
        showNotification(res, notificationId );
    }


	public static void showNotification(int res, int id )
    {
        CharSequence notificationText = DialerState.getInstance().getContext().getText(res);

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelNotifier channelNotifier = new ChannelNotifier(DialerState.getInstance().getContext());
            // Title and body are left empty because the resource text is set on the builder just
            // below, for both API paths.
            notificationBuilder = channelNotifier.createDefaultBuilder("", "" );
        }
        else
            notificationBuilder = new Notification.Builder(DialerState.getInstance().getContext())
                    .setSmallIcon(R.drawable.icon);

        notificationBuilder.setContentText(notificationText).setTicker(notificationText);


        // Send the notification.
        notificationManager.notify(id, notificationBuilder.build());
    }

    public static NotificationManager getNotificationManager()
    {
        return notificationManager;
    }

}
