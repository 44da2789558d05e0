/*
 * Holds the mode constants for the native crypto and path methods, and builds URL query strings
 * from a map. DeviceUtil passes PATH_NATIVE to getDataPath and CRYPT_TYPE values to encrypt and
 * decrypt.
 */
package cn.syrerel.platform.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class EvpUtil
{
    /**
     * Values for the type argument of getDataPath.
     */
    public static final int PATH_DB = 1;
    public static final int PATH_HEAD = 2;
    public static final int PATH_NATIVE = 3;

    /**
     * Values for the ctype argument of encrypt and decrypt.
     */
    public static final int CRYPT_TYPE_MD5 = 1;
    public static final int CRYPT_TYPE_DES_CBC = 2;
    public static final int CRYPT_TYPE_DES_ECB = 3;

    public static native String encrypt(int ctype, String string);

    public static native String decrypt(int ctype, String string);

    public static native String getAppInfo(String string);

    public static native String getSign(String[] keys, String[] values, String secret);

    public static native String getDataPath(int type);

    public static native String getHttpUrl(int type);


    public static native String httpSignedQuery(String[] keys, String[] values, String secret);

    /**
     * Joins non-empty pairs as key=value separated by '&', URL-encoding only values: {"a":"x
     * y","b":""} gives "a=x+y". Pair order follows HashMap iteration, and an empty or fully
     * skipped map gives "".
     */
    public static String httpGetQuery(HashMap<String, String> param)
    {
        String query = "";

        try {
            StringBuffer sb = new StringBuffer();
            String key, value;

            for (Map.Entry<String, String> entry : param.entrySet()) {
                key = entry.getKey();
                value = entry.getValue();
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    continue;
                }

                value = URLEncoder.encode(value, "UTF-8");
                sb.append(key);
                sb.append('=');
                sb.append(value);
                sb.append('&');
            }

            // drop the trailing '&'
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            query = sb.toString();
        }
        catch (UnsupportedEncodingException e)
        {
            query = "";
            LogUtil.log(e);
        }

        return query;
    }
}
