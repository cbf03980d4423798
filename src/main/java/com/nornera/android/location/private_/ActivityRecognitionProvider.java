/*
 * Serves activity-recognition requests from the event bus, answering each from the last detected
 * activity when it is at most three minutes old, or else holding it until the next detection, a
 * timeout or a failure. requestActivity may ask the update manager for periodic updates and
 * schedules a timeout. ActivityEvents carrying the geofence intent action are parsed, and a
 * detected activity is published to every waiting request at once. The request path, detection
 * path, timeout task and client callback all share pendingRequests and updatesRequested, and each
 * clears them through resetPending after publishing. Listeners and the client callback are wired
 * in onStart and removed in onStop.
 */
package com.nornera.android.location.private_;

import android.content.Context;
import android.os.Bundle;

import com.nornera.android.core.CoreSdk;
import com.nornera.android.core.log.LogFactory;
import com.nornera.android.core.private_.Clock;
import com.nornera.android.core.util.DelayedTask;
import com.nornera.android.location.ActivityEvent;
import com.nornera.android.location.EventListener;
import com.nornera.android.location.LocationError;
import com.nornera.android.location.LocationProvider;
import com.nornera.android.location.ProviderHost;
import com.nornera.android.location.geofencing.GeofenceIntents;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Activity Recognition implementation for our providers
 */
public class ActivityRecognitionProvider extends LocationProvider
{
  private static final String TAG = LogFactory.getTag(ActivityRecognitionProvider.class);
  /**
   * 30 s, that is 30,000 ms: the wait before the single recheck that onStart or onSync schedules
   * when recognition is turned off in the settings.
   */
  private static final long CHECK_DELAY = TimeUnit.SECONDS.toMillis(30);

  /**
   * 5 min, that is 300,000 ms: the interval passed to every requestUpdates call.
   */
  static final long ACTIVITY_INTERVAL = TimeUnit.MINUTES.toMillis(5);
  /**
   * 3 min, that is 180,000 ms: the oldest lastResult that requestActivity still hands out without
   * asking for new updates.
   */
  private static long MAX_CACHE_AGE = TimeUnit.MINUTES.toMillis(3);

  /**
   * Newest detected activity, stamped with the clock time it arrived; null until the first
   * detection, and kept across pause and stop.
   */
  ActivityRecord lastResult;
  /**
   * Requests waiting for the next detection; every answer publishes a copy and then empties the
   * set through resetPending.
   */
  Set<ActivityRequest> pendingRequests;
  ActivityUpdateManager client;
  ActivityUpdateManager.Callback clientListener;
  private EventListener<ActivityEvent> activityListener;
  private EventListener<ActivityRequestEvent> requestListener;

  private ConfigProvider config;
  private DelayedTask pendingTimeout;
  private Clock clock;
  ActivityResultParser resultParser;
  private EventLogger eventLogger;
  /**
   * Set by the client's onSuccess and cleared by resetPending; while it is true a new request only
   * joins pendingRequests, with no further requestUpdates call and no new timeout.
   */
  boolean updatesRequested;

  /**
   * Creates the activity recognition provider
   *
   * @param context  To instantiate all internal controllers
   * @param host     Host for sending updates
   */
  public ActivityRecognitionProvider(Context context, ProviderHost host)
  {
    super(host);

    //Init sdk
    CoreSdk.init(context);

    pendingRequests = new HashSet<>();
    clock = StateController.getClock();
    eventLogger = StateController.getEventLogger();
    config = StateController.getConfigProvider();
    client = new ActivityUpdateManager(context);
    resultParser = new ActivityResultParser();

    activityListener = new EventListener<ActivityEvent>(this) {
      @Override
      public void onEvent(ActivityEvent event)
      {
        handleAction(event.getAction(), event.getExtras());
      }
    };

    requestListener = new EventListener<ActivityRequestEvent>(this) {
      @Override
      public void onEvent(ActivityRequestEvent event)
      {
        requestActivity(event.getRequest());
      }
    };

    // Answers the update manager's result for a requestUpdates call; it is attached to the client
    // in onStart.
    clientListener = new ActivityUpdateManager.Callback()
    {
      @Override
      public void onSuccess()
      {
        updatesRequested = true;
      }

      @Override
      public void onFailure()
      {
        // A failed request for updates fails every waiting request together, and the set is
        // cleared so later requests start over.
        LocationError error = LocationError.serviceUnavailable(9);
        host.publish(error, new HashSet<>(pendingRequests));
        eventLogger.log(error);
        resetPending();
      }
    };
  }

  /**
   * To be called when the provider starts
   */
  @Override
  public void onStart()
  {
    super.onStart();

    eventBus.register(this);
    // The callback is attached before start or requestUpdates can run, so their outcome reaches
    // clientListener.
    client.setCallback(clientListener);
    eventBus.register(ActivityEvent.class, activityListener);
    eventBus.register(ActivityRequestEvent.class, requestListener);

    // The connect call is posted so it runs for this provider, and it receives the provider
    // thread. When recognition is disabled, recheckStartTask checks once more after CHECK_DELAY and
    // does not reschedule.
    if (isRecognitionEnabled()) {
      eventBus.post(this, new Runnable()
      {
        @Override
        public void run()
        {
          client.start(eventBus.getProviderThread(ActivityRecognitionProvider.this));
        }
      });
    } else {
      eventBus.schedule(this, recheckStartTask, CHECK_DELAY, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Provider control method that needs to be implemented and is used to do
   * any automatic necessary calculations or verifications upon provider sync.
   */
  @Override
  public void onSync()
  {
    // When recognition is disabled, recheckUpdatesTask rechecks once after CHECK_DELAY and requests
    // updates only if it is enabled by then.
    if (isRecognitionEnabled()) {
      client.requestUpdates(ACTIVITY_INTERVAL);
    } else {
      eventBus.schedule(this, recheckUpdatesTask, CHECK_DELAY, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * To be called when the provider is stopped
   */
  @Override
  public void onStop()
  {
    // Waiting requests are dropped unanswered and the timeout is cancelled before the listeners
    // go, so no error is published for them after stopping.
    pendingRequests.clear();
    if (pendingTimeout != null) {
      pendingTimeout.cancel();
    }
    eventBus.unregister(ActivityEvent.class, activityListener);
    eventBus.unregister(ActivityRequestEvent.class, requestListener);
    client.stop();
    release();
  }

  /**
   * To be called when the provider is paused from operations
   */
  @Override
  public void onPause()
  {
    // Waiting requests are dropped unanswered, while lastResult stays, so a request after resuming
    // can still be served from the cache.
    client.removeUpdates();
    resetPending();
  }

  /**
   * action must not be null, since a switch on a null String throws NullPointerException; any
   * action other than the geofence one is ignored.
   */
  private void handleAction(String action, Bundle extras)
  {
    switch (action) {
      case GeofenceIntents.ACTION:
        DetectedActivityInfo info =
            resultParser.parseActivity(CoreSdk.getContext(), action, extras);
        // When the parser yields nothing, the waiting requests keep waiting for a later event or
        // the timeout.
        if (info != null) {
          onActivityRecognized(info);
        }
        break;
    }
  }

  /**
   * Cancels the timeout first so it cannot publish an error to requests that are answered here.
   */
  void onActivityRecognized(DetectedActivityInfo info)
  {
    if (pendingTimeout != null) {
      pendingTimeout.cancel();
    }
    lastResult = new ActivityRecord(info, clock.currentTime());
    // A copy is published because resetPending clears pendingRequests right after.
    eventBus.publish(lastResult, new HashSet<>(pendingRequests));
    eventLogger.log(lastResult);
    // Updates stop after each detection, so the next request that misses the cache has to ask for
    // them again.
    client.removeUpdates();
    resetPending();
  }

  private void requestActivity(final ActivityRequest request)
  {
    long now = clock.currentTime();
    // The age check is inclusive: with lastResult stamped at 0, a request at 180,000 ms gets the
    // cached result and one at 180,001 ms waits for a new detection.
    if (lastResult != null && now - lastResult.getTimestamp() <= MAX_CACHE_AGE) {
      //Publish immediately
      eventBus.publish(lastResult, Collections.singletonList(request));
    } else {
      pendingRequests.add(request);
      if (isRecognitionEnabled()) {
        // Until onSuccess sets the flag, each new request calls requestUpdates again and replaces
        // the timeout.
        if (!updatesRequested) {
          client.requestUpdates(ACTIVITY_INTERVAL);
          // Only the newest timeout may fire, so the one it replaces is cancelled.
          if (pendingTimeout != null) {
            pendingTimeout.cancel();
          }
          pendingTimeout = new DelayedTask()
          {
            @Override
            public void run()
            {
              client.removeUpdates();
              LocationError error = LocationError.timeout(9);
              eventBus.publish(error, new HashSet<>(pendingRequests));
              eventLogger.log(error);
              resetPending();
            }
          };
          // The timeout length comes from the settings, or from the default when there are none.
          eventBus.schedule(this, pendingTimeout, getRecognitionTimeout(), TimeUnit.MILLISECONDS);
        }
      } else {
        // With recognition turned off, every waiting request receives the error, including ones
        // queued earlier, and the set is reset.
        LocationError error = LocationError.serviceUnavailable(9);
        eventBus.publish(error, new HashSet<>(pendingRequests));
        resetPending();
      }
    }
  }

  /**
   * The timeout is not cancelled here; callers that need it gone cancel it themselves.
   */
  private void resetPending()
  {
    pendingRequests.clear();
    updatesRequested = false;
  }

  private long getRecognitionTimeout()
  {
    ProviderSettings settings = config.getSettings();
    // Null settings fall back to ProviderSettings.DEFAULT_ACTIVITY_INTERVAL.
    return settings != null ? settings.getActivityInterval() : ProviderSettings.DEFAULT_ACTIVITY_INTERVAL;
  }

  private boolean isRecognitionEnabled()
  {
    ProviderSettings settings = config.getSettings();
    // With no settings loaded, recognition counts as turned off.
    return settings != null ? settings.isActivityEnabled() : false;
  }

  /**
   * Runs once after CHECK_DELAY and starts the client only if recognition has been turned on by
   * then.
   */
  private final DelayedTask recheckStartTask = new DelayedTask()
  {
    @Override
    public void run()
    {
      if (isRecognitionEnabled()) {
        client.start(eventBus.getProviderThread(ActivityRecognitionProvider.this));
      }
    }
  };

  /**
   * Runs once after CHECK_DELAY; if recognition is still off, no updates are requested until the
   * next sync.
   */
  private final DelayedTask recheckUpdatesTask = new DelayedTask()
  {
    @Override
    public void run()
    {
      if (isRecognitionEnabled()) {
        client.requestUpdates(ACTIVITY_INTERVAL);
      }
    }
  };

}
