/*
 * Builds signed query parameters for a GET request: the constructor seeds a key-sorted map with a
 * clock-adjusted timestamp, addParam adds more entries, and getParams adds the user token, signs
 * the map and then appends appID and sign.
 */
package biz.obroza.newwindtools.model.req;

import biz.obroza.newwindtools.ui.MyApplication;

import com.lichfaker.common.utils.HashUtils;
import com.lichfaker.common.utils.LogUtils;

import java.util.Map;
import java.util.TreeMap;

public class GetReq {

    // 应用标识
    public final String appID = "id:<APP_ID>";
    // 签名
    public String sign;
    // 用户token
    public String userToken;
    // 时间戳
    public long timestamp;
    // 参数是否需要userToken参与签名
    public boolean isNeedToken = true;
    // 请求参数
    Map<String, String> params = new TreeMap<>();

    public GetReq() {
        userToken = MyApplication.userToken;
        timestamp = System.currentTimeMillis() - MyApplication.timestamp;
        params.put("timestamp", timestamp + "");
    }

    private void computeSign() {
        String mKey = "<SIGN_KEY>";
        String signStr = appID + buildParamString() + "key:" + mKey;
        try {
            sign = HashUtils.hash(signStr);
            LogUtils.d("sign hex:" + sign);
        } catch (Exception e) {
        }
    }

    private String buildParamString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> item : params.entrySet()) {
            // Key and value are joined with no separator, in TreeMap key order; for example {a=1,
            // timestamp=5} gives a1timestamp5.
            sb.append(item.getKey() + item.getValue());
        }
        return sb.toString();
    }

    public Map<String, String> getParams() {

        if (isNeedToken && userToken != null) {
            params.put("userToken", userToken);
        }
        computeSign();
        // appID and sign are put only after computeSign, so neither is part of the signed string.
        params.put("appID", appID);
        params.put("sign", sign);

        return params;
    }

    public void addParam(String key, String val) {
        params.put(key, val);
    }
}
