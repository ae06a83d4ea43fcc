package biz.obroza.newwindtools.mqtt3;

import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.model.resp.RespBase;
import biz.obroza.newwindtools.utils.ErrorUtils;

import com.lichfaker.common.utils.e;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.paho.client.mqttv3.h;
import org.eclipse.paho.client.mqttv3.l;
import org.eclipse.paho.client.mqttv3.n;
import org.eclipse.paho.client.mqttv3.o;

import rx.c_2;
import rx.j;

/**
 * 建立，发布
 *
 */
public class MqttManager {
    /**
     * Lazily created singleton; destroy() clears it, so the next getInstance() builds a fresh
     * manager.
     */
    private static MqttManager instance = null;
    private boolean cleanSession = true;
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    private j pingSubscription;
    j connectSubscription;
    /**
     * Reading ".a(cleanSession)" below, the flag defaults to true.
     */
    private h callback = new MqttCallbackHandler();
    private l connectOptions;

    private org.eclipse.paho.client.mqttv3.j mqttClient;

    private MqttManager() {
    }

    public static MqttManager getInstance() {
        if (instance == null) {
            instance = new MqttManager();
        }
        return instance;
    }

    public static void destroy() {
        try {
            if (instance != null) {
                instance.disconnect();
                instance = null;
            }
        } catch (Exception e) {

        }
    }

    public void connect(String brokerUrl, String userName, String password, String clientId) {
        String tmpDir = System.getProperty("java.io.tmpdir");
        // Persistence files go to the JVM temp directory.
        org.eclipse.paho.client.mqttv3.b.b_2 persistence = new org.eclipse.paho.client.mqttv3.b.b_2(tmpDir);
        try {
            //客户端配置和连接
            connectOptions = new l();
            connectOptions.a(4);
            connectOptions.a(cleanSession); // default is true
            if (password != null) {
                connectOptions.a(password.toCharArray());
            }
            if (userName != null) {
                connectOptions.a(userName);
            }
            mqttClient = new org.eclipse.paho.client.mqttv3.j(brokerUrl, clientId, persistence);
            mqttClient.a(callback);

            // No connect attempt happens here; the retry loop in scheduleReconnect does it.
            scheduleReconnect();
        } catch (n ex) {
            e.a(ex.getMessage());
        }
    }

    public boolean sendStatusRequest(String deviceKey) {
        // A status request is an empty payload sent at QoS 1 to dev/down/sta/<deviceKey>.
        return publish("dev/down/sta/" + deviceKey, 1, new byte[0]);
    }

    public boolean publish(String topic, int qos, byte[] payload) {
        boolean ret = false;
        // When not connected this returns false at once and only starts a reconnect, so the
        // message is not queued.
        if (ensureConnected()) {
            e.b("Publishing to topic \"" + topic + "\" qos " + qos);
            o message = new o(payload);
            message.b(qos);
            try {
                mqttClient.a(topic).a(message);
                ret = true;
            } catch (n ex) {
                e.a(ex);
            }
        }

        return ret;
    }

    public void fetchConfigAndConnect() {
        // Drops any earlier fetch so repeated calls don't stack callbacks.
        ServerApi.unsubscribeQuietly(connectSubscription);
        connectSubscription = ServerApi.fetchConfig().a(new rx.c.b_2<RespBase>() {
            @Override
            public void call(RespBase respBase) {
                // Only code 0 proceeds to connect; a fetch failure is silently dropped.
                if (respBase.code == 0) {
                    MqttManager.this.ensureConnected();
                } else {
                    ErrorUtils.showError(respBase.msg, respBase.code);
                }
            }
        }, new rx.c.b_2<Throwable>() {
            @Override
            public void call(Throwable throwable) {

            }
        });

    }

    public boolean ensureConnected() {
        boolean ret = false;
        if (mqttClient == null || !mqttClient.c()) {
            try {
                connected.set(false);
                getInstance().scheduleReconnect();
            } catch (Throwable t) {
                e.a(t);
            }
        } else {
            ret = true;
        }
        return ret;
    }

    public void scheduleReconnect() {
        // The connecting flag keeps a single retry loop alive; it is reset only after a successful
        // connect, so a loop that keeps failing blocks new ones.
        if (connecting.compareAndSet(false, true)) {
            // retry the connection with a growing delay until it succeeds
            pingSubscription = c_2
                    .a(0L, 1L, TimeUnit.SECONDS)
                    .b(rx.g.a_2.b())
                    .a(rx.g.a_2.b())
                    .b(new rx.c.e<Long, c_2<?>>() {
                        @Override
                        public c_2<?> call(Long v) {
                            return c_2.a((Object) null).a(v.intValue() * 3, TimeUnit.SECONDS);
                        }
                    })
                    .a(new rx.c.b_2<Object>() {
                        @Override
                        public void call(Object nothing) {
                            try {
                                mqttClient.a(connectOptions);
                                // Stops the timer once connected so no further connect attempts
                                // fire.
                                ServerApi.unsubscribeQuietly(pingSubscription);
                                connected.set(true);
                                connecting.set(false);
                                e.b("Mqtt Connect");
                            } catch (n e) {
                                ErrorUtils.showError(e);
                            }
                        }
                    }, new rx.c.b_2<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                        }
                    });
        }
    }

    public void disconnect() throws n {
        // The client call is skipped unless a connect has succeeded; subscriptions are cancelled
        // either way.
        if (connected.get()) {
            mqttClient.a();
        }
        ServerApi.unsubscribeQuietly(pingSubscription);
        ServerApi.unsubscribeQuietly(connectSubscription);
    }
}
