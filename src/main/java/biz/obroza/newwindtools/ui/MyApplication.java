/*
 * Keeps process-wide static state: the user token, the application context, version info and a
 * list of live activities whose last element counts as the top one. saveLogin writes the token,
 * phone, client id and password to preferences; MainActivity later reads the last two to connect
 * to MQTT. logout clears the token, finishes every listed activity and starts the splash screen in
 * a new task. onCreate loads the stored token and version and sets up crash reporting, but only in
 * the main process.
 */
package biz.obroza.newwindtools.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import biz.obroza.newwindtools.model.resp.account.RespLogin;
import biz.obroza.newwindtools.ui.welcome.SplashActivity;

import com.badpx.webp.support.WebpDecoder;
import com.lichfaker.common.utils.AppUtils;
import com.lichfaker.common.utils.LogUtils;
import biz.obroza.newwindtools.utils.SpUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    public static String userToken;

    public static Context appContext;

    public static String appVersion = "1.0.0";

    public static int versionCode = 1;

    public static long timestamp = 0;

    /**
     * Null until onCreate runs in the main process or the first push. getTopActivity returns null
     * both when it is null and when it is empty.
     */
    public static List<Activity> activityStack = null;

    public static Activity getTopActivity() {
        if (activityStack == null || activityStack.isEmpty()) {
            return null;
        } else {
            return activityStack.get(activityStack.size() - 1);
        }
    }

    public static void pushActivity(Activity activity) {
        if (activityStack == null) {
            activityStack = new ArrayList<>();
        }
        activityStack.add(activity);
    }

    /**
     * Returns false if any step throws, for example on a null data object. userToken may already
     * have been changed by then.
     */
    public static boolean saveLogin(RespLogin data, String phoneNumber) {
        try {
            userToken = data.userToken;

            SpUtils prefs = SpUtils.getInstance(
                    appContext);
            prefs.put(
                    "SP_KEY_TOKEN", data.userToken);

            prefs.put(
                    "SP_KEY_PHONE", phoneNumber);

            prefs.put(
                    "SP_KEY_CLIENT_ID", data.clientID);

            prefs.put(
                    "SP_KEY_CLIENT_PW", data.pw);

            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void logout() {

        userToken = "";
        SpUtils.getInstance(
                appContext).put("SP_KEY_TOKEN", "");

        finishAllActivities();

        // The application context is not an activity, so the new-task flag is needed to start an
        // activity from it.
        Intent intent = new Intent(appContext, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }


    public static void removeActivity(Activity activity) {
        if (activityStack != null) {
            activityStack.remove(activity);
        }
    }

    public static void finishAllActivities() {
        // Walking from the end means each removal only shifts elements that have already been
        // visited. The top activity is finished first.
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            Activity activity = activityStack.get(i);
            activity.finish();
            activityStack.remove(activity);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);

            // getApplicationInfo runs before this, so if the package lookup fails, appContext
            // stays null.
            appContext = getApplicationContext();

            LogUtils.init(this, false, false);

            // A process whose name differs from the package name, such as a service process, gets
            // only the context and log setup.
            if (getPackageName().equals(appInfo.processName)) {

                activityStack = new ArrayList<>();

                userToken = SpUtils.getInstance(this).getString("SP_KEY_TOKEN", "");

                appVersion = AppUtils.getVersionName(this);
                versionCode = AppUtils.getVersionCode(this);

                CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
                strategy.setAppVersion(appVersion);
                CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);

                WebpDecoder.a();
            }
        } catch (PackageManager.NameNotFoundException ex) {
        } catch (Exception ex) {
            LogUtils.log(ex.getMessage());
        }

    }

}
