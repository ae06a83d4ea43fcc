/*
 * Request to change the device of a class; the constructor sets classId and deviceSn before
 * computeSign, because the sign reads their values through reflection.
 */
package biz.obroza.newwindtools.model.req.school;

import biz.obroza.newwindtools.model.req.ReqBase;

/**
 * 班级设备更换请求
 */
public class ReqClassDeviceChange extends ReqBase {

    /*班级编码*/
    public String classId;
    /*设备编码*/
    public String deviceSn;

    public ReqClassDeviceChange(String classId, String deviceSn) {
        this.classId = classId;
        this.deviceSn = deviceSn;
        computeSign();
    }
}
