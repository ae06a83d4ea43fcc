package biz.obroza.newwindtools.view.loading;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame that LoadingManager puts in place of a wrapped view. It holds that view as its content
 * together with the loading, empty and retry views, and shows only one of the four at a time.
 */
public class LoadingLayout extends FrameLayout {
    private View contentView;
    private View loadingView;
    private View emptyView;
    private View retryView;

    /**
     * The retry view is inflated here, once, and handed to the listener to be wired.
     */
    LoadingLayout(View contentView, OnRetryListener listener) {
        super(contentView.getContext());
        this.contentView = contentView;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        loadingView = inflater.inflate(LoadingManager.loadingLayoutId, this, false);
        emptyView = inflater.inflate(LoadingManager.emptyLayoutId, this, false);
        retryView = inflater.inflate(LoadingManager.retryLayoutId, this, false);
        listener.setupRetryView(retryView);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(loadingView);
        addView(emptyView);
        addView(retryView);
        show(contentView);
    }

    public View getRetryView() {
        return retryView;
    }

    void showContent() {
        show(contentView);
    }

    void showLoading() {
        show(loadingView);
    }

    void showEmpty() {
        show(emptyView);
    }

    void showRetry() {
        show(retryView);
    }

    private void show(View view) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(child == view ? VISIBLE : GONE);
        }
    }

    /**
     * Answers for the content, so a SwipeRefreshLayout around this frame still sees whether the
     * wrapped list can scroll.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        return contentView.canScrollVertically(direction);
    }
}
