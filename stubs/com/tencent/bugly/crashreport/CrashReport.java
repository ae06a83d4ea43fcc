// Stand-in for the Bugly crash-report SDK (com.tencent.bugly): the service is not reachable, so
// initCrashReport only logs the app id and version it was given.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
        Log.i("CrashReport", "initCrashReport appId=" + appId + " appVersion=" + strategy.appVersion + " debug=" + debug);
    }

    public static class UserStrategy {

        private String appVersion;

        public UserStrategy(Context context) {
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }
    }
}
