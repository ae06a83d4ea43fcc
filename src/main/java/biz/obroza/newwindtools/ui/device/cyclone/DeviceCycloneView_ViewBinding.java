/*
 * Binds a DeviceCycloneView's fields to child views found by id under a source view, and clears
 * them again through Butterknife's Unbinder. The target is held only from construction until
 * unbind.
 */
package biz.obroza.newwindtools.ui.device.cyclone;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import biz.obroza.newwindtools.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DeviceCycloneView_ViewBinding<T extends DeviceCycloneView> implements Unbinder {
  protected T target;

  @UiThread
  public DeviceCycloneView_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent under source or the view found has another type, so a
    // layout missing any of these ids fails during binding instead of leaving a null field.
    target.deviceModeTv = Utils.findRequiredViewAsType(source, R.id.deviceModeTv, "field 'deviceModeTv'", TextView.class);
    target.deviceCycloneControlBar = Utils.findRequiredViewAsType(source, R.id.device_detail_control_bar, "field 'deviceCycloneControlBar'", DeviceCycloneControlBar.class);
    target.pm25CycloneView = Utils.findRequiredViewAsType(source, R.id.deviceCyclonePm25CycloneView, "field 'pm25CycloneView'", Pm25CycloneView.class);
    target.outDescTv = Utils.findRequiredViewAsType(source, R.id.deviceCycloneItemOutDescTv, "field 'outDescTv'", TextView.class);
    target.outPmvalTv = Utils.findRequiredViewAsType(source, R.id.deviceCycloneItemOutPmValTv, "field 'outPmvalTv'", TextView.class);
    target.innerPmValTv = Utils.findRequiredViewAsType(source, R.id.deviceCycloneItemInnerPmValTv, "field 'innerPmValTv'", TextView.class);
    target.innerDescTv = Utils.findRequiredViewAsType(source, R.id.deviceCycloneItemInnerDescTv, "field 'innerDescTv'", TextView.class);
    target.deviceLocTv = Utils.findRequiredViewAsType(source, R.id.deviceLocTv, "field 'deviceLocTv'", TextView.class);
    target.deviceLocRefreshIv = Utils.findRequiredViewAsType(source, R.id.deviceLocRefreshIv, "field 'deviceLocRefreshIv'", ImageView.class);
    // deviceLocLayout is taken as a plain View, so any view type with this id is accepted.
    target.deviceLocLayout = Utils.findRequiredView(source, R.id.deviceLocLayout, "field 'deviceLocLayout'");
  }

  /**
   * Subclasses that override unbind must call this method so these fields are still cleared.
   */
  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // unbind works once; a second call finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.deviceModeTv = null;
    target.deviceCycloneControlBar = null;
    target.pm25CycloneView = null;
    target.outDescTv = null;
    target.outPmvalTv = null;
    target.innerPmValTv = null;
    target.innerDescTv = null;
    target.deviceLocTv = null;
    target.deviceLocRefreshIv = null;
    target.deviceLocLayout = null;

    // Dropping the reference releases the view and marks the bindings as cleared for the check
    // above.
    this.target = null;
  }
}
