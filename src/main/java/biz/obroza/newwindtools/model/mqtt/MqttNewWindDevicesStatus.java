/*
 * Plain holder for a second status shape: mode and speed codes 1 to 3, four flags, and several
 * numeric readings and screen times. Unlike MqttDevicesStatus it is not Parcelable.
 */
package biz.obroza.newwindtools.model.mqtt;

public class MqttNewWindDevicesStatus {

    public static final int NEWWIND_MODE_CLEAN = 1;
    public static final int NEWWIND_MODE_AUTO = 2;
    public static final int NEWWIND_MODE_NEW = 3;

    public static final int NEWWIND_SPEED_LOW = 1;
    public static final int NEWWIND_SPEED_MID = 2;
    public static final int NEWWIND_SPEED_HIGH = 3;


    /**
     * The empty marker annotations enforce nothing, so mode and speed may hold any int, and an
     * unset field reads 0.
     */
    @NewWindMode
    public int mode;
    @NewWindSpeed
    public int speed;

    public boolean isOpen;
    public boolean isLocked;
    public boolean isUVOn;
    public boolean isKidLockOn;

    public short pm25Val;
    public short humidityVal;
    public short co2Val;
    public short temperatureVal;
    public int highScreenTime;
    public int midScreenTime;
    public short lowScreenTime;
    public short uvScreenTime;
    public short carbonScreenTime;


    public @interface NewWindMode{}

    public @interface NewWindSpeed{}



}
