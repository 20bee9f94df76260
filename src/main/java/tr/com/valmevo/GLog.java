/*
 * Logs an error-level entry under tag, with the method name prefixed to the message.
 */
package tr.com.valmevo;

import android.util.Log;

public class GLog {
    public static void error(String tag, String method, String message) {
        Log.e(tag, method + ": " + message);
    }
}
