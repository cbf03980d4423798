/*
 * Answers Wi-Fi scan requests from the event bus with a ScanSnapshot or an error. A request is
 * served from lastScan when it is at most two seconds old. Otherwise the first request starts a
 * system scan, later ones join pendingRequests, and a broadcast or the timeout then answers all of
 * them together. onScanComplete checks the new list against ScanResultCache: an unchanged list
 * gives an empty error, a connected device gets the full list, and a disconnected one with Wi-Fi
 * scanning allowed gets a single entry built from the connection info. onStart seeds lastScan from
 * results the system already holds.
 */
package com.nornera.android.location.private_;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.nornera.android.core.CoreSdk;
import com.nornera.android.core.log.LogFactory;
import com.nornera.android.core.private_.Clock;
import com.nornera.android.core.util.DelayedTask;
import com.nornera.android.location.EventListener;
import com.nornera.android.location.LocationError;
import com.nornera.android.location.LocationProvider;
import com.nornera.android.location.ProviderHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Provides Wi-Fi scan results to the scan requests it receives
 */
public class WifiScanner extends LocationProvider
{

  public static final String TAG = LogFactory.getTag(WifiScanner.class);
  /**
   * 60 min, that is 3,600,000 ms: used only by onStart to judge whether results the system already
   * holds are recent enough to keep.
   */
  private static long MAX_SCAN_AGE = TimeUnit.MINUTES.toMillis(60);
  /**
   * 2 s, that is 2,000 ms: the age up to which requestScan reuses lastScan.
   */
  private static long SCAN_DELAY = TimeUnit.SECONDS.toMillis(2);

  WifiStateReceiver scanReceiver;
  /**
   * Guards unregisterScanReceiver so that stop and pause can both run without unregistering twice.
   */
  boolean receiverRegistered;
  /**
   * Holds the last list stored from the connected path of onStart or from a published scan, and is
   * compared in onStart and onScanComplete.
   */
  ScanResultCache scanResultCache;

  /**
   * Newest snapshot; requestScan reuses it and onSync publishes it again.
   */
  private ScanSnapshot lastScan;
  /**
   * True while waiting for a scan broadcast. Requests that arrive meanwhile only join
   * pendingRequests.
   */
  private boolean awaitingScan;
  private Set<ScanRequest> pendingRequests;

  private WifiHelper wifiHelper;
  private ConfigProvider configProvider;
  private EventListener<ScanRequestEvent> scanRequestListener;
  /**
   * Timeout for the scan now running; it is replaced by each new scan and cancelled when the scan
   * completes or the provider stops.
   */
  private DelayedTask scanTimeout;

  private Clock clock;
  private EventLogger eventLogger;

  /**
   * Initiates listener for incoming scan requests
   *
   * @param context     Application context
   * @param eventRouter To dispatch events
   */
  public WifiScanner(Context context, ProviderHost eventRouter)
  {
    super(eventRouter);

    // Initialised here because registerScanReceiver later registers through CoreSdk.getContext().
    CoreSdk.init(context);

    scanReceiver = new WifiStateReceiver();
    pendingRequests = new HashSet<>();
    awaitingScan = false;
    configProvider = StateController.getConfigProvider();
    clock = StateController.getClock();
    eventLogger = StateController.getEventLogger();
    wifiHelper = StateController.getWifiHelper();

    scanRequestListener = new EventListener<ScanRequestEvent>(this) {
      @Override
      public void onEvent(ScanRequestEvent event)
      {
        requestScan(event.getRequest());
      }
    };

    scanResultCache = new ScanResultCache();
  }

  /**
   * Registers receiver to track wifi network changes
   */
  @Override
  public void onStart()
  {
    super.onStart();

    eventBus.register(ScanRequestEvent.class, scanRequestListener);

    // With Wi-Fi off at start the receiver is not registered, so scan broadcasts are not received
    // until it is registered again.
    if (wifiHelper.isEnabled()) {
      registerScanReceiver();
      ConnectedInfo connectedInfo = wifiHelper.getConnectedInfo();

      List<ScanResult> scanResultList = wifiHelper.getScanResults();
      // An unchanged list leaves lastScan as it is.
      if (!scanResultCache.hasSameResults(scanResultList)) {
        if (wifiHelper.isConnected()) {
          scanResultCache.setScanResults(scanResultList);
          List<WifiScanResult> scanResults = buildScanList(scanResultList);
          Long latestTimestamp = getLatestTimestamp(scanResults);

          // lastScan is set only when some entry is connected and the newest connected timestamp
          // is within MAX_SCAN_AGE of clock.currentTime(); with no connected entry the timestamp
          // is null and nothing is stored.
          if (scanResults != null && connectedInfo != null && isLastScanFresh(latestTimestamp)) {
            lastScan = new ScanSnapshot(scanResults, connectedInfo, latestTimestamp);
          }
        } else if (isScanAllowed() && connectedInfo != null) {
          // This single-entry snapshot is stamped with the current time, not the time of the scan,
          // and the cache is not updated on this path.
          lastScan = new ScanSnapshot(
              buildConnectedResult(connectedInfo), connectedInfo, clock.currentTime());
        }
      }
    }
  }

  @Override
  public void onSync()
  {
    if (lastScan != null) {
      // Publishes a copy, so later changes to pendingRequests do not alter the set handed to the
      // bus. pendingRequests is not cleared here.
      eventBus.publish(lastScan, new HashSet<>(pendingRequests));
    }
  }

  @Override
  public void onStop()
  {
    pendingRequests.clear();
    if (scanTimeout != null) {
      scanTimeout.cancel();
    }
    if (receiverRegistered) {
      unregisterScanReceiver();
    }
    eventBus.unregister(ScanRequestEvent.class, scanRequestListener);

    release();
  }

  @Override
  public void onPause()
  {
    if (receiverRegistered) {
      unregisterScanReceiver();
    }
  }

  private List<WifiScanResult> buildScanList(List<ScanResult> scanResultList)
  {
    return scanResultList != null
        ? convertScanResults(scanResultList, wifiHelper.getConnectedInfo())
        : null;
  }

  /**
   * Marks an entry as connected when its BSSID equals the connected BSSID; for example, with info
   * null or info giving a null BSSID, every entry is marked not connected.
   */
  static List<WifiScanResult> convertScanResults(List<ScanResult> scanResults, ConnectedInfo info)
  {
    List<WifiScanResult> results = new ArrayList<>();

    for (ScanResult scanResult : scanResults) {
      String connectedBssid = info != null ? info.getBssid() : null;
      boolean isConnected = connectedBssid != null &&
          connectedBssid.equals(scanResult.BSSID);
      results.add(WifiScanResult.fromScanResult(scanResult, isConnected));
    }
    return results;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  private Long getLatestTimestamp(List<WifiScanResult> scanResults)
  {
    // Returns the largest timestamp among connected entries, or null when the list is null, empty
    // or has no connected entry.
    Long latestTimestamp = null;
    if (scanResults != null && scanResults.size() > 0) {
      for (WifiScanResult scanResult : scanResults) {
        if (scanResult.isConnected()) {
          latestTimestamp = Math.max(
              scanResult.getTimestamp(), latestTimestamp != null ? latestTimestamp : 0);
        }
      }
    }
    return latestTimestamp;
  }

  private void requestScan(final ScanRequest request)
  {
    long now = clock.currentTime();
    // The age check is inclusive: with a snapshot at 10,000 ms, a request at 12,000 ms reuses it
    // and one at 12,001 ms needs a new scan.
    if (lastScan != null && now - lastScan.getTimestamp() <= getScanDelay()) {
      eventBus.publish(lastScan, Collections.singletonList(request));
      eventLogger.log(lastScan);
    } else if (!awaitingScan) {
      // If the system refuses the scan, only this request gets the error and nothing is kept
      // pending.
      if (wifiHelper.startScan()) {
        awaitingScan = true;
        pendingRequests.add(request);
        scanTimeout = new DelayedTask()
        {
          @Override
          public void run()
          {
            // onScanComplete clears awaitingScan and cancels this task, and this check stops a
            // late run from publishing when nothing is waiting.
            if (awaitingScan && !pendingRequests.isEmpty()) {
              LocationError error = LocationError.timeout(4);
              eventBus.publish(error, new HashSet<>(pendingRequests));
              eventLogger.log(error);
              awaitingScan = false;
              pendingRequests.clear();
            }
          }
        };
        // The timeout length is the configured scan interval, or the default when there are no
        // settings.
        eventBus.schedule(this, scanTimeout, getScanInterval(), TimeUnit.MILLISECONDS);
      } else {
        //report error since we are unable to scan
        LocationError error = LocationError.serviceUnavailable(4);
        eventBus.publish(error, Collections.singletonList(request));
        eventLogger.log(error);
      }
    } else {
      // A request that equals one already in the HashSet is not added again, so it is answered
      // once.
      pendingRequests.add(request);
    }
  }

  class WifiStateReceiver extends BroadcastReceiver
  {
    public WifiStateReceiver()
    {
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      eventBus.post(WifiScanner.this, new Runnable()
      {
        @Override
        public void run()
        {
          // Wi-Fi state broadcasts carry EXTRA_WIFI_STATE, and only the disabled state ends the
          // wait, so waiting requests are answered when Wi-Fi turns off; broadcasts without that
          // extra, such as scan results available, end it at once.
          if (intent.hasExtra(WifiManager.EXTRA_WIFI_STATE)) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            if (state == WifiManager.WIFI_STATE_DISABLED) {
              onScanComplete();
            }
          } else {
            onScanComplete();
          }
        }
      });
    }
  }

  /**
   * Every branch answers all waiting requests once and then empties pendingRequests.
   */
  void onScanComplete()
  {
    // The flag is cleared and the timeout cancelled first, so the timeout cannot answer the same
    // requests a second time.
    awaitingScan = false;
    if (scanTimeout != null) {
      scanTimeout.cancel();
    }

    List<ScanResult> scanResultList = wifiHelper.getScanResults();
    // An unchanged list gives an empty error, and the cache keeps its old content.
    if (scanResultCache.hasSameResults(scanResultList)) {
      LocationError error = LocationError.empty(4);
      eventBus.publish(error, new HashSet<>(pendingRequests));
      eventLogger.log(error);
      pendingRequests.clear();
    } else {
      ConnectedInfo connectedInfo = wifiHelper.getConnectedInfo();
      boolean isConnected = wifiHelper.isConnected();

      Collection<WifiScanResult> scanResults = buildScanList(scanResultList);

      // Connected with results gives the full list; not connected, with scanning allowed and
      // connection info present, gives a single connected entry; any other case ends in a
      // service-unavailable error.
      boolean shouldSendScanResults = isConnected && scanResults != null;
      boolean shouldSendConnected = !isConnected && isScanAllowed() && connectedInfo != null;

      if (shouldSendScanResults || shouldSendConnected) {
        // The cache is updated only when a snapshot is published, so a failed scan does not hide a
        // later unchanged list.
        scanResultCache.setScanResults(scanResultList);
        long now = clock.currentTime();
        lastScan = new ScanSnapshot(
            shouldSendScanResults ? scanResults : buildConnectedResult(connectedInfo),
            connectedInfo, now);
        eventBus.publish(lastScan, new HashSet<>(pendingRequests));
        eventLogger.log(lastScan);
        pendingRequests.clear();
      } else {
        LocationError error = LocationError.serviceUnavailable(4);
        eventBus.publish(error, new HashSet<>(pendingRequests));
        eventLogger.log(error);
        pendingRequests.clear();
      }
    }
  }

  /**
   * Receives both scan-result and Wi-Fi-state broadcasts; passing the provider thread's handler
   * makes onReceive run on that thread.
   */
  protected void registerScanReceiver()
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

    CoreSdk.getContext().registerReceiver(
        scanReceiver, filter, "", eventBus.getProviderThread(this).getHandler());
    // Set so that stop and pause unregister only once.
    receiverRegistered = true;
  }

  private void unregisterScanReceiver()
  {
    if (receiverRegistered) {
      CoreSdk.getContext().unregisterReceiver(scanReceiver);
      receiverRegistered = false;
    }
  }

  protected long getScanDelay()
  {
    return SCAN_DELAY;
  }

  protected long getScanInterval()
  {
    // Null settings fall back to ProviderSettings.DEFAULT_SCAN_INTERVAL.
    ProviderSettings settings = configProvider.getSettings();
    return settings != null ? settings.getScanInterval() : ProviderSettings.DEFAULT_SCAN_INTERVAL;
  }

  private boolean isScanAllowed()
  {
    ProviderSettings settings = configProvider.getSettings();
    // With no settings loaded, Wi-Fi scanning counts as not allowed.
    return settings != null ? settings.isWifiScanEnabled() : false;
  }

  private boolean isLastScanFresh(Long timestamp)
  {
    // A null timestamp is never fresh, and the age must be strictly below MAX_SCAN_AGE.
    return timestamp != null && MAX_SCAN_AGE > clock.currentTime() - timestamp;
  }

  /**
   * Builds one entry from the connection info, always marked as connected.
   */
  private Collection<WifiScanResult> buildConnectedResult(ConnectedInfo info)
  {
    Collection<WifiScanResult> result = new ArrayList<>();
    result.add(new WifiScanResult.Builder()
        .setBssid(info.getBssid())
        .setLevel(info.getLevel())
        .setTimestamp(info.getTimestamp())
        .setConnected(true)
        .build());
    return result;
  }

}
