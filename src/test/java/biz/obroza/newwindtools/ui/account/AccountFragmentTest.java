/*
 * Checks the account page reached through the main page's button. `click` taps a view and idles
 * the main looper so posted work runs before the next assertion. `openAccount` uses it to add
 * AccountFragment and returns its view, and `assertOpensPage` checks that an entry starts
 * H5Activity with the expected title and asset URL and that the asset exists. The test checks the
 * version and phone, both legal pages, the back button, and the logout dialog, first cancelled,
 * then confirmed.
 */
package biz.obroza.newwindtools.ui.account;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import biz.obroza.newwindtools.AppTestBase;
import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.ui.MainActivity;
import biz.obroza.newwindtools.ui.MyApplication;
import biz.obroza.newwindtools.ui.base.H5Activity;
import biz.obroza.newwindtools.ui.school.SchoolMainFragment;
import biz.obroza.newwindtools.ui.welcome.SplashActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account page. */
public class AccountFragmentTest extends AppTestBase {

    /** A tap, then the frame after it (the page's buttons ignore a second tap within one frame). */
    static void click(View page, int id) {
        page.findViewById(id).performClick();
        // Idling runs whatever the tap posted, such as a fragment transaction or a dialog, before
        // the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the account page from the main page's button, as a user does. */
    public static View openAccount(MainActivity main) {
        // The content view is the search root, since the button belongs to the activity's layout.
        click(main.findViewById(android.R.id.content), R.id.showPersonalBtn);
        return main.findFragment(AccountFragment.class).getView();
    }

    private static void assertOpensPage(View page, int entry, String title, String asset) throws Exception {
        click(page, entry);
        // Taking the next started intent also consumes it, so the second page check sees only its
        // own intent.
        Intent h5 = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), h5.getComponent().getClassName());
        assertEquals(title, h5.getStringExtra("H5_TITLE"));
        assertEquals("file:///android_asset/" + asset, h5.getStringExtra("H5_URL"));
        // Opening the asset throws if no such file exists, so a page title that points at nothing
        // fails here.
        page.getContext().getAssets().open(asset).close();
    }

    @Test
    public void showsVersionAndPhoneOpensPagesGoesBackAndLogsOutAfterAsking() throws Exception {
        logIn();
        MainActivity main = launch(MainActivity.class, new Intent());
        View page = openAccount(main);
        // The version label is the fixed prefix plus "v" and the version name.
        assertEquals("当前版本: v1.0.0", ((TextView) page.findViewById(R.id.versionTv)).getText().toString());
        assertEquals(PHONE, ((TextView) page.findViewById(R.id.accountPhoneTv)).getText().toString());
        assertOpensPage(page, R.id.accountYhxyLayout, "用户协议", "yonghuxieyi.html");
        assertOpensPage(page, R.id.accountYszcLayout, "隐私条款", "yinsitiaokuan.html");

        click(page, R.id.backImg);
        // Back removes the fragment and leaves the school list visible again.
        assertNull(main.findFragment(AccountFragment.class));
        assertTrue(main.findFragment(SchoolMainFragment.class).isVisible());

        page = openAccount(main);
        click(page, R.id.logoutTv);
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.getContentView().getText().toString().contains("是否确定退出"));
        // The negative button only closes the dialog; the activity keeps running and the account
        // page stays usable.
        ask.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(ask.isShowing());
        assertFalse(main.isFinishing());

        // The second logout tap opens a new dialog, and its positive button finishes the activity,
        // clears the token and starts SplashActivity.
        click(page, R.id.logoutTv);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(main.isFinishing());
        assertEquals("", MyApplication.userToken);
        launchStarted(SplashActivity.class);
    }
}
