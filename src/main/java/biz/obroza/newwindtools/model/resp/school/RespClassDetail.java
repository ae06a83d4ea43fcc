/*
 * Parcelable response carrying a class's service start and end text plus its device list, so the
 * detail can be handed between Android components.
 */
package biz.obroza.newwindtools.model.resp.school;

import android.os.Parcel;
import android.os.Parcelable;

import biz.obroza.newwindtools.model.resp.device.DeviceInfo;

import java.util.ArrayList;

public class RespClassDetail implements Parcelable {

    public String serviceStartStr;
    public String serviceEndStr;
    public ArrayList<DeviceInfo> devices;

    public RespClassDetail() {
    }

    /**
     * Fields are read back in exactly the order writeToParcel writes them; reordering one side
     * without the other shifts every later field.
     */
    protected RespClassDetail(Parcel in) {
        this.serviceStartStr = in.readString();
        this.serviceEndStr = in.readString();
        this.devices = in.createTypedArrayList(DeviceInfo.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serviceStartStr);
        dest.writeString(this.serviceEndStr);
        // Each device is written by its own writeToParcel and rebuilt through DeviceInfo.CREATOR;
        // a null list is read back as null.
        dest.writeTypedList(this.devices);
    }

    public static final Parcelable.Creator<RespClassDetail> CREATOR = new Parcelable.Creator<RespClassDetail>() {
        @Override
        public RespClassDetail createFromParcel(Parcel source) {
            return new RespClassDetail(source);
        }

        @Override
        public RespClassDetail[] newArray(int size) {
            return new RespClassDetail[size];
        }
    };
}
