/*
 * Holds one city's air-quality reading and lets Android pass it between components in a Parcel.
 * The Parcel constructor reads the fields in exactly the order writeToParcel writes them. CREATOR
 * is the hook the Parcelable contract uses to rebuild single instances and arrays.
 */
package biz.obroza.newwindtools.model.resp.device;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Desc. 城市空气
 */
public class CityInfo implements Parcelable{

    public int o3;//": 73,
    public double lng;//": 118.498,
    public String cityCode;//": "370800",
    public int rankDesc;//": 327,
    public int pm10;//": 157,
    public String publishDate;//": "2016-08-10 16:16:18",
    public int rankAsc;//": 337,
    public float co;//": 1.322,
    public String picCode;//": "QN1603",
    public String quality;//": "重度污染",
    public int no2;//": 41,
    public int total;//": 338,
    public int pm25;//": 74,
    public String cityName;//": "济宁",
    public String province;//": "山东",
    public String usQuality;//": "Very Unhealthy",
    public int so2;//": 9,
    public String last_update;//": 1470817685,
    public int aqi;//": 191,
    public String temperature;//": "25℃",
    public String text;//": "阴",
    public int usAqi;//": 191,
    public double lat;//": 35.414

    public CityInfo() {
    }


    /**
     * Each read must match writeToParcel in order and type; adding or reordering a field on one
     * side only shifts every later read, and reading co with readInt instead of readFloat would
     * misread its slot.
     */
    protected CityInfo(Parcel in) {
        o3 = in.readInt();
        lng = in.readDouble();
        cityCode = in.readString();
        rankDesc = in.readInt();
        pm10 = in.readInt();
        publishDate = in.readString();
        rankAsc = in.readInt();
        co = in.readFloat();
        picCode = in.readString();
        quality = in.readString();
        no2 = in.readInt();
        total = in.readInt();
        pm25 = in.readInt();
        cityName = in.readString();
        province = in.readString();
        usQuality = in.readString();
        so2 = in.readInt();
        last_update = in.readString();
        aqi = in.readInt();
        temperature = in.readString();
        text = in.readString();
        usAqi = in.readInt();
        lat = in.readDouble();
    }

    /**
     * Android requires this static CREATOR; newArray returns an array of the requested size whose
     * entries are all null.
     */
    public static final Creator<CityInfo> CREATOR = new Creator<CityInfo>() {
        @Override
        public CityInfo createFromParcel(Parcel in) {
            return new CityInfo(in);
        }

        @Override
        public CityInfo[] newArray(int size) {
            return new CityInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order defines the layout that the Parcel constructor reads back: 23 fields,
        // with doubles for lng and lat, a float for co, and ints or strings for the rest.
        dest.writeInt(o3);
        dest.writeDouble(lng);
        dest.writeString(cityCode);
        dest.writeInt(rankDesc);
        dest.writeInt(pm10);
        dest.writeString(publishDate);
        dest.writeInt(rankAsc);
        dest.writeFloat(co);
        dest.writeString(picCode);
        dest.writeString(quality);
        dest.writeInt(no2);
        dest.writeInt(total);
        dest.writeInt(pm25);
        dest.writeString(cityName);
        dest.writeString(province);
        dest.writeString(usQuality);
        dest.writeInt(so2);
        dest.writeString(last_update);
        dest.writeInt(aqi);
        dest.writeString(temperature);
        dest.writeString(text);
        dest.writeInt(usAqi);
        dest.writeDouble(lat);
    }
}
