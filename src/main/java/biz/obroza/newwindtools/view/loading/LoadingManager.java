package biz.obroza.newwindtools.view.loading;

import android.view.View;
import android.view.ViewGroup;

/**
 * Swaps a view in its parent for a LoadingLayout that holds it, so the view can be covered by a
 * loading, empty or retry view. The layout ids must be set before the first wrap (BaseActivity
 * does so when it loads).
 */
public class LoadingManager {
    public static int retryLayoutId;
    public static int loadingLayoutId;
    public static int emptyLayoutId;

    public LoadingLayout loadingLayout;

    private LoadingManager(View target, OnRetryListener listener) {
        // The target must already sit in a parent: the frame takes its place, index and layout
        // params there.
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        loadingLayout = new LoadingLayout(target, listener);
        parent.addView(loadingLayout, index, params);
    }

    /**
     * The content stays shown until one of the show methods is called.
     */
    public static LoadingManager wrap(View target, OnRetryListener listener) {
        return new LoadingManager(target, listener);
    }

    public void showLoading() {
        loadingLayout.showLoading();
    }

    public void showContent() {
        loadingLayout.showContent();
    }

    public void showEmpty() {
        loadingLayout.showEmpty();
    }

    public void showRetry() {
        loadingLayout.showRetry();
    }
}
