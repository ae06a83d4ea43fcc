/*
 * Base for the app's activities. onCreate records the screen metrics, inflates the subclass layout
 * and binds its views with ButterKnife, locks portrait, sets up the toolbar and status bar, and
 * then hands over to the subclass through initData. Subclasses must supply the layout id, the
 * toolbar and initData; the other methods are hooks with defaults. initLoadingView creates a
 * LoadingManager state that switches a target view between its content and a retry view, whose
 * button calls onRetry. Each activity is pushed onto MyApplication's list in initToolbar and
 * removed from it in onDestroy.
 */
package biz.obroza.newwindtools.ui.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.ui.MyApplication;
import biz.obroza.newwindtools.view.loading.LoadingManager;
import biz.obroza.newwindtools.view.loading.OnRetryListener;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lichfaker.common.statusbar.StatusBarUtils;
import com.lichfaker.common.utils.NetworkUtils;
import com.lichfaker.common.utils.ToastUtils;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

public abstract class BaseActivity extends SupportActivity {

    /**
     * Null until initLoadingView runs, so showRetry and showContent need that call first.
     * initToolbar sets it on the toolbar, and any later initLoadingView call replaces it.
     */
    LoadingManager loadingState;
    protected Context activity = null;
    protected Context appContext = null;
    private Unbinder unbinder;

    /**
     * Filled from the default display's metrics in onCreate, and zero before that.
     */
    protected float density;
    protected int screenWidth;
    protected int screenHeight;

    static {
        // These are static, so the layout ids are set once for every LoadingManager when this
        // class loads, before any activity wraps a view.
        LoadingManager.retryLayoutId = R.layout.base_view_retry;
        LoadingManager.loadingLayoutId = R.layout.base_view_loading;
        LoadingManager.emptyLayoutId = R.layout.base_simple_empty_view;
    }

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract Toolbar getToolbar();

    protected abstract int getLayoutId();

    @Override
    protected FragmentAnimator onCreateFragmentAnimator() {
        return new DefaultHorizontalAnimator();
    }

    @ColorInt
    protected int getPrimaryColor() {
        // initToolbar uses this as the status bar color; subclasses may override it.
        return getResources().getColor(R.color.colorPrimaryDark);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        appContext = getApplicationContext();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // The layout and view binding must come before initToolbar and initData, because both read
        // the bound toolbar and views.
        initContentView();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initToolbar();
        // The subclass hook runs last, after the views, toolbar and loading state exist.
        initData(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // initContentView sets unbinder in onCreate. Unbinding nulls the bound view fields, so
        // subclass code that runs after super.onDestroy sees them as null.
        unbinder.unbind();
        // Pairs with the pushActivity call in initToolbar.
        MyApplication.removeActivity(this);
    }

    /**
     * Called by the retry button that bindRetryButton wires up; it does nothing unless a subclass
     * overrides it.
     */
    protected void onRetry() {

    }

    protected void showRetry() {
        final View retryView = loadingState.loadingLayout.getRetryView();
        // With a connection, layout2 is shown and layout1 hidden. Without one it is the other way
        // round, so the retry view shows different content offline than online.
        if (NetworkUtils.isConnected(BaseActivity.this)) {
            retryView.findViewById(R.id.base_retry_layout1).setVisibility(View.GONE);
            retryView.findViewById(R.id.base_retry_layout2).setVisibility(View.VISIBLE);
        } else {
            retryView.findViewById(R.id.base_retry_layout1).setVisibility(View.VISIBLE);
            retryView.findViewById(R.id.base_retry_layout2).setVisibility(View.GONE);
        }

        loadingState.showRetry();
    }

    protected void showContent() {
        loadingState.showContent();
    }

    /**
     * 在指定视图上创建加载/重试状态，重试按钮在 bindRetryButton() 中绑定
     *
     * @param target 承载加载状态的视图
     */

    protected void initLoadingView(View target) {
        loadingState = LoadingManager.wrap(target, new OnRetryListener() {
            @Override
            public void setupRetryView(View errorView) {
                bindRetryButton(errorView);
            }
        });
    }

    protected void bindRetryButton(View retryView) {
        // A null view is skipped; otherwise a click on base_retry_button calls onRetry.
        if (retryView != null) {
            retryView.findViewById(R.id.base_retry_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRetry();
                }
            });
        }
    }

    protected void initToolbar() {
        // This runs whether or not there is a toolbar, so every activity is registered before
        // onDestroy removes it.
        MyApplication.pushActivity(this);
        // With no toolbar, only the registration and the status bar color happen.
        if (getToolbar() != null) {
            /*进去不显示titile*/
            getToolbar().setTitle("");
            /*工具栏加载错误页*/
            initLoadingView(getToolbar());
            /*回退事件*/
            getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The navigation icon behaves like the back key.
                    onBackPressed();
                }
            });
        }
        StatusBarUtils.setColor(BaseActivity.this, getPrimaryColor());
    }

    protected void initContentView() {
        // Zero means no layout was given and stops onCreate with IllegalArgumentException;
        // getLayoutId is called a second time for the inflate.
        if (getLayoutId() == 0) {
            throw new IllegalArgumentException("You must return a right contentView layout resource classId");
        }
        setContentView(getLayoutId());
        // The returned Unbinder is kept for onDestroy.
        unbinder = ButterKnife.bind(this);
    }

    protected void showToast(String str) {
        // TextUtils.isEmpty also covers null, so null or empty text shows no toast.
        if (!TextUtils.isEmpty(str))
            ToastUtils.showShort(appContext, str);
    }

    protected void showToastRes(@StringRes int str) {
        // There is no check here; the resource id goes straight to ToastUtils.
        ToastUtils.showShort(appContext, str);
    }

    protected void showToastLong(String str) {
        if (!TextUtils.isEmpty(str))
            ToastUtils.showLong(appContext, str);
    }

    /**
     * Starts clazz, then finishes this activity so it leaves the back stack.
     */
    protected void startActivityAndFinish(Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
        finish();
    }
}
