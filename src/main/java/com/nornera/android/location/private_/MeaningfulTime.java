/*
 * Stores an hour and minute pair with value equality, so a HashSet keeps one copy of each time
 * when default and configured sets are merged. Neither field is range-checked.
 */
package com.nornera.android.location.private_;

public class MeaningfulTime
{

	private int hour;
	private int minute;

	public MeaningfulTime( int hour, int minute )
	{
		this.hour = hour;
		this.minute = minute;
	}

	public int getHour()
	{
		return hour;
	}

	public int getMinute()
	{
		return minute;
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

		MeaningfulTime that = (MeaningfulTime) o;

		if( hour != that.hour )
		{
			return false;
		}

		return minute == that.minute;

	}

	@Override
	public int hashCode()
	{
		// Gives 31 * hour + minute; for example, 11:30 gives 371.
		int result = hour;
		result = 31 * result + minute;
		return result;
	}

	@Override
	public String toString()
	{
		return "MeaningfulTime{" +
				"hour=" + hour +
				", minute=" + minute +
				'}';
	}
}
