/*
 * Response carrying a single long timestamp field.
 */
package biz.obroza.newwindtools.model.resp;

/**
 * Desc. 同步系统时间
 */
public class RespSysTime {

    public long timestamp;
}
