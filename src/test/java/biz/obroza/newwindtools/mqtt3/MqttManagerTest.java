/*
 * Checks the app's MQTT session against the test's broker, cloud and devices by subscribing the
 * test itself to EventBus and keeping, in `heard`, the last status event per client id and the
 * last connectivity event per "conn " plus client id. `after` clears one key, runs an action and
 * waits until an event of the wanted type lands there. The long test registers only after
 * `devices()` and `logIn()`, then launches MainActivity, and walks through status requests, wide
 * status fields, online changes, a reconnect after a dropped client, no reconnect after an expired
 * token, and `destroy`. The other two tests check that an early status request leaves the later
 * connect free, and that connecting keeps retrying against a port with no broker until one starts
 * there.
 */
package biz.obroza.newwindtools.mqtt3;

import android.app.Dialog;
import android.content.Intent;

import biz.obroza.newwindtools.AppTestBase;
import biz.obroza.newwindtools.model.event.device.CycloneDeviceStatusChangeEvent;
import biz.obroza.newwindtools.model.event.device.DeviceNetChangeEvent;
import biz.obroza.newwindtools.model.event.device.NewWindDeviceStatusChangeEvent;
import biz.obroza.newwindtools.model.mqtt.MqttDevicesStatus;
import biz.obroza.newwindtools.model.mqtt.MqttNewWindDevicesStatus;
import biz.obroza.newwindtools.model.resp.account.RespLogin;
import biz.obroza.newwindtools.standin.CloudDevice;
import biz.obroza.newwindtools.standin.MqttBroker;
import biz.obroza.newwindtools.ui.MainActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The app's MQTT session after login. */
public class MqttManagerTest extends AppTestBase {

    /** The last event MqttCallbackHandler posted per device (status) and per "conn " + device. */
    private final Map<String, Object> heard = new ConcurrentHashMap<>();

    @Subscribe
    public void cyclone(CycloneDeviceStatusChangeEvent e) {
        // A newer status for the same device overwrites the older one, so the map holds only the
        // latest.
        heard.put(e.clientId, e);
    }

    @Subscribe
    public void newWind(NewWindDeviceStatusChangeEvent e) {
        heard.put(e.clientId, e);
    }

    @Subscribe
    public void net(DeviceNetChangeEvent e) {
        // The "conn " prefix keeps a device's connectivity events apart from its status events in
        // the one map.
        heard.put("conn " + e.clientId, e);
    }

    @After
    public void stopListening() {
        // Removes the subscription after each test so later tests' events don't land in this
        // instance's map.
        EventBus.getDefault().unregister(this);
    }

    private <T> T after(Runnable action, String key, Class<T> type) {
        // Removing the key first means an event left over from an earlier step can't satisfy the
        // wait.
        heard.remove(key);
        action.run();
        // The check is by type, so an event of another type under the same key keeps the wait
        // going; the event returned is the one present when the wait ended.
        waitFor(key, () -> type.isInstance(heard.get(key)));
        return type.cast(heard.get(key));
    }

    private static boolean tokenDialogShown() {
        // Every shown dialog is scanned, not only the latest, and a match needs one that is still
        // showing, is a MaterialDialog and has exactly the token-error text.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof MaterialDialog
                    && "您的登录账号异常, 请重新登录".contentEquals(((MaterialDialog) d).getContentView().getText())) return true;
        }
        return false;
    }

    @Test
    public void statusAndOnlineMessagesBecomeEventsAndALostConnectionIsCheckedAndReconnected() {
        devices();
        RespLogin login = logIn();
        // Registering before MainActivity launches means the retained online messages delivered on
        // the first subscribe are recorded.
        EventBus.getDefault().register(this);
        launch(MainActivity.class, new Intent());
        // A connectivity event for CY0010001 shows the client has connected and subscribed, so
        // status requests can be answered.
        waitFor("the devices' retained online messages", () -> heard.containsKey("conn dev-CY0010001"));

        MqttDevicesStatus c = after(() -> MqttManager.getInstance().sendStatusRequest("dev-CY0010001"),
                "dev-CY0010001", CycloneDeviceStatusChangeEvent.class).status;
        CloudDevice cy = cloud().data().device("CY0010001");
        // Each parsed field must equal the cloud's record: running state to isOpen, filter
        // remainder life to leftTime, pm25 to pm25Val.
        assertEquals(cy.runStatusMap.isRunning, c.isOpen);
        assertEquals(cy.runStatusMap.filterRemainderLife, c.leftTime);
        assertEquals(cy.indoorAirMap.pm25, c.pm25Val);
        MqttNewWindDevicesStatus n = after(() -> MqttManager.getInstance().sendStatusRequest("dev-NW0030001"),
                "dev-NW0030001", NewWindDeviceStatusChangeEvent.class).status;
        CloudDevice nw = cloud().data().device("NW0030001");
        assertEquals(nw.indoorAirMap.co2, n.co2Val);
        assertEquals(nw.indoorAirMap.humidity, n.humidityVal);
        assertEquals(nw.runStatusMap.mediumStrainerLife, n.midScreenTime);
        assertEquals(nw.runStatusMap.carbonStrainerLife, n.carbonScreenTime);
        // the medium and high times take three bytes each: 0x01 0x38 0x80 is 80000
        byte[] payload = new byte[19];
        // The mid time sits in bytes 11 to 13 and the high time in bytes 14 to 16, most
        // significant byte first; every other byte of the 19 is zero.
        payload[11] = payload[14] = 0x01;
        payload[12] = payload[15] = 0x38;
        payload[13] = payload[16] = (byte) 0x80;
        MqttNewWindDevicesStatus large = MqttCmdUtil.parseNewWindDeviceStatus(payload);
        assertEquals(80000, large.midScreenTime);
        assertEquals(80000, large.highScreenTime);

        // Taking NW0030002 offline must yield a connectivity event with isConn false, and bringing
        // it back one with isConn true.
        assertFalse(after(() -> devices().setOnline("NW0030002", false), "conn dev-NW0030002", DeviceNetChangeEvent.class).isConn);
        assertTrue(after(() -> devices().setOnline("NW0030002", true), "conn dev-NW0030002", DeviceNetChangeEvent.class).isConn);

        // Lost: the expiry check passes, so the client connects again and subscribes again.
        mqtt().dropClient(login.clientID);
        // Cleared so only a status that arrives after the drop counts.
        heard.clear();
        waitFor("a status after reconnecting", () -> {
            if (heard.containsKey("dev-CY0010001")) return true;
            // An empty change still makes the device publish its status again, as this wait relies
            // on, so each poll gives a reconnected client a fresh message.
            devices().change("CY0010001", d -> { });
            return false;
        });

        // Lost with an expired token: the check fails, the token dialog shows, no reconnect.
        cloud().expireTokens();
        mqtt().dropClient(login.clientID);
        waitFor("the token dialog", MqttManagerTest::tokenDialogShown);
        heard.clear();
        // The claim is an absence, so the device is nudged for a fixed second and only then is the
        // map checked for a status.
        long until = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> {
            devices().change("CY0010001", d -> { });
            return System.currentTimeMillis() > until;
        });
        assertFalse(heard.containsKey("dev-CY0010001"));

        // the lost client can't disconnect; destroying still drops the manager
        MqttManager lost = MqttManager.getInstance();
        MqttManager.destroy();
        assertNotSame(lost, MqttManager.getInstance());
    }

    @Test
    public void aStatusRequestBeforeConnectingLeavesTheConnectFree() throws InterruptedException {
        mqtt();
        // Returns false because no client is connected yet.
        assertFalse(MqttManager.getInstance().sendStatusRequest("dev-CY0010001"));
        Thread.sleep(500); // the retry loop it started ends on the missing client
        logIn();
        launch(MainActivity.class, new Intent());
        waitFor("the connection", () -> MqttManager.getInstance().ensureConnected());
    }

    @Test
    public void connectRetriesUntilTheBrokerAnswers() throws Exception {
        int port;
        // Port 0 gets a free port; closing the socket leaves nothing listening there, so the app's
        // first connect fails.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = System.getProperty("newwindtools.mqtt");
        // The property points the app at that port; the old value is kept to restore in `finally`.
        System.setProperty("newwindtools.mqtt", "tcp://127.0.0.1:" + port);
        MqttBroker late = null;
        try {
            logIn();
            launch(MainActivity.class, new Intent());
            waitFor("the failed attempt's toast", () -> ShadowToast.showedToast("请求失败，请稍后重试"));
            // The broker starts on the same port only after the failure toast, so only a later
            // attempt can succeed.
            late = MqttBroker.start(port);
            waitFor("a later attempt to connect", () -> MqttManager.getInstance().ensureConnected());
        } finally {
            // The manager is destroyed before the broker stops and the property returns, so no
            // client tied to this port outlives the test.
            MqttManager.destroy();
            if (late != null) late.stop();
            // `System.setProperty` throws on a null value, so an unset property is cleared
            // instead.
            if (url == null) System.clearProperty("newwindtools.mqtt");
            else System.setProperty("newwindtools.mqtt", url);
        }
    }
}
