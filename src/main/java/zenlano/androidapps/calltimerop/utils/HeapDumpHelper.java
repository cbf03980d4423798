/*
 * Writes the heap to calltimer.hprof in the app's external files directory, using the context
 * DialerState holds, and logs where the dump went or why it failed.
 */
package zenlano.androidapps.calltimerop.utils;

import android.os.Debug;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import zenlano.androidapps.calltimerop.intermod.DialerState;

/**
 * Writes a heap dump for debugging into the app's external files dir.
 */
public class HeapDumpHelper {

    public void dump() {
        // When external storage is unavailable, getExternalFilesDir returns null and the path
        // becomes the bare file name.
        File file = new File(DialerState.getInstance().getContext().getExternalFilesDir(null), "calltimer.hprof");
        try {
            Debug.dumpHprofData(file.getAbsolutePath());
            Log.i("CallTimer", "Heap dumped to " + file);
        } catch (IOException e) {
            Log.e("CallTimer", "Heap dump failed", e);
        }
    }
}
