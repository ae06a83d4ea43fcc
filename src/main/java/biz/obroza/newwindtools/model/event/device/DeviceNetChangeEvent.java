/*
 * Pairs a boolean isConn flag with a clientId string. Both are public and set at construction.
 */
package biz.obroza.newwindtools.model.event.device;

public class DeviceNetChangeEvent {
    public boolean isConn;
    public String clientId;

    public DeviceNetChangeEvent(boolean isConn, String clientId) {
        this.isConn = isConn;
        this.clientId = clientId;
    }
}
