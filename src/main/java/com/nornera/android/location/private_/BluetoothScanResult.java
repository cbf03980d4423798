/*
 * Holds one Bluetooth device address and signal strength from a scan; equals and hashCode use only
 * the address, so a set keeps one entry per device.
 */
package com.nornera.android.location.private_;

public class BluetoothScanResult
{

  private String address;
  private int rssi;

  public BluetoothScanResult(String address, int rssi)
  {
    this.address = address;
    this.rssi = rssi;
  }

  public String getAddress()
  {
    return address;
  }

  public int getRssi()
  {
    return rssi;
  }

  @Override
  public String toString()
  {
    return "BluetoothScanResult{" +
        "address='" + address + '\'' +
        ", rssi=" + rssi +
        '}';
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    BluetoothScanResult that = (BluetoothScanResult) o;

    // Two readings of the same address with different rssi are equal, so HashSet.add keeps the
    // first reading and drops the later one; address must not be null.
    return address.equals(that.address);
  }

  @Override
  public int hashCode()
  {
    return address.hashCode();
  }
}
