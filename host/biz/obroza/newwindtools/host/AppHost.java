package biz.obroza.newwindtools.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import biz.obroza.newwindtools.standin.CloudServer;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host for the README start: it starts the cloud stand-in and points the app at it, then
 * Robolectric creates the application from the manifest,
 * launches the launcher activity, runs the main looper in step with the clock, starts each activity
 * the app starts, and prints every screen reached (activity and visible texts), dialogs and toasts.
 * Optional user steps come from the system property host.steps, separated by ";":
 * "type ID TEXT", "click ID" (an R.id name or "text:LABEL"), "back", "wait MS", and for the cloud
 * stand-in "expire" (every token expires) and "skew MS" (its clock runs ahead). It answers the
 * system's permission dialog, granting all but the permissions named in host.deny (e.g. CAMERA).
 * It runs until the screens stay unchanged for host.quiet ms (default 4000) after the last step.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private CloudServer cloud;
    private String lastScreen = "";
    private String lastToast = null;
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
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== application " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launch);
        String[] steps = System.getProperty("host.steps", "").split(";");
        long quiet = Long.getLong("host.quiet", 4000L);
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
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("   [toast] " + toast);
            lastToast = toast;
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
                find(activity, parts[1]).performClick();
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "expire":
                cloud.expireTokens();
                break;
            case "skew":
                cloud.setClockSkewMillis(Long.parseLong(parts[1]));
                break;
            case "wait":
                run(Long.parseLong(parts[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    private static View find(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) root = dialog.getWindow().getDecorView();
        View view = name.startsWith("text:") ? byText(root, name.substring(5))
                : root.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
        if (view == null) throw new IllegalArgumentException("no view " + name + " on " + activity.getClass().getSimpleName());
        return view;
    }

    private static View byText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
