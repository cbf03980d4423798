/*
 * Generic comparison contract: a weight, and a match of a current value against a saved one.
 */
package com.nornera.android.location.private_;

/**
 * Compares a current fingerprint with a saved one. The weight is the confidence of the last match.
 */
public interface MatchRule<T>
{

	int getWeight();

	MatchResult match( T current, T saved );
}
