/*
 * These tests cover the login screen. One checks the enabled state of the button, and another
 * checks that a good login stores the session in SpUtils and that a reopened screen prefills the
 * phone. Others check local checks of the input that stop before any request and a refusal message
 * from the server. The last covers the time-out answer, where the app resyncs its clock offset and
 * a second tap succeeds. The open() helper must run before any test touches the four view fields,
 * because it launches a new LoginActivity and rebinds them.
 */
package biz.obroza.newwindtools.ui.login;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import biz.obroza.newwindtools.AppTestBase;
import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.ui.MainActivity;
import biz.obroza.newwindtools.ui.MyApplication;
import biz.obroza.newwindtools.utils.SpUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Logging in. */
public class LoginActivityTest extends AppTestBase {

    private LoginActivity login;
    private EditText phone;
    private EditText password;
    private Button button;

    /**
     * Called again in the first test to get a fresh screen. After that call the fields point at
     * the new activity's views.
     */
    private void open() {
        login = launch(LoginActivity.class, new Intent());
        phone = login.findViewById(R.id.phoneFieldLayout);
        password = login.findViewById(R.id.pwdFieldLayout);
        button = login.findViewById(R.id.loginBtn);
    }

    @Test
    public void goodLoginStoresTheSessionAndOpensMainThenPhoneIsPrefilled() {
        open();
        phone.setText(PHONE);
        // With only the phone filled, the button stays disabled; it becomes enabled once both
        // fields have text.
        assertFalse(button.isEnabled());
        password.setText(PASSWORD);
        assertTrue(button.isEnabled());
        button.performClick();

        waitFor("the login answer", login::isFinishing);
        SpUtils prefs = SpUtils.getInstance(MyApplication.appContext);
        // The stored token must be non-empty and equal the in-memory MyApplication.userToken. The
        // client id is derived as "tool-" plus the phone number, and a client password must also
        // have been stored.
        assertFalse(prefs.getString("SP_KEY_TOKEN", "").isEmpty());
        assertEquals(MyApplication.userToken, prefs.getString("SP_KEY_TOKEN", ""));
        assertEquals(PHONE, prefs.getString("SP_KEY_PHONE", ""));
        assertEquals("tool-" + PHONE, prefs.getString("SP_KEY_CLIENT_ID", ""));
        assertFalse(prefs.getString("SP_KEY_CLIENT_PW", "").isEmpty());
        launchStarted(MainActivity.class);

        open();
        // The reopened screen must prefill the phone field with the phone stored under
        // SP_KEY_PHONE.
        assertEquals(PHONE, phone.getText().toString());
    }

    @Test
    public void badInputIsRefusedLocallyWithFocusOnTheField() {
        open();
        // Both inputs are bad: a 10-digit phone and a 5-character password. Only the phone error
        // is expected, so the phone is checked first, and the password check runs only after the
        // phone is corrected.
        phone.setText("2380013800");
        password.setText("12345");
        button.performClick();
        assertEquals("手机号码格式有误", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.hasFocus());

        phone.setText(PHONE);
        button.performClick();
        assertEquals("密码不能小于6位", ShadowToast.getTextOfLatestToast());
        assertTrue(password.hasFocus());
        assertFalse(login.isFinishing());
    }

    @Test
    public void refusedLoginShowsTheServersMessage() {
        open();
        phone.setText(PHONE);
        password.setText("wrong-password");
        button.performClick();
        waitFor("the refusal", () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertTrue(MyApplication.userToken == null || MyApplication.userToken.isEmpty());
    }

    @Test
    public void timeOutCodeResyncsTimeThenLoginSucceeds() {
        // The cloud clock is skewed by -600000 ms, which is -10 minutes. The app must then set
        // MyApplication.timestamp to about +600000, within 5000 ms. That first tap does not finish
        // the screen; the second tap logs in.
        cloud().setClockSkewMillis(-10 * 60 * 1000L);
        open();
        phone.setText(PHONE);
        password.setText(PASSWORD);
        button.performClick();
        waitFor("the re-sync", () -> Math.abs(MyApplication.timestamp - 10 * 60 * 1000L) < 5000);
        assertFalse(login.isFinishing());

        button.performClick();
        waitFor("the login answer", login::isFinishing);
    }
}
