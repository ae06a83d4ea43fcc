/*
 * Receives MQTT client events and turns device messages into EventBus posts. Topics starting with
 * dev/up/conn/ become network change events. Topics starting with dev/up/sta/ become status
 * events, and the payload length picks the short or the 19-byte decoder in MqttCmdUtil. The device
 * id always comes from the last topic segment. A lost connection hands control back to
 * MqttManager, which checks with the server before reconnecting.
 */
package biz.obroza.newwindtools.mqtt3;

import biz.obroza.newwindtools.model.event.device.CycloneDeviceStatusChangeEvent;
import biz.obroza.newwindtools.model.event.device.DeviceNetChangeEvent;
import biz.obroza.newwindtools.model.event.device.NewWindDeviceStatusChangeEvent;
import biz.obroza.newwindtools.model.mqtt.MqttDevicesStatus;
import biz.obroza.newwindtools.model.mqtt.MqttNewWindDevicesStatus;

import com.lichfaker.common.utils.LogUtils;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;

public class MqttCallbackHandler implements MqttCallback {
    @Override
    public void connectionLost(Throwable cause) {
        LogUtils.e(cause.getMessage());

        // Reconnecting goes through the server check rather than straight into the retry loop.
        MqttManager.getInstance().fetchConfigAndConnect();
    }

    @Override
    public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) {

    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        try {
            LogUtils.d(topic + "====" + new String(message.getPayload()));
            // Takes the text after the last slash, so dev/up/sta/ab12 gives ab12; a topic with no
            // slash yields the whole topic.
            String deviceId = topic.substring(topic.lastIndexOf("/") + 1, topic.length());
            //处理两种Topic的消息
            if (topic.startsWith("dev/up/conn/")) {
                boolean isOnline = MqttCmdUtil.parseBoolResult(message.getPayload());
                EventBus.getDefault().post(new DeviceNetChangeEvent(isOnline, deviceId));

            } else if (topic.startsWith("dev/up/sta/")) {
                byte[] payload = message.getPayload();
                // A null or shorter-than-19-byte payload takes the short layout, which reads bytes
                // 0 to 4. A null or under-5-byte payload makes that decoder throw, the catch below
                // only logs it, and no event is posted.
                if (payload == null || payload.length < 19) {
                    MqttDevicesStatus deviceStatus = MqttCmdUtil.parseDeviceStatus(payload);
                    EventBus.getDefault().post(new CycloneDeviceStatusChangeEvent(deviceStatus, deviceId));
                } else {
                    //new wind
                    MqttNewWindDevicesStatus deviceStatus = MqttCmdUtil.parseNewWindDeviceStatus(payload);
                    EventBus.getDefault().post(new NewWindDeviceStatusChangeEvent(deviceStatus, deviceId));
                }



            }
        } catch (Exception ex) {
            LogUtils.e("" + ex.getMessage());
        }
    }
}
