// Stand-in for the unserved com.lichfaker.common library: logging over android.util.Log.
// init stores the two flags: the first turns debug output (d) on; the second (the library's
// saving of logs) has no effect here. log and e always write.
package com.lichfaker.common.utils;

import android.content.Context;
import android.util.Log;

public class LogUtils {

    private static final String TAG = "LogUtils";

    private static boolean debug;
    private static boolean saveLog;

    public static void init(Context context, boolean debug, boolean saveLog) {
        LogUtils.debug = debug;
        LogUtils.saveLog = saveLog;
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void d(Object msg) {
        if (debug) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void e(Object msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
