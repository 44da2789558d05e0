/*
 * Collects device facts for the platform: OS name, model string, Android and telephony ids, IP and
 * MAC addresses. getUUID derives an id from the Android id and device id. It also keeps an
 * encrypted copy of that id together with an md5 check value in a file on external storage. Once
 * the file exists, a later run whose ids give a different check value returns the id stored in the
 * file instead of the new one. Lookups that fail are logged and replaced by fixed fallback strings
 * or "".
 */
package cn.pelletia.nanive.crossplatform;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.syrerel.platform.util.DESUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.UUID;

/**
 * 
 * 获取设备相关信息，如UUID，OS等
 * 
 */

public class DeviceUtil {

    private static final String OS = "android";

    /**
     * The two ids feed a UUID's high and low halves via their hashCodes. That UUID's text is
     * md5-hashed to form the id. When ids are unavailable, the fixed fallback strings give the
     * same hashCodes on every such device.
     */
    public static String getUUID(Context ctx) {

        String androidId = getAndroidId(ctx);

        String deviceId = getDeviceId(ctx);

        UUID uuid = new UUID(androidId.hashCode(), (long) deviceId.hashCode() << 32);

        String uuids = uuid.toString();

        uuids = StringUtil.md5String(uuids);

        LogUtil.log("UUID", uuids);

        // The check value is derived from the id itself, so comparing it with the stored check
        // value tells whether the ids behind the id have changed.
        String secret = StringUtil.md5String(uuids + "SALT");

        String finalUuid = uuids;

        // Without mounted external storage, the freshly computed id is returned and nothing is
        // stored.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            File dcFile = new File(Environment.getExternalStorageDirectory()
                    + File.separator + ".cyplatform/native/devicesData.data");

            try {
                if (!dcFile.exists()) {

                    File parentFile = dcFile.getParentFile();

                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }

                    dcFile.createNewFile();

                    // Stored as "uuid:@@@:secret", encrypted with DESUtil. The read branch splits
                    // on the same marker.
                    StringBuffer sb = new StringBuffer();
                    sb.append(finalUuid);
                    sb.append(":@@@:");
                    sb.append(secret);
                    DESUtil desUtil = new DESUtil("CHANGEME");
                    final String encryptStr = desUtil.encrypt(sb.toString());

                    final FileOutputStream fos = new FileOutputStream(dcFile);
                    fos.write(encryptStr.getBytes());

                    fos.flush();
                    fos.close();

                } else {

                    byte[] buffer = null;
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(dcFile);
                        // available() sizes the buffer to the whole file, and a single read()
                        // fills it.
                        buffer = new byte[fis.available()];
                        fis.read(buffer);

                        fis.close();

                    } catch (FileNotFoundException e) {
                        LogUtil.log(e);
                    } catch (IOException e) {
                        LogUtil.log(e);
                    } finally {
                        try {
                            if (fis != null) {
                                fis.close();
                            }
                        } catch (IOException e) {
                            LogUtil.log(e);
                        }
                    }

                    // If reading failed, buffer stays null and an empty string is decrypted.
                    final String originalStr = buffer == null ? "" : new String(buffer);

                    final DESUtil desUtil = new DESUtil("CHANGEME");

                    final String decryptStr = desUtil.decrypt(originalStr);

                    final String[] split = decryptStr.split(":@@@:");

                    // Content that does not split into exactly two parts is ignored, and the
                    // computed id is returned.
                    if (split.length == 2) {
                        final String storedUuid = split[0];
                        final String cSecret = split[1];

                        // ids changed since the file was written: keep the stored uuid
                        if (!cSecret.equals(secret)) {
                            finalUuid = storedUuid;
                        }
                    }
                }
            } catch (IOException e) {
                LogUtil.log(e);
            }

        }

        return finalUuid;
    }

    public static String getOS() {
        return OS;
    }

    /**
     * Produces "MODEL_SDK", URL-encoded. For example, "Pixel 5" on SDK 30 gives "Pixel+5_30",
     * because URLEncoder turns spaces into "+". A null model becomes "unknowMobile".
     */
    public static String getDeviceType() {

        final String model = Build.MODEL;

        final int sdkVersion = Build.VERSION.SDK_INT;

        String modelStr = String.format("%s_%d", (model != null ? model : "unknowMobile"),
                sdkVersion);

        try {
            modelStr = URLEncoder.encode(modelStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.log(e);
        }

        return modelStr;

    }

    /**
     * A missing or failing TelephonyManager lookup yields the fallback "unknow-deviceId" rather
     * than null, so getUUID can always call hashCode.
     */
    public static String getDeviceId(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = null;

        try {
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
            LogUtil.log(e);
        }

        return deviceId == null ? "unknow-deviceId" : deviceId;

    }

    /**
     * Falls back to "unknow-androidId" when the setting is null or the lookup throws.
     */
    public static String getAndroidId(Context ctx) {

        String androidId;

        try {
            androidId = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            androidId = null;
            LogUtil.log(e);
        }

        return androidId == null ? "unknow-androidId" : androidId;

    }

    /**
     * Returns the first non-loopback address found across all interfaces, which may be IPv4 or
     * IPv6. Returns "" when there is none or enumeration throws.
     */
    public static String getIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            for (; en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.log(e);
        }
        return "";
    }

    /**
     * Finds the interface that owns getIpAddress's address and formats its hardware address.
     * Returns "" if there is no address, no hardware address, or any exception.
     */
    public static String getMacAddress() {

        try {
            String ipAddress = getIpAddress();

            if (TextUtils.isEmpty(ipAddress)) {
                return "";
            }

            byte[] mac;

            NetworkInterface ne = NetworkInterface.getByInetAddress(InetAddress.getByName(ipAddress));
            mac = ne.getHardwareAddress();
            return mac != null ? byte2MacString(mac) : "";
        } catch (Exception e) {
            LogUtil.log(e);
        }

        return "";
    }

    // 转成mac地址
    private static String byte2MacString(byte[] macs) {
        // Each byte is masked with 0xFF so negative bytes print as two hex digits. For example, -1
        // gives "ff" and 10 gives "0a" after zero-padding. Colons separate the bytes, with none
        // after the last.
        StringBuffer sb = new StringBuffer(macs.length);
        int len = macs.length;
        for (int i = 0; i < len; i++) {
            String str = Integer.toHexString(macs[i] & 0xFF);
            if (str.length() == 1) {
                sb.append('0').append(str);
            } else {
                sb.append(str);
            }
            if (i != len - 1) {
                sb.append(':');
            }
        }

        return sb.toString();
    }

    /**
     * Reads the MAC from the current Wi-Fi connection info, or returns "" when the lookup throws.
     */
    public static String getMacAddressFromWifi(Context ctx) {
        String macAddress;
        WifiManager wifi;
        WifiInfo info;
        try {
            wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            info = wifi.getConnectionInfo();
            macAddress = info.getMacAddress();
        } catch (Exception e) {
            macAddress = "";
            LogUtil.log(e);
        }

        return macAddress;
    }

}
