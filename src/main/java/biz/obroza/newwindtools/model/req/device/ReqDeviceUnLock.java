/*
 * Unlock request naming a device, a new filter serial and a filter model code; the full
 * constructor signs over these, timestamp and any userToken sorted by name, while the empty
 * constructor computes no sign.
 */
package biz.obroza.newwindtools.model.req.device;

import biz.obroza.newwindtools.model.req.ReqBase;

/**
 * 开锁请求
 */
public class ReqDeviceUnLock extends ReqBase {

    /*设备SN号*/
    public String deviceSn;
    /*新滤网SN号*/
    public String newStrainerSn;
    /*设备滤网型号*/
    public String strainerModelCode;

    public ReqDeviceUnLock() {
    }

    public ReqDeviceUnLock(String deviceSn, String newStrainerSn, String strainerModelCode) {
        this.deviceSn = deviceSn;
        this.newStrainerSn = newStrainerSn;
        this.strainerModelCode = strainerModelCode;
        computeSign();
    }
}
