/*
 * Checks the filter-change screen fed by a scanned code. The first test walks from the school list
 * to class C102, taps the UV change button on its first device, scans a code with an sn parameter,
 * and expects the screen to close, the cloud to hold the new strainer and the class detail to show
 * full life; the cloud's old strainer is restored afterwards. The second test opens the screen
 * directly for a filter type the device lacks, and checks the hint for a code without an sn and
 * the refusal hint and toast for one the cloud rejects.
 */
package biz.obroza.newwindtools.ui.device;

import android.content.Intent;

import biz.obroza.newwindtools.AppTestBase;
import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.host.AppHost;
import biz.obroza.newwindtools.standin.CloudDevice;
import biz.obroza.newwindtools.ui.MainActivity;
import biz.obroza.newwindtools.ui.school.SchoolClassDetailFragment;
import biz.obroza.newwindtools.ui.school.SchoolClassListFragment;
import biz.obroza.newwindtools.ui.school.SchoolMainFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static biz.obroza.newwindtools.ui.school.SchoolClassDeviceAddActivityTest.list;
import static biz.obroza.newwindtools.ui.school.SchoolClassDeviceAddActivityTest.rowText;
import static biz.obroza.newwindtools.ui.school.SchoolClassDeviceAddActivityTest.waitForHint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Changing a filter by scanning the new strainer's code. */
public class DeviceChangeLwActivityTest extends AppTestBase {

    @Test
    public void scannedStrainerReplacesTheFilterAndTheClassShowsItsFullLife() {
        logIn();
        MainActivity main = launch(MainActivity.class, new Intent());
        // The first school row having a name means the list has loaded.
        waitFor("the schools", () -> rowText(main.findFragment(SchoolMainFragment.class), 0, R.id.schoolItemNameTv) != null);
        list(main.findFragment(SchoolMainFragment.class)).getChildAt(0).performClick();
        // The class list is ready once the second row carries the expected class name; that row is
        // tapped next.
        waitFor("the classes", () -> "一年级2班".equals(rowText(main.findFragment(SchoolClassListFragment.class), 1, R.id.classItemNameTv)));
        list(main.findFragment(SchoolClassListFragment.class)).getChildAt(1).performClick();
        // C102's first device is NW0030002; its UV lamp has 2500 of 5000 left.
        waitFor("the devices", () -> "50%".equals(rowText(main.findFragment(SchoolClassDetailFragment.class), 0, R.id.screenUvPercentTv)));
        // Tapping the first device row's UV change button starts DeviceChangeLwActivity, which
        // `launchStarted` picks up.
        list(main.findFragment(SchoolClassDetailFragment.class)).getChildAt(0).findViewById(R.id.screenUvChangeBtn).performClick();

        DeviceChangeLwActivity changer = launchStarted(DeviceChangeLwActivity.class);
        // Kept so `finally` can put back the serial and life, whatever the outcome, for later
        // tests.
        CloudDevice.Strainer old = cloud().data().device("NW0030002").strainer(CloudDevice.STRAINER_UV);
        try {
            // The serial is read from the scanned URL's sn query parameter.
            AppHost.scan(changer, "https://example/?sn=UV0070001");
            waitFor("the change screen to close", changer::isFinishing);
            assertTrue(ShadowToast.showedToast("更换成功"));
            assertEquals("UV0070001", cloud().data().device("NW0030002").strainer(CloudDevice.STRAINER_UV).sn);
            // The new strainer starts at full life, so the row goes from 2500 of 5000, shown as
            // 50%, to 100%.
            waitFor("the full life", () -> "100%".equals(rowText(main.findFragment(SchoolClassDetailFragment.class), 0, R.id.screenUvPercentTv)));
        } finally {
            cloud().data().updateDevice("NW0030002", d -> {
                d.strainer(CloudDevice.STRAINER_UV).sn = old.sn;
                // Restoring the life along with the serial puts the row back at 50%.
                d.setStrainerLife(CloudDevice.STRAINER_UV, old.remainLife);
            });
        }
    }

    @Test
    public void codeWithoutSnAndRefusedChangeShowTheHint() {
        logIn();
        // NW0030002 has no carbon filter (006), so the cloud refuses the change.
        DeviceChangeLwActivity changer = launch(DeviceChangeLwActivity.class,
                new Intent().putExtras(DeviceChangeLwActivity.buildArguments("NW0030002", CloudDevice.STRAINER_CARBON)));
        // The code has no sn parameter, so the SN hint appears and no change is sent.
        AppHost.scan(changer, "https://example/strainer/C0060001");
        // Confirming closes the hint so the next scan isn't hidden behind it.
        waitForHint("滤网SN错误").findViewById(R.id.dialogConfirmBtn).performClick();

        // A valid sn for a filter type this device lacks reaches the cloud, which refuses it: the
        // failure hint shows, the cloud's reason is toasted, and the screen stays open.
        AppHost.scan(changer, "https://example/?sn=C0060001");
        waitForHint("更换滤网失败");
        assertTrue(ShadowToast.showedToast("设备没有该型号的滤网"));
        assertFalse(changer.isFinishing());
    }
}
