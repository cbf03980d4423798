/*
 * Single-method contract for anything that exposes a text label.
 */
package com.nornera.android.location.private_;

/**
 * A signal with a text label, such as an access point named by its SSID.
 */
public interface LabeledItem
{

	String getLabel();
}
