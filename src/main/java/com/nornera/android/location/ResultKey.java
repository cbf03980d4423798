package com.nornera.android.location;

/**
 * Marks value-typed keys: equal keys compare equal through equals and hashCode.
 */
public interface ResultKey
{
}
