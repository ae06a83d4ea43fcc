/*
 * Carries a single deviceSn string in a public field set by the constructor.
 */
package biz.obroza.newwindtools.model.event.device;

public class DeviceCheckScanEvent {
    public String deviceSn;

    public DeviceCheckScanEvent(String deviceSn) {
        this.deviceSn = deviceSn;
    }
}
