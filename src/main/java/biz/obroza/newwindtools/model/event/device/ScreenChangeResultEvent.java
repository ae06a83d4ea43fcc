/*
 * Carries a deviceSn and a model string in public fields set at construction.
 */
package biz.obroza.newwindtools.model.event.device;

public class ScreenChangeResultEvent {
    public String deviceSn;
    public String model;

    public ScreenChangeResultEvent(String deviceSn, String model) {
        this.deviceSn = deviceSn;
        this.model = model;
    }
}
