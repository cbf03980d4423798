/*
 * Shared holder for the ProviderSettings currently in force.
 */
package com.nornera.android.location.private_;

/**
 * Holds the provider settings in force; null until settings are given, which the providers read
 * as "disabled, default intervals".
 */
public class ConfigProvider
{
  /**
   * Volatile, so settings set on one thread are seen by readers on other threads without locking.
   */
  private volatile ProviderSettings settings;

  public ProviderSettings getSettings()
  {
    return settings;
  }

  public void setSettings(ProviderSettings settings)
  {
    this.settings = settings;
  }
}
