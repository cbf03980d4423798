/*
 * A global switch that gates debug-only logging.
 */
package zenlano.androidapps.calltimerop;

public class DebugFlags {

	public static volatile boolean debugEnabled = false;

}
