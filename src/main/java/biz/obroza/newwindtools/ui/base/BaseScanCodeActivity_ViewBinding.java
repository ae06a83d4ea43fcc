/*
 * Connects BaseScanCodeActivity's @BindView fields to views in the inflated layout, and clears
 * them again. The constructor looks up each id in source and assigns the matching field, failing
 * with the quoted field name if a view is missing or has the wrong type. unbind sets the same
 * fields to null. An instance of this class is the Unbinder that BaseActivity keeps from
 * ButterKnife.bind and calls in onDestroy.
 */
package biz.obroza.newwindtools.ui.base;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import biz.obroza.newwindtools.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class BaseScanCodeActivity_ViewBinding<T extends BaseScanCodeActivity> implements Unbinder {
    protected T target;

    @UiThread
    public BaseScanCodeActivity_ViewBinding(T target, View source) {
        this.target = target;

        // containerView is a plain View, so it uses findRequiredView and needs no type check.
        target.containerView = Utils.findRequiredView(source, R.id.container, "field 'containerView'");
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.toolbar_title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbar_title'", TextView.class);
        target.capturePreview = Utils.findRequiredViewAsType(source, R.id.capture_preview, "field 'capturePreview'", FrameLayout.class);
        target.captureScanLine = Utils.findRequiredViewAsType(source, R.id.capture_scan_line, "field 'captureScanLine'", ImageView.class);
        target.captureCropView = Utils.findRequiredViewAsType(source, R.id.capture_crop_view, "field 'captureCropView'", RelativeLayout.class);
        target.hintText = Utils.findRequiredViewAsType(source, R.id.scanCodeHintText, "field 'hintText'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because target is cleared at the end of the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.containerView = null;
        target.toolbar = null;
        target.toolbar_title = null;
        target.capturePreview = null;
        target.captureScanLine = null;
        target.captureCropView = null;
        target.hintText = null;

        this.target = null;
    }
}
