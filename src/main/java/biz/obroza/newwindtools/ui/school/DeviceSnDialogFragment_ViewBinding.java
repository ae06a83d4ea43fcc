/*
 * Assigns the RecyclerView of a DeviceSnDialogFragment by id from a source view and checks its
 * type, and unbind sets it to null. A second unbind throws IllegalStateException.
 */
package biz.obroza.newwindtools.ui.school;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import biz.obroza.newwindtools.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DeviceSnDialogFragment_ViewBinding<T extends DeviceSnDialogFragment> implements Unbinder {
  protected T target;

  @UiThread public DeviceSnDialogFragment_ViewBinding(T target, View source) {
    this.target = target;

    // A typed lookup: an absent id, or a view of another class under this id, fails at bind time
    // with the field name in the message.
    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", RecyclerView.class);
  }

  @Override @CallSuper public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.listView = null;

    this.target = null;
  }
}
