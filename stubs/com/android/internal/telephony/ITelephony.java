/*
 * Stand-in for the platform's hidden ITelephony interface, for compiling only: the Android 15 class
 * that the build compiles against no longer has endCall(), which CallEnder calls on Android 8.1 and
 * older. At run time the platform's own class is used.
 */
package com.android.internal.telephony;

public interface ITelephony {
	boolean endCall();
}
