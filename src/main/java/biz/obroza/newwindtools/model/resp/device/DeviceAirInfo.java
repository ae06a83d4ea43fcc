/*
 * Indoor air reading with CO2, humidity, PM2.5, temperature, publish time and a defeat string,
 * parcelable for passing between Android components, with a helper that grades the CO2 level.
 */
package biz.obroza.newwindtools.model.resp.device;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceAirInfo implements Parcelable{

    public int co2;//": 871,
    public int humidity;//": 54,
    public int pm25;//": 53,
    public String publishDate;//": "2016-07-21 17:14:06",
    public int temperature;//": 26
    public String defeat;

    public DeviceAirInfo() {
    }

    protected DeviceAirInfo(Parcel in) {
        co2 = in.readInt();
        humidity = in.readInt();
        pm25 = in.readInt();
        publishDate = in.readString();
        temperature = in.readInt();
        defeat = in.readString();
    }

    public static final Creator<DeviceAirInfo> CREATOR = new Creator<DeviceAirInfo>() {
        @Override
        public DeviceAirInfo createFromParcel(Parcel in) {
            return new DeviceAirInfo(in);
        }

        @Override
        public DeviceAirInfo[] newArray(int size) {
            return new DeviceAirInfo[size];
        }
    };

    /**
     * Grades co2 into three bands: below 1000 is comfortable, 1000 to 1499 is low oxygen, and 1500
     * or more is oxygen-deprived; for example 871 returns the first band.
     */
    public String getCo2Level() {
        if (co2 < 1000) {
            return "舒适";
        } else if (co2 < 1500) {
            return "氧气不足";
        } else {
            return "缺氧";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor field for field.
        dest.writeInt(co2);
        dest.writeInt(humidity);
        dest.writeInt(pm25);
        dest.writeString(publishDate);
        dest.writeInt(temperature);
        dest.writeString(defeat);
    }
}
