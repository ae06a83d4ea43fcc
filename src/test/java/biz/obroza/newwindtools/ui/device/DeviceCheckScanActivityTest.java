/*
 * These tests drive the device-check scanner under Robolectric. A test enters it from the main
 * page's scan entry, or builds it directly, and feeds it a code URL with AppHost.scan. The main
 * page must then show the scanned device, and leaving that page must record a hand-back call in
 * cloud().calls(). Other cases cover a hand-back refused after tokens expire, releasing the camera
 * on pause and reopening it on resume, and a camera that cannot be opened. No state is kept
 * between tests beyond what the AppTestBase helpers provide.
 */
package biz.obroza.newwindtools.ui.device;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import biz.obroza.newwindtools.AppTestBase;
import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.host.AppHost;
import biz.obroza.newwindtools.ui.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checking a device by scanning its code from the main page. */
public class DeviceCheckScanActivityTest extends AppTestBase {

    /** A back camera the system refuses to open, e.g. while another app holds it. */
    @Implements(Camera.class)
    public static class ShadowRefusedCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    private static String text(MainActivity main, int id) {
        // findViewById returns null before the device page is inflated.
        TextView view = main.findViewById(id);
        // Returning null instead of throwing lets waitFor polls run before the page exists; they
        // just keep polling until the text appears.
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void scannedDeviceOpensItsCheckPageAndLeavingHandsItBack() {
        logIn();
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.mainScanCheckLayout).performClick();
        DeviceCheckScanActivity scanner = launchStarted(DeviceCheckScanActivity.class);
        // The code URL carries the serial in its sn query parameter. Scanning must finish the
        // scanner and hand the serial back to the main page.
        AppHost.scan(scanner, "https://example/?sn=CY0010001");
        waitFor("the scan screen to close", scanner::isFinishing);

        waitFor("the device's name", () -> "旋风净化器1".equals(text(main, R.id.deviceNameTv)));
        // Tapping this opens a dialog. The test reads it through ShadowDialog.getLatestDialog, so
        // it must be the last dialog shown.
        main.findViewById(R.id.deviceShowScreenTv).performClick();
        // 3200 of 4000 filter life left.
        assertEquals("80", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.deviceLeftTv)).getText().toString());

        // Matches a recorded cloud call whose text starts with the hand-back route and contains
        // the quoted serial.
        Predicate<String> handedBack = c -> c.startsWith("device/out/scan ") && c.contains("\"CY0010001\"");
        // Asserting that no such call exists yet proves the match found after onBackPressed comes
        // from leaving the page, not from opening it.
        assertFalse(cloud().calls().stream().anyMatch(handedBack));
        main.onBackPressed();
        waitFor("the device handed back", () -> cloud().calls().stream().anyMatch(handedBack));
    }

    @Test
    public void handingBackThatFailsSaysWhy() {
        logIn();
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.mainScanCheckLayout).performClick();
        AppHost.scan(launchStarted(DeviceCheckScanActivity.class), "https://example/?sn=NW0030001");
        waitFor("the device's name", () -> "新风机1".equals(text(main, R.id.deviceNameTv)));
        // The tokens are expired only after the device page has loaded. That makes the back-press
        // hand-back the request that fails, so the expected toast must come from that call.
        cloud().expireTokens();
        main.onBackPressed();
        waitFor("the refusal", () -> ShadowToast.showedToast("登录已过期，请重新登录"));
    }

    @Test
    public void leavingReleasesTheCameraAndComingBackScansAgain() {
        ActivityController<DeviceCheckScanActivity> controller = build(DeviceCheckScanActivity.class, new Intent()).setup();
        // Reads the private field named camera by reflection, so renaming that field breaks this
        // test. The first camera is kept to check its release after pause.
        Camera first = ReflectionHelpers.getField(controller.get(), "camera");
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        // After resume, a second scan must still finish the screen, which shows scanning works
        // again once the camera was released.
        controller.resume();
        AppHost.scan(controller.get(), "https://example/?sn=NW0030001");
        waitFor("the scan screen to close", controller.get()::isFinishing);
    }

    @Test
    @Config(shadows = ShadowRefusedCamera.class)
    public void cameraThatCannotOpenClosesTheScreen() {
        // With the refusing shadow, start-up alone must both show the camera_error toast and
        // finish the activity. No scan is needed.
        DeviceCheckScanActivity scanner = launch(DeviceCheckScanActivity.class, new Intent());
        assertTrue(ShadowToast.showedToast(scanner.getString(R.string.camera_error)));
        assertTrue(scanner.isFinishing());
    }
}
