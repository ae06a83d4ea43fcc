/*
 * Drives the app's update check against the local cloud server in two ways: the check made at
 * start-up after login, and the manual check started from the account page. launchUntilOffer logs
 * in, starts MainActivity and waits for the offer dialog, and both tests begin with it. The tests
 * change the server's version record only inside try blocks, and each finally restores versionCode
 * 2 with forceUpdate false.
 */
package biz.obroza.newwindtools.utils.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import biz.obroza.newwindtools.AppTestBase;
import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.host.AppHost;
import biz.obroza.newwindtools.ui.MainActivity;
import biz.obroza.newwindtools.ui.account.AccountFragmentTest;
import biz.obroza.newwindtools.utils.SpUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check at start and on the account page, the download and the install. */
public class UpdateCheckerTest extends AppTestBase {

    private static MaterialDialog latest() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The wait matches the exact title built from the server's versionName 1.1.0, so a different
     * dialog showing first does not end it.
     */
    private MainActivity launchUntilOffer() {
        logIn();
        MainActivity main = launch(MainActivity.class, new Intent());
        waitFor("the update dialog", () -> latest() != null && latest().isShowing()
                && latest().getTitleView().getText().toString().equals("发现新版本 v1.1.0"));
        return main;
    }

    @Test
    public void startCheckOffersForcedUpdateDownloadsItAndInstallsWhenDone() throws Exception {
        // The finally restores the default record even if the wait for the offer fails.
        cloud().setVersion(2, true);
        try {
            launchUntilOffer();
        } finally {
            cloud().setVersion(2, false);
        }
        MaterialDialog offer = latest();
        assertTrue(offer.getContentView().getText().toString().contains("修复已知问题"));
        // A forced offer ignores Back, so the dialog stays open.
        offer.onBackPressed();
        assertTrue(offer.isShowing());
        offer.getActionButton(DialogAction.POSITIVE).performClick();

        Context app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        long id = (Long) SpUtils.getInstance(app).getObject(UpdateChecker.SP_KEY_DOWNLOAD_ID);
        // baseUrl ends in /airmapTools/tool/v1/, so the replace yields host + /download/app.apk,
        // the downloadPath of the version answer.
        assertEquals(cloud().baseUrl().replace("/airmapTools/tool/v1/", "/download/app.apk"),
                shadowOf(downloads.getRequest(id)).getUri().toString());
        AppHost.completeDownloads();
        waitFor("the installer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets the downloads provider URI for the same id, not the server URL.
        assertEquals("content://downloads/all_downloads/" + id, install.getDataString());
    }

    @Test
    public void manualCheckToastsWhenLatestAndClosesOnError() {
        MainActivity main = launchUntilOffer();
        // This offer is not forced, so Back dismisses it.
        latest().onBackPressed();
        View page = AccountFragmentTest.openAccount(main);
        View updateTv = page.findViewById(R.id.updateTv);
        // versionCode 1 equals the app's own, so the check must answer with the up-to-date toast.
        cloud().setVersion(1, false);
        try {
            updateTv.performClick();
            MaterialDialog checking = latest();
            assertEquals("正在检测...", checking.getContentView().getText().toString());
            waitFor("the answer", () -> !checking.isShowing());
            assertTrue(ShadowToast.showedToast("当前已是最新版本"));

            // With every token expired, the server answers with the token-invalid code. The
            // checking dialog must still close, with no toast, which the reset lets the test count
            // from zero.
            cloud().expireTokens();
            ShadowToast.reset();
            updateTv.performClick();
            assertTrue(checking.isShowing());
            waitFor("the error", () -> !checking.isShowing());
            assertEquals(0, ShadowToast.shownToastCount());
        } finally {
            cloud().setVersion(2, false);
        }

        // leaving the page before the answer stops the check: no offer comes after
        logIn();
        updateTv.performClick();
        main.onBackPressed();
        // Running the queued main-looper work completes the back navigation before the answer
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isAttachedToWindow());
        long until = System.currentTimeMillis() + 2000;
        waitFor("the answer's time", () -> System.currentTimeMillis() > until);
        // The latest dialog is still the checking one, so no offer dialog was created.
        assertEquals("正在检测...", latest().getContentView().getText().toString());
    }
}
