/*
 * Implements ProviderHost with everything on one main-looper Handler. Dispatched events, posted
 * work and scheduled tasks all wait until the looper is idled, and then run in posting order,
 * which is what the tests rely on. Listeners are kept per exact event class: register adds one,
 * and dispatch looks up the event's runtime class and posts one call per listener. publish stores
 * the latest result for each request in the public results map, which callers read after idling.
 */
package com.nornera.android.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.nornera.android.core.util.DelayedTask;
import com.nornera.android.core.util.MainThreadDispatcher;
import com.nornera.android.location.ActivityEvent;
import com.nornera.android.location.EventListener;
import com.nornera.android.location.LocationProvider;
import com.nornera.android.location.LocationResult;
import com.nornera.android.location.ProviderHost;
import com.nornera.android.location.geofencing.GeofenceIntents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The caller's ProviderHost: runs the providers on the main looper, hands posted events to their
 * listeners, keeps the last result published to each request, and forwards activity recognition
 * broadcasts as ActivityEvents.
 */
public class LocationHost implements ProviderHost {

    /**
     * Uses the request's equals and hashCode as the key; a later publish to the same request
     * replaces the earlier result.
     */
    public final Map<Object, LocationResult> results = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A plain HashMap, so register, unregister and dispatch must not run on different threads at
     * the same time.
     */
    private final Map<Class<?>, List<EventListener<?>>> listeners = new HashMap<>();

    public LocationHost(Context context) {
        // Each instance registers its own receiver, so two hosts on one application both forward
        // every matching broadcast.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                dispatch(new ActivityEvent(intent.getAction(), intent.getExtras()));
            }
        }, new IntentFilter(GeofenceIntents.ACTION));
    }

    @SuppressWarnings("unchecked")
    public <E> void dispatch(E event) {
        // Copies the list so a listener added or removed during the loop can't disturb it. Lookup
        // uses the exact runtime class, so a listener registered for a superclass gets nothing. An
        // event with no listeners is dropped.
        for (EventListener<?> listener : new ArrayList<>(listeners.getOrDefault(event.getClass(), new ArrayList<>()))) {
            // Posted rather than called, so the listener runs only when the main looper is idled.
            handler.post(() -> ((EventListener<E>) listener).onEvent(event));
        }
    }

    /**
     * Does nothing; providers are reached only through the listeners and calls below.
     */
    @Override
    public void register(LocationProvider provider) {
    }

    @Override
    public <E> void register(Class<E> eventType, EventListener<E> listener) {
        listeners.computeIfAbsent(eventType, k -> new ArrayList<>()).add(listener);
    }

    @Override
    public <E> void unregister(Class<E> eventType, EventListener<E> listener) {
        // An unknown event type removes from a throwaway list, so unregistering something never
        // registered does nothing.
        listeners.getOrDefault(eventType, new ArrayList<>()).remove(listener);
    }

    @Override
    public void post(LocationProvider provider, Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public void schedule(LocationProvider provider, DelayedTask task, long delay, TimeUnit unit) {
        // Checks for cancellation only when the delay has passed, so a task cancelled before then
        // never runs; toMillis truncates finer units, e.g. 1 500 µs becomes 1 ms.
        handler.postDelayed(() -> {
            if (!task.isCancelled()) {
                task.run();
            }
        }, unit.toMillis(delay));
    }

    @Override
    public void publish(LocationResult result, java.util.Collection<?> requests) {
        for (Object request : requests) {
            results.put(request, result);
        }
    }

    @Override
    public MainThreadDispatcher getProviderThread(LocationProvider provider) {
        // A new dispatcher on every call, all wrapping the same main-looper handler.
        return new MainThreadDispatcher(handler);
    }
}
