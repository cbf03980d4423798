// Stand-in for Google Play services: not the real library; it only lets the library's activity recognition run here.
package com.google.android.gms.common;

public final class ConnectionResult {
}
