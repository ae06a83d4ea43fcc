package biz.obroza.newwindtools.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.standin.CloudServer;
import biz.obroza.newwindtools.standin.MqttBroker;
import biz.obroza.newwindtools.standin.MqttDevices;
import biz.obroza.newwindtools.standin.QrCodeFrame;
import biz.obroza.newwindtools.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host for the README start: it starts the cloud stand-in and points the app at it, then
 * Robolectric creates the application from the manifest,
 * launches the launcher activity, runs the main looper in step with the clock, starts each activity
 * the app starts, and prints every screen reached (activity and visible texts), dialogs and toasts.
 * Optional user steps come from the system property host.steps, separated by ";":
 * "type ID TEXT", "click ID" (an R.id name or "text:LABEL"), "back", "wait MS", and for the cloud
 * stand-in "expire" (every token expires) and "skew MS" (its clock runs ahead); "scan TEXT" holds a
 * QR code for TEXT up to the scan frame of the open scan screen's camera. It also starts the MQTT
 * broker (mosquitto) with the device stand-in on it, which prints what the devices hear and do;
 * steps "offline SN" and "online SN" take a device off and on, and "drop" cuts the app's MQTT
 * connection; "empty true|false" empties the stand-in's school and class lists or fills them
 * again, "version CODE [force]" sets its version record; "pull ID" pulls a SwipeRefreshLayout down, "slide text:LABEL" slides the list row
 * holding LABEL to the left. It answers the
 * system's permission dialog, granting all but the permissions named in host.deny (e.g. CAMERA),
 * plays the platform's DownloadManager (downloads finish and are announced) and its WebView (pages
 * load, or fail with a load error).
 * It runs until the screens stay unchanged for host.quiet ms (default 4000) after the last step;
 * the step "quiet MS" changes that wait for the steps after it (e.g. to press back twice quickly).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private CloudServer cloud;
    private MqttBroker mqtt;
    private MqttDevices devices;
    private String lastScreen = "";
    /** What each WebView was last played for: its URL and reload count. */
    private final Map<WebView, String> pages = new WeakHashMap<>();
    private int lastToasts = 0;
    private long quiet;
    private long lastChange;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        cloud = CloudServer.start(Integer.getInteger("host.cloudPort", 0));
        System.setProperty("newwindtools.cloud", cloud.baseUrl());
        System.out.println("== cloud stand-in at " + cloud.baseUrl());
        mqtt = MqttBroker.start(0);
        System.setProperty("newwindtools.mqtt", mqtt.url());
        System.out.println("== MQTT broker (mosquitto) at " + mqtt.url());
        devices = MqttDevices.start(mqtt.url(), cloud.data(), System.out::println);
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== application " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launch);
        String[] steps = System.getProperty("host.steps", "").split(";");
        quiet = Long.getLong("host.quiet", 4000L);
        run(quiet);
        for (String step : steps) {
            if (step.trim().isEmpty()) continue;
            System.out.println("-- step: " + step.trim());
            perform(step.trim());
            run(quiet);
        }
        System.out.println("== end of run");
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        running.add(controller);
        controller.setup();
    }

    /** Plays the system's permission dialog: grants all but those named in host.deny. */
    private void answerPermissions() {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        List<String> deny = Arrays.asList(System.getProperty("host.deny", "").split(","));
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            boolean denied = deny.contains(permission.substring(permission.lastIndexOf('.') + 1));
            if (denied) {
                shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            }
            results[i] = denied ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            System.out.println("   [permission] " + permission + (denied ? " denied" : " granted"));
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private Activity top() {
        for (int i = running.size() - 1; i >= 0; i--) {
            Activity activity = running.get(i).get();
            if (!activity.isFinishing()) return activity;
        }
        return null;
    }

    /** Advances the looper and the clock until nothing changes for quietMs. */
    private void run(long quietMs) throws Exception {
        lastChange = System.currentTimeMillis();
        while (System.currentTimeMillis() - lastChange < quietMs) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                    answerPermissions();
                    continue;
                }
                if (next.getComponent() == null) {
                    System.out.println("   (intent for another app: " + next + ")");
                    continue;
                }
                launch(next);
            }
            completeDownloads();
            if (top() != null) playPages(top().getWindow().getDecorView());
            for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
                if (controller.get().isFinishing()) {
                    running.remove(controller);
                    controller.pause().stop().destroy();
                }
            }
            report();
        }
    }

    private void report() {
        Activity activity = top();
        StringBuilder sb = new StringBuilder();
        sb.append("== screen ").append(activity == null ? "(none: the app has closed)" : activity.getClass().getSimpleName()).append('\n');
        if (activity != null) texts(activity.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            sb.append("   [dialog]\n");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        String screen = sb.toString();
        if (!screen.equals(lastScreen)) {
            System.out.print(screen);
            lastScreen = screen;
            lastChange = System.currentTimeMillis();
        }
        String toast = ShadowToast.getTextOfLatestToast();
        // Counted, so a toast with the same text as the one before is printed too.
        if (ShadowToast.shownToastCount() != lastToasts) {
            System.out.println("   [toast] " + toast);
            lastToasts = ShadowToast.shownToastCount();
            lastChange = System.currentTimeMillis();
        }
    }

    private static void texts(View view, StringBuilder sb) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if (text.length() > 0) {
                sb.append("   ").append(text).append('\n');
            } else if (view instanceof EditText && tv.getHint() != null) {
                sb.append("   (").append(tv.getHint()).append(")\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), sb);
            }
        }
    }

    private void perform(String step) throws Exception {
        String[] parts = step.split(" ", 3);
        Activity activity = top();
        switch (parts[0]) {
            case "type":
                ((TextView) find(activity, parts[1])).setText(parts.length > 2 ? parts[2] : "");
                break;
            case "click":
                // A tap lands on the nearest clickable view under the finger, e.g. a list row.
                View target = find(activity, parts[1]);
                while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                target.performClick();
                break;
            case "back":
                // A showing dialog takes the back key first, as on the phone.
                Dialog shown = ShadowDialog.getLatestDialog();
                if (shown != null && shown.isShowing()) shown.onBackPressed();
                else activity.onBackPressed();
                break;
            case "expire":
                cloud.expireTokens();
                break;
            case "skew":
                cloud.setClockSkewMillis(Long.parseLong(parts[1]));
                break;
            case "offline":
            case "online":
                devices.setOnline(parts[1], parts[0].equals("online"));
                break;
            case "drop":
                String clientId = SpUtils.getInstance(activity).getString("SP_KEY_CLIENT_ID", "");
                mqtt.dropClient(clientId);
                System.out.println("   [broker] dropped the connection of " + clientId);
                break;
            case "scan":
                scan(activity, step.substring(5));
                break;
            case "empty":
                cloud.data().setListsEmpty(Boolean.parseBoolean(parts[1]));
                break;
            case "version":
                cloud.setVersion(Integer.parseInt(parts[1]), parts.length > 2 && parts[2].equals("force"));
                break;
            case "quiet":
                quiet = Long.parseLong(parts[1]);
                break;
            case "pull":
                pull(activity, (SwipeRefreshLayout) find(activity, parts[1]));
                break;
            case "slide":
                View row = find(activity, parts[1]);
                while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
                slide(activity, row);
                break;
            case "wait":
                run(Long.parseLong(parts[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    /**
     * Plays the phone's camera on a scan screen: the preview gets its surface once (as the window
     * system gives it), focusing completes, and one preview frame shows the QR code for text. The
     * tests scan through this too.
     */
    public static void scan(Activity activity, String text) {
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        ShadowCamera shadow = shadowOf(camera);
        if (shadow.getPreviewDisplay() == null) {
            SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.capture_preview)).getChildAt(0);
            Surface surface = new Surface(new SurfaceTexture(false));
            SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
                @Override
                public Surface getSurface() {
                    return surface;
                }
            };
            for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
            }
            // Nothing draws the preview here, so the surface's native side is let go at once.
            surface.release();
        }
        if (shadow.hasRequestedAutoFocus()) shadow.invokeAutoFocusCallback(true, camera);
        shadow.invokePreviewCallback(QrCodeFrame.build(text, camera,
                activity.findViewById(R.id.container), activity.findViewById(R.id.capture_crop_view)));
    }

    /**
     * A finger pulling down on a SwipeRefreshLayout, through the activity's window; then the end of
     * the spinner's animation, which the platform calls from drawing (Robolectric does not draw).
     * The tests pull through this too.
     */
    public static void pull(Activity activity, SwipeRefreshLayout layout) {
        int[] at = new int[2];
        layout.getLocationInWindow(at);
        float x = at[0] + layout.getWidth() / 2f;
        float y = at[1] + 10;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 50, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + 500, 0));
        try {
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (layout.getChildAt(i) instanceof ImageView) end.invoke(layout.getChildAt(i));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A finger sliding a list row 150 px to the left along its top edge (the row's padding, where
     * no child takes the touch), through the activity's window, once the row is scrolled into view.
     * The tests slide through this too.
     */
    public static void slide(Activity activity, View row) {
        row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        slide(activity, at[0] + row.getWidth() - 2, at[1] + 2);
    }

    /** A finger sliding 150 px to the left from this point of the activity's window. */
    public static void slide(Activity activity, float x, float y) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 30; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 5, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 310, MotionEvent.ACTION_UP, x - 150, y, 0));
    }

    /**
     * Plays the platform's DownloadManager: each new request's file is fetched to its destination,
     * marked done, and ACTION_DOWNLOAD_COMPLETE is broadcast with its id. The tests use it too.
     */
    public static void completeDownloads() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0, found = 0; found < downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request == null) continue;
            found++;
            ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
            if (shadow.getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
            File file = new File(shadow.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath());
            }
            shadow.setTotalSize(file.length());
            shadow.setBytesSoFar(file.length());
            shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            System.out.println("   [download] " + shadow.getUri() + " -> " + file + " (" + file.length() + " bytes)");
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /**
     * Plays the platform's WebView for each page the app asks one to load or reload: the page is
     * read (an asset, or over HTTP) between onPageStarted and onPageFinished, with its progress;
     * one that can't be read is reported as a main-frame load error.
     */
    private void playPages(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) playPages(((ViewGroup) view).getChildAt(i));
        }
        if (!(view instanceof WebView)) return;
        final WebView web = (WebView) view;
        final ShadowWebView shadow = shadowOf(web);
        final String url = shadow.getLastLoadedUrl();
        String key = url + "#" + shadow.getReloadInvocations();
        if (url == null || key.equals(pages.put(web, key))) return;
        shadow.getWebViewClient().onPageStarted(web, url, null);
        try {
            if (url.startsWith("file:///android_asset/")) web.getContext().getAssets().open(url.substring(22)).close();
            else new URL(url).openStream().close();
            shadow.getWebChromeClient().onProgressChanged(web, 100);
            System.out.println("   [web] loaded " + url);
        } catch (final IOException e) {
            System.out.println("   [web] failed " + url + ": " + e);
            shadow.getWebViewClient().onReceivedError(web, mainFrame(url), new WebResourceError() {
                public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                public CharSequence getDescription() { return e.toString(); }
            });
        }
        shadow.getWebViewClient().onPageFinished(web, url);
    }

    /** The platform's request for a page in the WebView's main frame. The tests use it too. */
    public static WebResourceRequest mainFrame(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static View find(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) root = dialog.getWindow().getDecorView();
        View view = name.startsWith("text:") ? byText(root, name.substring(5))
                : byId(root, activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
        if (view == null) throw new IllegalArgumentException("no view " + name + " on " + activity.getClass().getSimpleName());
        return view;
    }

    /** A shown view is taken before one of the same id on a page underneath (a hidden fragment). */
    private static View byId(View root, int id) {
        View view = shownById(root, id);
        return view != null ? view : root.findViewById(id);
    }

    private static View shownById(View view, int id) {
        if (view.getId() == id && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownById(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A label on the screen is taken before one scrolled or slid out of sight. */
    private static View byText(View root, String text) {
        View view = byText(root, text, true);
        return view != null ? view : byText(root, text, false);
    }

    private static View byText(View view, String text, boolean onScreen) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())
                && (!onScreen || view.getGlobalVisibleRect(new Rect()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), text, onScreen);
                if (found != null) return found;
            }
        }
        return null;
    }
}
