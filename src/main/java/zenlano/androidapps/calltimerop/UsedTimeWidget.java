/*
 * App widget that shows the stored "crossused" value. Update and other broadcasts queue
 * UpdateUsedTimeService work, which builds the widget views from preferences and pushes them to
 * every instance of this provider. Enabling the first instance also turns on the "countsummary"
 * preference, which lets the reset jobs clear the counter. Disabling the last instance clears only
 * the widget flag.
 */
package zenlano.androidapps.calltimerop;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.util.Log;
import android.widget.RemoteViews;

public class UsedTimeWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (DebugFlags.debugEnabled) {
            Log.d("CallTimer", "Widget onUpdate called");
        }
        // appWidgetIds is not used, because the update job targets the provider's ComponentName
        // and so covers all instances.
        UpdateUsedTimeService.enqueueUpdate(context, new Intent());

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast queues an update. super.onReceive then sends update broadcasts on to
        // onUpdate, so an update broadcast queues two jobs.
        UpdateUsedTimeService.enqueueUpdate(context, intent);

        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        SharedPreferences fastPrefs = context.getSharedPreferences("fastsavedprefs", Context.MODE_PRIVATE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor fastEditor = fastPrefs.edit();
        fastEditor.putBoolean("ut_widget_is_enable", true);
        fastEditor.commit();
        SharedPreferences.Editor editor = prefs.edit();
        // Turning on count summary makes the reset jobs act even if cross calls is off.
        editor.putBoolean("countsummary", true);
        editor.commit();
        if (DebugFlags.debugEnabled) {
            Log.d("CallTimer", "Used Time Widget is enable now");
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        SharedPreferences fastPrefs = context.getSharedPreferences("fastsavedprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor fastEditor = fastPrefs.edit();
        // "countsummary" stays true after the widget is removed.
        fastEditor.putBoolean("ut_widget_is_enable", false);
        fastEditor.commit();
        if (DebugFlags.debugEnabled) {
            Log.d("CallTimer", "Used Time Widget is disable now");
        }

    }

    public static RemoteViews buildViews(Context context) {
        RemoteViews widgetViews = new RemoteViews(context.getPackageName(),
                R.layout.ut_widget);
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(context);
        SharedPreferences fastPrefs = context.getSharedPreferences("fastsavedprefs", Context.MODE_PRIVATE);
        // When "crossround" is false, the counter is read as milliseconds and shown as whole
        // minutes rounded up. For example, 90000 gives 1.5, which shows as 2. When it is true, the
        // raw number is shown.
        long crossUsed = fastPrefs.getLong("crossused", 0);

        String resultStr = "";
        if (!prefs.getBoolean("crossround", false)) {
            resultStr = "" + roundUpMinutes(crossUsed / 60000.0);
        } else {
            resultStr = "" + crossUsed;
        }

        widgetViews.setTextViewText(R.id.usedTime, resultStr);
        return widgetViews;
    }

    /**
     * Ceiling by truncation. For example, 1.5 truncates to 1, which is smaller, so 2 is returned;
     * 2.0 returns 2. For -1.5 the cast gives -1, which equals ceil(-1.5).
     */
    private static long roundUpMinutes(double minutes) {
        if (minutes > (long) minutes)
            return (long) minutes + 1;
        else return (long) minutes;
    }

    // Used time widget update service
    public static class UpdateUsedTimeService extends JobIntentService {
        static void enqueueUpdate(Context context, Intent intent) {
            // Job ID 1005 keeps this work apart from the reset job's ID 1000.
            enqueueWork(context, UpdateUsedTimeService.class, 1005, intent);
        }

        @Override
        protected void onHandleWork(Intent intent) {
            // Runs on the job's worker thread, reading preferences on each update, so the widget
            // always shows the latest stored counter.
            RemoteViews updateViews = buildViews(this);
            if (DebugFlags.debugEnabled) {
                Log.i("CallTimer", "===update used time widget");
            }

            Log.i("CallTimer", "=== Used time thread ID: " + Thread.currentThread().getId() + ", " +
                    "Priority:" + android.os.Process.getThreadPriority(android.os.Process.myTid()));


            ComponentName widget = new ComponentName(this, UsedTimeWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // Updating by ComponentName replaces the views of every placed instance of this
            // widget.
            appWidgetManager.updateAppWidget(widget, updateViews);

        }

    }
}
