/*
 * Splash screen that asks for location, camera and storage permissions on its first run. After a
 * 1.5 second delay it opens the login screen when no token is stored, or the main screen
 * otherwise. onCreate reads the saved flags and a saved time offset and starts a time sync.
 * onResume drives the permission flow and stores a flag so the system request is made only while
 * that flag is unset. A denial shows a non-cancelable dialog leading to the app's settings page,
 * and on return each permission is checked again before navigating.
 */
package biz.obroza.newwindtools.ui.welcome;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.ui.MainActivity;
import biz.obroza.newwindtools.ui.MyApplication;
import biz.obroza.newwindtools.ui.login.LoginActivity;
import biz.obroza.newwindtools.utils.SpUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lichfaker.common.utils.LogUtils;
import com.lichfaker.common.utils.permission.Permission;
import com.lichfaker.common.utils.permission.PermissionCallback;
import com.lichfaker.common.utils.permission.PermissionManager;
import com.lichfaker.common.utils.permission.PermissionUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SplashActivity extends AppCompatActivity {

    SpUtils prefs;
    boolean isFirstLaunch;
    /**
     * Mirrors the stored flag; once true, onResume skips the system request and only checks
     * grants.
     */
    boolean isAskedPermission;
    /**
     * Built once and reused; when it is non-null a denial has been shown, which tells onResume to
     * check the grants again.
     */
    MaterialDialog permissionDialog;
    private Subscription initSubscription;
    private Subscription delaySubscription;

    @Override
    public void onBackPressed() {
        //do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        prefs = SpUtils.getInstance(MyApplication.appContext);
        isFirstLaunch = prefs.getBoolean("SP_KEY_IS_FIRST", true);
        isAskedPermission = prefs.getBoolean("SP_KEY_IS_ISASKPERMISSION", false);
        // The stored offset is optional: a missing value leaves MyApplication.timestamp unchanged,
        // and a failed read or cast is ignored.
        try {
            Long time = (Long) SpUtils.get(MyApplication.appContext, "DqcServerTool").getObject("SP_TIME_OFF");
            if (time != null) {
                MyApplication.timestamp = time;
            }
        } catch (Exception e) {

        }


        // Cancels an earlier sync before starting a new one; syncTime hands back its subscription
        // so onDestroy can cancel it.
        ServerApi.unsubscribeQuietly(initSubscription);

        initSubscription = ServerApi.syncTime();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ServerApi.unsubscribeQuietly(initSubscription);
        ServerApi.unsubscribeQuietly(delaySubscription);
        PermissionManager.release();
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog.cancel();
            permissionDialog = null;
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the results to PermissionManager, which calls the callback registered in
        // requestPermissions.
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * On the first run the flag is saved before asking, so a later resume, such as after the
     * system prompt, takes the else branch. There grants are checked only if the denial dialog
     * exists, in the order location, camera, storage. The dialog is shown for the first one
     * missing and navigation stops. For example, if camera is still denied after returning from
     * settings, the camera text is shown again. Below Android M, permissions are granted at
     * install, so no request is made.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!isAskedPermission) {
            prefs.put("SP_KEY_IS_ISASKPERMISSION", true);
            isAskedPermission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //need ask permission
                requestPermissions();
            } else {
                navigateAfterDelay();
            }
        } else {
            //已请求过权限了

            if (permissionDialog != null) {
                //检查权限是否都允许了
                if (!PermissionUtils.isGranted(this, Permission.ACCESS_COARSE_LOCATION)) {
                    showPermissionDialog(Permission.ACCESS_COARSE_LOCATION);
                    return;
                }
                if (!PermissionUtils.isGranted(this, Permission.CAMERA)) {
                    showPermissionDialog(Permission.CAMERA);
                    return;
                }
                if (!PermissionUtils.isGranted(this, Permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionDialog(Permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
            }
            navigateAfterDelay();
        }
    }

    /**
     * Asks for all three permissions together. If any is denied, the dialog names only the first
     * denied one; otherwise navigation starts. The neverAsk and rationale lists are not inspected.
     */
    private void requestPermissions() {
        PermissionManager.with(this)
                .permissions(Permission.ACCESS_COARSE_LOCATION, Permission.CAMERA, Permission.WRITE_EXTERNAL_STORAGE)
                .callback(new PermissionCallback() {
                    @Override
                    public void onResult(ArrayList<Permission> granted, ArrayList<Permission> denied, ArrayList<Permission> neverAsk, ArrayList<Permission> rationale) {
                        if (denied.size() > 0) {
                            showPermissionDialog(denied.get(0));
                        } else {
                            navigateAfterDelay();
                        }
                    }
                }).request();
    }

    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void goToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void navigateAfterDelay() {

        // Navigates after 1500 ms. Both targets call finish, so the splash leaves the back stack.
        // A later call replaces a pending navigation, so the splash navigates once.
        ServerApi.unsubscribeQuietly(delaySubscription);
        // The delay runs off the main thread and the result is delivered on it. There the token
        // check picks the target: a missing token reads as the empty default and opens login.
        delaySubscription = Observable.just(null).delay(1500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {

                        if (prefs.getString("SP_KEY_TOKEN", "").isEmpty()) {
                            goToLogin();
                        } else {
                            goToMain();
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LogUtils.log(throwable.getMessage());
                    }
                });
    }

    /**
     * Builds the dialog on first use and afterwards only changes its text, so repeated calls reuse
     * one non-cancelable dialog. Any permission other than location or camera gets the storage
     * text.
     */
    void showPermissionDialog(Permission permission) {
        if (permissionDialog == null) {
            permissionDialog = new MaterialDialog.Builder(this)
                    .title("提示")
                    .positiveText("去设置")
                    .cancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        // Opens this app's details page in system settings; onResume checks the
                        // grants again on return.
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    }).build();

        }
        StringBuilder sb = new StringBuilder();
        if (permission == Permission.ACCESS_COARSE_LOCATION) {
            sb.append("为了保证您正常安全的使用星河应用, 我们需要获取")
                    .append("您的地理位置权限");
        } else if (permission == Permission.CAMERA) {
            sb.append("为了保证您正常安全的使用星河应用, 我们需要获取")
                    .append("您的摄像头权限");
        } else {
            sb.append("为了保证您正常安全的使用星河应用, 我们需要获取")
                    .append("您的设备存储空间权限");
        }
        sb.append(", 请点击前往设置");
        permissionDialog.setContent(sb.toString());
        permissionDialog.show();
    }
}
