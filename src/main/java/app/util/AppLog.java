/*
 * Each of the four level methods checks enabled, then writes to Logcat with the fixed tag; nothing
 * is buffered while logging is disabled.
 */
package app.util;

import android.util.Log;

/** The SDK's log: lines go to Logcat under "NvEasyBle" only while enabled. */
public final class AppLog {
    /**
     * Volatile, so a switch made on one thread takes effect on logging threads at once.
     */
    public static volatile boolean enabled = true;

    public static void info(String message) {
        if (enabled) {
            Log.i("NvEasyBle", message);
        }
    }

    public static void debug(String message) {
        if (enabled) {
            Log.d("NvEasyBle", message);
        }
    }

    public static void warn(String message) {
        if (enabled) {
            Log.w("NvEasyBle", message);
        }
    }

    public static void error(String message) {
        if (enabled) {
            Log.e("NvEasyBle", message);
        }
    }
}
