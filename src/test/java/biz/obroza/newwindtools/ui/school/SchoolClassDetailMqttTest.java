/*
 * This test opens a class detail by tapping rows by their visible text, after waiting for the MQTT
 * connection. It then changes device data and online flags in the cloud through devices(). The
 * page's summary readings and the mode text of each row must follow those changes. byText, tap and
 * row are view-tree searches that return null while nothing matches, so they can be polled through
 * waitFor. The finally block puts back the device's saved maps.
 */
package biz.obroza.newwindtools.ui.school;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import biz.obroza.newwindtools.AppTestBase;
import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.mqtt3.MqttManager;
import biz.obroza.newwindtools.standin.CloudDevice;
import biz.obroza.newwindtools.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The class detail's rows and summary panel follow the devices' status and online messages. */
public class SchoolClassDetailMqttTest extends AppTestBase {

    private static View byText(View view, String text) {
        // The view must be shown and its text must equal the target exactly; a text that only
        // contains the target does not match.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            // Depth-first over the children in order; the first match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the list row showing this text. */
    private static void tap(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        waitFor(text, () -> byText(root, text) != null);
        View row = byText(root, text);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
    }

    /** The run state text of the device's row. */
    private static String row(View page, String device) {
        RecyclerView list = page.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are found by device name, not by position. A null result means the row is not
            // bound yet, which keeps waitFor polling.
            if (device.contentEquals(((TextView) row.findViewById(R.id.deviceNameTv)).getText())) {
                return ((TextView) row.findViewById(R.id.deviceModeTv)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void rowsAndPanelFollowTheDevicesMessages() {
        CloudDevice saved = cloud().data().device("NW0030002");
        devices();
        logIn();
        MainActivity main = launch(MainActivity.class, new Intent());
        // Waiting for the connection first matters because the later changes reach the page only
        // as MQTT messages.
        waitFor("the MQTT connection", () -> MqttManager.getInstance().ensureConnected());
        tap(main, "第一实验小学");
        tap(main, "一年级2班");
        waitFor("the class detail", () -> main.findFragment(SchoolClassDetailFragment.class) != null
                && main.findFragment(SchoolClassDetailFragment.class).getView() != null);
        View page = main.findFragment(SchoolClassDetailFragment.class).getView();
        TextView pm25 = page.findViewById(R.id.deviceInnerPmValTv);
        TextView co2 = page.findViewById(R.id.deviceCo2ValTv);
        // Starting modes: the cyclone is in sleep mode and the new-wind device is switched off.
        // The panel shows the new-wind device, with PM2.5 of 56.
        waitFor("the rows", () -> "睡眠模式".equals(row(page, "旋风净化器2")) && "关机状态".equals(row(page, "新风机2")));
        assertEquals("56", pm25.getText().toString());
        try {
            devices().change("NW0030002", d -> {
                d.indoorAirMap.pm25 = 80;
                d.indoorAirMap.co2 = 900;
            });
            // Both the PM2.5 and the CO2 cells must show the pushed values, 80 and 900.
            waitFor("the panel's new readings", () -> "80".contentEquals(pm25.getText()) && "900".contentEquals(co2.getText()));
            // Switching the device on must change its row from the off state to the purification
            // mode.
            devices().change("NW0030002", d -> d.runStatusMap.isRunning = true);
            waitFor("the row of the device switched on", () -> "净化模式".equals(row(page, "新风机2")));

            devices().setOnline("CY0010002", false);
            waitFor("the row of the device gone offline", () -> "离线状态".equals(row(page, "旋风净化器2")));
            devices().setOnline("CY0010002", true);
            // Back online, the row must return to the mode it had before going offline.
            waitFor("the row of the device back online", () -> "睡眠模式".equals(row(page, "旋风净化器2")));
        } finally {
            devices().change("NW0030002", d -> {
                // Restores the indoor air and run status maps held by saved, even if a wait times
                // out.
                d.indoorAirMap = saved.indoorAirMap;
                d.runStatusMap = saved.runStatusMap;
            });
        }
    }
}
