/*
 * Plain data holder for one class: its name, id and device count.
 */
package biz.obroza.newwindtools.model.resp.school;

public class ClassInfo {
    public String className;
    public String classId;
    public int deviceNum;

}
