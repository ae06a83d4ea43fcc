/*
 * Assigns H5Activity's web view, toolbar, title and progress bar from the inflated layout by id,
 * and clears them in unbind. Each lookup fails with the quoted field name if the view is missing
 * or of another type. A second unbind throws, because target is already null by then.
 */
package biz.obroza.newwindtools.ui.base;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.view.SlowlyProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class H5Activity_ViewBinding<T extends H5Activity> implements Unbinder {
    protected T target;

    @UiThread
    public H5Activity_ViewBinding(T target, View source) {
        this.target = target;

        target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.toolbar_title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbar_title'", TextView.class);
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", SlowlyProgressBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // BaseActivity.onDestroy triggers this, so H5Activity code that runs after super.onDestroy
        // sees these fields as null.
        target.mWebView = null;
        target.mToolbar = null;
        target.toolbar_title = null;
        target.mProgressBar = null;

        this.target = null;
    }
}
