/*
 * Copies the views of a class-detail fragment's inflated layout into the fragment's fields, wires
 * two click handlers, and undoes both on unbind. The constructor looks up each view by id, casting
 * it where a type is given, then attaches debounced click listeners that call back into the
 * fragment. `unbind` nulls every bound field, detaches both listeners and clears `target`. It must
 * be called once, after the constructor; a second call throws.
 */
package biz.obroza.newwindtools.ui.school;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.ui.device.newwind.Co2NewWindView;
import biz.obroza.newwindtools.ui.device.newwind.Pm25NewWindView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SchoolClassDetailFragment_ViewBinding<T extends SchoolClassDetailFragment> implements Unbinder {
  /**
   * Held until `unbind`; a null value marks the bindings as already cleared.
   */
  protected T target;

  /**
   * Kept only so `unbind` can remove the click listener from this view.
   */
  private View menuBtnView;

  /**
   * Kept for the same reason as `menuBtnView`, for the back image.
   */
  private View backImgView;

  @UiThread
  public SchoolClassDetailFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.deviceNameTv = Utils.findRequiredViewAsType(source, R.id.deviceNameTv, "field 'deviceNameTv'", TextView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refreshLayout, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", NestedScrollView.class);
    // Bound as a plain View with no cast, so any view type with this id is accepted;
    // `cycloneLayout` below is bound the same way.
    target.newWindLayout = Utils.findRequiredView(source, R.id.newWindLayout, "field 'newWindLayout'");
    target.deviceNewWindPm25InnerView = Utils.findRequiredViewAsType(source, R.id.deviceNewWindPm25InnerView, "field 'deviceNewWindPm25InnerView'", Pm25NewWindView.class);
    target.deviceInnerPmValTv = Utils.findRequiredViewAsType(source, R.id.deviceInnerPmValTv, "field 'deviceInnerPmValTv'", TextView.class);
    target.deviceInnerPmTv = Utils.findRequiredViewAsType(source, R.id.deviceInnerPmTv, "field 'deviceInnerPmTv'", TextView.class);
    target.deviceNewWindCo2View = Utils.findRequiredViewAsType(source, R.id.deviceNewWindCo2View, "field 'deviceNewWindCo2View'", Co2NewWindView.class);
    target.deviceCo2ValTv = Utils.findRequiredViewAsType(source, R.id.deviceCo2ValTv, "field 'deviceCo2ValTv'", TextView.class);
    target.deviceCo2Tv = Utils.findRequiredViewAsType(source, R.id.deviceCo2Tv, "field 'deviceCo2Tv'", TextView.class);
    target.deviceInnerPmDescTv = Utils.findRequiredViewAsType(source, R.id.deviceInnerPmDescTv, "field 'deviceInnerPmDescTv'", TextView.class);
    target.deviceCo2DescTv = Utils.findRequiredViewAsType(source, R.id.deviceCo2DescTv, "field 'deviceCo2DescTv'", TextView.class);
    target.deviceNewWindServerTv = Utils.findRequiredViewAsType(source, R.id.deviceNewWindServerTv, "field 'deviceNewWindServerTv'", TextView.class);
    target.deviceHumidityTv = Utils.findRequiredViewAsType(source, R.id.deviceHumidityTv, "field 'deviceHumidityTv'", TextView.class);
    target.deviceTemperatureTv = Utils.findRequiredViewAsType(source, R.id.deviceTemperatureTv, "field 'deviceTemperatureTv'", TextView.class);
    target.cycloneLayout = Utils.findRequiredView(source, R.id.cycloneLayout, "field 'cycloneLayout'");
    // The cyclone view uses the same `Pm25NewWindView` type as the inner PM2.5 view, not a
    // separate view class.
    target.cycloneView = Utils.findRequiredViewAsType(source, R.id.cycloneView, "field 'cycloneView'", Pm25NewWindView.class);
    target.deviceCylonePmValTv = Utils.findRequiredViewAsType(source, R.id.deviceCylonePmValTv, "field 'deviceCylonePmValTv'", TextView.class);
    target.deviceCyclonePmTv = Utils.findRequiredViewAsType(source, R.id.deviceCyclonePmTv, "field 'deviceCyclonePmTv'", TextView.class);
    target.deviceCyclonePmDescTv = Utils.findRequiredViewAsType(source, R.id.deviceCyclonePmDescTv, "field 'deviceCyclonePmDescTv'", TextView.class);
    target.deviceCycloneLocTv = Utils.findRequiredViewAsType(source, R.id.deviceCycloneLocTv, "field 'deviceCycloneLocTv'", TextView.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", RecyclerView.class);
    // A single local is reused for both click targets; each is saved to its own field before the
    // local is reassigned.
    View view;
    view = Utils.findRequiredView(source, R.id.menuBtn, "method 'clickMenu'");
    menuBtnView = view;
    // The debouncing listener suppresses rapid repeat taps, so `clickMenu` is not called twice for
    // one quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Calls the final constructor parameter, so the callback does not depend on `this.target`,
        // which `unbind` later clears.
        target.clickMenu();
      }
    });
    view = Utils.findRequiredView(source, R.id.backImg, "method 'onBack'");
    backImgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBack();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a second `unbind`, because the fields below would already be null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.deviceNameTv = null;
    target.refreshLayout = null;
    target.scrollView = null;
    target.newWindLayout = null;
    target.deviceNewWindPm25InnerView = null;
    target.deviceInnerPmValTv = null;
    target.deviceInnerPmTv = null;
    target.deviceNewWindCo2View = null;
    target.deviceCo2ValTv = null;
    target.deviceCo2Tv = null;
    target.deviceInnerPmDescTv = null;
    target.deviceCo2DescTv = null;
    target.deviceNewWindServerTv = null;
    target.deviceHumidityTv = null;
    target.deviceTemperatureTv = null;
    target.cycloneLayout = null;
    target.cycloneView = null;
    target.deviceCylonePmValTv = null;
    target.deviceCyclonePmTv = null;
    target.deviceCyclonePmDescTv = null;
    target.deviceCycloneLocTv = null;
    target.listView = null;

    // Listeners are removed before the references are dropped, so the views can no longer call
    // into an unbound fragment.
    menuBtnView.setOnClickListener(null);
    menuBtnView = null;
    backImgView.setOnClickListener(null);
    backImgView = null;

    // Cleared last; this is what makes any later `unbind` call throw.
    this.target = null;
  }
}
