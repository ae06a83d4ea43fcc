/*
 * Binds AccountFragment to its inflated layout. The constructor assigns the two TextView fields
 * and, for each of the five clickable views, sets a debouncing listener that calls the matching
 * fragment method. Each clickable view is kept in a field so that unbind can later remove its
 * listener. unbind clears all of these references and may run only once per binding; a second call
 * throws.
 */
package biz.obroza.newwindtools.ui.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import biz.obroza.newwindtools.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AccountFragment_ViewBinding<T extends AccountFragment> implements Unbinder {
    /**
     * Doubles as the bound flag: unbind sets it to null, and a later unbind then throws.
     */
    protected T target;

    private View backView;

    private View privacyView;

    private View agreementView;

    private View logoutView;

    private View updateView;

    @UiThread
    public AccountFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // Fails with an error naming the given field if the id is missing or the view is not a
        // TextView. Later calls name the method instead.
        target.versionTv = Utils.findRequiredViewAsType(source, R.id.versionTv, "field 'versionTv'", TextView.class);
        target.accountPhoneTv = Utils.findRequiredViewAsType(source, R.id.accountPhoneTv, "field 'accountPhoneTv'", TextView.class);

        view = Utils.findRequiredView(source, R.id.backImg, "method 'onBack'");
        backView = view;
        // A debouncing listener ignores a click that arrives while an earlier click is still
        // pending, so quick double taps do not, for example, open two pages.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBack();
            }
        });

        view = Utils.findRequiredView(source, R.id.accountYszcLayout, "method 'go2Ys'");
        privacyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.go2Ys();
            }
        });

        view = Utils.findRequiredView(source, R.id.accountYhxyLayout, "method 'go2Xy'");
        agreementView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.go2Xy();
            }
        });

        view = Utils.findRequiredView(source, R.id.logoutTv, "method 'onLogout'");
        logoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onLogout();
            }
        });

        view = Utils.findRequiredView(source, R.id.updateTv, "method 'checkUpdate'");
        updateView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.checkUpdate();
            }
        });
    }

    /**
     * Removes the listeners so the views no longer hold the fragment. Subclasses must call this
     * method.
     */
    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.versionTv = null;
        target.accountPhoneTv = null;

        backView.setOnClickListener(null);
        backView = null;
        privacyView.setOnClickListener(null);
        privacyView = null;
        agreementView.setOnClickListener(null);
        agreementView = null;
        logoutView.setOnClickListener(null);
        logoutView = null;
        updateView.setOnClickListener(null);
        updateView = null;

        // Cleared last, after every field has been reset.
        this.target = null;
    }
}
