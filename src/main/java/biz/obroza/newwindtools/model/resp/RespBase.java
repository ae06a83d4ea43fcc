/*
 * Generic response envelope with a numeric code, a message and a typed data payload.
 */
package biz.obroza.newwindtools.model.resp;

/**
 * Desc. 应答基础类
 */
public class RespBase<T> {

    public int code;
    public String msg;
    public T data;
}
