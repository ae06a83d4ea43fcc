// Stand-in for a device record of the unreachable cloud API (https://cloud.example/airmapTools/tool/v1/):
// one purifier as the cloud keeps it. Its fields carry the JSON names of the app's DeviceInfo, so
// Gson writes it in the shape the app reads.
package biz.obroza.newwindtools.standin;

import java.util.ArrayList;

public class CloudDevice {

    /** Strainer codes and the runStatusMap life each one mirrors. */
    public static final String STRAINER_CYCLONE = "002";
    public static final String STRAINER_LOW = "003";
    public static final String STRAINER_MEDIUM = "004";
    public static final String STRAINER_HIGH = "005";
    public static final String STRAINER_CARBON = "006";
    public static final String STRAINER_UV = "007";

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
    public IndoorAir indoorAirMap;
    public OutdoorAir outdoorAirMap;
    public int cleanedAir;
    public int isAlert;
    public int serviceType;
    public ConnStatus connStatusMap;
    public RunStatus runStatusMap;
    public ClassService classServiceMap;
    public ArrayList<Strainer> strainers = new ArrayList<>();
    public String mqttClientId;

    public Strainer strainer(String code) {
        for (Strainer s : strainers) {
            if (s.modelCode.equals(code)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Sets the remaining life of the strainer with this code and the runStatusMap value the app
     * shows for it. Returns false when the device has no such strainer.
     */
    public boolean setStrainerLife(String code, int remainLife) {
        Strainer s = strainer(code);
        if (s == null) {
            return false;
        }
        s.remainLife = remainLife;
        if (runStatusMap == null) {
            runStatusMap = new RunStatus();
        }
        switch (code) {
            case STRAINER_CYCLONE:
                runStatusMap.filterRemainderLife = remainLife;
                break;
            case STRAINER_LOW:
                runStatusMap.lowerStrainerLife = remainLife;
                break;
            case STRAINER_MEDIUM:
                runStatusMap.mediumStrainerLife = remainLife;
                break;
            case STRAINER_HIGH:
                runStatusMap.higherStrainerLife = remainLife;
                break;
            case STRAINER_CARBON:
                runStatusMap.carbonStrainerLife = remainLife;
                break;
            case STRAINER_UV:
                runStatusMap.uvLife = remainLife;
                break;
        }
        return true;
    }

    public static class IndoorAir {
        public int co2;
        public int humidity;
        public int pm25;
        public String publishDate;
        public int temperature;
    }

    public static class OutdoorAir {
        public int o3;
        public double lng;
        public String cityCode;
        public int rankDesc;
        public int pm10;
        public String publishDate;
        public int rankAsc;
        public float co;
        public String quality;
        public int no2;
        public int total;
        public int pm25;
        public String cityName;
        public String province;
        public String usQuality;
        public int so2;
        public String last_update;
        public int aqi;
        public String temperature;
        public String text;
        public int usAqi;
        public double lat;
    }

    public static class ConnStatus {
        public boolean connected;
    }

    /** model: 0 sleep, 1 auto, 2 power, 3 new wind; windSpeed 1 to 3; cyclone filter life out of 4000. */
    public static class RunStatus {
        public boolean isLock;
        public int model;
        public int windSpeed;
        public int higherStrainerLife;
        public int mediumStrainerLife;
        public int lowerStrainerLife;
        public int carbonStrainerLife;
        public int uvLife;
        public int filterRemainderLife;
        public boolean isRunning;
        public boolean childLock;
        public boolean uvRunning;
    }

    public static class ClassService {
        public long serviceEnd;
        public String classServiceId;
        public int openType;
        public int remainDays;
    }

    public static class Strainer {
        public int strainerId;
        public String sn;
        public String modelCode;
        public int remainLife;
        public int maxLife;
    }
}
