/*
 * These tests cover the school list on the main page. It must load its rows with a logo, refresh
 * into the empty view, and fail on expired tokens and then retry. Tapping a school opens its
 * classes. Back returns to the list, and exit needs two back presses close together. The static
 * helpers text, shows and failsThenRetries are package-private and are shared with the other
 * school tests.
 */
package biz.obroza.newwindtools.ui.school;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import biz.obroza.newwindtools.AppTestBase;
import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.host.AppHost;
import biz.obroza.newwindtools.ui.MainActivity;
import biz.obroza.newwindtools.view.loading.LoadingLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The school list of the main page. */
public class SchoolMainFragmentTest extends AppTestBase {

    static String text(View row, int id) {
        // Throws if the id is missing from the row or is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Children of the LoadingLayout: 0 the list, 1 loading, 2 empty, 3 retry. */
    static boolean shows(LoadingLayout states, int child) {
        // Checks only that this child is VISIBLE, not that the other children are hidden.
        return states.getChildAt(child).getVisibility() == View.VISIBLE;
    }

    /** An expired login fails the pull: toast and retry view; logged in again, retry loads the list. */
    static void failsThenRetries(Activity activity, View page) {
        RecyclerView list = page.findViewById(R.id.listView);
        LoadingLayout states = (LoadingLayout) list.getParent();
        // Expired tokens make the pull fail, which shows the retry view (child 3) and the expiry
        // toast.
        cloud().expireTokens();
        AppHost.pull(activity, page.findViewById(R.id.refreshLayout));
        waitFor("the retry view", () -> shows(states, 3));
        assertTrue(ShadowToast.showedToast("登录已过期，请重新登录"));
        // Must log in again before tapping retry, or the retried request would fail the same way.
        logIn();
        states.getRetryView().findViewById(R.id.base_retry_button).performClick();
        // The retry tap shows the loading child (index 1) at once, before the list reloads.
        assertTrue(shows(states, 1));
        waitFor("the list again", () -> list.getChildCount() == 2 && shows(states, 0));
    }

    @Test
    public void loadsRefreshesEmptiesFailsRetriesOpensClassesAndExitsOnSecondBack() {
        logIn();
        MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView list = main.findViewById(R.id.listView);
        LoadingLayout states = (LoadingLayout) list.getParent();
        waitFor("the schools", () -> list.getChildCount() == 2 && shows(states, 0));
        assertEquals("第一实验小学", text(list.getChildAt(0), R.id.schoolItemNameTv));
        assertEquals("开通班级数：2", text(list.getChildAt(0), R.id.schoolItemOpenClassNumTv));
        // The logo arrives later than the row text, so it has its own wait.
        waitFor("the logo", () -> ((ImageView) list.getChildAt(0).findViewById(R.id.schoolItemLogoIv)).getDrawable() != null);

        cloud().data().setListsEmpty(true);
        try {
            AppHost.pull(main, main.findViewById(R.id.refreshLayout));
            waitFor("the empty view", () -> shows(states, 2));
        } finally {
            cloud().data().setListsEmpty(false);
        }
        failsThenRetries(main, main.findFragment(SchoolMainFragment.class).getView());

        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SchoolClassListFragment classes = main.findFragment(SchoolClassListFragment.class);
        // The second school opens a class list whose toolbar shows its name.
        assertEquals("阳光中学", text(classes.getView(), R.id.toolbar_title));
        main.onBackPressed();
        // The first back press pops the class list and shows the school list again.
        assertTrue(main.findFragment(SchoolMainFragment.class).isVisible());

        main.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // After the first root back press shows the toast, 1600 ms pass. The next press does not
        // finish, so the exit window is shorter than that. The press after it, with no time
        // passed, finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
