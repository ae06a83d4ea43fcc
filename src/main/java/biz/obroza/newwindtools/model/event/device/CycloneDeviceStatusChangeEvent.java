/*
 * Pairs an MqttDevicesStatus snapshot with a clientId string. Both are public fields set by the
 * constructor and can be changed later.
 */
package biz.obroza.newwindtools.model.event.device;

import biz.obroza.newwindtools.model.mqtt.MqttDevicesStatus;

public class CycloneDeviceStatusChangeEvent {
    public MqttDevicesStatus status;
    public String clientId;

    public CycloneDeviceStatusChangeEvent(MqttDevicesStatus status, String clientId) {
        this.status = status;
        this.clientId = clientId;
    }
}
