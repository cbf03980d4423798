/*
 * Wraps a KeyValue so it can serve as a ResultKey, handing equals and hashCode to the wrapped
 * value; two null wrapped values count as equal and hash to 0.
 */
package com.nornera.android.location.private_;

import com.nornera.android.location.ResultKey;

public class WrappedKey implements ResultKey
{

  private KeyValue wrapped;

  /**
   * The constructor is private, so wrap is the only way to create an instance.
   */
  private WrappedKey(KeyValue wrapped)
  {
    this.wrapped = wrapped;
  }

  public static WrappedKey wrap(KeyValue keyValue)
  {
    return new WrappedKey(keyValue);
  }

  public KeyValue getWrapped()
  {
    return wrapped;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    WrappedKey that = (WrappedKey) o;

    if (wrapped != null ? !wrapped.equals(that.wrapped) : that.wrapped != null) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    return wrapped != null ? wrapped.hashCode() : 0;
  }
}
