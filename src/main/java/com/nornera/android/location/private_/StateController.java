/*
 * Process-wide singleton that owns one ConfigProvider, one EventLogger, a lazily created clock and
 * a volatile baseline StateSnapshot. It also builds WifiHelpers on demand.
 */
package com.nornera.android.location.private_;

import com.nornera.android.core.CoreSdk;
import com.nornera.android.core.private_.Clock;
import com.nornera.android.core.private_.ServerTimeProvider;

/**
 * Hands the providers and rules their shared services. CoreSdk must be initialised first.
 */
public final class StateController
{
  private static final StateController INSTANCE = new StateController();
  private static final ConfigProvider CONFIG_PROVIDER = new ConfigProvider();
  private static final EventLogger EVENT_LOGGER = new EventLogger();
  /**
   * Created on first use under the class lock from the CoreSdk context; every later call shares
   * this one instance.
   */
  private static Clock clock;

  private volatile StateSnapshot snapshot;

  private StateController()
  {
  }

  public static StateController instance()
  {
    return INSTANCE;
  }

  /**
   * The baseline config the rules fall back to, or null when none was set.
   */
  public StateSnapshot snapshot()
  {
    return snapshot;
  }

  public void setSnapshot(StateSnapshot snapshot)
  {
    this.snapshot = snapshot;
  }

  public static synchronized Clock getClock()
  {
    if (clock == null) {
      clock = new ServerTimeProvider(CoreSdk.getContext());
    }
    return clock;
  }

  public static EventLogger getEventLogger()
  {
    return EVENT_LOGGER;
  }

  public static ConfigProvider getConfigProvider()
  {
    return CONFIG_PROVIDER;
  }

  public static WifiHelper getWifiHelper()
  {
    // Each call builds a new helper that looks up the WifiManager again but shares the single
    // clock.
    return new WifiHelper(CoreSdk.getContext(), getClock());
  }
}
