/*
 * Holds a single process-wide MQTT client. connect() builds the options and client, then leaves
 * the actual connecting to a background retry loop started by scheduleReconnect(). publish() and
 * sendStatusRequest() send only when the client reports connected; otherwise ensureConnected()
 * starts the loop and they return false at once. After a lost connection, the callback handler
 * calls fetchConfigAndConnect(), which checks with the server before reconnecting. The loop uses
 * the client and options that connect() stores, so connect() has to run before sending or
 * reconnecting can succeed.
 */
package biz.obroza.newwindtools.mqtt3;

import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.model.resp.RespBase;
import biz.obroza.newwindtools.utils.ErrorUtils;

import com.lichfaker.common.utils.LogUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import rx.Observable;
import rx.Subscription;

/**
 * 建立，发布
 *
 */
public class MqttManager {
    private static MqttManager instance = null;
    /**
     * Nothing in this class changes it, so every connect asks for a clean session.
     */
    private boolean cleanSession = true;
    /**
     * Set true only after both connect and subscribe succeed, and cleared by ensureConnected();
     * disconnect() reads it to choose a normal or a forced close.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Kept so the retry loop and the server check can be cancelled by a successful connect, a new
     * check, or disconnect().
     */
    private Subscription reconnectSubscription;
    Subscription connectSubscription;
    /**
     * Reading ".setCleanSession(cleanSession)" below, the flag defaults to true.
     */
    private MqttCallback callback = new MqttCallbackHandler();
    private MqttConnectOptions connectOptions;

    private org.eclipse.paho.client.mqttv3.MqttClient mqttClient;

    private MqttManager() {
    }

    /**
     * Creates the instance lazily; after destroy() clears it, the next call builds a manager with
     * no client.
     */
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
            // A failed disconnect is logged and still drops the manager (its subscriptions were
            // cancelled first), so the next getInstance() starts fresh.
            LogUtils.e(e);
            instance = null;
        }
    }

    public void connect(String brokerUrl, String userName, String password, String clientId) {
        // Client persistence files go under the JVM temp directory.
        String tmpDir = System.getProperty("java.io.tmpdir");
        org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence persistence = new org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence(tmpDir);
        try {
            //客户端配置和连接
            connectOptions = new MqttConnectOptions();
            connectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            connectOptions.setCleanSession(cleanSession); // default is true
            if (password != null) {
                connectOptions.setPassword(password.toCharArray());
            }
            if (userName != null) {
                connectOptions.setUserName(userName);
            }
            // Creating the client does not connect it; the callback is set first, and
            // scheduleReconnect() performs the connect in the background.
            mqttClient = new org.eclipse.paho.client.mqttv3.MqttClient(brokerUrl, clientId, persistence);
            mqttClient.setCallback(callback);

            scheduleReconnect();
        } catch (MqttException ex) {
            // When building the client fails, the error is only logged and no retry loop starts;
            // the stored options have already been replaced by then.
            LogUtils.e(ex.getMessage());
        }
    }

    public boolean sendStatusRequest(String deviceKey) {
        // Sends an empty payload at QoS 1 to dev/down/sta/<deviceKey>, e.g. dev/down/sta/ab12, and
        // returns false when not connected.
        return publish("dev/down/sta/" + deviceKey, 1, new byte[0]);
    }

    public boolean publish(String topic, int qos, byte[] payload) {
        boolean ret = false;
        // Does not wait for a connection: if none exists, the message is dropped and false is
        // returned, with at most a reconnect started.
        if (ensureConnected()) {
            LogUtils.d("Publishing to topic \"" + topic + "\" qos " + qos);
            MqttMessage message = new MqttMessage(payload);
            message.setQos(qos);
            try {
                // True means the client took the message without throwing; a publish exception is
                // logged and yields false.
                mqttClient.getTopic(topic).publish(message);
                ret = true;
            } catch (MqttException ex) {
                LogUtils.e(ex);
            }
        }

        return ret;
    }

    public void fetchConfigAndConnect() {
        // Cancels an earlier server check still in flight before starting a new one.
        ServerApi.unsubscribeQuietly(connectSubscription);
        connectSubscription = ServerApi.checkExpire().subscribe(new rx.functions.Action1<RespBase>() {
            @Override
            public void call(RespBase respBase) {
                // Only code 0 proceeds to connect; a fetch failure reconnects anyway, and the retry
                // loop reports each failed attempt.
                if (respBase.code == 0) {
                    MqttManager.this.ensureConnected();
                } else {
                    // A non-zero code only reports the error; no reconnect is started from this
                    // path.
                    ErrorUtils.showError(respBase.msg, respBase.code);
                }
            }
        }, new rx.functions.Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                MqttManager.this.ensureConnected();
            }
        });

    }

    public boolean ensureConnected() {
        boolean ret = false;
        // Returns true only for an existing, connected client. Otherwise it marks the manager
        // disconnected, starts the retry loop (a no-op if one already runs) and returns false at
        // once.
        if (mqttClient == null || !mqttClient.isConnected()) {
            try {
                connected.set(false);
                getInstance().scheduleReconnect();
            } catch (Throwable t) {
                LogUtils.e(t);
            }
        } else {
            ret = true;
        }
        return ret;
    }

    public void scheduleReconnect() {
        // The connecting flag keeps a single retry loop alive; it is reset after a successful
        // connect or when the loop ends on an error, so a loop that keeps failing blocks new ones.
        if (connecting.compareAndSet(false, true)) {
            // retry the connection with a growing delay until it succeeds
            reconnectSubscription = Observable
                    .interval(0L, 1L, TimeUnit.SECONDS)
                    .subscribeOn(rx.schedulers.Schedulers.newThread())
                    .observeOn(rx.schedulers.Schedulers.newThread())
                    .flatMap(new rx.functions.Func1<Long, Observable<?>>() {
                        @Override
                        public Observable<?> call(Long v) {
                            // Tick v is emitted at v seconds and then delayed 3v seconds, so
                            // attempts fall at 0, 4, 8, 12 s and so on.
                            return Observable.just(null).delay(v.intValue() * 3, TimeUnit.SECONDS);
                        }
                    })
                    .subscribe(new rx.functions.Action1<Object>() {
                        @Override
                        public void call(Object nothing) {
                            try {
                                // Connect must precede subscribe; dev/up/# at QoS 1 covers both
                                // the conn and sta topics the handler parses. The loop is
                                // cancelled and the flags updated only after both succeed.
                                mqttClient.connect(connectOptions);
                                mqttClient.subscribe("dev/up/#", 1);
                                ServerApi.unsubscribeQuietly(reconnectSubscription);
                                connected.set(true);
                                connecting.set(false);
                                LogUtils.d("Mqtt Connect");
                            } catch (MqttException e) {
                                // A failed attempt is reported and the loop carries on to the next
                                // tick.
                                ErrorUtils.showError(e);
                            }
                        }
                    }, new rx.functions.Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Runs when the stream itself errors; clearing the flag lets a later
                            // ensureConnected() start a new loop.
                            connecting.set(false);
                        }
                    });
        }
    }

    public void disconnect() throws MqttException {
        // Subscriptions are cancelled first. A client whose connect is still in flight is stopped
        // too: left alone it would connect afterwards and hold the client id.
        ServerApi.unsubscribeQuietly(reconnectSubscription);
        ServerApi.unsubscribeQuietly(connectSubscription);
        // A client that completed a connect is closed normally. Any other existing client is
        // closed at once, with zero quiesce and disconnect timeouts and no DISCONNECT packet sent.
        if (connected.get()) {
            mqttClient.disconnect();
        } else if (mqttClient != null) {
            mqttClient.disconnectForcibly(0, 0, false);
        }
    }
}
