/*
 * These tests cover adding a device to a class by scanning its code. One path goes from the school
 * list through a class row's add button, and the class's device count must rise from 2 to 3.
 * Another path scans a code without an sn parameter and then a device that already has a class.
 * Each must show a hint dialog, and the screen must keep scanning. The public static helpers list,
 * rowText and waitForHint return null or keep polling until views exist, so other tests can use
 * them inside waitFor. A finally block takes the added device back out of C101.
 */
package biz.obroza.newwindtools.ui.school;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import biz.obroza.newwindtools.AppTestBase;
import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.host.AppHost;
import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.ui.MainActivity;

import me.yokeyword.fragmentation.SupportFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Adding a device to a class by scanning its code. */
public class SchoolClassDeviceAddActivityTest extends AppTestBase {

    /** The fragment's list, once its view exists. */
    public static RecyclerView list(SupportFragment fragment) {
        // Null while the fragment is not found or its view is not created yet.
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.listView);
    }

    /** The text of the view with this id in the list's row at this position, once it is there. */
    public static String rowText(SupportFragment fragment, int position, int id) {
        RecyclerView list = list(fragment);
        // Null until the list has laid out a child at this position. The position counts laid-out
        // children, not adapter items.
        return list == null || list.getChildCount() <= position ? null
                : ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** Waits until the shown dialog is the scan screen's hint dialog saying message. */
    public static Dialog waitForHint(String message) {
        waitFor("the hint " + message, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a dialog that is still showing counts, so an earlier hint that was dismissed
            // cannot satisfy a later wait.
            TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.dialog_title);
            return title != null && message.equals(title.getText().toString());
        });
        // Returns the same dialog the wait matched, so the caller can tap its buttons.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void deviceScannedFromTheClassRowIsAddedAndTheListShowsIt() {
        logIn();
        MainActivity main = launch(MainActivity.class, new Intent());
        waitFor("the schools", () -> rowText(main.findFragment(SchoolMainFragment.class), 0, R.id.schoolItemNameTv) != null);
        list(main.findFragment(SchoolMainFragment.class)).getChildAt(0).performClick();
        // The first class starts with two devices.
        waitFor("the classes", () -> "设备数量：2".equals(rowText(main.findFragment(SchoolClassListFragment.class), 0, R.id.classItemOpenClassNumTv)));
        list(main.findFragment(SchoolClassListFragment.class)).getChildAt(0).findViewById(R.id.classItemAddBtn).performClick();

        SchoolClassDeviceAddActivity adder = launchStarted(SchoolClassDeviceAddActivity.class);
        try {
            // A code whose URL carries the serial in the sn query parameter. It is added, and the
            // screen closes with a success toast.
            AppHost.scan(adder, "https://example/?sn=NW0039002");
            waitFor("the add screen to close", adder::isFinishing);
            assertTrue(ShadowToast.showedToast("添加成功"));
            waitFor("the class's new device count", () -> "设备数量：3".equals(rowText(main.findFragment(SchoolClassListFragment.class), 0, R.id.classItemOpenClassNumTv)));
        } finally {
            // Removes NW0039002 from C101 even on failure, so the class's device count returns to
            // 2.
            ServerApi.removeDeviceFromClass("C101", "NW0039002").toBlocking().first();
        }
    }

    @Test
    public void codeWithoutSnAndRefusedAddShowTheHintAndScanningGoesOn() {
        logIn();
        SchoolClassDeviceAddActivity adder = launch(SchoolClassDeviceAddActivity.class,
                new Intent().putExtras(SchoolClassDeviceAddActivity.newArgs("C101")));
        // The serial is in the URL path, not in an sn parameter, so the code is rejected with the
        // serial hint before anything is sent.
        AppHost.scan(adder, "https://example/device/NW0039002");
        waitForHint("设备SN错误").findViewById(R.id.dialogConfirmBtn).performClick();

        // Confirming resumed scanning: the next code is read and sent; the cloud refuses a device
        // that is already in a class.
        AppHost.scan(adder, "https://example/?sn=CY0010002");
        // This device already belongs to a class, so the cloud refuses it and the hint shows the
        // refusal. The screen must stay open.
        waitForHint("设备已绑定班级");
        assertFalse(adder.isFinishing());
    }
}
