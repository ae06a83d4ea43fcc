/*
 * Assigns the two tab views and the cancel view of a DetailDialogFragment by id from a source
 * view, and unbind sets them to null. A second unbind finds target null and throws
 * IllegalStateException.
 */
package biz.obroza.newwindtools.ui.school;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import biz.obroza.newwindtools.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DetailDialogFragment_ViewBinding<T extends DetailDialogFragment> implements Unbinder {
  protected T target;

  @UiThread public DetailDialogFragment_ViewBinding(T target, View source) {
    this.target = target;

    // These are plain View lookups with no type cast; an absent id throws, with the quoted field
    // name in the message.
    target.detailDialogSnTab = Utils.findRequiredView(source, R.id.detailDialogSnTab, "field 'detailDialogSnTab'");
    target.detailDialogAddTab = Utils.findRequiredView(source, R.id.detailDialogAddTab, "field 'detailDialogAddTab'");
    target.dialogCancel = Utils.findRequiredView(source, R.id.dialogCancel, "field 'dialogCancel'");
  }

  @Override @CallSuper public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.detailDialogSnTab = null;
    target.detailDialogAddTab = null;
    target.dialogCancel = null;

    this.target = null;
  }
}
