package com.nornera.android.location;

/**
 * Marks what a provider publishes to its requests through the {@link ProviderHost}.
 */
public interface LocationResult
{
}
