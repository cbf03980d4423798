/*
 * Process-wide remote config. init() fetches a JSON object from a url, either on a new thread or
 * on the caller's. Each try that fails is repeated at once, up to the given count. The first
 * success replaces the stored values, passes every key and value to the listener, then calls
 * onComplete. If every try fails, the listener gets onError with the last error. getInt reads
 * whatever values are current, so callers see -1 until a fetch succeeds.
 */
package zenlano.androidapps.calltimerop.config;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/**
 * Remote config: a JSON object fetched from a url, whose values are then read by key.
 */
public class ConfigManager {

    public interface ConfigListener {
        void onComplete();

        void onError(String message);

        void onValue(String key, Object value);
    }

    private static final ConfigManager instance = new ConfigManager();

    /**
     * Set as soon as init starts, whether or not the fetch later succeeds.
     */
    private volatile boolean initialized = false;
    /**
     * Starts as an empty object, so getInt gives -1 before any fetch succeeds. Volatile because
     * the fetch thread replaces it.
     */
    private volatile JSONObject values = new JSONObject();
    private volatile ConfigListener listener;

    public static ConfigManager getInstance() {
        return instance;
    }

    /**
     * Starts fetching the JSON at url, trying up to attempts times; with async the fetch runs on
     * its own thread. Values read before the fetch ends give -1.
     */
    public void init(Context context, final int attempts, boolean async, final String url) {
        // Marked before fetching, so a second check during a slow or failed fetch already reports
        // true.
        initialized = true;
        Runnable fetch = new Runnable() {
            @Override
            public void run() {
                fetch(url, attempts);
            }
        };
        // With async false the network call runs on the caller's thread, so that mode must not be
        // used from the Android main thread, where network access is forbidden.
        if (async)
            new Thread(fetch, "CallTimer-config").start();
        else
            fetch.run();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setListener(ConfigListener listener) {
        this.listener = listener;
    }

    /**
     * The value under key as an int, or -1 when the config holds no number under it.
     */
    public int getInt(String key) {
        return values.optInt(key, -1);
    }

    private void fetch(String url, int attempts) {
        String error = null;
        // With attempts 0 or less the loop is skipped and the listener gets onError(null).
        for (int i = 0; i < attempts; i++) {
            try {
                JSONObject json = new JSONObject(read(url));
                // The whole object is swapped in one assignment, so a reader sees either the old
                // values or the new ones, never a mix.
                values = json;
                // A local copy keeps one listener for the whole loop, even if setListener runs on
                // another thread meanwhile.
                ConfigListener l = listener;
                if (l != null) {
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // Values arrive with whatever JSON type the server sent: a number, a
                        // string, a nested object and so on.
                        l.onValue(key, json.get(key));
                    }
                    l.onComplete();
                }
                // The first success ends the method, so onError is never called after it.
                return;
            } catch (IOException | JSONException e) {
                Log.w("CallTimer", "Config fetch failed: " + e);
                // Each failure overwrites the last, so only the final error reaches onError.
                error = e.toString();
            }
        }
        ConfigListener l = listener;
        if (l != null)
            l.onError(error);
    }

    private static String read(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading may each wait up to 15 seconds, so one try can take about 30
        // seconds in the worst case.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            int code = conn.getResponseCode();
            // A non-200 status is turned into an IOException, so it is retried like a network
            // failure.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code);
            StringBuilder sb = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            // readLine drops line breaks. JSON does not need them between tokens.
            while ((line = in.readLine()) != null)
                sb.append(line);
            in.close();
            return sb.toString();
        } finally {
            // This runs whether the read succeeded or threw.
            conn.disconnect();
        }
    }
}
