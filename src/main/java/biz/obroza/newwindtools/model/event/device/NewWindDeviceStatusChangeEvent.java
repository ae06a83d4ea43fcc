/*
 * Pairs an MqttNewWindDevicesStatus snapshot with a clientId string. Both are public fields that
 * are set by the constructor and can be changed later.
 */
package biz.obroza.newwindtools.model.event.device;

import biz.obroza.newwindtools.model.mqtt.MqttNewWindDevicesStatus;

public class NewWindDeviceStatusChangeEvent {
    public MqttNewWindDevicesStatus status;
    public String clientId;

    public NewWindDeviceStatusChangeEvent(MqttNewWindDevicesStatus status, String clientId) {
        this.status = status;
        this.clientId = clientId;
    }
}
