/*
 * Decodes binary device payloads into status objects and wraps command bytes for sending. Both
 * status decoders share the same byte-0 flag bits and read multi-byte fields as big-endian
 * unsigned bytes. The short decoder reads bytes 0 to 4 and the new-wind one bytes 0 to 18, and
 * neither checks the array length, so a shorter array throws. MqttCallbackHandler chooses between
 * them by payload length.
 */
package biz.obroza.newwindtools.mqtt3;

import android.annotation.SuppressLint;

import biz.obroza.newwindtools.model.mqtt.MqttDevicesStatus;
import biz.obroza.newwindtools.model.mqtt.MqttNewWindDevicesStatus;

/**
 * 参与Mqtt消息的拼装或者解析
 *
 */
public class MqttCmdUtil {

    /**
     * Marker annotation with no members, retention or target; it only tags the byte parameter of
     * encodeCmd.
     */
    public @interface ControlCmd {
    }

    /**
     * 解析开关
     */
    public static boolean parseBoolResult(byte[] payload) {
        // Anything but exactly one byte is rejected; of that byte only 0x01 gives true, so 0x00 or
        // 0x02 both give false.
        if (payload.length != 1) {
            throw new IllegalArgumentException("payload 不是正确的设备联网报文");
        }
        return payload[0] == 0x01;
    }

    /**
     * Wraps the command byte as a one-element payload without checking its value.
     */
    public static byte[] encodeCmd(@SuppressLint("SupportAnnotationUsage") @ControlCmd byte cmd) {

        return new byte[]{cmd};
    }

    /**
     * bit          content;
     * bit0         open/close
     * bit1-2       speed
     * bit3         Lock on/off
     * bit4         Uv open/close
     * bit5-6       mode
     * byte1-2      The remaining time;
     * byte3-4      PM2.5 value
     */
    public static MqttDevicesStatus parseDeviceStatus(byte[] payload) {
        MqttDevicesStatus devicesStatus = new MqttDevicesStatus();
        byte byte0 = payload[0];

        byte bit0 = (byte) (byte0 & 0x01);
        devicesStatus.isOpen = bit0 == 0x01;

        // Shifting then masking with 0x03 isolates bits 1-2; byte0 0x05 (0000 0101) gives 2 and
        // speed 2, while 0 leaves speed unassigned here.
        byte bit1bit2 = (byte) (byte0 >> 1 & 0x03);
        if (bit1bit2 == 1) {
            devicesStatus.speed = 1;
        } else if (bit1bit2 == 2) {
            devicesStatus.speed = 2;
        } else if (bit1bit2 == 3) {
            devicesStatus.speed = 3;
        }

        byte bit3 = (byte) (byte0 >> 3 & 1);
        devicesStatus.isLocked = bit3 == 1;

        byte bit4 = (byte) (byte0 >> 4 & 1);
        devicesStatus.isUVOn = bit4 == 1;

        byte bit5bit6 = (byte) (byte0 >> 5 & 0x03);
        // Mode codes are not mapped in order: 0 gives 2, 1 gives 1, 2 gives 3, and 3 falls back to
        // 1.
        if (bit5bit6 == 0) {
            devicesStatus.mode = 2;
        } else if (bit5bit6 == 1) {
            devicesStatus.mode = 1;
        } else if (bit5bit6 == 2) {
            devicesStatus.mode = 3;
        }else{
            devicesStatus.mode = 1;
        }
        short remainingTime = 0x0000;
        // Bytes 1 and 2 form a big-endian 16-bit value, so 0x01,0x2C gives 300; held in a short,
        // anything from 0x8000 up turns negative.
        remainingTime = (short) ((remainingTime & 0xffff) << 8 | (payload[1] & 0xff));
        remainingTime = (short) ((remainingTime & 0xffff) << 8 | (payload[2] & 0xff));
        devicesStatus.leftTime = remainingTime;

        short pm25Val = 0x0000;
        pm25Val = (short) ((pm25Val & 0xffff) << 8 | (payload[3] & 0xff));
        pm25Val = (short) ((pm25Val & 0xffff) << 8 | (payload[4] & 0xff));
        // Readings of 1000 or more, and those that went negative as a short, are capped at 999;
        // 0x03,0xE8 is 1000 and becomes 999.
        if (pm25Val >= 1000 || pm25Val < 0) {
            pm25Val = 999;
        }
        devicesStatus.pm25Val = pm25Val;
        return devicesStatus;
    }

    public static MqttNewWindDevicesStatus parseNewWindDeviceStatus(byte[] payload) {
        MqttNewWindDevicesStatus devicesStatus = new MqttNewWindDevicesStatus();
        byte byte0 = payload[0];

        byte bit0 = (byte) (byte0 & 0x01);
        devicesStatus.isOpen = (bit0 == 0x01);

        byte bit1bit2 = (byte) (byte0 >> 1 & 0x03);
        // Same bits 1-2 as the short layout, mapped to the low, mid and high constants; 0 leaves
        // speed unassigned.
        if (bit1bit2 == 1) {
            devicesStatus.speed = MqttNewWindDevicesStatus.NEWWIND_SPEED_LOW;
        } else if (bit1bit2 == 2) {
            devicesStatus.speed = MqttNewWindDevicesStatus.NEWWIND_SPEED_MID;
        } else if (bit1bit2 == 3) {
            devicesStatus.speed = MqttNewWindDevicesStatus.NEWWIND_SPEED_HIGH;
        }

        byte bit3 = (byte) (byte0 >> 3 & 0x01);
        devicesStatus.isLocked = bit3 == 1;

        byte bit4 = (byte) (byte0 >> 4 & 0x01);
        devicesStatus.isUVOn = bit4 == 1;

        byte bit5bit6 = (byte) (byte0 >> 5 & 0x03);
        // This layout maps 0 to 1, 1 to 2 and 2 to 3, with 3 falling back to 2, unlike the short
        // layout.
        if (bit5bit6 == 0) {
            devicesStatus.mode = 1;
        } else if (bit5bit6 == 1) {
            devicesStatus.mode = 2;
        } else if (bit5bit6 == 2) {
            devicesStatus.mode = 3;
        }else{
            devicesStatus.mode = 2;
        }

        // Bit 7 is the byte's sign bit; the shift sign-extends, but the mask keeps one bit, so
        // 0x80 still yields 1.
        byte bit7 = (byte) (byte0 >> 7 & 0x01);
        devicesStatus.isKidLockOn = bit7 == 1;

        short remainingTime = 0x0000;
        remainingTime = (short) ((remainingTime & 0xffff) << 8 | (payload[1] & 0xff));
        remainingTime = (short) ((remainingTime & 0xffff) << 8 | (payload[2] & 0xff));
        devicesStatus.lowScreenTime = remainingTime;

        short pm25Val = 0x0000;
        pm25Val = (short) ((pm25Val & 0xffff) << 8 | (payload[3] & 0xff));
        pm25Val = (short) ((pm25Val & 0xffff) << 8 | (payload[4] & 0xff));
        if (pm25Val >= 1000 || pm25Val < 0) {
            pm25Val = 999;
        }
        devicesStatus.pm25Val = pm25Val;

        short uvTime = 0x0000;
        uvTime = (short) ((uvTime & 0xffff) << 8 | (payload[5] & 0xff));
        uvTime = (short) ((uvTime & 0xffff) << 8 | (payload[6] & 0xff));
        devicesStatus.uvScreenTime = uvTime;


        short co2 = 0x0000;
        co2 = (short) ((co2 & 0xffff) << 8 | (payload[7] & 0xff));
        co2 = (short) ((co2 & 0xffff) << 8 | (payload[8] & 0xff));
        // CO2 above 5000, or negative once read as a short, is capped at 5000; 0x13,0x88 is
        // exactly 5000 and kept.
        if (co2 > 5000 || co2 < 0) {
            co2 = 5000;
        }
        devicesStatus.co2Val = co2;


        short temperature = 0x0000;
        // Temperature and humidity each come from a single unsigned byte, so they range 0-255;
        // 0xFA gives 250, not -6.
        temperature = (short) ((temperature & 0xffff) << 8 | (payload[9] & 0xff));
        devicesStatus.temperatureVal = temperature;


        short humidity = 0x0000;
        humidity = (short) ((humidity & 0xffff) << 8 | (payload[10] & 0xff));
        devicesStatus.humidityVal = humidity;


        int midScreenTime = 0x0000;
        // Three bytes form a 24-bit big-endian int. The value is at most 0xFFFF before the last
        // shift, so the mask drops nothing and the result ranges 0 to 16777215; 0x01,0x00,0x00
        // gives 65536.
        midScreenTime = (midScreenTime & 0xffff) << 8 | (payload[11] & 0xff);
        midScreenTime = (midScreenTime & 0xffff) << 8 | (payload[12] & 0xff);
        midScreenTime = (midScreenTime & 0xffff) << 8 | (payload[13] & 0xff);
        devicesStatus.midScreenTime = midScreenTime;

        int highScreenTime = 0x0000;
        highScreenTime = (highScreenTime & 0xffff) << 8 | (payload[14] & 0xff);
        highScreenTime = (highScreenTime & 0xffff) << 8 | (payload[15] & 0xff);
        highScreenTime = (highScreenTime & 0xffff) << 8 | (payload[16] & 0xff);
        devicesStatus.highScreenTime = highScreenTime;

        short carbonScreen = 0x0000;
        carbonScreen = (short) ((carbonScreen & 0xffff) << 8 | (payload[17] & 0xff));
        carbonScreen = (short) ((carbonScreen & 0xffff) << 8 | (payload[18] & 0xff));
        devicesStatus.carbonScreenTime = carbonScreen;



        return devicesStatus;
    }
}
