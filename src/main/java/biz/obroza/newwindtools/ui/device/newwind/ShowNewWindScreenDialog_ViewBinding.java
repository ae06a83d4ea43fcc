/*
 * Connects a ShowNewWindScreenDialog to its views: the constructor finds each row's label and
 * progress bar plus the carbon row inside the given root, stores them in the dialog's fields and
 * routes clicks on the close icon to clickClose. unbind reverses this by clearing those fields and
 * the listener, and may run only once.
 */
package biz.obroza.newwindtools.ui.device.newwind;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import biz.obroza.newwindtools.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ShowNewWindScreenDialog_ViewBinding<T extends ShowNewWindScreenDialog> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can detach the click listener from the same view.
   */
  private View closeView;

  @UiThread
  public ShowNewWindScreenDialog_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is absent from source or the view has another
    // type, so a layout mismatch fails at bind time rather than at first use.
    target.screenLowPercentValTv = Utils.findRequiredViewAsType(source, R.id.screenLowPercentValTv, "field 'screenLowPercentValTv'", TextView.class);
    target.screenLowProgress = Utils.findRequiredViewAsType(source, R.id.screenLowProgress, "field 'screenLowProgress'", MaterialProgressBar.class);
    target.screenMidPercentValTv = Utils.findRequiredViewAsType(source, R.id.screenMidPercentValTv, "field 'screenMidPercentValTv'", TextView.class);
    target.screenMidProgress = Utils.findRequiredViewAsType(source, R.id.screenMidProgress, "field 'screenMidProgress'", MaterialProgressBar.class);
    target.screenHighPercentValTv = Utils.findRequiredViewAsType(source, R.id.screenHighPercentValTv, "field 'screenHighPercentValTv'", TextView.class);
    target.screenHighProgress = Utils.findRequiredViewAsType(source, R.id.screenHighProgress, "field 'screenHighProgress'", MaterialProgressBar.class);
    target.screenCarbonLayout = Utils.findRequiredView(source, R.id.screenCarbonLayout, "field 'screenCarbonLayout'");
    target.screenCarbonPercentValTv = Utils.findRequiredViewAsType(source, R.id.screenCarbonPercentValTv, "field 'screenCarbonPercentValTv'", TextView.class);
    target.screenCarbonProgress = Utils.findRequiredViewAsType(source, R.id.screenCarbonProgress, "field 'screenCarbonProgress'", MaterialProgressBar.class);
    target.screenUvPercentValTv = Utils.findRequiredViewAsType(source, R.id.screenUvPercentValTv, "field 'screenUvPercentValTv'", TextView.class);
    target.screenUvProgress = Utils.findRequiredViewAsType(source, R.id.screenUvProgress, "field 'screenUvProgress'", MaterialProgressBar.class);
    view = Utils.findRequiredView(source, R.id.deviceScreenDialogCloseIv, "method 'clickClose'");
    closeView = view;
    // DebouncingOnClickListener drops clicks arriving in quick succession, so a fast double tap
    // calls clickClose once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickClose();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.screenLowPercentValTv = null;
    target.screenLowProgress = null;
    target.screenMidPercentValTv = null;
    target.screenMidProgress = null;
    target.screenHighPercentValTv = null;
    target.screenHighProgress = null;
    target.screenCarbonLayout = null;
    target.screenCarbonPercentValTv = null;
    target.screenCarbonProgress = null;
    target.screenUvPercentValTv = null;
    target.screenUvProgress = null;

    // Removing the listener drops its reference to the dialog.
    closeView.setOnClickListener(null);
    closeView = null;

    this.target = null;
  }
}
