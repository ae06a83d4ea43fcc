package biz.obroza.newwindtools.utils;

import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;

import biz.obroza.newwindtools.R;

/**
 * Colours and grades for PM2.5 and CO2 readings. The bands match the gauges (Pm25NewWindView,
 * Pm25CycloneView, Co2NewWindView); each upper bound belongs to its band.
 */
public class AirQualityUtil {

    /**
     * A negative reading (unknown) gets the colour of the first band.
     */
    @ColorInt
    public static int getPm25Color(int pm25) {
        if (pm25 <= 35) {
            return 0xff47d8bf;
        } else if (pm25 <= 75) {
            return 0xffffc851;
        } else if (pm25 <= 115) {
            return 0xffff8729;
        } else if (pm25 <= 150) {
            return 0xffff2e43;
        } else if (pm25 <= 250) {
            return 0xffe91d34;
        } else {
            return 0xff9936dd;
        }
    }

    public static String getPm25Desc(int pm25) {
        if (pm25 <= 35) {
            return "优";
        } else if (pm25 <= 75) {
            return "良";
        } else if (pm25 <= 115) {
            return "轻度污染";
        } else if (pm25 <= 150) {
            return "中度污染";
        } else if (pm25 <= 250) {
            return "重度污染";
        } else {
            return "严重污染";
        }
    }

    /**
     * Returns a colour resource id; callers resolve it with getResources().getColor().
     */
    @ColorRes
    public static int getCo2ColorRes(int co2) {
        if (co2 <= 1000) {
            return R.color.co2_good;
        } else if (co2 <= 1500) {
            return R.color.co2_normal;
        } else {
            return R.color.co2_bad;
        }
    }
}
