/*
 * This test covers a school's class list, reached by tapping the first school row. The list must
 * show class names and device counts and reload when a DeviceAddedEvent is posted. It must show
 * the empty view when the cloud's lists are emptied, and fail and then retry through
 * SchoolMainFragmentTest.failsThenRetries. A row's add button must start the add screen for that
 * class, and tapping a row must open the class detail. The LoadingLayout child indices follow the
 * mapping documented on shows.
 */
package biz.obroza.newwindtools.ui.school;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import biz.obroza.newwindtools.AppTestBase;
import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.model.event.device.DeviceAddedEvent;
import biz.obroza.newwindtools.ui.MainActivity;
import biz.obroza.newwindtools.view.loading.LoadingLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static biz.obroza.newwindtools.ui.school.SchoolMainFragmentTest.shows;
import static biz.obroza.newwindtools.ui.school.SchoolMainFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A school's class list. */
public class SchoolClassListFragmentTest extends AppTestBase {

    @Test
    public void listsClassesReloadsOnEventRefreshesRetriesAndOpensAddAndDetail() {
        logIn();
        MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView schools = main.findViewById(R.id.listView);
        waitFor("the schools", () -> schools.getChildCount() == 2);
        schools.getChildAt(0).performClick();
        // Lets the transaction to the class list commit before findFragment.
        shadowOf(Looper.getMainLooper()).idle();
        View page = main.findFragment(SchoolClassListFragment.class).getView();
        assertEquals("第一实验小学", text(page, R.id.toolbar_title));
        RecyclerView list = page.findViewById(R.id.listView);
        LoadingLayout states = (LoadingLayout) list.getParent();
        SwipeRefreshLayout refresh = page.findViewById(R.id.refreshLayout);
        // The wait requires two rows and the list child of the LoadingLayout to be shown.
        waitFor("the classes", () -> list.getChildCount() == 2 && shows(states, 0));
        assertEquals("一年级1班", text(list.getChildAt(0), R.id.classItemNameTv));
        assertEquals("设备数量：2", text(list.getChildAt(0), R.id.classItemOpenClassNumTv));

        cloud().data().setListsEmpty(true);
        try {
            // Posting the event must start refreshing right away. The reload then meets the
            // emptied lists and must end on the empty view.
            EventBus.getDefault().post(new DeviceAddedEvent());
            assertTrue(refresh.isRefreshing());
            waitFor("the empty view", () -> shows(states, 2) && !refresh.isRefreshing());
        } finally {
            // Turns the lists back on whatever happens, because failsThenRetries expects two rows
            // again.
            cloud().data().setListsEmpty(false);
        }
        SchoolMainFragmentTest.failsThenRetries(main, page);

        list.getChildAt(1).findViewById(R.id.classItemAddBtn).performClick();
        Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SchoolClassDeviceAddActivity.class.getName(), add.getComponent().getClassName());
        // The second class row has the id C102.
        assertEquals("C102", add.getStringExtra("ARGS_CLASS_ID"));

        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View detail = main.findFragment(SchoolClassDetailFragment.class).getView();
        // The detail page shows the class name in its deviceNameTv.
        assertEquals("一年级2班", text(detail, R.id.deviceNameTv));
    }
}
