/*
 * Fills the three view fields of a LoginActivity by id from a source view in the constructor, and
 * unbind sets them back to null. unbind works only once: a second call finds target null and
 * throws IllegalStateException.
 */
package biz.obroza.newwindtools.ui.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.view.ClearEditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LoginActivity_ViewBinding<T extends LoginActivity> implements Unbinder {
  protected T target;

  @UiThread public LoginActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each required lookup throws when the id is absent from source, with the quoted field name in
    // the message, so a layout mismatch surfaces at bind time.
    target.phoneFieldLayout = Utils.findRequiredViewAsType(source, R.id.phoneFieldLayout, "field 'phoneFieldLayout'", ClearEditText.class);
    target.pwdFieldLayout = Utils.findRequiredViewAsType(source, R.id.pwdFieldLayout, "field 'pwdFieldLayout'", ClearEditText.class);
    target.loginBtn = Utils.findRequiredView(source, R.id.loginBtn, "field 'loginBtn'");
  }

  @Override @CallSuper public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.phoneFieldLayout = null;
    target.pwdFieldLayout = null;
    target.loginBtn = null;

    this.target = null;
  }
}
