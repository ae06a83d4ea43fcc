/*
 * Request for the classes of one school, signed on construction over schoolId and the inherited
 * token and timestamp.
 */
package biz.obroza.newwindtools.model.req.school;

import biz.obroza.newwindtools.model.req.ReqBase;

/**
 * 班级列表信息
 */
public class ReqClasses extends ReqBase {

    public String schoolId;

    public ReqClasses(String schoolId) {
        this.schoolId = schoolId;
        computeSign();
    }
}
