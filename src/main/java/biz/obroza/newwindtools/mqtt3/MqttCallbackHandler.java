package biz.obroza.newwindtools.mqtt3;

import biz.obroza.newwindtools.model.event.device.CycloneDeviceStatusChangeEvent;
import biz.obroza.newwindtools.model.event.device.DeviceNetChangeEvent;
import biz.obroza.newwindtools.model.event.device.NewWindDeviceStatusChangeEvent;
import biz.obroza.newwindtools.model.mqtt.MqttDevicesStatus;
import biz.obroza.newwindtools.model.mqtt.MqttNewWindDevicesStatus;

import com.lichfaker.common.utils.e;

import org.eclipse.paho.client.mqttv3.h;
import org.eclipse.paho.client.mqttv3.o;
import org.greenrobot.eventbus.c;

/**
 * Turns incoming topics into EventBus events; the device id is the last topic segment.
 */
public class MqttCallbackHandler implements h {
    @Override
    public void connectionLost(Throwable cause) {
        e.a(cause.getMessage());

        // A lost connection triggers a config fetch before reconnecting.
        MqttManager.getInstance().fetchConfigAndConnect();
    }

    @Override
    public void deliveryComplete(org.eclipse.paho.client.mqttv3.e token) {

    }

    @Override
    public void messageArrived(String topic, o message) {
        try {
            e.b(topic + "====" + new String(message.a()));
            // "dev/up/sta/abc" gives "abc"; a topic with no '/' yields the whole topic.
            String deviceId = topic.substring(topic.lastIndexOf("/") + 1, topic.length());
            //处理两种Topic的消息
            if (topic.startsWith("dev/up/conn/")) {
                boolean isOnline = MqttCmdUtil.parseBoolResult(message.a());
                DeviceNetChangeEvent deviceNetChangeEvent = new DeviceNetChangeEvent(isOnline, deviceId);
                c.a().c(deviceNetChangeEvent);

            } else if (topic.startsWith("dev/up/sta/")) {
                byte[] payload = message.a();
                // Payloads shorter than 19 bytes use the cyclone layout, and 19 or more use the
                // new wind layout; parse errors end in the catch below, and no event is posted.
                if (payload == null || payload.length < 19) {
                    MqttDevicesStatus deviceStatus = MqttCmdUtil.parseDeviceStatus(payload);
                    CycloneDeviceStatusChangeEvent changEvent = new CycloneDeviceStatusChangeEvent(deviceStatus, deviceId);
                    c.a().c(changEvent);
                } else {
                    //new wind
                    MqttNewWindDevicesStatus deviceStatus = MqttCmdUtil.parseNewWindDeviceStatus(payload);
                    NewWindDeviceStatusChangeEvent changeEvent = new NewWindDeviceStatusChangeEvent(deviceStatus, deviceId);
                    c.a().c(changeEvent);
                }



            }
        } catch (Exception ex) {
            e.a("" + ex.getMessage());
        }
    }
}
