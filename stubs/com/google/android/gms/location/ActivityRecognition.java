// Stand-in for Google Play services: not the real library; it only lets the library's activity recognition run here.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Requests succeed while the client is connected. No activity is detected here: whoever plays
 * Play services fires the PendingIntent with an ActivityRecognitionResult.
 */
public class ActivityRecognition {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();

    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi() {
        @Override
        public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
            return statusOf(client);
        }

        @Override
        public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            return statusOf(client);
        }
    };

    private static PendingResult<Status> statusOf(GoogleApiClient client) {
        return new PendingResult<>(client.isConnected() ? new Status(0, null) : new Status(17, "API_NOT_CONNECTED"));
    }
}
