package zenlano.androidapps.calltimerop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * This class will be called when the application package is replaced
 */
public class AppUpdateReceiver extends BroadcastReceiver {

    private final String packageReplacedAction = "android.intent.action.MY_PACKAGE_REPLACED";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("CallTimer", "===Package updated===");
        // Any other action is only logged. The daily alarm is registered again when the package
        // is replaced, and by BootService after boot.
        if (packageReplacedAction.equals(intent.getAction())) {
            //Scheduling  daily update for widget
            Log.i("CallTimer", "===Register alarm on update===");
            BootJobIntent.enqueue(context, new Intent());
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startService(new Intent(context, BootService.class));
        }
    }
}
