/*
 * Pairs an OutdoorFingerprint with an integer hit count as a value object. Equality and hashing
 * cover both fields, so two entries with the same fingerprint but different hit counts are
 * distinct.
 */
package com.nornera.android.location.private_;

public class FingerprintCacheEntry
{

	private OutdoorFingerprint fingerprint;
	private int hits;

	public FingerprintCacheEntry( OutdoorFingerprint fingerprint, int hits )
	{
		this.fingerprint = fingerprint;
		this.hits = hits;
	}

	public OutdoorFingerprint getFingerprint()
	{
		return fingerprint;
	}

	public int getHits()
	{
		return hits;
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o )
		{
			return true;
		}
		if( o == null || getClass() != o.getClass() )
		{
			return false;
		}

		FingerprintCacheEntry that = (FingerprintCacheEntry) o;

		// The fingerprint must be non-null here, because its equals is called directly.
		return hits == that.hits && fingerprint.equals( that.fingerprint );

	}

	@Override
	public int hashCode()
	{
		// Uses the usual 31-multiplier combination: a fingerprint hash h with 5 hits gives 31 * h
		// + 5.
		int result = fingerprint.hashCode();
		result = 31 * result + hits;
		return result;
	}

	@Override
	public String toString()
	{
		return "FingerprintCacheEntry{" +
				"fingerprint=" + fingerprint +
				", hits=" + hits +
				'}';
	}
}
