/*
 * Connects SchoolMainFragment's bound fields and click methods to its layout. The constructor
 * looks up refreshLayout and listView and wires the two clickable views to go2Account and
 * go2ScanCheck through debounced listeners. unbind reverses all of this and may run only once.
 */
package biz.obroza.newwindtools.ui.school;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import biz.obroza.newwindtools.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SchoolMainFragment_ViewBinding<T extends SchoolMainFragment> implements Unbinder {
    protected T target;

    /**
     * Both views are kept so unbind can remove their click listeners.
     */
    private View showAccountBtn;
    private View scanCheckBtn;

    /**
     * Every lookup is required, so a layout missing any of these ids fails here with a message
     * naming the field or method.
     */
    @UiThread
    public SchoolMainFragment_ViewBinding(final T target, View source) {
        this.target = target;

        target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refreshLayout, "field 'refreshLayout'", SwipeRefreshLayout.class);
        target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", RecyclerView.class);
        showAccountBtn = Utils.findRequiredView(source, R.id.showPersonalBtn, "method 'go2Account'");
        // The debouncing listener ignores taps that follow too closely, so a quick double tap runs
        // go2Account once.
        showAccountBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.go2Account();
            }
        });
        scanCheckBtn = Utils.findRequiredView(source, R.id.mainScanCheckLayout, "method 'go2ScanCheck'");
        scanCheckBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.go2ScanCheck();
            }
        });
    }

    /**
     * Clears the target's view fields and both listeners, then the target itself; a second call
     * finds target null and throws.
     */
    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.refreshLayout = null;
        target.listView = null;

        showAccountBtn.setOnClickListener(null);
        showAccountBtn = null;
        scanCheckBtn.setOnClickListener(null);
        scanCheckBtn = null;

        this.target = null;
    }
}
