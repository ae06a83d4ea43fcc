/*
 * These tests cover the splash screen. In onCreate it restores the stored time offset, it asks for
 * three permissions, and it syncs its clock offset with the cloud, storing the result. After a
 * delay it goes to login, or to main when a token is stored. A denied permission must bring up a
 * dialog that names it and offers settings. answerPermissions answers the activity's last
 * permission request the way the system would, so it needs a request to have been made.
 */
package biz.obroza.newwindtools.ui.welcome;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.widget.TextView;

import biz.obroza.newwindtools.AppTestBase;
import biz.obroza.newwindtools.ui.MainActivity;
import biz.obroza.newwindtools.ui.MyApplication;
import biz.obroza.newwindtools.ui.login.LoginActivity;
import biz.obroza.newwindtools.utils.SpUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up, time sync, the permission request and where the splash leads. */
public class SplashActivityTest extends AppTestBase {

    private static void answerPermissions(SplashActivity splash, String denied) {
        // Fails when the activity has not asked, for example when the asked flag is already
        // stored.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertNotNull("permissions were not asked", request);
        Application app = RuntimeEnvironment.getApplication();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Every requested permission is granted except the one equal to denied. Passing null
            // grants all.
            boolean deny = request.requestedPermissions[i].equals(denied);
            if (deny) shadowOf(app).denyPermissions(request.requestedPermissions[i]);
            else shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            results[i] = deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void restoresAndSyncsTimeAsksPermissionsThenOpensLogin() {
        cloud().setClockSkewMillis(-120000);
        // A stored offset of 4321 must be in MyApplication.timestamp as soon as create() returns,
        // before any sync.
        SpUtils.get(MyApplication.appContext, "DqcServerTool").put("SP_TIME_OFF", 4321L);

        ActivityController<SplashActivity> controller = build(SplashActivity.class, new Intent()).create();
        assertEquals(4321L, MyApplication.timestamp);
        SplashActivity splash = controller.start().resume().visible().get();
        assertEquals(3, shadowOf(splash).getLastRequestedPermission().requestedPermissions.length);
        answerPermissions(splash, null);
        // Pausing and resuming mimics the system permission dialog closing over the activity.
        controller.pause().resume(); // the system's permission dialog closes

        // A cloud skew of -120000 ms must become an offset of about +120000, within 5000 ms. That
        // value must also replace 4321 in storage.
        waitFor("the offset from the server", () -> Math.abs(MyApplication.timestamp - 120000) < 5000);
        Object stored = SpUtils.get(MyApplication.appContext, "DqcServerTool").getObject("SP_TIME_OFF");
        assertEquals(MyApplication.timestamp, stored);

        waitFor("the delayed navigation", splash::isFinishing);
        launchStarted(LoginActivity.class);
        long until = System.currentTimeMillis() + 2000;
        // Waits 2 seconds of real time so a second, delayed navigation would have fired if there
        // were one.
        waitFor("a second navigation's time", () -> System.currentTimeMillis() > until);
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Every later started intent must have no component, so no activity is started by name
            // a second time.
            assertNull("started twice", next.getComponent());
        }
    }

    @Test
    public void withStoredTokenOpensMain() {
        SpUtils.getInstance(MyApplication.appContext).put("SP_KEY_TOKEN", "some-token");
        // With the permission-asked flag stored, no permission request is made and the stored
        // token leads to MainActivity.
        SpUtils.getInstance(MyApplication.appContext).put("SP_KEY_IS_ISASKPERMISSION", true);
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        waitFor("the delayed navigation", splash::isFinishing);
        launchStarted(MainActivity.class);
    }

    @Test
    public void deniedPermissionShowsSettingsDialogNamingIt() {
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        answerPermissions(splash, android.Manifest.permission.CAMERA);
        // Denying the camera permission must show a MaterialDialog whose content names the
        // permission and whose positive button goes to settings.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getContentView().getText().toString().contains("摄像头权限"));
        assertEquals("去设置", dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).getText().toString());
        // The splash must stay open while the dialog waits for the user.
        assertTrue(!splash.isFinishing());
    }
}
