/*
 * Checks the app's handling of two cloud answers and of the MQTT expiry check. An expired token
 * shows a dialog whose confirm button clears the token in memory and in preferences, finishes
 * MainActivity and starts SplashActivity. A cloud clock skewed by ten minutes makes the first call
 * fail and the app re-sync its time offset, after which the retry button loads the schools. A
 * direct `fetchConfigAndConnect` with expired tokens must end in the expiry toast.
 */
package biz.obroza.newwindtools.ui;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import biz.obroza.newwindtools.AppTestBase;
import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.mqtt3.MqttManager;
import biz.obroza.newwindtools.ui.welcome.SplashActivity;
import biz.obroza.newwindtools.utils.SpUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An expired session logs out; a clock too far off is re-synced, after which the call succeeds. */
public class SessionTest extends AppTestBase {

    private static int schools(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.listView);
        // Counts the adapter's items, or 0 while no adapter is set.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void tokenCodeShowsDialogWhoseButtonLogsOut() {
        logIn();
        cloud().expireTokens();
        MainActivity main = launch(MainActivity.class, new Intent());
        // Polls until the latest dialog is a MaterialDialog whose text holds the account-error
        // phrase.
        waitFor("the token dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().contains("登录账号异常"));

        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(main.isFinishing());
        assertEquals("", MyApplication.userToken);
        // The default "x" tells a missing key from a stored empty value: only a token stored as ""
        // passes.
        assertEquals("", SpUtils.getInstance(MyApplication.appContext).getString("SP_KEY_TOKEN", "x"));
        launchStarted(SplashActivity.class);
    }

    @Test
    public void timeOutCodeResyncsTimeThenRetrySucceeds() {
        logIn();
        // The cloud's clock runs 600000 ms ahead of the device.
        cloud().setClockSkewMillis(10 * 60 * 1000L);
        MainActivity main = launch(MainActivity.class, new Intent());
        // The app stores the offset with the opposite sign: a skew of 600000 must leave timestamp
        // between -605000 and -595000.
        waitFor("the re-sync", () -> Math.abs(MyApplication.timestamp + 10 * 60 * 1000L) < 5000);
        View retry = main.findViewById(R.id.base_retry_button);
        assertTrue(retry.isShown());
        // The first call failed before the re-sync, so the retry button is shown and no schools
        // are listed.
        assertEquals(0, schools(main));

        retry.performClick();
        // After the re-sync the same call succeeds and lists the cloud's two schools.
        waitFor("the schools", () -> schools(main) == 2);
    }

    @Test
    public void mqttLostConnectionCheckGoesThroughCheckExpire() {
        logIn();
        cloud().expireTokens();
        // Called without any activity, so the expiry check's toast is the only sign it ran.
        MqttManager.getInstance().fetchConfigAndConnect();
        waitFor("the expiry check's answer", () -> ShadowToast.showedToast("登录已过期，请重新登录"));
    }
}
