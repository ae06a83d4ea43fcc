/*
 * Plain response holding the login account details and a user token as strings.
 */
package biz.obroza.newwindtools.model.resp.account;

public class RespLogin {

    public String account;
    public String clientID;
    public String pw;
    public String type;
    public String userToken;

}
