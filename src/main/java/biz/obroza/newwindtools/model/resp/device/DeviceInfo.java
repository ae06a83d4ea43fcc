/*
 * Holds one air-purifier device record, made of flat identity fields plus nested holders for
 * connection state, run state, class service data, filters and indoor and outdoor air, and passes
 * it between Android components as a Parcelable. Two update methods copy incoming MQTT status
 * messages into the nested run-state and indoor-air objects, creating them when they are null, and
 * mark the device as connected. Each class writes its fields and reads them back in one fixed
 * order, and an outer object nests its inner objects through their own CREATOR or class loader.
 * Equality and hashing depend only on the serial number.
 */
package biz.obroza.newwindtools.model.resp.device;

import android.os.Parcel;
import android.os.Parcelable;

import biz.obroza.newwindtools.model.mqtt.MqttDevicesStatus;
import biz.obroza.newwindtools.model.mqtt.MqttNewWindDevicesStatus;

import java.util.ArrayList;

/**
 * Fields are public and mutable, and the nested holders may be null, so isConnected, isLocked and
 * getFilterRemainderLife return false or 0 in that case, while the update methods create the
 * missing holder before writing to it.
 */
public class DeviceInfo implements Parcelable {

    public String deviceId;
    public String nickName;
    public String sn;
    public String schoolId;
    public String classId;
    public String areaId;
    public String categoryCode;
    public String modelCode;
    public boolean isMock;
    public int isManager;
    public String areaName;
    public DeviceAirInfo indoorAirMap;
    public CityInfo outdoorAirMap;

    public int cleanedAir;
    public int isAlert;
    /**
     * 设备服务类型
     */
    public int serviceType;
    public ConnStatusMapBean connStatusMap;
    public RunStatusMapBean runStatusMap;
    public ClassServiceMapBean classServiceMap;
    /**
     * Written with writeTypedList and rebuilt with StrainersBean.CREATOR, so every element must be
     * a StrainersBean.
     */
    public ArrayList<StrainersBean> strainers;
    /**
     * Declared last but serialized second, right after deviceId; its place in the parcel comes
     * from the read and write order, not from this declaration.
     */
    public String mqttClientId;

    public DeviceInfo() {

    }

    /**
     * Reads in exactly the order writeToParcel writes, because a Parcel carries no field names;
     * for example, swapping the classId and schoolId reads here alone would silently exchange the
     * two values after a round trip.
     */
    protected DeviceInfo(Parcel in) {
        deviceId = in.readString();
        mqttClientId = in.readString();
        nickName = in.readString();
        sn = in.readString();
        classId = in.readString();
        schoolId = in.readString();
        areaId = in.readString();
        categoryCode = in.readString();
        modelCode = in.readString();
        serviceType = in.readInt();
        // The boolean travels as one byte written as 1 or 0, and any nonzero byte reads back as
        // true.
        isMock = in.readByte() != 0;
        isManager = in.readInt();
        areaName = in.readString();
        cleanedAir = in.readInt();
        isAlert = in.readInt();
        // A null holder written by writeParcelable reads back as null, so these fields keep their
        // nullability across the round trip.
        classServiceMap = in.readParcelable(ClassServiceMapBean.class.getClassLoader());
        indoorAirMap = in.readParcelable(DeviceAirInfo.class.getClassLoader());
        outdoorAirMap = in.readParcelable(CityInfo.class.getClassLoader());
        connStatusMap = in.readParcelable(ConnStatusMapBean.class.getClassLoader());
        // A null list written by writeTypedList comes back as null, not as an empty list.
        strainers = in.createTypedArrayList(StrainersBean.CREATOR);
        runStatusMap = in.readParcelable(RunStatusMapBean.class.getClassLoader());
    }

    /**
     * Used by the Android Parcelable framework to rebuild instances, including arrays of them.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    public String getMqttClientId() {
        return mqttClientId;
    }

    /**
     * The indoor-air update writes only pm25, so other indoor readings keep their earlier values.
     * Receiving any status counts as proof the device is online.
     */
    public void updateFromDevicesStatus(MqttDevicesStatus status) {
        if (runStatusMap == null) {
            runStatusMap = new RunStatusMapBean();
        }
        runStatusMap.isLock = status.isLocked;
        runStatusMap.isRunning = status.isOpen;
        // 模式映射：2→睡眠，1→自动，3→强劲
        if (status.mode == 2) {
            runStatusMap.model = RunStatusMapBean.RUN_STATUS_MODEL_SLEEP;
        } else if (status.mode == 1) {
            runStatusMap.model = RunStatusMapBean.RUN_STATUS_MODEL_AUTO;
        } else if (status.mode == 3) {
            runStatusMap.model = RunStatusMapBean.RUN_STATUS_MODEL_POWER;
        }
        // Speed and remaining filter life are copied as raw values, with no level translation.
        runStatusMap.windSpeed = status.speed;
        runStatusMap.filterRemainderLife = status.leftTime;
        runStatusMap.uvRunning = status.isUVOn;
        // 设备在线
        setConnected(true);

        //设置室内环境信息
        if (indoorAirMap == null) {
            indoorAirMap = new DeviceAirInfo();
        }
        indoorAirMap.pm25 = status.pm25Val;
    }

    /**
     * Same pattern as updateFromDevicesStatus, but for the new-wind message. It maps mode 1, 2 and
     * 3 to AUTO, POWER and NEW_WIND and translates speed constants into RunStatusMapBean levels.
     * It also copies each filter and UV life and four indoor readings. An unmatched mode or speed
     * leaves the stored value unchanged.
     */
    public void updateFromNewWindStatus(MqttNewWindDevicesStatus status) {
        if (runStatusMap == null) {
            runStatusMap = new RunStatusMapBean();
        }
        runStatusMap.isLock = status.isLocked;
        runStatusMap.isRunning = status.isOpen;
        // 模式：(1自2强3新风)
        if (status.mode == 1) {
            runStatusMap.model = RunStatusMapBean.RUN_STATUS_MODEL_AUTO;
        } else if (status.mode == 2) {
            runStatusMap.model = RunStatusMapBean.RUN_STATUS_MODEL_POWER;
        } else if (status.mode == 3) {
            runStatusMap.model = RunStatusMapBean.RUN_STATUS_MODEL_NEW_WIND;
        }
        // For example, a status speed equal to NEWWIND_SPEED_HIGH stores 3 in windSpeed, while an
        // unknown speed keeps the earlier windSpeed.
        if (status.speed == MqttNewWindDevicesStatus.NEWWIND_SPEED_LOW) {
            runStatusMap.windSpeed = RunStatusMapBean.WIND_SPEED_LEVEL_LOW;
        } else if (status.speed == MqttNewWindDevicesStatus.NEWWIND_SPEED_MID) {
            runStatusMap.windSpeed = RunStatusMapBean.WIND_SPEED_LEVEL_MID;
        } else if (status.speed == MqttNewWindDevicesStatus.NEWWIND_SPEED_HIGH) {
            runStatusMap.windSpeed = RunStatusMapBean.WIND_SPEED_LEVEL_HIGH;
        }
        runStatusMap.childLock = status.isKidLockOn;
        runStatusMap.higherStrainerLife = status.highScreenTime;
        runStatusMap.mediumStrainerLife = status.midScreenTime;
        runStatusMap.lowerStrainerLife = status.lowScreenTime;
        runStatusMap.carbonStrainerLife = status.carbonScreenTime;
        runStatusMap.isLock = status.isLocked;
        runStatusMap.uvLife = status.uvScreenTime;
        runStatusMap.uvRunning = status.isUVOn;
        // 设备在线
        setConnected(true);

        //设置室内环境信息
        if (indoorAirMap == null) {
            indoorAirMap = new DeviceAirInfo();
        }
        indoorAirMap.pm25 = status.pm25Val;
        indoorAirMap.co2 = status.co2Val;
        indoorAirMap.humidity = status.humidityVal;
        indoorAirMap.temperature = status.temperatureVal;

    }

    /**
     * Creates the connection holder on first use, so this works on a freshly constructed instance;
     * isConnected reads the same flag.
     */
    public void setConnected(boolean connected) {
        if (connStatusMap == null) {
            connStatusMap = new ConnStatusMapBean();
        }
        connStatusMap.connected = connected;
    }

    /**
     * 服务类型是否为 2
     *
     * @see #serviceType
     */
    public boolean isServiceTypeTwo() {
        return serviceType == 2;
    }

    /**
     * 是否为分类代码 001、型号代码 002 的设备
     */
    public boolean isCycloneModel() {
        // Calling equals on the literal keeps the check false, rather than throwing, when
        // categoryCode or modelCode is null.
        return "001".equals(categoryCode)
                && "002".equals(modelCode);
    }

    /**
     * 分类代码是否为 003
     */
    public boolean isNewWindCategory() {
        // Returns false, rather than throwing, when categoryCode is null.
        return "003".equals(categoryCode);
    }



    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    public int getFilterRemainderLife() {
        // Reports 0 when no run state has been received or parceled.
        return runStatusMap == null ? 0 : runStatusMap.filterRemainderLife;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the serial number only, so devices with differing other fields can still be
        // equal. An instance with a null sn equals only itself.
        if (o instanceof DeviceInfo) {
            DeviceInfo other = (DeviceInfo) o;
            return o == this || sn != null && sn.equals(other.sn);
        }
        return false;
    }

    public boolean isConnected() {
        return connStatusMap == null ? false : connStatusMap.connected;
    }

    public boolean isLocked() {
        return runStatusMap == null ? false : runStatusMap.isLock;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only sn, and a null sn hashes to 0. Two records with the same
        // sn count as one key, so a HashSet keeps only the first one added.
        return sn == null ? 0 : sn.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(mqttClientId);
        dest.writeString(nickName);
        dest.writeString(sn);
        dest.writeString(classId);
        dest.writeString(schoolId);
        dest.writeString(areaId);
        dest.writeString(categoryCode);
        dest.writeString(modelCode);
        dest.writeInt(serviceType);
        dest.writeByte((byte) (isMock ? 1 : 0));
        dest.writeInt(isManager);
        dest.writeString(areaName);
        dest.writeInt(cleanedAir);
        dest.writeInt(isAlert);
        // Each nested holder may be null, and writeParcelable records that so the reader restores
        // null.
        dest.writeParcelable(classServiceMap, flags);
        dest.writeParcelable(indoorAirMap, flags);
        dest.writeParcelable(outdoorAirMap, flags);
        dest.writeParcelable(connStatusMap, flags);
        dest.writeTypedList(strainers);
        dest.writeParcelable(runStatusMap, flags);
    }

    /**
     * Service details for the device's class. It serializes its four fields as long, String, int,
     * int in that fixed order.
     */
    public static class ClassServiceMapBean implements Parcelable {

        public long serviceEnd; // 服务结束时间

        public String classServiceId;

        public int openType;

        public int remainDays; // 服务剩余天数

        public ClassServiceMapBean() {

        }

        protected ClassServiceMapBean(Parcel in) {
            serviceEnd = in.readLong();
            classServiceId = in.readString();
            openType = in.readInt();
            remainDays = in.readInt();
        }

        public static final Creator<ClassServiceMapBean> CREATOR = new Creator<ClassServiceMapBean>() {
            @Override
            public ClassServiceMapBean createFromParcel(Parcel in) {
                return new ClassServiceMapBean(in);
            }

            @Override
            public ClassServiceMapBean[] newArray(int size) {
                return new ClassServiceMapBean[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(serviceEnd);
            dest.writeString(classServiceId);
            dest.writeInt(openType);
            dest.writeInt(remainDays);
        }
    }

    /**
     * One filter entry. Each static code getter returns a fixed string, 002 through 007, one per
     * filter kind named by its method.
     */
    public static class StrainersBean implements Parcelable {

        public int strainerId;
        public String sn;
        public String modelCode;
        public int remainLife;
        public int maxLife;

        public StrainersBean() {

        }

        public static String getCycloneStrainerCode() {
            return "002";
        }

        public static String getLowStrainerCode() {
            return "003";
        }

        public static String getMidStrainerCode() {
            return "004";
        }

        public static String getHighStrainerCode() {
            return "005";
        }

        public static String getCarbonStrainerCode() {
            return "006";
        }

        public static String getUvStrainerCode() {
            return "007";
        }

        /**
         * Mirrors the write order in writeToParcel below: id, sn, model code, remaining life, max
         * life.
         */
        protected StrainersBean(Parcel in) {
            strainerId = in.readInt();
            sn = in.readString();
            modelCode = in.readString();
            remainLife = in.readInt();
            maxLife = in.readInt();
        }

        public static final Creator<StrainersBean> CREATOR = new Creator<StrainersBean>() {
            @Override
            public StrainersBean createFromParcel(Parcel in) {
                return new StrainersBean(in);
            }

            @Override
            public StrainersBean[] newArray(int size) {
                return new StrainersBean[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(strainerId);
            dest.writeString(sn);
            dest.writeString(modelCode);
            dest.writeInt(remainLife);
            dest.writeInt(maxLife);
        }
    }

    /**
     * Connection state parceled as a single byte, 1 for connected and 0 otherwise.
     */
    public static class ConnStatusMapBean implements Parcelable {

        public ConnStatusMapBean() {

        }

        public boolean connected;

        protected ConnStatusMapBean(Parcel in) {
            connected = in.readByte() != 0;
        }

        public static final Creator<ConnStatusMapBean> CREATOR = new Creator<ConnStatusMapBean>() {
            @Override
            public ConnStatusMapBean createFromParcel(Parcel in) {
                return new ConnStatusMapBean(in);
            }

            @Override
            public ConnStatusMapBean[] newArray(int size) {
                return new ConnStatusMapBean[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (connected ? 1 : 0));
        }
    }


    /**
     * The constants define the values stored in model (0 to 3) and windSpeed (1 to 3). The MQTT
     * update methods write them and the getters below translate them back.
     */
    public static class RunStatusMapBean implements Parcelable {
        public static final int WIND_SPEED_LEVEL_LOW = 1;
        public static final int WIND_SPEED_LEVEL_MID = 2;
        public static final int WIND_SPEED_LEVEL_HIGH = 3;
        public static final int RUN_STATUS_MODEL_SLEEP = 0;
        public static final int RUN_STATUS_MODEL_AUTO = 1;
        public static final int RUN_STATUS_MODEL_POWER = 2;
        public static final int RUN_STATUS_MODEL_NEW_WIND = 3;

        public boolean isLock;// 是否锁机
        public int model;//　0: 睡眠模式 1： 自动模式 2： 强劲模式  3 ：新风模式
        public int windSpeed;//风速 1：小风 2：中风 3：大风
        public int higherStrainerLife;//高效滤网剩余寿命
        public int mediumStrainerLife;//中效滤网剩余寿命
        public int lowerStrainerLife;//低效滤网剩余寿命
        public int carbonStrainerLife;//碳滤网剩余寿命
        public int uvLife;//uv模块剩余寿命
        public int filterRemainderLife;// 滤网剩余寿命
        public boolean isRunning;// 是否电源开启
        public boolean childLock;// 是否儿童锁
        public boolean uvRunning;// 是否uv在工作

        public RunStatusMapBean() {

        }

        /**
         * The read order differs from the declaration order, but it must match writeToParcel
         * exactly, byte flags and ints included.
         */
        protected RunStatusMapBean(Parcel in) {
            isLock = in.readByte() != 0;
            uvLife = in.readInt();
            isRunning = in.readByte() != 0;
            childLock = in.readByte() != 0;
            lowerStrainerLife = in.readInt();
            uvRunning = in.readByte() != 0;
            mediumStrainerLife = in.readInt();
            higherStrainerLife = in.readInt();
            filterRemainderLife = in.readInt();
            carbonStrainerLife = in.readInt();
            model = in.readInt();
            windSpeed = in.readInt();
        }

        @MqttNewWindDevicesStatus.NewWindMode
        public int getNewWindMode() {
            int mode;
            if (model == RUN_STATUS_MODEL_AUTO) {
                mode = 1;
            } else if (model == RUN_STATUS_MODEL_POWER) {
                mode = 2;
            } else if (model == RUN_STATUS_MODEL_NEW_WIND) {
                mode = 3;
            } else { // 其他模式按 2 处理
                mode = 2;
            }
            return mode;
        }

        public String getModeName() {
            String name;
            if (model == RUN_STATUS_MODEL_AUTO) {
                name = "净化模式";
            } else if (model == RUN_STATUS_MODEL_POWER) {
                name = "自动模式";
            } else if (model == RUN_STATUS_MODEL_NEW_WIND) {
                name = "新风模式";
            } else {
                name = "自动模式";
            }
            return name;
        }

        /**
         * Covers sleep, auto and power, so model 3 and any other value get the same label as auto.
         */
        public String getModeLabel() {
            String label;
            if (model == RUN_STATUS_MODEL_SLEEP) {
                label = "睡眠模式";
            } else if (model == RUN_STATUS_MODEL_AUTO) {
                label = "自动模式";
            } else if (model == RUN_STATUS_MODEL_POWER) {
                label = "强劲模式";
            } else {
                label = "自动模式";
            }
            return label;
        }

        @MqttNewWindDevicesStatus.NewWindSpeed
        public int getWindSpeedLevel() {
            int wind;
            if (windSpeed == WIND_SPEED_LEVEL_LOW) {
                wind = MqttNewWindDevicesStatus.NEWWIND_SPEED_LOW;
            } else if (windSpeed == WIND_SPEED_LEVEL_MID) {
                wind = MqttNewWindDevicesStatus.NEWWIND_SPEED_MID;
            } else if (windSpeed == WIND_SPEED_LEVEL_HIGH) {
                wind = MqttNewWindDevicesStatus.NEWWIND_SPEED_HIGH;
            } else { // 其他风速按 2 处理
                wind = MqttNewWindDevicesStatus.NEWWIND_SPEED_MID;
            }
            return wind;
        }

        public static final Creator<RunStatusMapBean> CREATOR = new Creator<RunStatusMapBean>() {
            @Override
            public RunStatusMapBean createFromParcel(Parcel in) {
                return new RunStatusMapBean(in);
            }

            @Override
            public RunStatusMapBean[] newArray(int size) {
                return new RunStatusMapBean[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (isLock ? 1 : 0));
            dest.writeInt(uvLife);
            dest.writeByte((byte) (isRunning ? 1 : 0));
            dest.writeByte((byte) (childLock ? 1 : 0));
            dest.writeInt(lowerStrainerLife);
            dest.writeByte((byte) (uvRunning ? 1 : 0));
            dest.writeInt(mediumStrainerLife);
            dest.writeInt(higherStrainerLife);
            dest.writeInt(filterRemainderLife);
            dest.writeInt(carbonStrainerLife);
            dest.writeInt(model);
            dest.writeInt(windSpeed);
        }
    }
}
