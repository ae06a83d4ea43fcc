/*
 * Shows a web page in a WebView, with a toolbar title; both come from the Intent extras that
 * newArguments builds. initData points the loading state at the web view, sets up the settings and
 * two clients, then loads the URL. The page client drives the progress bar through startProgress
 * and finishProgress. On a load error it switches to the retry view, whose button reloads the page
 * through onRetry. The back key steps through the web history before closing.
 */
package biz.obroza.newwindtools.ui.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.view.SlowlyProgressBar;

import butterknife.BindView;


public class H5Activity extends BaseActivity {

    @BindView(R.id.webView)
    WebView mWebView;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbar_title;
    @BindView(R.id.progressBar)
    SlowlyProgressBar mProgressBar;
    H5WebViewClient webClient;

    /**
     * Callers put this bundle into the Intent extras; initData reads the same two keys.
     */
    public static Bundle newArguments(String title, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("H5_TITLE", title);
        bundle.putString("H5_URL", url);
        return bundle;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.base_h5_activity;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        try {
            // Started without these extras, getExtras returns null and the resulting exception
            // lands in the catch. Only a toast shows, nothing loads, and the activity stays open.
            Bundle bundle = getIntent().getExtras();
            String mTitle = bundle.getString("H5_TITLE");
            String mUrl = bundle.getString("H5_URL");
            // Replaces the toolbar loading state that initToolbar made, so showRetry and
            // showContent act on the web view.
            initLoadingView(mWebView);
            showContent();
            toolbar_title.setText(mTitle);
            // Replaces the listener initToolbar set, so the arrow finishes at once instead of
            // stepping back through the web history.
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            initWebView();
            mWebView.loadUrl(mUrl);
        } catch (Exception e) {
            showToast("数据有误");
        }

    }

    @Override
    protected Toolbar getToolbar() {
        return mToolbar;
    }

    void initWebView() {
        WebSettings mWebSettings = mWebView.getSettings();

        mWebSettings.setJavaScriptEnabled(true);

        mWebSettings.setDomStorageEnabled(true);
        // 文字缩放固定为100%
        mWebSettings.setTextZoom(100);

        // Both clients are static nested classes and keep no hidden reference to the activity. The
        // page client gets it explicitly and drops it in detach.
        webClient = new H5WebViewClient(this);


        mWebView.setWebViewClient(webClient);

        mWebView.setWebChromeClient(new MyWebChromeClient(mProgressBar));
    }


    @Override
    public void onBackPressedSupport() {
        // SupportActivity's back hook: it steps back in the web history while there is any,
        // otherwise it closes the activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webClient != null) {
            // Drops the client's activity reference; callbacks after this point find it null and
            // leave the page alone.
            webClient.detach();
            webClient = null;
        }
    }

    @Override
    protected void onRetry() {
        // Leaves the retry view before reloading; a new error calls showRetry again.
        showContent();
        mWebView.reload();
    }

    public void startProgress() {
        mProgressBar.onProgressStart();
    }

    public void finishProgress() {
        mProgressBar.onProgressFinish();
    }

    private static class MyWebChromeClient extends WebChromeClient {
        SlowlyProgressBar progressBar;

        public MyWebChromeClient(SlowlyProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Passes the 0 to 100 progress straight to the bar.
            progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    private static class H5WebViewClient extends WebViewClient {
        /**
         * Null after detach; the page callbacks check it before using it.
         */
        H5Activity activity;


        public H5WebViewClient(H5Activity activity) {
            // The field holds a strong reference until detach().
            this.activity = activity;
        }

        public void detach() {
            activity = null;
        }

        /**
         * 页面开始加载时启动进度条。
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (activity != null) {
                activity.startProgress();
            }
            super.onPageStarted(view, url, favicon);
        }

        /**
         * 页面加载完成时结束进度条。
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (activity != null) {
                activity.finishProgress();
            }
            super.onPageFinished(view, url);
        }


        /*超链接在当前 WebView 中打开，tel: 与 mailto: 交给系统处理，其他协议不处理。*/
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returns true, so the WebView never navigates on its own. tel: and mailto: go
            // to the system; http and https load in this view; other schemes are ignored.
            if (url.startsWith("tel:") || url.startsWith("mailto:")) {
                Intent intent = new Intent(
                        Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (activity != null) {
                // Switches the web view's loading state to the retry view; the retry button then
                // reloads through onRetry.
                activity.showRetry();
            }
        }
    }

}
