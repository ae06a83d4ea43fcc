package biz.obroza.newwindtools.view.loading;

import android.view.View;

/**
 * Wires the retry view that LoadingManager inflates, once, when it wraps a view.
 */
public interface OnRetryListener {
    void setupRetryView(View retryView);
}
