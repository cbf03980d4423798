/*
 * Registers and removes Google Play services activity-recognition updates, delivered to the
 * PendingIntent from GeofenceIntents, and reports request outcomes through a Callback. start must
 * run first. It records the dispatcher, checks the device and the ACTIVITY_RECOGNITION permission,
 * and only then builds the GoogleApiClient; without it, enabled stays false and every request
 * fails. Each request connects on demand with a blocking connect. Results go to the main thread
 * through the dispatcher when one was given, and are handled on the delivering thread otherwise.
 * stop removes updates before disconnecting, since removal needs a connected client.
 */
package com.nornera.android.location.private_;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.nornera.android.core.CoreSdk;
import com.nornera.android.core.log.LogFactory;
import com.nornera.android.core.util.DeviceUtils;
import com.nornera.android.core.util.MainThreadDispatcher;
import com.nornera.android.core.util.Validator;
import com.nornera.android.location.geofencing.GeofenceIntents;

import java.util.concurrent.TimeUnit;

public class ActivityUpdateManager 
{
    private static final String TAG = LogFactory.getTag(ActivityUpdateManager.class);
    /**
     * Upper bound of 20000 ms on how long ensureConnected blocks the calling thread while
     * connecting.
     */
    private static final long CONNECTION_TIMEOUT = TimeUnit.SECONDS.toMillis(20);

    /**
     * Receives the outcome of requestUpdates; onFailure also covers not being enabled or not being
     * able to connect.
     */
    public interface Callback
    {
        void onSuccess();

        void onFailure();
    }

    private Callback callback;
    private GoogleApiClient client;
    /**
     * Set only by start; isConnected also requires it, so nothing is treated as connected after a
     * start that failed the permission check.
     */
    private boolean enabled;
    private PendingIntent pendingIntent;
    private MainThreadDispatcher dispatcher;

    public ActivityUpdateManager(Context context)
    {
        CoreSdk.init(context);
    }

    public void start(MainThreadDispatcher dispatcher)
    {
        this.dispatcher = dispatcher;
        // When the check fails, no PendingIntent or client is created, and later requests fail
        // through notifyFailure without calling the API.
        enabled = hasPermission();
        if (enabled)
        {
            pendingIntent = GeofenceIntents.createPendingIntent(CoreSdk.getContext());
            buildClient();
            // Connecting here blocks start for up to CONNECTION_TIMEOUT; if this connect fails,
            // each later request tries again.
            ensureConnected();
        }
    }

    public void stop()
    {
        // Removal goes first because it needs the connection that disconnect closes.
        removeUpdates();
        disconnect();
    }

    @SuppressLint("MissingPermission")
    public void requestUpdates(long detectionInterval)
    {
        // Fails at once, without touching the API, when start found no permission or the client
        // cannot connect within the timeout.
        if (!enabled || !ensureConnected())
        {
            notifyFailure("not enabled");
            return;
        }
        if (ActivityRecognition.ActivityRecognitionApi == null)
        {
            notifyFailure("not enabled");
            return;
        }
        // The detection interval is passed straight through as milliseconds to the Play services
        // call.
        PendingResult result = ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(client, detectionInterval, pendingIntent);
        if (result != null)
        {
            // The status is handled on the main thread when a dispatcher was given to start, and
            // otherwise on whatever thread Play services delivers the result.
            result.setResultCallback(new ResultCallback()
            {
                @Override
                public void onResult(Result result) {
                    dispatch((Status)result);
                }

                public void dispatch(final Status status)
                {
                    if (dispatcher != null)
                    {
                        dispatcher.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                handleStatus(status);
                            }
                        });
                    }
                    else
                    {
                        handleStatus(status);
                    }
                }
            });
        }
        else
        {
            notifyFailure("could not request updates");
        }
    }

    @SuppressLint("MissingPermission")
    public void removeUpdates()
    {
        // Removal is skipped silently when not enabled or not connected; no Callback method fires
        // on this path.
        if (enabled && ensureConnected() && ActivityRecognition.ActivityRecognitionApi != null)
        {
            PendingResult result = ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(client, pendingIntent);
            if (result != null)
            {
                result.setResultCallback(new ResultCallback()
                {
                    @Override
                    public void onResult(Result result) {
                        dispatch((Status)result);
                    }

                    public void dispatch(final Status status)
                    {
                        if (dispatcher != null)
                        {
                            dispatcher.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    handleRemoveStatus(status);
                                }
                            });
                        }
                        else
                        {
                            handleRemoveStatus(status);
                        }
                    }
                });
            }
        }
    }

    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }

    private void notifyFailure(String reason)
    {
        if (callback != null)
        {
            callback.onFailure();
        }
    }

    /**
     * Connects only when a client exists and is not yet connected, then checks again, so a connect
     * that timed out returns false.
     */
    private boolean ensureConnected()
    {
        if (client != null && !isConnected())
        {
            client.blockingConnect(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        return isConnected();
    }

    private boolean isConnected()
    {
        return enabled && client != null && client.isConnected();
    }

    private void disconnect()
    {
        // Also disconnects a client that is still connecting, so a pending connection attempt is
        // ended too.
        if (client != null && (client.isConnected() || client.isConnecting()))
        {
            client.disconnect();
        }
    }

    private void buildClient()
    {
        // Both listeners do nothing; connection state is instead read synchronously through
        // ensureConnected and isConnected.
        GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener()
        {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult)
            {
            }
        };
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks()
        {
            @Override
            public void onConnected(Bundle bundle) {
            }

            @Override
            public void onConnectionSuspended(int i)
            {
            }
        };
        client = new GoogleApiClient.Builder(CoreSdk.getContext())
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(onConnectionFailedListener)
                .addApi(ActivityRecognition.API)
                .build();
    }

    private boolean hasPermission()
    {
        return DeviceUtils.isAvailable(CoreSdk.getContext())
                && Validator.isPermissionEnabled(CoreSdk.getContext(), "com.google.android.gms.permission.ACTIVITY_RECOGNITION");
    }

    private void handleStatus(Status status)
    {
        // A success with no callback set falls through to notifyFailure, which does nothing
        // because no callback is set.
        if (status.isSuccess() && callback != null)
        {
            callback.onSuccess();
        }
        else
        {
            notifyFailure(status.getStatusMessage());
        }
    }

    private void handleRemoveStatus(Status status)
    {
    }
}
