/*
 * Event with no fields, so an instance carries meaning only through its type.
 */
package biz.obroza.newwindtools.model.event.device;

public class DeviceAddedEvent {
}
