package stubs;

import cn.syrerel.platform.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the work of lib_98platform (stubs/native/lib_98platform.c hands each EvpUtil call
 * here). It decodes nothing of the real library: it answers with the identity, keys and URLs
 * that this stand-in platform issues, which the server stand-in shares.
 */
public final class NativePlatform {

    public static final String APP_ID = "1015";
    public static final String SERVER_ID = "1";
    public static final String APP_KEY = "standin-app-key-1015";
    public static final String SERVICE_HOST = "http://service.sdkhost.example";

    private static final byte[] DES_KEY = "sTand1n!".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] DES_IV = "iv98plat".getBytes(StandardCharsets.US_ASCII);

    private NativePlatform() {
    }

    public static String encrypt(int type, String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            switch (type) {
                case 1:
                    return StringUtil.bin2hex(MessageDigest.getInstance("MD5").digest(data));
                case 2:
                    return StringUtil.bin2hex(cipher(Cipher.ENCRYPT_MODE, true).doFinal(data));
                case 3:
                    return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, false).doFinal(data));
                default:
                    return null;
            }
        } catch (Exception e) {
            return "";
        }
    }

    public static String decrypt(int type, String text) {
        if (text == null) {
            return null;
        }
        try {
            switch (type) {
                case 2:
                    return new String(cipher(Cipher.DECRYPT_MODE, true).doFinal(StringUtil.hex2bin(text)), StandardCharsets.UTF_8);
                case 3:
                    return new String(cipher(Cipher.DECRYPT_MODE, false).doFinal(Base64.getMimeDecoder().decode(text)),
                            StandardCharsets.UTF_8);
                default:
                    return null;
            }
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppInfo(String token) {
        return APP_ID + "," + SERVER_ID + "," + APP_KEY;
    }

    /** MD5 of the sorted query k1=v1&k2=v2... followed by the secret. */
    public static String getSign(String[] keys, String[] values, String secret) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == null || keys[i].isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(keys[i]).append('=').append(values[i] == null ? "" : values[i]);
        }
        return encrypt(1, sb.append(secret).toString());
    }

    public static String httpSignedQuery(String[] keys, String[] values, String sign) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != null && !keys[i].isEmpty()) {
                sb.append(keys[i]).append('=').append(values[i] == null ? "" : values[i]).append('&');
            }
        }
        return sb.append("sign=").append(sign).toString();
    }

    public static String getDataPath(int type) {
        switch (type) {
            case 1:
                return ".cyplatform/db";
            case 2:
                return ".cyplatform/head";
            default:
                return ".cyplatform/native";
        }
    }

    public static String getHttpUrl(int id) {
        return SERVICE_HOST + "/api/" + id;
    }

    private static Cipher cipher(int mode, boolean cbc) throws Exception {
        SecretKeySpec key = new SecretKeySpec(DES_KEY, "DES");
        Cipher cipher;
        if (cbc) {
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(mode, key, new IvParameterSpec(DES_IV));
        } else {
            cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(mode, key);
        }
        return cipher;
    }
}
