/*
 * Lifecycle base for providers: the host calls the hooks, and each provider keeps the host so it
 * can register listeners, post work and publish results.
 */
package com.nornera.android.location;

/**
 * Base of the providers a {@link ProviderHost} runs: started, synced, paused and stopped by it.
 */
public abstract class LocationProvider
{
  protected final ProviderHost eventBus;

  protected LocationProvider(ProviderHost host)
  {
    this.eventBus = host;
  }

  public void onStart()
  {
  }

  public abstract void onSync();

  public abstract void onStop();

  public abstract void onPause();

  /**
   * Called last in onStop, once the provider has dropped its listeners and tasks.
   */
  protected void release()
  {
  }
}
