/*
 * Checks DeviceCheckDetailFragment, opened by posting a DeviceCheckScanEvent the way a check scan
 * does. `main` logs in, launches MainActivity and, when asked, waits for the MQTT connection.
 * `open` waits until the page shows the expected mode text. The `press` helpers tap a control and
 * wait for a visible result, and `offlineClickSendsNothing` fakes a disconnected network and
 * confirms the device's cloud state stays unchanged. The tests cover readings following device
 * messages and going offline, both control bars, and the toast shown when commands can't be
 * published to an unreachable broker.
 */
package biz.obroza.newwindtools.ui.device;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import biz.obroza.newwindtools.AppTestBase;
import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.model.event.device.DeviceCheckScanEvent;
import biz.obroza.newwindtools.mqtt3.MqttManager;
import biz.obroza.newwindtools.standin.CloudDevice;
import biz.obroza.newwindtools.ui.MainActivity;
import biz.obroza.newwindtools.ui.device.newwind.DeviceNewWindControlBar;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live status on the device check detail, and its control bars. */
public class DeviceCheckDetailFragmentTest extends AppTestBase {

    private MainActivity main(boolean connected) {
        logIn();
        MainActivity main = launch(MainActivity.class, new Intent());
        // Waiting is optional so a test pointed at an unreachable broker can still open the page.
        if (connected) waitFor("the MQTT connection", () -> MqttManager.getInstance().ensureConnected());
        return main;
    }

    /** Opens the detail as a check scan does, and waits for the device's state. */
    private static View open(MainActivity main, String sn, String mode) {
        // The posted scan event is what opens the detail, as a real check scan would.
        EventBus.getDefault().post(new DeviceCheckScanEvent(sn));
        // The fragment can exist before its view does, so both must be non-null before the page is
        // read.
        waitFor("the detail of " + sn, () -> main.findFragment(DeviceCheckDetailFragment.class) != null
                && main.findFragment(DeviceCheckDetailFragment.class).getView() != null);
        // The mode text changes only once the device's state has arrived, so matching it means the
        // readings are in place.
        View page = main.findFragment(DeviceCheckDetailFragment.class).getView();
        waitFor(mode, () -> mode.equals(text(page, R.id.deviceModeTv)));
        return page;
    }

    private static String text(View page, int id) {
        TextView view = page.findViewById(id);
        // Null when the page has no such view, so callers' equals checks just keep waiting.
        return view == null ? null : view.getText().toString();
    }

    private static int icon(View page, int id) {
        // Gives the resource the button's background was created from, which is how the new-wind
        // bar shows UV and kid-lock state.
        return shadowOf(page.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static void press(View page, int button, String what, BooleanSupplier shown) {
        page.findViewById(button).performClick();
        waitFor(what, shown);
    }

    private static void press(View page, int button, String mode) {
        // The mode-text form of `press`, for buttons whose result is a new mode label.
        press(page, button, mode, () -> mode.equals(text(page, R.id.deviceModeTv)));
    }

    /** With no network the bar toasts and sends nothing: the device's state stays. */
    private static void offlineClickSendsNothing(View page, int button, String sn) {
        // Snapshot taken before the network is cut, for comparison after the tap.
        CloudDevice before = cloud().data().device(sn);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is replaced by a disconnected Wi-Fi one, which the bar checks before
        // sending.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        page.findViewById(button).performClick();
        assertTrue(ShadowToast.showedToast("网络未连接"));
        // The claim is that nothing changes, so the test waits a fixed 500 ms instead of for a
        // condition.
        long until = System.currentTimeMillis() + 500;
        waitFor("a while", () -> System.currentTimeMillis() > until);
        CloudDevice after = cloud().data().device(sn);
        assertEquals(before.runStatusMap.isRunning, after.runStatusMap.isRunning);
        assertEquals(before.runStatusMap.model, after.runStatusMap.model);
    }

    @Test
    public void detailShowsTheDeviceAndFollowsItsMessages() {
        // The readings are restored from this record in `finally` so later tests start from the
        // same air values.
        CloudDevice saved = cloud().data().device("NW0039001");
        devices();
        View page = open(main(true), "NW0039001", "关机状态");
        // The page formats raw readings with units: CO2 500 becomes "500ppm", humidity 50 "50%",
        // temperature 22 "22℃", while PM2.5 has no unit.
        assertEquals("20", text(page, R.id.deviceInnerPmValTv));
        assertEquals("500ppm", text(page, R.id.deviceCo2ValTv));
        assertEquals("50%", text(page, R.id.deviceHumidityTv));
        assertEquals("22℃", text(page, R.id.deviceTemperatureTv));
        try {
            // Changing the device publishes new readings, and the page must follow them without a
            // reload.
            devices().change("NW0039001", d -> {
                d.indoorAirMap.pm25 = 75;
                d.indoorAirMap.co2 = 1500;
                d.indoorAirMap.temperature = 28;
            });
            waitFor("the new readings", () -> "75".equals(text(page, R.id.deviceInnerPmValTv))
                    && "1500ppm".equals(text(page, R.id.deviceCo2ValTv)) && "28℃".equals(text(page, R.id.deviceTemperatureTv)));
            devices().setOnline("NW0039001", false);
            // Offline replaces the mode with the offline label and the readings with "--".
            waitFor("the device offline", () -> "离线状态".equals(text(page, R.id.deviceModeTv))
                    && "--".equals(text(page, R.id.deviceInnerPmValTv)));
            devices().setOnline("NW0039001", true);
            waitFor("the device back", () -> "关机状态".equals(text(page, R.id.deviceModeTv)));
        } finally {
            // Restores the air readings changed above.
            devices().change("NW0039001", d -> d.indoorAirMap = saved.indoorAirMap);
        }
    }

    @Test
    public void cycloneBarButtonsControlTheDevice() {
        devices();
        View page = open(main(true), "CY0019001", "关机状态");
        // From off, the switch turns the cyclone on in auto mode; the strong, sleep and auto
        // buttons then set their modes in turn.
        press(page, R.id.deviceControlSwitchBtn, "自动模式");
        press(page, R.id.deviceControlStrongBtn, "强劲模式");
        press(page, R.id.deviceControlSleepBtn, "睡眠模式");
        press(page, R.id.deviceControlAutoBtn, "自动模式");
        View uv = page.findViewById(R.id.deviceControlUvBtn);
        // The UV button's selected state toggles with each press.
        press(page, R.id.deviceControlUvBtn, "UV on", uv::isSelected);
        press(page, R.id.deviceControlUvBtn, "UV off", () -> !uv.isSelected());
        press(page, R.id.deviceControlSwitchBtn, "关机状态");
        // The switch is pressed while offline, so the device stays off, as the next line checks.
        offlineClickSendsNothing(page, R.id.deviceControlSwitchBtn, "CY0019001");
        assertEquals("关机状态", text(page, R.id.deviceModeTv));
    }

    @Test
    public void newWindBarButtonsControlTheDevice() {
        devices();
        View page = open(main(true), "NW0039001", "关机状态");
        DeviceNewWindControlBar bar = page.findViewById(R.id.device_detail_control_bar);
        // From off, the new-wind switch turns the device on in the purify mode, and the mode
        // button cycles auto, fresh-air, then back to purify.
        press(page, R.id.deviceControlSwitchBtn, "净化模式");
        press(page, R.id.deviceControlModeBtn, "自动模式");
        press(page, R.id.deviceControlModeBtn, "新风模式");
        press(page, R.id.deviceControlModeBtn, "净化模式");
        // Speed steps up from 1 to 2 to 3 and then wraps to 1.
        press(page, R.id.deviceControlSpeedBtn, "speed 2", () -> bar.speed == 2);
        press(page, R.id.deviceControlSpeedBtn, "speed 3", () -> bar.speed == 3);
        press(page, R.id.deviceControlSpeedBtn, "speed 1", () -> bar.speed == 1);
        // UV state shows as a swap between the selected and normal icons, not as the view's
        // selected state.
        press(page, R.id.deviceControlUvBtn, "UV on",
                () -> icon(page, R.id.deviceControlUvBtn) == R.drawable.device_control_uv_sel);
        press(page, R.id.deviceControlUvBtn, "UV off",
                () -> icon(page, R.id.deviceControlUvBtn) == R.drawable.device_control_uv_nor);
        // The kid lock likewise swaps between locked and unlocked icons.
        press(page, R.id.deviceControlKidLockBtn, "kid lock on",
                () -> icon(page, R.id.deviceControlKidLockBtn) == R.drawable.device_control_kid_lock);
        press(page, R.id.deviceControlKidLockBtn, "kid lock off",
                () -> icon(page, R.id.deviceControlKidLockBtn) == R.drawable.device_control_kid_unlock);
        press(page, R.id.deviceControlSwitchBtn, "关机状态");
        offlineClickSendsNothing(page, R.id.deviceControlSwitchBtn, "NW0039001");
        assertEquals("关机状态", text(page, R.id.deviceModeTv));
    }

    @Test
    public void aCommandThatCannotBePublishedToastsWhy() throws Exception {
        int port;
        // The free port has no broker behind it, so the client never connects and every command
        // fails to publish.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = System.getProperty("newwindtools.mqtt");
        System.setProperty("newwindtools.mqtt", "tcp://127.0.0.1:" + port);
        try {
            // No wait for MQTT here, because it never connects.
            MainActivity main = main(false);
            View page = open(main, "CY0019001", "关机状态");
            // The cyclone bar answers a failed publish with the unstable-network toast.
            press(page, R.id.deviceControlSwitchBtn, "the cyclone bar's toast", () -> ShadowToast.showedToast("网络不稳定，请稍后重试"));
            // The detail must close before the next scan event can open a fresh one.
            page.findViewById(R.id.backImg).performClick();
            waitFor("the detail closed", () -> main.findFragment(DeviceCheckDetailFragment.class) == null);
            // Reset so the new-wind check can't pass on the cyclone bar's toast.
            ShadowToast.reset();
            page = open(main, "NW0039001", "关机状态");
            press(page, R.id.deviceControlSwitchBtn, "the new-wind bar's toast", () -> ShadowToast.showedToast("网络不稳定，请稍后重试"));
        } finally {
            // Put back as found; clearing is needed because `System.setProperty` rejects null.
            if (url == null) System.clearProperty("newwindtools.mqtt");
            else System.setProperty("newwindtools.mqtt", url);
        }
    }
}
