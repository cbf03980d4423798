/*
 * A started service with no work of its own: it stops itself on the "stopService" action and
 * refuses binding.
 */
package zenlano.androidapps.calltimerop.ads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Ad background service; an intent with the action "stopService" stops it.
 */
public class AdIntentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "stopService".equals(intent.getAction())) {
            stopSelf();
        }
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind to this service.
        return null;
    }
}
