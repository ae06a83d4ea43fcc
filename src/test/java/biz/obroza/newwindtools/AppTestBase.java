package biz.obroza.newwindtools;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import biz.obroza.newwindtools.model.resp.RespBase;
import biz.obroza.newwindtools.model.resp.account.RespLogin;
import biz.obroza.newwindtools.mqtt3.MqttManager;
import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.standin.CloudServer;
import biz.obroza.newwindtools.standin.MqttBroker;
import biz.obroza.newwindtools.standin.MqttDevices;
import biz.obroza.newwindtools.ui.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the cloud stand-in, which starts once per run; the app is
 * pointed at it before ServerApi first loads. Activities started here are torn down after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "123456";

    private static CloudServer cloud;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    protected static CloudServer cloud() {
        if (cloud == null) {
            cloud = CloudServer.start(0);
            System.setProperty("newwindtools.cloud", cloud.baseUrl());
        }
        return cloud;
    }

    private static MqttBroker mqtt;
    private static MqttDevices devices;

    /** The MQTT broker (mosquitto) with the cloud's devices on it; starts once per run and points the app at it. */
    protected static MqttBroker mqtt() {
        if (mqtt == null) {
            mqtt = MqttBroker.start(0);
            System.setProperty("newwindtools.mqtt", mqtt.url());
            devices = MqttDevices.start(mqtt.url(), cloud().data(), null);
        }
        return mqtt;
    }

    /** The device stand-in playing the cloud's devices on the broker of mqtt(). */
    protected static MqttDevices devices() {
        mqtt();
        return devices;
    }

    @Before
    public void startCloud() {
        cloud().setClockSkewMillis(0);
        MyApplication.timestamp = 0;
    }

    @After
    public void tearDownActivities() {
        // Runs what the test's last steps posted: a tap's debounce reopens in a post, and the
        // looper reset between tests would drop it, so the next test's first tap would be ignored.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = controllers.get(i);
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        MqttManager.destroy();
    }

    /** An activity controller that is torn down after the test. */
    protected <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        controllers.add(controller);
        return controller;
    }

    /** Creates, starts and resumes an activity as the platform does. */
    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return build(cls, intent).setup().get();
    }

    /** Launches the next activity that the app started, checking its class. */
    protected <T extends Activity> T launchStarted(Class<T> cls) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        assertNotNull("no activity started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return launch(cls, intent);
    }

    /** Runs the main looper and its clock while the app's background threads answer. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in through the app's own ServerApi and stores the session as LoginActivity does. */
    protected static RespLogin logIn() {
        RespBase<RespLogin> resp = ServerApi.login(PHONE, PASSWORD).toBlocking().first();
        assertEquals(resp.msg, 0, resp.code);
        MyApplication.saveLogin(resp.data, PHONE);
        return resp.data;
    }
}
