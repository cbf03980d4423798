/*
 * Builds a plain-text diagnostic report from the app's default shared preferences, a dump of the
 * device log buffer read through a logcat child process, and running processes followed by device
 * and app metadata. collectLogs drives the whole report and calls the other two with the
 * constructor's context; they can also be called alone with any context. IO errors from the log
 * process are only logged, so a failed dump leaves that section empty while the rest is still
 * returned.
 */
package zenlano.androidapps.calltimerop.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mopub.common.ClientMetadata;

import zenlano.androidapps.calltimerop.DebugFlags;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class DebugInfoCollector {

    private Context context = null;

    public DebugInfoCollector( Context context )
    {
        this.context = context;
    }

    public String collectLogs()
    {
        StringBuilder log = new StringBuilder("");

        long startTime = System.currentTimeMillis();

        BufferedReader buffer = null;
        BufferedReader errbuffer = null;
        Process process = null;

        final String SINCE_FORMAT = "MM-dd HH:mm:ss.SSS";
        SimpleDateFormat inFormat = new SimpleDateFormat(SINCE_FORMAT);

    /*
       Runs logcat through the Java Process class, dumps the log buffer
       and collects its output line by line into the log variable.
    */
        try {
            // "-d" makes logcat dump the current buffer and exit, so the read loop below ends at
            // end of stream; "-v long" gives each entry its own header line.
            process = Runtime.getRuntime().exec( new String[] { "logcat", "-d", "-v", "long" } );

            // Read both the inputStream and the errorStream buffers from the Process:
            buffer = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            errbuffer = new BufferedReader(new InputStreamReader(process.getErrorStream()), 1024);

            long counter = 0;
            String line;
            String errline;

            // Standard output is read to the end before the error stream is touched, and each line
            // is kept with a trailing newline.
            while ((line = buffer.readLine()) != null) {
                log.append(line).append("\n");
                counter ++;
            }
            // Error lines are drained but never added to the report; they are only echoed to the
            // log in debug mode.
            while ((errline = errbuffer.readLine()) != null) {
                if( DebugFlags.debugEnabled ) Log.e("CallTimer", "Reading error stream: " + errline);
            }

         } catch (IOException e) {
             Log.e("CallTimer", "IO exception");
        } finally {
             if (process != null)
             {
                 // Destroying the process in finally ends logcat even when reading failed partway.
                 process.destroy();
              }
             if (buffer != null) {
                 try {
                     buffer.close();
                 } catch (IOException e) {
                     Log.e("CallTimer", "Error closing buffer");
                 }
             }
         }

            // Report order: preferences, a blank separator line, the log dump, then process and
            // client info.
            return collectPreferences( context ) + "\n" + log.toString()
                    + collectProcessInfo( context );
    }


    public String collectPreferences( Context context ) {
        StringBuilder result = new StringBuilder("");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Map<String,?> allEntries = prefs.getAll();

        if(DebugFlags.debugEnabled) Log.d("CallTimer", "===== BEGIN OF APP PARAMETERS =====");

        for (Map.Entry<String,?> entry : allEntries.entrySet()) {
            // Writes one "key : value" line per stored preference in the map's iteration order,
            // e.g. "startstop" set true gives "startstop : true".
            result.append(entry.getKey()).append(" : ").append(entry.getValue().toString()).append("\n");
        }

        if(DebugFlags.debugEnabled) Log.d("CallTimer", "===== END OF APP PARAMETERS =====");

        return result.toString();
    }

    public String collectProcessInfo( Context context ) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        StringBuilder result = new StringBuilder("===== BEGIN PROCESS INFO ===== \n");

        // getRunningAppProcesses can return null. Then the end marker is skipped, though the begin
        // marker is already in the builder and client info still follows.
        if( procInfos != null ) {
            // process info
            for( int i = 0; i < procInfos.size(); ++i ) {
                // Each line pairs a process name with its ActivityManager importance code, where a
                // lower number means more important.
                result.append( procInfos.get(i).processName )
                        .append( "  === Importance: " )
                        .append( procInfos.get(i).importance)
                        .append("\n");
            }

            result.append("===== END PROCESS INFO ===== \n");
        }

        // client info
        ClientMetadata clientMetadata = ClientMetadata.getInstance( context );
        // Device and app details come from the ClientMetadata singleton and are joined on one
        // comma-separated line.
        result.append( "===== BEGIN OF CLIENT INFO ===== \n" )
                .append( "Version: " + clientMetadata.getAppVersion() + ", " )
                .append( "Manutacturer: " + clientMetadata.getDeviceManufacturer() + ", " )
                .append( "Model: " + clientMetadata.getDeviceModel() + ", " )
                .append( "Product: " + clientMetadata.getDeviceProduct() + ", " )
                .append( "OS Version: " + clientMetadata.getDeviceOsVersion() + ", " )
                .append( "Operator: " + clientMetadata.getNetworkOperatorName() + ", " )
                .append( "Country: " + clientMetadata.getIsoCountryCode() + " \n");

        result.append("===== END OF CLIENT INFO ===== \n");

        return result.toString();
    }
}
