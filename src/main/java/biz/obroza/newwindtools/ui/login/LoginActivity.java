/*
 * Drives phone-and-password login. initData wires both fields to one text watcher that enables the
 * login button only when both trimmed fields are non-empty, and it pre-fills the phone from saved
 * preferences. A click validates the input, shows a progress dialog the user cannot cancel and
 * subscribes to ServerApi.login on the io scheduler, with the reply handled on the main thread. A
 * zero response code followed by a true MyApplication.saveLogin leads to startActivityAndFinish
 * with MainActivity. Every other outcome shows a toast and dismisses the dialog. The activity also
 * receives TimeOutEvent from the default EventBus, and onDestroy releases both subscriptions, the
 * bus registration and a showing dialog.
 */
package biz.obroza.newwindtools.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.model.event.TimeOutEvent;
import biz.obroza.newwindtools.model.resp.RespBase;
import biz.obroza.newwindtools.model.resp.account.RespLogin;
import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.ui.MainActivity;
import biz.obroza.newwindtools.ui.MyApplication;
import biz.obroza.newwindtools.ui.base.BaseActivity;
import biz.obroza.newwindtools.utils.ErrorUtils;
import biz.obroza.newwindtools.utils.PhoneUtils;
import biz.obroza.newwindtools.view.ClearEditText;

import butterknife.BindView;

import com.afollestad.materialdialogs.MaterialDialog;
import biz.obroza.newwindtools.utils.SpUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

import rx.Subscription;

public class LoginActivity extends BaseActivity implements TextWatcher {
  @BindView(R.id.phoneFieldLayout) ClearEditText phoneFieldLayout;
  @BindView(R.id.pwdFieldLayout) ClearEditText pwdFieldLayout;
  @BindView(R.id.loginBtn) View loginBtn;

  private Activity activity;
  private MaterialDialog progressDialog;
  /**
   * Login request subscription, kept so onDestroy can pass it to ServerApi.unsubscribeQuietly.
   */
  private Subscription subscription;
  private Subscription timeOutSubscription;


  @Override protected Toolbar getToolbar() {
    return null;
  }

  @Override protected int getLayoutId() {
    return R.layout.login_activity;
  }

  @Override protected void initData(Bundle savedInstanceState) {
    // Pairs with the unregister in onDestroy; the default bus keeps a registered subscriber until
    // it is unregistered.
    EventBus.getDefault().register(this);
    activity = this;

    phoneFieldLayout.addTextChangedListener(this);
    pwdFieldLayout.addTextChangedListener(this);

    // Indeterminate and not cancelable by back or by an outside touch, so only the result paths in
    // attemptLogin close it.
    progressDialog =
        new MaterialDialog.Builder(activity).content("正在登录...").progress(true, 0).progressIndeterminateStyle(false).canceledOnTouchOutside(false).cancelable(false).build();

    final SpUtils prefs = SpUtils.getInstance(activity);

    loginBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        attemptLogin();
      }
    });

    // Restores the phone saved under "SP_KEY_PHONE" but not the password. Setting the text fires
    // onTextChanged, which leaves the button disabled while the password field is empty.
    if (prefs != null) {
      phoneFieldLayout.setText(prefs.getString("SP_KEY_PHONE", ""));
    }
  }

  /** Returns true when the input is invalid. */
  private boolean validateInput(String phone, String password) {
    boolean invalid = false;
    if (!PhoneUtils.isValidPhone(phone)) {
      invalid = true;
      showToastLong("手机号码格式有误");
      phoneFieldLayout.requestFocus();
    } else if (password.length() < 6) {
      invalid = true;
      showToastLong("密码不能小于6位");
      pwdFieldLayout.requestFocus();
    }

    return invalid;
  }

  private void attemptLogin() {
    // Both values are trimmed, so surrounding spaces are neither sent nor counted toward the
    // six-character minimum.
    final String phone = phoneFieldLayout.getText().toString().trim();
    final String password = pwdFieldLayout.getText().toString().trim();
    final boolean invalid = validateInput(phone, password);

    if (invalid) {
      return;
    }

    progressDialog.show();

    // The request runs on the io scheduler, and both callbacks run on the main thread, where the
    // toasts, the dialog and the activity switch are allowed.
    subscription = ServerApi.login(phone, password)
        .subscribeOn(rx.schedulers.Schedulers.io())
        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new rx.functions.Action1<RespBase<RespLogin>>() {
          public void loginResult(RespBase<RespLogin> loginResponse) {
            // A non-zero code counts as failure; ErrorUtils turns the response's msg and code into
            // the toast text.
            if (loginResponse.code != 0) {
              showToast(ErrorUtils.getErrorMessage(loginResponse.msg, loginResponse.code));
              progressDialog.dismiss();
              return;
            }

            // saveLogin gets the returned data together with the typed phone. A false result is
            // shown as a failed login even though the server returned code 0.
            final boolean result = MyApplication.saveLogin(loginResponse.data, phone);

            if (!result) {
              showToastLong("登录失败");
              progressDialog.dismiss();
              return;
            }

            showToastLong("登录成功");
            progressDialog.dismiss();
            startActivityAndFinish(MainActivity.class);
          }

          @Override public void call(RespBase<RespLogin> loginResponse) {
            loginResult(loginResponse);
          }
        }, new rx.functions.Action1<Throwable>() {
          // Errors raised by the observable arrive here instead of in loginResult; dismissing the
          // dialog makes the screen usable again.
          public void loginError(Throwable throwable) {
            showToast(ErrorUtils.getErrorMessage(throwable));
            progressDialog.dismiss();
          }

          @Override public void call(Throwable throwable) {
            loginError(throwable);
          }
        });
  }

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  /**
   * Both fields share this watcher, so it reads both fields directly instead of using s, which
   * holds only the field that changed.
   */
  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    String phone = phoneFieldLayout.getText().toString().trim();
    String pwd = pwdFieldLayout.getText().toString().trim();
    if (!phone.isEmpty() && !pwd.isEmpty()) {
      loginBtn.setEnabled(true);
    } else {
      loginBtn.setEnabled(false);
    }
  }

  @Override public void afterTextChanged(Editable s) {

  }

  @Override public void onDestroy() {
    super.onDestroy();
    ServerApi.unsubscribeQuietly(subscription);
    ServerApi.unsubscribeQuietly(timeOutSubscription);
    EventBus.getDefault().unregister(this);
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog.cancel();
      progressDialog = null;
    }
  }

  /**
   * Each TimeOutEvent starts ServerApi.syncTime and stores the returned subscription so that
   * onDestroy can release it.
   */
  @Subscribe public void updateTime(TimeOutEvent event) {
    timeOutSubscription = ServerApi.syncTime();
  }
}
