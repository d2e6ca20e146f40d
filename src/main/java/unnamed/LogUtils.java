/*
 * Logs warnings under one shared tag. warnOnce suppresses repeats per key for the life of the
 * process, so a failure that recurs on every hooked call is reported only the first time.
 */
package unnamed;

import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LogUtils {

    public static final String LOG_TAG = "OIconDark";

    /**
     * Backed by a ConcurrentHashMap, so add is atomic and two threads cannot both win the first
     * add of a key; entries are never removed here.
     */
    public static final Set<String> warnedKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static void logWarn(String msg) {
        Log.w(LOG_TAG, msg);
    }

    public static void warnOnce(String key, String msg, Throwable th) {
        // Set.add returns true only for a key not seen before, which is what limits each key to
        // one log line.
        if (warnedKeys.add(key)) {
            if (th == null) {
                Log.w(LOG_TAG, msg);
            } else {
                Log.w(LOG_TAG, msg, th);
            }
        }
    }
}
