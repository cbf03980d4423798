package com.nornera.android.example;

import android.content.Context;

import com.nornera.android.core.private_.DataController;
import com.nornera.android.core.private_.DataControllerConfig;
import com.nornera.android.core.private_.DataError;
import com.nornera.android.core.private_.DataProcessor;
import com.nornera.android.core.private_.DatabaseManager;
import com.nornera.android.core.private_.EventEntry;
import com.nornera.android.core.private_.EventStore;
import com.nornera.android.core.private_.ProcessedData;
import com.nornera.android.core.private_.RecordCounter;
import com.nornera.android.core.private_.Requestor;
import com.nornera.android.core.private_.ResultCallback2;
import com.nornera.android.core.private_.ServerTimeProvider;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's caller: run with
 * mvn -o -q -B -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false test
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        runCore();
    }

    /**
     * Stores a few events and sends them, in groups of at most 500 stored bytes, to a loopback endpoint.
     */
    void runCore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/events", exchange -> {
            System.out.println("endpoint received: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        final URL endpoint = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/events");

        DataControllerConfig config = new DataControllerConfig() {
            public String getId() { return "example"; }
            public boolean isEnabled() { return true; }
            public long getInterval() { return 60_000; }
            public boolean isGroupingEnabled() { return true; }
            public long getMaxGroupSize() { return 500; }
            public long getMaxMobileSize() { return 64 * 1024; }
            public long getRequestTimeout() { return 5_000; }
        };
        DataProcessor processor = entries -> {
            JSONArray events = new JSONArray();
            for (EventEntry entry : entries) {
                events.put(new JSONObject(entry.getValues()));
            }
            return new ProcessedData(events.toString().getBytes(StandardCharsets.UTF_8));
        };
        Requestor<byte[]> requestor = (data, timeout, callback) -> {
            HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
            connection.setConnectTimeout((int) timeout);
            connection.setReadTimeout((int) timeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.getData());
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code == 200) {
                callback.onSuccess(data.getData());
            } else {
                callback.onError(new DataError("HTTP " + code));
            }
        };

        RecordCounter clock = new ServerTimeProvider(context);
        EventStore storage = new EventStore.Builder()
                .setMaxCount(100)
                .setMaxSize(1024 * 1024)
                .setDatabaseManager(new DatabaseManager(context, "example-events.db", null, 1, null))
                .setCounter(clock)
                .setListener(stats -> System.out.println("trimmed: " + stats))
                .build();
        DataController controller = new DataController.Builder()
                .setContext(context)
                .setConfig(config)
                .setStorage(storage)
                .setProcessor(processor)
                .setRequestor(requestor)
                .setErrorHandler((thread, e) -> System.out.println("uncaught: " + e))
                .build();

        final CountDownLatch done = new CountDownLatch(1);
        for (int i = 1; i <= 5; i++) {
            Map<String, Serializable> values = new HashMap<>();
            values.put("screen", "screen" + i);
            values.put("seconds", i * 10);
            // the last event asks for the stored events to be sent right away
            controller.store(new EventEntry(clock.currentTime() + i, values, "view"), i == 5, i < 5 ? null : new ResultCallback2<byte[]>() {
                public void onSuccess(byte[] result) {
                    System.out.println("all groups sent");
                    done.countDown();
                }

                public void onError(DataError error) {
                    System.out.println("send failed: " + error.getMessage());
                    done.countDown();
                }
            });
        }
        if (!done.await(20, TimeUnit.SECONDS)) {
            System.out.println("timed out");
        }
        server.stop(0);
    }
}
