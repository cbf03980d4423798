/*
 * Typed callback registered with the ProviderHost; getOwner() lets the host pick the owning
 * provider's thread.
 */
package com.nornera.android.location;

/**
 * A subscriber for events of one type, bound to the provider that owns it; the host delivers its
 * events on that provider's thread.
 */
public abstract class EventListener<E>
{
  private final LocationProvider owner;

  protected EventListener(LocationProvider owner)
  {
    this.owner = owner;
  }

  public LocationProvider getOwner()
  {
    return owner;
  }

  public abstract void onEvent(E event);
}
