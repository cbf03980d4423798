/*
 * Immutable outcome of one trigger rule: its name and an integer level.
 */
package com.nornera.android.location.private_;

/**
 * The outcome of a trigger rule; level 0 means not triggered.
 */
public class TriggerResult
{

	private String name;
	private int level;

	public TriggerResult( String name, int level )
	{
		this.name = name;
		this.level = level;
	}

	public String getName()
	{
		return name;
	}

	public int getLevel()
	{
		return level;
	}

	public boolean isTriggered()
	{
		// Any nonzero level, negative included, counts as triggered, so level -1 triggers and
		// level 0 does not.
		return level != 0;
	}

	@Override
	public String toString()
	{
		return "TriggerResult{name='" + name + "', level=" + level + '}';
	}
}
