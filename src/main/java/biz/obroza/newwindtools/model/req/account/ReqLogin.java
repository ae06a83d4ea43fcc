/*
 * Login request carrying the phone and a salted, lowercased password hash; it turns off the user
 * token before signing, so the sign covers only password, phone and timestamp.
 */
package biz.obroza.newwindtools.model.req.account;

import biz.obroza.newwindtools.model.req.ReqBase;

import com.lichfaker.common.utils.HashUtils;

/**
 * Desc. 登录请求
 */
public class ReqLogin extends ReqBase {

    public String phone;
    public String password;

    public ReqLogin(String phone, String pw) {
        this.phone = phone;
        try {
            String md5Pw = HashUtils.hash("<PASSWORD_SALT>" + pw);
            this.password = md5Pw.toLowerCase();
            isNeedToken = false;
        } catch (Exception e) {
        }
        computeSign();
    }
}
