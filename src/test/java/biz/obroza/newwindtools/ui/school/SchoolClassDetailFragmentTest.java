/*
 * These tests walk from the school list into a class's detail page. The page shows a summary panel
 * for one device and a row per device, with mode, filter percentages and warning colours. The "更多"
 * menu opens a serial-number dialog and the add-device screen. Other cases cover an empty class,
 * an offline cyclone with no run status, and sliding a row open to delete its device, including a
 * refusal from the server. openClass sets the main field that menuTab later uses to find dialog
 * fragments, so openClass must run first in each test. Class membership changed during a test is
 * restored in finally blocks.
 */
package biz.obroza.newwindtools.ui.school;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import biz.obroza.newwindtools.AppTestBase;
import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.host.AppHost;
import biz.obroza.newwindtools.model.event.device.ScreenChangeResultEvent;
import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.standin.CloudDevice;
import biz.obroza.newwindtools.ui.MainActivity;
import biz.obroza.newwindtools.view.SlideDeleteLayout;
import biz.obroza.newwindtools.view.loading.LoadingLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static biz.obroza.newwindtools.ui.school.SchoolMainFragmentTest.shows;
import static biz.obroza.newwindtools.ui.school.SchoolMainFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A class's detail page and removing a device from it. */
public class SchoolClassDetailFragmentTest extends AppTestBase {

    /**
     * Set by openClass. menuTab reads its fragment manager, so it is null until openClass runs.
     */
    private MainActivity main;

    /** Taps the school, then the class; returns the detail page. */
    private View openClass(int school, int schoolClass) {
        logIn();
        main = launch(MainActivity.class, new Intent());
        RecyclerView schools = main.findViewById(R.id.listView);
        // Both waits expect exactly two rows. For example, openClass(1, 1) taps the second school
        // and then that school's second class.
        waitFor("the schools", () -> schools.getChildCount() == 2);
        schools.getChildAt(school).performClick();
        // Idling the main looper lets the fragment transaction commit, so findFragment can see the
        // new page.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView classes = main.findFragment(SchoolClassListFragment.class).getView().findViewById(R.id.listView);
        waitFor("the classes", () -> classes.getChildCount() == 2);
        classes.getChildAt(schoolClass).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.findFragment(SchoolClassDetailFragment.class).getView();
    }

    private static RecyclerView devices(View page, int count) {
        RecyclerView list = page.findViewById(R.id.listView);
        SwipeRefreshLayout refresh = page.findViewById(R.id.refreshLayout);
        // The wait also requires refreshing to have stopped. That way the rows counted come from a
        // finished load, not from rows still on screen from before a reload.
        waitFor(count + " devices", () -> list.getChildCount() == count && !refresh.isRefreshing());
        return list;
    }

    private static String texts(View view, int... ids) {
        StringBuilder sb = new StringBuilder();
        // Joins the texts with single spaces and trims the trailing one. For example, mode and
        // percent give "自动模式 80%".
        for (int id : ids) sb.append(text(view, id)).append(' ');
        return sb.toString().trim();
    }

    private static int color(View view) {
        // A TextView gives its text colour. Any other view must have a ColorDrawable background,
        // or the cast throws.
        return view instanceof TextView ? ((TextView) view).getCurrentTextColor() : ((ColorDrawable) view.getBackground()).getColor();
    }

    /** The page's "更多" menu, then one of its tabs. */
    private void menuTab(View page, int tab) {
        // Tapping the menu button shows DetailDialogFragment. The looper must idle before the
        // fragment can be found by its tag.
        page.findViewById(R.id.menuBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DetailDialogFragment) main.getSupportFragmentManager().findFragmentByTag("DetailDialogFragment"))
                .getDialog().findViewById(tab).performClick();
        // Lets the tab's action run, such as showing the serial dialog or starting an activity,
        // before the caller inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsSummaryAndDeviceRowsTogglesDetailsListsSnsAndOpensAdd() {
        View page = openClass(0, 0);
        RecyclerView list = devices(page, 2);
        // C101 holds a cyclone, then a new-wind device: the new-wind one is summed up
        assertEquals(View.GONE, page.findViewById(R.id.cycloneLayout).getVisibility());
        // The order is indoor PM2.5, CO2, humidity and temperature, so "18 820 50% 23℃" means 18,
        // 820, 50% and 23℃.
        assertEquals("18 820 50% 23℃", texts(page, R.id.deviceInnerPmValTv, R.id.deviceCo2ValTv, R.id.deviceHumidityTv, R.id.deviceTemperatureTv));
        // Expects a service period of two dates in yyyy.MM.dd form joined by a hyphen, after the
        // fixed label.
        assertTrue(text(page, R.id.deviceNewWindServerTv).matches("服务周期：\\d{4}\\.\\d\\d\\.\\d\\d-\\d{4}\\.\\d\\d\\.\\d\\d"));

        View cyclone = list.getChildAt(0);
        assertEquals("自动模式 80%", texts(cyclone, R.id.deviceModeTv, R.id.screenCyclonePercentValTv));
        assertEquals(Color.parseColor("#00b052"), color(cyclone.findViewById(R.id.screenCyclonePercentValTv)));
        View newWind = list.getChildAt(1);
        // The four values are the new-wind row's low, mid and high screen percentages and its
        // carbon screen percentage, after the mode.
        assertEquals("新风模式 90% 40% 75% 17%", texts(newWind, R.id.deviceModeTv, R.id.screenLowPercentTv,
                R.id.screenMidPercentTv, R.id.screenHighPercentTv, R.id.screenCarbonPercentValTv));
        // The colours differ by filter level. At 40% the mid hint is #ff8900, at 75% the high hint
        // is #ffce44, at 17% carbon is #dd5044, and the cyclone at 80% is #00b052.
        assertEquals(Color.parseColor("#ff8900"), color(newWind.findViewById(R.id.screenMidLeftHintView)));
        assertEquals(Color.parseColor("#ffce44"), color(newWind.findViewById(R.id.screenHighLeftHintView)));
        assertEquals(Color.parseColor("#dd5044"), color(newWind.findViewById(R.id.screenCarbonPercentValTv)));

        // The child layout starts visible. The first tap on the name hides it and the second shows
        // it again.
        newWind.findViewById(R.id.deviceNameTv).performClick();
        assertEquals(View.GONE, newWind.findViewById(R.id.childLayout).getVisibility());
        newWind.findViewById(R.id.deviceNameTv).performClick();
        assertEquals(View.VISIBLE, newWind.findViewById(R.id.childLayout).getVisibility());

        menuTab(page, R.id.detailDialogSnTab);
        // Row 0 lists the cyclone's serial and its screen serial. Row 1 lists the new-wind device
        // with its mid and carbon screen serials.
        DeviceSnDialogFragment sns = (DeviceSnDialogFragment) main.getSupportFragmentManager().findFragmentByTag("DeviceSnDialogFragment");
        RecyclerView snList = sns.getDialog().findViewById(R.id.listView);
        assertEquals("CY0010001 LW002-0001", texts(snList.getChildAt(0), R.id.deviceSnTv, R.id.screenSnTv));
        assertEquals("设备2: 新风机1 NW0030001 LW004-0001 LW006-0001", texts(snList.getChildAt(1),
                R.id.deviceNameTv, R.id.deviceSnTv, R.id.midScreenSnTv, R.id.carbonScreenSnTv));
        // The serial dialog is dismissed so the next menuTab finds the menu dialog again.
        sns.dismiss();

        menuTab(page, R.id.detailDialogAddTab);
        // The add tab starts SchoolClassDeviceAddActivity with the class id C101 as ARGS_CLASS_ID.
        Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SchoolClassDeviceAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("C101", add.getStringExtra("ARGS_CLASS_ID"));

        // Posting this event must start a refresh right away, checked on the next line, and the
        // reload must end with the same two rows.
        EventBus.getDefault().post(new ScreenChangeResultEvent("NW0030001", "003"));
        assertTrue(((SwipeRefreshLayout) page.findViewById(R.id.refreshLayout)).isRefreshing());
        devices(page, 2);
    }

    @Test
    public void emptyClassShowsEmptyViewAndItsSnTabToasts() {
        View page = openClass(1, 1);
        // The LoadingLayout is the scroll view's parent. Its child 2 is the empty view.
        LoadingLayout states = (LoadingLayout) page.findViewById(R.id.scrollView).getParent();
        // The second school's second class has no devices.
        waitFor("the empty view", () -> shows(states, 2));
        menuTab(page, R.id.detailDialogSnTab);
        assertTrue(ShadowToast.showedToast("该班级没有绑定设备"));
    }

    @Test
    public void offlineCycloneWithoutRunStatusStillShowsItsRow() {
        // The cyclone's run status is kept here so the finally block can put it back along with
        // its online flag, whatever the assertions do.
        CloudDevice.RunStatus status = cloud().data().device("CY0010001").runStatusMap;
        devices().setOnline("CY0010001", false);
        cloud().data().updateDevice("CY0010001", d -> d.runStatusMap = null);
        try {
            View cyclone = devices(openClass(0, 0), 2).getChildAt(0);
            // With the device offline and its run status null, the percent cell shows "--" and the
            // row is still built.
            assertEquals("离线状态 --", texts(cyclone, R.id.deviceModeTv, R.id.screenCyclonePercentValTv));
        } finally {
            cloud().data().updateDevice("CY0010001", d -> d.runStatusMap = status);
            devices().setOnline("CY0010001", true);
        }
    }

    @Test
    public void slidingRevealsDeleteWhichRemovesTheDeviceOrToastsTheRefusal() {
        try {
            View page = openClass(0, 0);
            RecyclerView list = devices(page, 2);
            View row = list.getChildAt(1);
            View delete = row.findViewById(R.id.deviceDeleteTv);
            // Before any slide, the delete button is not on screen at all.
            assertFalse(delete.getGlobalVisibleRect(new Rect()));
            // a slide in the gap between the rows moves neither
            View first = list.getChildAt(0);
            // Scrolls so the first row and 4 px below it are visible. The slide then starts at the
            // row's right edge minus 2 px and 2 px below its bottom, in the gap between rows.
            first.requestRectangleOnScreen(new Rect(0, 0, first.getWidth(), first.getHeight() + 4), true);
            int[] at = new int[2];
            first.getLocationInWindow(at);
            AppHost.slide(main, at[0] + first.getWidth() - 2, at[1] + first.getHeight() + 2);
            assertFalse(((SlideDeleteLayout) first).isOpened() || ((SlideDeleteLayout) row).isOpened());
            AppHost.slide(main, row);
            // A slide on the row itself opens it, which brings the delete button into view.
            assertTrue(((SlideDeleteLayout) row).isOpened());
            assertTrue(delete.getGlobalVisibleRect(new Rect()));

            // someone else removed it meanwhile: the server refuses
            assertEquals(0, ServerApi.removeDeviceFromClass("C101", "NW0030001").toBlocking().first().code);
            delete.performClick();
            waitFor("the refusal", () -> ShadowToast.showedToast("设备不在该班级"));
            // Re-adding the device lets the second delete tap succeed.
            assertEquals(0, ServerApi.addDeviceToClass("C101", "NW0030001").toBlocking().first().code);

            delete.performClick();
            waitFor("the removal", () -> ShadowToast.showedToast("删除成功"));
            // After the removal, one row is left, and it is the cyclone.
            assertEquals("旋风净化器1", text(devices(page, 1).getChildAt(0), R.id.deviceNameTv));
            // left with the cyclone only, the summary shows the cyclone panel
            assertEquals(View.VISIBLE, page.findViewById(R.id.cycloneLayout).getVisibility());
            // The cyclone summary panel shows its PM value of 35.
            assertEquals("35", text(page, R.id.deviceCylonePmValTv));
        } finally {
            // Puts NW0030001 back into C101 even when an assertion fails, so the class is back to
            // two devices.
            ServerApi.addDeviceToClass("C101", "NW0030001").toBlocking().first();
        }
    }
}
