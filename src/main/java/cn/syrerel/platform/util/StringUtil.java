/*
 * String helpers for byte decoding, hex conversion, validation, query parsing and MD5 digests.
 * DeviceUtil relies on SEPARATOR and isHex when checking stored UUIDs.
 */
package cn.syrerel.platform.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符操作工具类
 */
public class StringUtil {

    public static final String ENCODING_GB2312  = "GB2312",
                               ENCODING_GB18030 = "GB18030",
                               ENCODING_UTF8    = "UTF-8";

    public static final String SEPARATOR = ":@@@:";

    /**
     * Treats the bytes as zero-terminated: {0x41, 0x42, 0, 0x43} decodes only "AB" in the default
     * charset. Null input gives null.
     */
    public static final String getString(byte[] b) {
        if (b != null) {
            int k = b.length;
            for (int i = 0; i < b.length; i++) {
                if (b[i] == 0) {
                    k = i;
                    break;
                }
            }
            return new String(b, 0, k);
        }
        return null;
    }

    /**
     * Same cut at the first zero byte, decoded as GB2312; an unsupported charset prints the trace
     * and returns null.
     */
    public static final String getString_ENCODING_GB2312(byte[] b) {
        if (b != null) {
            int k = b.length;
            for (int i = 0; i < b.length; i++) {
                if (b[i] == 0) {
                    k = i;
                    break;
                }
            }

            try {
                return new String(b, 0, k, ENCODING_GB2312);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static int getStringLength(String s, String encoding) {
        int i = 0;
        if (s != null) {
           // A null encoding uses the default charset. An unsupported name leaves b null, so the
           // result is 0, the same as for null s.
           byte[] b = encoding == null ? s.getBytes() : null;
           if (b == null) {
               try {
                   b = s.getBytes(encoding);
               } catch (UnsupportedEncodingException e) {
                   LogUtil.log(e);
               }
           }

           if (b != null) i = b.length;
        }
        return i;
    }

    public static byte[] hex2bin(String s) {
        // Each character pair becomes one byte: "0aff" gives {0x0a, (byte)0xff}. An odd trailing
        // character is ignored, and non-hex text throws NumberFormatException.
        byte[] buffer = new byte[s.length() / 2];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] =
                (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return buffer;
    }

    public static String bin2hex(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buffer.length; i++)
             sb.append(String.format("%02x", (buffer[i]  & 0xFF)));

        return sb.toString();
    }

    public static boolean isMobileNO(String mobiles){
        // Only 11-character input is tested, so [3-8]+ matches exactly one digit: "13812345678"
        // passes, "12812345678" fails on its second digit.
        if (!TextUtils.isEmpty(mobiles) && mobiles.length() == 11) {
            Pattern p = Pattern.compile("^[1][3-8]+\\d{9}$");
            Matcher m = p.matcher(mobiles);
            return m.matches();
        }
        return false;
    }

    public static boolean isHex(String s ){
        if (TextUtils.isEmpty(s)) {
            return false;
        }

        Pattern p = Pattern.compile("^[0-9a-fA-F]+$");
        Matcher m = p.matcher(s);
        return m.matches();
    }


    public static HashMap<String, String> parseHttpQuery(String query)
    {
        if (TextUtils.isEmpty(query)) {
            return null;
        }

        // Splits on '&' then '=': "a=1&b&c=x%20y" gives {a=1, c=x y}. Pairs like "b" or "a=" that
        // don't yield two parts are dropped, and a later duplicate key wins. A value that fails to
        // decode is kept raw. Empty input returns null.
        String[] pairs = query.split("&");
        HashMap<String, String> param = new HashMap<>(pairs.length);

        for (String pair : pairs) {
            String[] keyVal = pair.split("=");
            if (keyVal.length != 2) {
                continue;
            }
            try {
                keyVal[1] = URLDecoder.decode(keyVal[1], "UTF-8");
            }
            catch (UnsupportedEncodingException | IllegalArgumentException e) {

            }
            param.put(keyVal[0], keyVal[1]);
        }

        return param;
    }


    public static String md5(String string)
    {
        try {
            // Digests the default-charset bytes and returns 32 uppercase hex characters; null only
            // if MD5 is unavailable.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(string.getBytes());
            byte[] bytes = md5.digest();

            return bin2hex(bytes).toUpperCase();
        }
        catch (NoSuchAlgorithmException e) {
            LogUtil.log(e);
        }

        return null;
    }
}
