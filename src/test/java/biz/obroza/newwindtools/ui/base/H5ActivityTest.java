/*
 * Drives H5Activity by calling its WebViewClient and WebChromeClient directly, since Robolectric's
 * WebView loads nothing. The activity is built with `newArguments` for its title and asset URL,
 * and the test follows progress, link handling and the retry path after a load error. Links come
 * in as main-frame requests built by `AppHost.mainFrame`. Last, the activity is destroyed while a
 * page is loading, and the late finish callback must not fail.
 */
package biz.obroza.newwindtools.ui.base;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import biz.obroza.newwindtools.AppTestBase;
import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.host.AppHost;
import biz.obroza.newwindtools.view.loading.LoadingLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web page viewer; the test plays the platform's WebView through the clients it registered. */
public class H5ActivityTest extends AppTestBase {

    private static final String PAGE = "file:///android_asset/yonghuxieyi.html";

    @Test
    public void loadsPageWithProgressFollowsLinksByRuleAndRetriesAfterError() {
        // `setup` runs create, start and resume, so the page has been loaded once before the
        // clients are read.
        ActivityController<H5Activity> controller = build(H5Activity.class, new Intent().putExtras(H5Activity.newArguments("用户协议", PAGE))).setup();
        H5Activity h5 = controller.get();
        assertEquals("用户协议", ((TextView) h5.findViewById(R.id.toolbar_title)).getText().toString());
        WebView web = h5.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        WebViewClient client = shadow.getWebViewClient();
        View progress = h5.findViewById(R.id.progressBar);

        // A page start shows the progress bar.
        client.onPageStarted(web, PAGE, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(web, 60);
        client.onPageFinished(web, PAGE);
        // The bar is hidden only after the looper advances a second, so the hide is posted or
        // delayed rather than done inside `onPageFinished`.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, progress.getVisibility());

        // An https link is consumed and loaded in the same WebView, so it becomes the last loaded
        // URL.
        assertTrue(client.shouldOverrideUrlLoading(web, AppHost.mainFrame("https://example.com/terms")));
        assertEquals("https://example.com/terms", shadow.getLastLoadedUrl());
        // An unknown scheme is consumed too, but nothing is loaded and no activity is started.
        assertTrue(client.shouldOverrideUrlLoading(web, AppHost.mainFrame("weixin://dl/chat")));
        assertEquals("https://example.com/terms", shadow.getLastLoadedUrl());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // A tel link starts an ACTION_VIEW intent for the same URI instead of loading it.
        assertTrue(client.shouldOverrideUrlLoading(web, AppHost.mainFrame("tel:4008001234")));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
        // A mailto link likewise starts an activity and leaves the loaded URL unchanged.
        assertTrue(client.shouldOverrideUrlLoading(web, AppHost.mainFrame("mailto:service@example.com")));
        assertEquals("https://example.com/terms", shadow.getLastLoadedUrl());
        assertEquals("mailto:service@example.com", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // A host-lookup failure on the main frame swaps the page for the retry view.
        client.onReceivedError(web, AppHost.mainFrame(PAGE), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // The WebView's parent is the LoadingLayout that switches between the retry view and the
        // content.
        LoadingLayout states = (LoadingLayout) web.getParent();
        assertTrue(states.getRetryView().isShown());
        states.getRetryView().findViewById(R.id.base_retry_button).performClick();
        // One retry tap reloads once and shows the WebView again.
        assertEquals(1, shadow.getReloadInvocations());
        assertTrue(web.isShown());

        // closed while loading: the page still finishes, into nothing
        client.onPageStarted(web, PAGE, null);
        // Destroyed between the start and finish callbacks; the finish then runs against a
        // destroyed activity.
        controller.pause().stop().destroy();
        client.onPageFinished(web, PAGE);
    }
}
