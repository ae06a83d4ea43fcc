/*
 * Base for request bodies whose signature is built by reflection over the runtime class's own
 * fields plus the inherited userToken and timestamp, so appID and sign are never signed.
 * buildSignContent gathers those fields, sorts them by name and concatenates name and value for
 * each non-static, non-null field, turning lists into JSON with Gson. computeSign wraps that
 * string with appID and the key and hashes it. Subclasses set their fields first and then call
 * computeSign, usually in the constructor, so the sign covers the final values.
 */
package biz.obroza.newwindtools.model.req;

import biz.obroza.newwindtools.ui.MyApplication;

import com.google.gson.Gson;
import com.lichfaker.common.utils.HashUtils;
import com.lichfaker.common.utils.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ReqBase {

    /*应用ID*/
    public String appID = "id:<APP_ID>";
    // 签名
    public String sign;
    // 参数是否需要userToken参与签名
    public transient boolean isNeedToken = true;
    // 用户Token
    public String userToken = MyApplication.userToken;
    // 时间戳
    public long timestamp = System.currentTimeMillis() - MyApplication.timestamp;

    protected String buildSignContent() {

        Class clazz = this.getClass();
        Field[] fields = clazz.getDeclaredFields();
        /*在末尾追加父类的userToken和timestamp属性*/
        try {
            int index = fields.length;
            if (isNeedToken) {
                // Two extra slots hold userToken and timestamp; the other branch adds only one
                // slot, for timestamp.
                fields = Arrays.copyOf(fields, index + 2);
                Field userTokenField = clazz.getSuperclass().getDeclaredField("userToken");
                fields[index] = userTokenField;
                index += 1;
            } else {
                /*不需要userToken*/
                fields = Arrays.copyOf(fields, index + 1);
                // Clearing userToken keeps it out of the sign, because null values are skipped
                // below.
                userToken = null;
            }
            Field timestamp = clazz.getSuperclass().getDeclaredField("timestamp");
            fields[index] = timestamp;

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        /*参数按字符串排序*/
        Arrays.sort(fields, new Comparator() {
            /**
             * 按属性名比较
             **/
            public int compareByName(Field o1, Field o2) {
                return o1.getName().compareTo(o2.getName());
            }

            @Override
            public int compare(Object o1, Object o2) {

                // Sorting by name makes the order independent of the unspecified order that
                // getDeclaredFields returns.
                return compareByName((Field) o1, (Field) o2);
            }
        });
        StringBuilder sb = new StringBuilder();
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            field.setAccessible(true);
            String paramName = field.getName();
            try {
                Object value = field.get(this);
                // Null fields are left out entirely rather than written as the text null.
                if (value == null) {
                    continue;
                }
                if (value instanceof List) {
                    // List的value要使用json转化
                    sb.append(paramName + new Gson().toJson(value));
                } else {
                    sb.append(paramName + value);
                }
            } catch (IllegalAccessException ex) {
                LogUtils.d(ex.getMessage());
            }
        }

        return sb.toString();
    }

    public void computeSign() {
        String mKey = "<SIGN_KEY>";
        // With deviceSn=A1, timestamp=9 and userToken=T the signed string is appID +
        // deviceSnA1timestamp9userTokenT + key: + the key.
        String signStr = appID + buildSignContent() + "key:" + mKey;
        try {
            sign = HashUtils.hash(signStr);
            LogUtils.d("sign hex:" + sign);
        } catch (Exception e) {
        }
    }
}
