/*
 * Holds a device status snapshot: the isOpen, isLocked and isUVOn flags, mode, speed, leftTime and
 * pm25Val. It is Parcelable, so it can be passed between Android components. writeToParcel and the
 * Parcel constructor must handle the same seven fields in the same order, and CREATOR calls that
 * constructor to rebuild an instance.
 */
package biz.obroza.newwindtools.model.mqtt;

import android.os.Parcelable;

public class MqttDevicesStatus implements android.os.Parcelable {

    public static final int DEVICE_MODE_AUTO = 1;
    public static final int DEVICE_MODE_SLEEP = 2;
    public static final int DEVICE_MODE_HIGH = 3;
    public static final int DEVICE_MODE_KEEP = 4;


    @DeviceMode
    public int mode;
    public int speed;

    public boolean isOpen;
    public boolean isLocked;
    public boolean isUVOn;
    public short leftTime;
    public short pm25Val;

    @interface DeviceMode{}

    public MqttDevicesStatus() {
    }

    protected MqttDevicesStatus(android.os.Parcel in) {
        this.isOpen = in.readByte() != 0;
        // Only stored values 1, 3 and 2 are mapped. Any other value, including DEVICE_MODE_KEEP
        // (4), leaves mode at its default of 0.
        int savedMode = in.readInt();
        if (savedMode == 1){
            mode = DEVICE_MODE_AUTO;
        }else if (savedMode == 3){
            mode = DEVICE_MODE_HIGH;
        }else if (savedMode == 2){
            mode = DEVICE_MODE_SLEEP;
        }
        this.isLocked = in.readByte() != 0;
        // The shorts travel as ints, so any short value round-trips exactly: a pm25Val of 35 is
        // written as int 35 and read back as (short) 35.
        this.leftTime = (short) in.readInt();
        this.pm25Val = (short) in.readInt();
        this.isUVOn = in.readByte() != 0;
        this.speed = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeByte(this.isOpen ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mode);
        dest.writeByte(this.isLocked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.leftTime);
        dest.writeInt(this.pm25Val);
        dest.writeByte(this.isUVOn ? (byte) 1 : (byte) 0);
        dest.writeInt(this.speed);
    }

    public static final Parcelable.Creator<MqttDevicesStatus> CREATOR = new Parcelable.Creator<MqttDevicesStatus>() {
        @Override
        public MqttDevicesStatus createFromParcel(android.os.Parcel source) {
            return new MqttDevicesStatus(source);
        }

        @Override
        public MqttDevicesStatus[] newArray(int size) {
            return new MqttDevicesStatus[size];
        }
    };
}
