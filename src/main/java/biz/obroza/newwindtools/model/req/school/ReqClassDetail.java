/*
 * Request for one class by its classId, signed in the constructor over classId, timestamp and any
 * userToken.
 */
package biz.obroza.newwindtools.model.req.school;

import biz.obroza.newwindtools.model.req.ReqBase;

/**
 * 班级信息请求
 */
public class ReqClassDetail extends ReqBase {

    /*班级编码*/
    public String classId;

    public ReqClassDetail(String classId) {
        this.classId = classId;
        computeSign();
    }
}
