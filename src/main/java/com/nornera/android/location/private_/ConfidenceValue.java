/*
 * Holds an integer confidence level and reports it as decimal text, so level 3 gives "3".
 */
package com.nornera.android.location.private_;

/**
 * A match confidence level as reported in the history data.
 */
public class ConfidenceValue
{

	private int level;

	public ConfidenceValue( int level )
	{
		this.level = level;
	}

	public String getValue()
	{
		return Integer.toString( level );
	}
}
