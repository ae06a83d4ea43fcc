/*
 * Plain data holder for a school's id, logo, name and open-class count.
 */
package biz.obroza.newwindtools.model.resp.school;

public class SchoolInfo {

    public String schoolId;
    public String logo;
    public String logoUrl;
    public String schoolName;
    public int openClassNum;

}
