// Stand-in for the purifiers themselves, which reach the app only through the MQTT broker. Every
// device of the cloud stand-in's data set that is online there gets its own Paho client under its
// mqttClientId <id>: it announces itself on dev/up/conn/<id> (one byte, 0x01 online, 0x00 offline,
// retained), answers a status request on dev/down/sta/<id> and applies each command byte on
// dev/down/control/<id>, publishing its status on dev/up/sta/<id> in the layouts the app parses
// (mqtt3/MqttCmdUtil: 5 bytes for the cyclone series, 19 for the new-wind series). A device's state
// is its record in CloudData, so the cloud's HTTP answers show the same state. Offline devices of
// the data set stay away and answer nothing.
package biz.obroza.newwindtools.standin;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class MqttDevices {

    private final String brokerUrl;
    private final CloudData data;
    private final Consumer<String> log;
    /** The connected devices' clients by SN. */
    private final Map<String, MqttClient> clients = new ConcurrentHashMap<>();

    private MqttDevices(String brokerUrl, CloudData data, Consumer<String> log) {
        this.brokerUrl = brokerUrl;
        this.data = data;
        this.log = log;
    }

    /**
     * Connects every device of the data set that is online there to the broker at this URL. What
     * the devices hear and do goes to log, when it is not null.
     */
    public static MqttDevices start(String brokerUrl, CloudData data, Consumer<String> log) {
        MqttDevices devices = new MqttDevices(brokerUrl, data, log);
        for (CloudDevice d : data.devices()) {
            if (d.connStatusMap != null && d.connStatusMap.connected) {
                devices.connect(d.sn);
            }
        }
        return devices;
    }

    /** Brings the device online (it connects and announces itself) or takes it offline (it says so and leaves). */
    public void setOnline(String sn, boolean online) {
        data.updateDevice(sn, d -> d.connStatusMap.connected = online);
        if (online) {
            connect(sn);
            return;
        }
        MqttClient client = clients.remove(sn);
        if (client != null) {
            try {
                client.publish("dev/up/conn/" + client.getClientId(), new byte[]{0x00}, 1, true);
                client.disconnect();
                client.close();
            } catch (MqttException e) {
                throw new IllegalStateException(e);
            }
            say(sn, "offline");
        }
    }

    /** Changes the device's record (a new reading, a worn strainer) and, when online, publishes its status. */
    public void change(String sn, Consumer<CloudDevice> change) {
        data.updateDevice(sn, change);
        MqttClient client = clients.get(sn);
        if (client != null) {
            publishStatus(client, sn);
        }
    }

    private void connect(String sn) {
        CloudDevice d = data.device(sn);
        try {
            MqttClient client = new MqttClient(brokerUrl, d.mqttClientId, new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            options.setCleanSession(true);
            client.connect(options);
            client.subscribe("dev/down/+/" + d.mqttClientId, 2,
                    (topic, message) -> onMessage(client, sn, topic, message.getPayload()));
            clients.put(sn, client);
            client.publish("dev/up/conn/" + d.mqttClientId, new byte[]{0x01}, 1, true);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
        say(sn, "online");
    }

    private void onMessage(MqttClient client, String sn, String topic, byte[] payload) {
        if (topic.startsWith("dev/down/control/")) {
            boolean[] applied = new boolean[1];
            data.updateDevice(sn, d -> applied[0] = payload.length == 1 && apply(d, payload[0]));
            say(sn, String.format("command 0x%02x", payload.length == 1 ? payload[0] : -1)
                    + (applied[0] ? " applied" : " ignored"));
            if (!applied[0]) {
                return;
            }
        } else if (topic.startsWith("dev/down/sta/")) {
            say(sn, "status request");
        } else {
            return;
        }
        publishStatus(client, sn);
    }

    /** Applies one command byte as the control bars send it; false for a byte this series does not take. */
    static boolean apply(CloudDevice d, byte command) {
        CloudDevice.RunStatus r = d.runStatusMap;
        boolean newWind = "003".equals(d.categoryCode);
        if (command == 0x01 || command == 0x02) {
            r.isRunning = command == 0x01;
        } else if (command == 0x09 || command == 0x0a) {
            r.uvRunning = command == 0x09;
        } else if (!newWind && command >= 0x03 && command <= 0x05) {
            // sleep, auto, strong: run models 0, 1, 2
            r.model = command - 0x03;
        } else if (newWind && command >= 0x0e && command <= 0x10) {
            // purify, auto, fresh air: run models 1, 2, 3
            r.model = command - 0x0d;
        } else if (newWind && command >= 0x11 && command <= 0x13) {
            r.windSpeed = command - 0x10;
        } else if (newWind && (command == 0x1a || command == 0x1b)) {
            r.childLock = command == 0x1a;
        } else {
            return false;
        }
        return true;
    }

    private void publishStatus(MqttClient client, String sn) {
        CloudDevice d = data.device(sn);
        try {
            client.publish("dev/up/sta/" + d.mqttClientId, status(d), 1, false);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
        say(sn, "status sent: " + describe(d));
    }

    /** The status payload in the layout MqttCmdUtil parses for the device's series. */
    static byte[] status(CloudDevice d) {
        CloudDevice.RunStatus r = d.runStatusMap;
        CloudDevice.IndoorAir air = d.indoorAirMap == null ? new CloudDevice.IndoorAir() : d.indoorAirMap;
        int byte0 = (r.isRunning ? 1 : 0) | (r.windSpeed & 0x03) << 1 | (r.isLock ? 1 : 0) << 3
                | (r.uvRunning ? 1 : 0) << 4;
        if (!"003".equals(d.categoryCode)) {
            // mode bits: 0 sleep, 1 auto, 2 strong (run models 0, 1, 2)
            byte[] p = new byte[5];
            p[0] = (byte) (byte0 | (r.model & 0x03) << 5);
            put(p, 1, 2, r.filterRemainderLife);
            put(p, 3, 2, air.pm25);
            return p;
        }
        // mode bits: 0 purify, 1 auto, 2 fresh air (run models 1, 2, 3)
        byte[] p = new byte[19];
        p[0] = (byte) (byte0 | Math.max(r.model - 1, 0) << 5 | (r.childLock ? 1 : 0) << 7);
        put(p, 1, 2, r.lowerStrainerLife);
        put(p, 3, 2, air.pm25);
        put(p, 5, 2, r.uvLife);
        put(p, 7, 2, air.co2);
        put(p, 9, 1, air.temperature);
        put(p, 10, 1, air.humidity);
        put(p, 11, 3, r.mediumStrainerLife);
        put(p, 14, 3, r.higherStrainerLife);
        put(p, 17, 2, r.carbonStrainerLife);
        return p;
    }

    /** Big-endian, as MqttCmdUtil reads it. */
    private static void put(byte[] p, int at, int length, int value) {
        for (int i = length - 1; i >= 0; i--) {
            p[at + i] = (byte) value;
            value >>= 8;
        }
    }

    private static String describe(CloudDevice d) {
        CloudDevice.RunStatus r = d.runStatusMap;
        return (r.isRunning ? "on" : "off") + ", model " + r.model + ", speed " + r.windSpeed
                + ", UV " + (r.uvRunning ? "on" : "off")
                + ("003".equals(d.categoryCode) ? ", kid lock " + (r.childLock ? "on" : "off") : "")
                + ", PM2.5 " + (d.indoorAirMap == null ? "-" : d.indoorAirMap.pm25);
    }

    private void say(String sn, String what) {
        if (log != null) {
            log.accept("   [device " + sn + "] " + what);
        }
    }
}
