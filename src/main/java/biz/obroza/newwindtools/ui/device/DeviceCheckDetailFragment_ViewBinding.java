/*
 * Connects DeviceCheckDetailFragment's view fields and click methods to the views in a given
 * source view, and unbind undoes it. The constructor looks up each required view, assigns the
 * fields and attaches click listeners that call onBack and showScreen. unbind clears the fields
 * and listeners and can run only once.
 */
package biz.obroza.newwindtools.ui.device;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import biz.obroza.newwindtools.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class DeviceCheckDetailFragment_ViewBinding<T extends DeviceCheckDetailFragment> implements Unbinder {
    protected T target;
    /**
     * Both click views are kept so unbind can remove their listeners.
     */
    private View backView;
    private View showScreenView;

    @UiThread
    public DeviceCheckDetailFragment_ViewBinding(final T target, View source) {
        this.target = target;

        // A required view that cannot be found makes binding throw, with the field or method name
        // in the message.
        target.deviceNameTv = Utils.findRequiredViewAsType(source, R.id.deviceNameTv, "field 'deviceNameTv'", TextView.class);
        target.contentRootLayout = Utils.findRequiredView(source, R.id.contentRootLayout, "field 'contentRootLayout'");
        target.cycloneViewStub = Utils.findRequiredViewAsType(source, R.id.deviceCycloneDetailStub, "field 'cycloneViewStub'", ViewStub.class);
        target.newWindViewStub = Utils.findRequiredViewAsType(source, R.id.deviceNewWindDetailStub, "field 'newWindViewStub'", ViewStub.class);
        View view;
        view = Utils.findRequiredView(source, R.id.backImg, "method 'onBack'");
        backView = view;
        // ButterKnife's DebouncingOnClickListener ignores repeated clicks that arrive close
        // together.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBack();
            }
        });
        view = Utils.findRequiredView(source, R.id.deviceShowScreenTv, "method 'showScreen'");
        showScreenView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showScreen();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because the target is cleared at the end of the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.deviceNameTv = null;
        target.contentRootLayout = null;
        target.cycloneViewStub = null;
        target.newWindViewStub = null;

        backView.setOnClickListener(null);
        backView = null;
        showScreenView.setOnClickListener(null);
        showScreenView = null;

        this.target = null;
    }
}
