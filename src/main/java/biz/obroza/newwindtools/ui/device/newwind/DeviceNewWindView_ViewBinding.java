/*
 * Binds the fifteen views of a DeviceNewWindView. The constructor looks up each id in the inflated
 * source, checks the view's type and stores it in the target's matching package-private field. No
 * listeners are attached. unbind reverses the binding by nulling every field and the target, and
 * may be called only once.
 */
package biz.obroza.newwindtools.ui.device.newwind;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import biz.obroza.newwindtools.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DeviceNewWindView_ViewBinding<T extends DeviceNewWindView> implements Unbinder {
  protected T target;

  @UiThread
  public DeviceNewWindView_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when an id is missing or its view is not the requested class,
    // so a layout that lacks any of these views fails at bind time rather than at first use.
    target.deviceModeTv = Utils.findRequiredViewAsType(source, R.id.deviceModeTv, "field 'deviceModeTv'", TextView.class);
    target.deviceCycloneControlBar = Utils.findRequiredViewAsType(source, R.id.device_detail_control_bar, "field 'deviceCycloneControlBar'", DeviceNewWindControlBar.class);
    target.pm25OuterView = Utils.findRequiredViewAsType(source, R.id.deviceNewWindPm25OuterView, "field 'pm25OuterView'", Pm25NewWindView.class);
    target.pm25InnerView = Utils.findRequiredViewAsType(source, R.id.deviceNewWindPm25InnerView, "field 'pm25InnerView'", Pm25NewWindView.class);
    target.deviceOuterPmValTv = Utils.findRequiredViewAsType(source, R.id.deviceOuterPmValTv, "field 'deviceOuterPmValTv'", TextView.class);
    target.deviceOuterPmTv = Utils.findRequiredViewAsType(source, R.id.deviceOuterPmTv, "field 'deviceOuterPmTv'", TextView.class);
    target.deviceOuterPmDescTv = Utils.findRequiredViewAsType(source, R.id.deviceOuterPmDescTv, "field 'deviceOuterPmDescTv'", TextView.class);
    target.deviceInnerPmValTv = Utils.findRequiredViewAsType(source, R.id.deviceInnerPmValTv, "field 'deviceInnerPmValTv'", TextView.class);
    target.deviceInnerPmTv = Utils.findRequiredViewAsType(source, R.id.deviceInnerPmTv, "field 'deviceInnerPmTv'", TextView.class);
    target.deviceInnerPmDescTv = Utils.findRequiredViewAsType(source, R.id.deviceInnerPmDescTv, "field 'deviceInnerPmDescTv'", TextView.class);
    target.deviceLocTv = Utils.findRequiredViewAsType(source, R.id.deviceLocTv, "field 'deviceLocTv'", TextView.class);
    target.deviceCo2ValTv = Utils.findRequiredViewAsType(source, R.id.deviceCo2ValTv, "field 'deviceCo2ValTv'", TextView.class);
    target.deviceCo2DescTv = Utils.findRequiredViewAsType(source, R.id.deviceCo2DescTv, "field 'deviceCo2DescTv'", TextView.class);
    target.deviceHumidityTv = Utils.findRequiredViewAsType(source, R.id.deviceHumidityTv, "field 'deviceHumidityTv'", TextView.class);
    target.deviceTemperatureTv = Utils.findRequiredViewAsType(source, R.id.deviceTemperatureTv, "field 'deviceTemperatureTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A repeated unbind finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.deviceModeTv = null;
    target.deviceCycloneControlBar = null;
    target.pm25OuterView = null;
    target.pm25InnerView = null;
    target.deviceOuterPmValTv = null;
    target.deviceOuterPmTv = null;
    target.deviceOuterPmDescTv = null;
    target.deviceInnerPmValTv = null;
    target.deviceInnerPmTv = null;
    target.deviceInnerPmDescTv = null;
    target.deviceLocTv = null;
    target.deviceCo2ValTv = null;
    target.deviceCo2DescTv = null;
    target.deviceHumidityTv = null;
    target.deviceTemperatureTv = null;

    // Once target is dropped, the binding no longer holds the view. A later updateView on that
    // view would hit null fields, and its catch block would only log the error.
    this.target = null;
  }
}
