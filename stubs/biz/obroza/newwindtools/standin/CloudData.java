// Stand-in for the data behind the unreachable cloud API (https://cloud.example/airmapTools/tool/v1/):
// accounts, schools, classes, the purifiers in them and in stock, and the app version record, held
// in memory and changed by the calls. The MQTT device stand-in plays these same devices.
package biz.obroza.newwindtools.standin;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

public class CloudData {

    static final long DAY = 24L * 60 * 60 * 1000;

    public static class Account {
        public final String phone;
        public final String password;
        /** MQTT client id and password part handed out at login (RespLogin clientID and pw). */
        public final String clientId;
        public final String mqttPassword;
        public final String type;

        Account(String phone, String password, String clientId, String mqttPassword, String type) {
            this.phone = phone;
            this.password = password;
            this.clientId = clientId;
            this.mqttPassword = mqttPassword;
            this.type = type;
        }
    }

    static class School {
        final String schoolId;
        final String schoolName;
        final int logoRgb;
        final String areaId;
        final String areaName;
        /** The outdoor reading of the school's city, given to the devices in its classes. */
        final CloudDevice.OutdoorAir outdoor;
        final List<SchoolClass> classes = new ArrayList<>();

        School(String schoolId, String schoolName, int logoRgb, String areaId, String areaName,
               CloudDevice.OutdoorAir outdoor) {
            this.schoolId = schoolId;
            this.schoolName = schoolName;
            this.logoRgb = logoRgb;
            this.areaId = areaId;
            this.areaName = areaName;
            this.outdoor = outdoor;
        }
    }

    static class SchoolClass {
        final String classId;
        final String className;
        final School school;
        final long serviceStart;
        final long serviceEnd;
        /** SNs of the devices in this class, in the order they were added. */
        final List<String> deviceSns = new ArrayList<>();

        SchoolClass(String classId, String className, School school, long serviceStart, long serviceEnd) {
            this.classId = classId;
            this.className = className;
            this.school = school;
            this.serviceStart = serviceStart;
            this.serviceEnd = serviceEnd;
        }
    }

    private static final Gson GSON = new Gson();

    private final LongSupplier clock;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, School> schools = new LinkedHashMap<>();
    private final Map<String, SchoolClass> classes = new LinkedHashMap<>();
    /** Every known device by SN: those in classes and those in stock (classId null). */
    private final Map<String, CloudDevice> devices = new LinkedHashMap<>();
    private int nextStrainerId = 1;
    /** While set, the school list and every class list come back empty. */
    private boolean listsEmpty;

    CloudData(LongSupplier clock) {
        this.clock = clock;
        long now = clock.getAsLong();

        accounts.add(new Account("13800138000", "123456", "tool-13800138000", "k7Qm2xWp", "1"));
        accounts.add(new Account("13900139000", "abc12345", "tool-13900139000", "R4tz9LcE", "1"));

        CloudDevice.OutdoorAir beijing = outdoor("110000", "北京", "北京", 116.407, 39.904,
                78, 112, 105, "轻度污染", 160, "Unhealthy", "22℃", "多云", now);
        CloudDevice.OutdoorAir shanghai = outdoor("310000", "上海", "上海", 121.473, 31.230,
                32, 45, 46, "优", 93, "Moderate", "26℃", "晴", now);
        School s1 = addSchool("S001", "第一实验小学", 0x2E86DE, "110108", "北京市海淀区", beijing);
        School s2 = addSchool("S002", "阳光中学", 0x20BF6B, "310115", "上海市浦东新区", shanghai);
        // Service periods run from 30 days before the start to 335 days after it.
        long start = now - 30 * DAY;
        long end = now + 335 * DAY;
        SchoolClass c101 = addClass("C101", "一年级1班", s1, start, end);
        SchoolClass c102 = addClass("C102", "一年级2班", s1, start, end);
        SchoolClass c201 = addClass("C201", "初一1班", s2, start, end);
        addClass("C202", "初一2班", s2, start, end);

        CloudDevice d;
        d = cyclone("D1001", "CY0010001", "旋风净化器1", 3200);
        air(d, 35, 650, 45, 24, now);
        run(d, true, true, RUN_AUTO, 2, true);
        addToClass(d, c101);

        d = newWind("D1002", "NW0030001", "新风机1", true, 1800, 1200, 3000, 500, 4500);
        air(d, 18, 820, 50, 23, now);
        run(d, true, true, RUN_NEW_WIND, 2, true);
        addToClass(d, c101);

        d = newWind("D1003", "NW0030002", "新风机2", false, 400, 2600, 3900, 0, 2500);
        air(d, 56, 1250, 40, 25, now);
        run(d, true, false, RUN_AUTO, 1, false);
        addToClass(d, c102);

        d = cyclone("D1004", "CY0010002", "旋风净化器2", 600);
        air(d, 90, 900, 38, 26, now);
        run(d, true, true, RUN_SLEEP, 1, false);
        addToClass(d, c102);

        d = newWind("D2001", "NW0030003", "新风机3", true, 1500, 2800, 3500, 2700, 4800);
        air(d, 12, 560, 60, 27, now);
        run(d, false, true, RUN_POWER, 3, false);
        addToClass(d, c201);

        // Stock: known to the cloud, in no class, until added by SN.
        d = cyclone("D9001", "CY0019001", "旋风净化器", 4000);
        air(d, 20, 500, 50, 22, now);
        run(d, true, false, RUN_AUTO, 1, false);
        toStock(d);

        d = newWind("D9002", "NW0039001", "新风机", true, 2000, 3000, 4000, 3000, 5000);
        air(d, 20, 500, 50, 22, now);
        run(d, true, false, RUN_AUTO, 1, false);
        toStock(d);

        d = newWind("D9003", "NW0039002", "新风机", false, 2000, 3000, 4000, 0, 5000);
        air(d, 20, 500, 50, 22, now);
        run(d, false, false, RUN_AUTO, 1, false);
        toStock(d);
    }

    // ---- for the MQTT device stand-in ----

    public synchronized List<Account> accounts() {
        return new ArrayList<>(accounts);
    }

    /** Copies of every known device, those in classes first, then the stock. */
    public synchronized List<CloudDevice> devices() {
        List<CloudDevice> list = new ArrayList<>();
        for (CloudDevice d : devices.values()) {
            list.add(copy(d));
        }
        return list;
    }

    /** A copy of the device with this SN, or null. */
    public synchronized CloudDevice device(String sn) {
        CloudDevice d = devices.get(sn);
        return d == null ? null : copy(d);
    }

    /**
     * Applies a change to the stored device (readings, run state, strainer life via
     * {@link CloudDevice#setStrainerLife}) and stamps its indoor reading with the server's clock.
     * Returns false for an unknown SN.
     */
    public synchronized boolean updateDevice(String sn, Consumer<CloudDevice> change) {
        CloudDevice d = devices.get(sn);
        if (d == null) {
            return false;
        }
        change.accept(d);
        if (d.indoorAirMap != null) {
            d.indoorAirMap.publishDate = formatTime(clock.getAsLong());
        }
        return true;
    }

    /** Empties the answers of the school list and the class lists (true) or gives them back (false). */
    public synchronized void setListsEmpty(boolean empty) {
        listsEmpty = empty;
    }

    // ---- for CloudServer (callers hold the lock of this object) ----

    Account account(String phone) {
        for (Account a : accounts) {
            if (a.phone.equals(phone)) {
                return a;
            }
        }
        return null;
    }

    List<School> schools() {
        return listsEmpty ? new ArrayList<School>() : new ArrayList<>(schools.values());
    }

    List<SchoolClass> classes(School s) {
        return listsEmpty ? new ArrayList<SchoolClass>() : s.classes;
    }

    School school(String schoolId) {
        return schoolId == null ? null : schools.get(schoolId);
    }

    SchoolClass schoolClass(String classId) {
        return classId == null ? null : classes.get(classId);
    }

    CloudDevice storedDevice(String sn) {
        return sn == null ? null : devices.get(sn);
    }

    /** The device as the app gets it: a copy whose service days are counted from now. */
    CloudDevice view(CloudDevice d, long now) {
        CloudDevice v = copy(d);
        if (v.classServiceMap != null) {
            long left = v.classServiceMap.serviceEnd - now;
            v.classServiceMap.remainDays = left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
        }
        return v;
    }

    /** Into the class: the device takes the school's place, outdoor reading and service period. */
    void addToClass(CloudDevice d, SchoolClass c) {
        School s = c.school;
        d.classId = c.classId;
        d.schoolId = s.schoolId;
        d.areaId = s.areaId;
        d.areaName = s.areaName;
        d.outdoorAirMap = GSON.fromJson(GSON.toJson(s.outdoor), CloudDevice.OutdoorAir.class);
        d.classServiceMap = new CloudDevice.ClassService();
        d.classServiceMap.serviceEnd = c.serviceEnd;
        d.classServiceMap.classServiceId = "CS" + c.classId;
        d.classServiceMap.openType = 1;
        c.deviceSns.add(d.sn);
        devices.put(d.sn, d);
    }

    /** Back to stock. */
    void removeFromClass(CloudDevice d, SchoolClass c) {
        c.deviceSns.remove(d.sn);
        toStock(d);
    }

    private void toStock(CloudDevice d) {
        d.classId = null;
        d.schoolId = null;
        d.areaId = null;
        d.areaName = "库存";
        d.outdoorAirMap = null;
        d.classServiceMap = null;
        devices.put(d.sn, d);
    }

    /** Puts a new strainer with full life in place of the one with this code. */
    void replaceStrainer(CloudDevice d, String code, String newSn) {
        CloudDevice.Strainer s = d.strainer(code);
        s.strainerId = nextStrainerId++;
        s.sn = newSn;
        d.setStrainerLife(code, s.maxLife);
    }

    static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    static String formatDay(long millis) {
        return new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(new Date(millis));
    }

    // ---- building the data set ----

    private static final int RUN_SLEEP = 0;
    private static final int RUN_AUTO = 1;
    private static final int RUN_POWER = 2;
    private static final int RUN_NEW_WIND = 3;

    private static CloudDevice.OutdoorAir outdoor(String cityCode, String cityName, String province,
                                                 double lng, double lat, int pm25, int pm10, int aqi,
                                                 String quality, int usAqi, String usQuality,
                                                 String temperature, String text, long now) {
        CloudDevice.OutdoorAir air = new CloudDevice.OutdoorAir();
        air.cityCode = cityCode;
        air.cityName = cityName;
        air.province = province;
        air.lng = lng;
        air.lat = lat;
        air.pm25 = pm25;
        air.pm10 = pm10;
        air.aqi = aqi;
        air.quality = quality;
        air.usAqi = usAqi;
        air.usQuality = usQuality;
        air.temperature = temperature;
        air.text = text;
        air.o3 = 60;
        air.no2 = 38;
        air.so2 = 8;
        air.co = 0.9f;
        air.total = 338;
        air.rankAsc = pm25;
        air.rankDesc = 338 - pm25;
        air.publishDate = formatTime(now);
        air.last_update = String.valueOf(now / 1000);
        return air;
    }

    private School addSchool(String id, String name, int rgb, String areaId, String areaName,
                             CloudDevice.OutdoorAir outdoor) {
        School s = new School(id, name, rgb, areaId, areaName, outdoor);
        schools.put(id, s);
        return s;
    }

    private SchoolClass addClass(String id, String name, School s, long start, long end) {
        SchoolClass c = new SchoolClass(id, name, s, start, end);
        s.classes.add(c);
        classes.put(id, c);
        return c;
    }

    private CloudDevice device(String id, String sn, String name, String category, String model) {
        CloudDevice d = new CloudDevice();
        d.deviceId = id;
        d.sn = sn;
        d.nickName = name;
        d.categoryCode = category;
        d.modelCode = model;
        d.mqttClientId = "dev-" + sn;
        d.isManager = 1;
        // Service type 2: the app applies live MQTT status to the device.
        d.serviceType = 2;
        d.cleanedAir = 1200 + Math.abs(sn.hashCode() % 800);
        d.runStatusMap = new CloudDevice.RunStatus();
        return d;
    }

    private CloudDevice cyclone(String id, String sn, String name, int filterLife) {
        CloudDevice d = device(id, sn, name, "001", "002");
        strainer(d, CloudDevice.STRAINER_CYCLONE, 4000, filterLife);
        return d;
    }

    private CloudDevice newWind(String id, String sn, String name, boolean carbon,
                                int low, int medium, int high, int carbonLife, int uv) {
        CloudDevice d = device(id, sn, name, "003", "001");
        strainer(d, CloudDevice.STRAINER_LOW, 2000, low);
        strainer(d, CloudDevice.STRAINER_MEDIUM, 3000, medium);
        strainer(d, CloudDevice.STRAINER_HIGH, 4000, high);
        if (carbon) {
            strainer(d, CloudDevice.STRAINER_CARBON, 3000, carbonLife);
        }
        strainer(d, CloudDevice.STRAINER_UV, 5000, uv);
        return d;
    }

    private void strainer(CloudDevice d, String code, int maxLife, int remainLife) {
        CloudDevice.Strainer s = new CloudDevice.Strainer();
        s.strainerId = nextStrainerId++;
        s.sn = "LW" + code + "-" + d.sn.substring(d.sn.length() - 4);
        s.modelCode = code;
        s.maxLife = maxLife;
        d.strainers.add(s);
        d.setStrainerLife(code, remainLife);
    }

    private void air(CloudDevice d, int pm25, int co2, int humidity, int temperature, long now) {
        d.indoorAirMap = new CloudDevice.IndoorAir();
        d.indoorAirMap.pm25 = pm25;
        d.indoorAirMap.co2 = co2;
        d.indoorAirMap.humidity = humidity;
        d.indoorAirMap.temperature = temperature;
        d.indoorAirMap.publishDate = formatTime(now);
    }

    private void run(CloudDevice d, boolean connected, boolean running, int model, int windSpeed, boolean uv) {
        d.connStatusMap = new CloudDevice.ConnStatus();
        d.connStatusMap.connected = connected;
        d.runStatusMap.isRunning = running;
        d.runStatusMap.model = model;
        d.runStatusMap.windSpeed = windSpeed;
        d.runStatusMap.uvRunning = uv;
    }

    private static CloudDevice copy(CloudDevice d) {
        return GSON.fromJson(GSON.toJson(d), CloudDevice.class);
    }
}
