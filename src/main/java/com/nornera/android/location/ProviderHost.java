/*
 * Contract between providers and the runtime that hosts them, covering lifecycle registration,
 * typed event routing, per-provider threads, delayed tasks and result delivery.
 */
package com.nornera.android.location;

import com.nornera.android.core.util.DelayedTask;
import com.nornera.android.core.util.MainThreadDispatcher;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Supplied by the library's caller: runs the providers, each on its own thread, routes events to
 * their listeners and delivers what they publish to the requests.
 */
public interface ProviderHost
{
  /**
   * Registers the provider so the host can drive its lifecycle hooks.
   */
  void register(LocationProvider provider);

  <E> void register(Class<E> eventType, EventListener<E> listener);

  <E> void unregister(Class<E> eventType, EventListener<E> listener);

  void post(LocationProvider provider, Runnable runnable);

  /**
   * A task cancelled before its time must not run.
   */
  void schedule(LocationProvider provider, DelayedTask task, long delay, TimeUnit unit);

  void publish(LocationResult result, Collection<?> requests);

  MainThreadDispatcher getProviderThread(LocationProvider provider);
}
