/*
 * Base fragment that inflates the layout named by getLayoutId, binds its views with ButterKnife,
 * and offers loading, empty, error and content states through a LoadingManager wrapped around a
 * chosen view. onCreateView stores inflater and container, then inflateLayout uses them to build
 * rootView and the unbinder; onDestroyView clears all four again. The show methods need
 * initLoadingView to have run first, because each one dereferences loadingManager. The retry
 * button in the error view is wired to onRetry, which subclasses override to reload.
 */
package biz.obroza.newwindtools.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.ui.MyApplication;
import biz.obroza.newwindtools.view.loading.LoadingManager;
import biz.obroza.newwindtools.view.loading.OnRetryListener;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lichfaker.common.utils.NetworkUtils;
import com.lichfaker.common.utils.ToastUtils;

import java.lang.reflect.Field;

import me.yokeyword.fragmentation.SupportFragment;

public abstract class BaseFragment extends SupportFragment {

    /**
     * Holds the application context taken in onAttach, so it outlives the host activity;
     * openActivity and the toast helpers use it.
     */
    protected Context context;
    protected View rootView;
    protected Unbinder unbinder;
    protected LayoutInflater inflater;
    protected ViewGroup container;
    /**
     * Null until initLoadingView runs.
     */
    LoadingManager loadingManager;


    protected void showEmpty() {
        loadingManager.showEmpty();
    }

    /**
     * Picks one of two retry layouts by connectivity: base_retry_layout1 when offline,
     * base_retry_layout2 when connected.
     */
    protected void showError() {
        View retryView = loadingManager.loadingLayout.getRetryView();
        if (NetworkUtils.isConnected(MyApplication.appContext)) {
            retryView.findViewById(R.id.base_retry_layout1).setVisibility(View.GONE);
            retryView.findViewById(R.id.base_retry_layout2).setVisibility(View.VISIBLE);
        } else {
            retryView.findViewById(R.id.base_retry_layout1).setVisibility(View.VISIBLE);
            retryView.findViewById(R.id.base_retry_layout2).setVisibility(View.GONE);
        }
        loadingManager.showRetry();
    }

    protected void showLoading() {
        loadingManager.showLoading();
    }

    protected void showContent() {
        loadingManager.showContent();
    }

    /**
     * Unbinding nulls the ButterKnife-bound fields and removes their listeners, so subclasses must
     * not touch bound views after onDestroyView.
     */
    protected void releaseViews() {
        if (unbinder != null) {
            unbinder.unbind();
        }
        inflater = null;
        container = null;
        rootView = null;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view from this first super call is discarded. inflater and container must be stored
        // before inflateLayout, which reads them.
        super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;
        this.container = container;
        inflateLayout(savedInstanceState);
        // When getLayoutId returns 0 or less, nothing is inflated and the superclass view is
        // returned instead.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application context is kept rather than the activity, so this field does not hold on
        // to the activity.
        this.context = context.getApplicationContext();
    }

    protected void setupToolbar(Toolbar toolbar) {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A navigation click is handed to activity's back handling, not to this fragment.
                activity.onBackPressed();
            }
        });
    }

    /**
     * A null retry view is skipped. Otherwise its base_retry_button forwards clicks to onRetry.
     */
    protected void bindRetryButton(View retryView) {
        if (retryView != null) {
            retryView.findViewById(R.id.base_retry_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRetry();
                }
            });
        }
    }

    public void openActivity(Class<?> cls) {
        Intent intent = new Intent(context, cls);
        startActivity(intent);
    }

    /**
     * A null bundle just starts the activity with no extras.
     */
    public void openActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * LoadingManager passes its retry view to setupRetryView, which is where the retry button gets
     * bound to onRetry.
     */
    protected void initLoadingView(View target) {
        loadingManager = LoadingManager.wrap(target, new OnRetryListener() {
            @Override
            public void setupRetryView(View retryView) {
                bindRetryButton(retryView);
            }
        });
    }

    /**
     * Null or empty messages are dropped, because TextUtils.isEmpty treats both as empty.
     */
    public void showToast(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            ToastUtils.showShort(context, msg);
        }
    }

    /**
     * Does nothing by default; subclasses override it to reload after an error.
     */
    protected void onRetry() {

    }

    public void showLongToast(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            ToastUtils.showLong(context, msg);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the support Fragment's private field "mChildFragmentManager" after detaching
        try {
            // If the field is not found or cannot be set, the checked exception is rethrown
            // unchecked and detaching fails.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseViews();
    }

    /**
     * getLayoutId is called twice, so it must return the same id each time. For ids of 0 or less,
     * rootView and unbinder are left unchanged.
     */
    protected void inflateLayout(Bundle savedInstanceState) {
        if (getLayoutId() > 0) {
            rootView = inflater.inflate(getLayoutId(), container, false);
            unbinder = ButterKnife.bind(this, rootView);
        }
    }
}
