/*
 * Request with no fields of its own, signed on construction over timestamp and any userToken.
 */
package biz.obroza.newwindtools.model.req;

/**
 * 无参数的入参
 */
public class ReqNone extends ReqBase {

    public ReqNone() {
        super();
        computeSign();
    }
}
