/*
 * Request carrying one device serial number; only the one-argument constructor signs, so the empty
 * form leaves sign unset until computeSign is called.
 */
package biz.obroza.newwindtools.model.req.device;

import biz.obroza.newwindtools.model.req.ReqBase;

/**
 * 设备SN号请求
 */
public class ReqDeviceSN extends ReqBase {

    /*设备SN号*/
    public String deviceSn;

    public ReqDeviceSN() {

    }

    public ReqDeviceSN(String deviceSn) {
        this.deviceSn = deviceSn;
        computeSign();
    }
}
