package bullseye.otpy.log;

import android.util.Log;

/**
 * Writes the app's debug lines to Android's log.
 */
public class Logger {

    public static void log(String tag, String message) {
        // Lines go at debug priority, under the tag the caller passes.
        Log.d(tag, message);
    }
}
