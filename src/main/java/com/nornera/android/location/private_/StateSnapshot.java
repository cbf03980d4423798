/*
 * Immutable pair of an EnterState and an ExitState, held as given; StateController stores the
 * current one.
 */
package com.nornera.android.location.private_;

/**
 * The baseline enter and exit config the rules start from.
 */
public class StateSnapshot
{
  private final EnterState enterState;
  private final ExitState exitState;

  public StateSnapshot(EnterState enterState, ExitState exitState)
  {
    this.enterState = enterState;
    this.exitState = exitState;
  }

  public EnterState enterState()
  {
    return enterState;
  }

  public ExitState exitState()
  {
    return exitState;
  }
}
