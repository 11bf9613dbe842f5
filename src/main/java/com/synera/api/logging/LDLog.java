/*
 * Sends messages to android.util.Log by numeric level. A global flag mutes verbose, debug and info
 * output, while warnings and errors always pass.
 */
package com.synera.api.logging;

import android.util.Log;

public class LDLog {

    public static final int LEVEL_VERBOSE = 1;
    public static final int LEVEL_DEBUG = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_WARN = 4;
    public static final int LEVEL_ERROR = 5;

    public static boolean FORCE_DISABLE_UNDER_INFO_LOG = false;

    public static void log(int level, String tag, Object data) {
        // A null message is reported under the tag "Log" and dropped.
        if (null == data) {
            Log.w("Log", "ignore null message");
            return;
        }
        // Warn and error skip both the flag and the try block, and a level above 5 lands here and
        // logs nothing.
        if (level >= LEVEL_WARN) {
            if (level == LEVEL_WARN) {
                Log.w(tag, data.toString());
            } else if (level == LEVEL_ERROR) {
                Log.e(tag, data.toString());
            }
            return;
        }
        // Below warn level, exceptions from toString or Log are swallowed, and a level under 1
        // logs nothing.
        try {
            if (false == FORCE_DISABLE_UNDER_INFO_LOG) {
                if (level == LEVEL_VERBOSE) {
                    Log.v(tag, data.toString());
                } else if (level == LEVEL_DEBUG) {
                    Log.d(tag, data.toString());
                } else if (level == LEVEL_INFO) {
                    Log.i(tag, data.toString());
                }
            }
        } catch (Exception ignored) {
        }
    }
}
