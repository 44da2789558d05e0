/*
 * Collects device identifiers and network details as strings, and keeps one persistent UUID for
 * the device. getUUID drives the private helpers. It reads the UUID from an app-private file and
 * from a file on external storage, and the external copy wins. Whichever copy exists is copied to
 * the other place, and a new value is derived only when neither file passes validation. Both files
 * use DEVICE_FILE and the layout that saveUUID2Stream writes and getUUIDFromStream checks.
 * Failures are logged through LogUtil and become empty strings, placeholder text or null rather
 * than exceptions.
 */
package cn.syrerel.platform.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

public class DeviceUtil
{
    private static final String OS = "android";
    /**
     * Same name in the app's private files directory and under the external data path, so the two
     * UUID copies can be compared.
     */
    private static final String DEVICE_FILE = "devicesData.data";


    public static String getMacAddress()
    {
        try {
            // The MAC is found through the interface that owns the first non-loopback IPv4
            // address; with no such address there is nothing to look up.
            final String ip = getIpAddress();
            if (TextUtils.isEmpty(ip)) {
                return "";
            }
            // Any exception from this lookup is logged and the method falls through to return an
            // empty string.
            final InetAddress inetAddress = InetAddress.getByName(ip);
            final NetworkInterface network = NetworkInterface.getByInetAddress(inetAddress);
            final byte[] bytes = network.getHardwareAddress();
            if (bytes != null) {
                return byte2MacString(bytes);
            }
        }
        catch (Exception e) {
            LogUtil.log(e);
        }
        return "";
    }


    public static String getIpAddress()
    {
        try {
            final String regex = "((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)(\\.((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)){3}";
            final Pattern pattern = Pattern.compile(regex);
            // Interfaces and addresses are walked in enumeration order and the first match wins,
            // so with several networks the result depends on that order.
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                final NetworkInterface thisNetwork = interfaces.nextElement();
                final Enumeration<InetAddress> addresses = thisNetwork.getInetAddresses();

                while (addresses.hasMoreElements()) {
                    final InetAddress thisAddress = addresses.nextElement();
                    if (thisAddress.isLoopbackAddress()) {
                        continue;
                    }

                    final String address = thisAddress.getHostAddress();
                    // IPv6 text is skipped, so only IPv4 results can reach the pattern.
                    if (InetAddressUtils.isIPv6Address(address)) {
                        continue;
                    }

                    final Matcher matcher = pattern.matcher(address);
                    if (matcher.matches()) {
                        return address;
                    }
                }
            }
        }
        catch (Exception e) {
            LogUtil.log(e);
        }

        return "";
    }


    public static String getMacAddressFromWifi(Context context)
    {
        // Keeps this empty string if the service lookup or the call throws; otherwise returns
        // whatever WifiInfo reports.
        String macAddress = "";

        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            macAddress = info.getMacAddress();
        }
        catch (Exception e) {
            LogUtil.log(e);
        }

        return macAddress;
    }


    public static String getOS()
    {
        return OS;
    }


    public static String getDeviceId(Context context)
    {
        // A thrown exception or a null result both fall back to the fixed placeholder below.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;

        try {
            deviceId = tm.getDeviceId();
        }
        catch (Exception e) {
            LogUtil.log(e);
        }

        if (deviceId == null) {
            deviceId = "unknow-deviceId";
        }

        return deviceId;
    }


    public static String getAndroidId(Context context)
    {
        String androidId = null;

        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e) {
            LogUtil.log(e);
        }

        if (androidId == null) {
            androidId = "unknow-androidId";
        }

        return androidId;
    }


    public static String getDeviceType()
    {
        String type = Build.MODEL;

        if (type == null) {
            type = "unknowMobile";
        }

        // Model and API level are joined, then URL-encoded: model "Pixel 5" on SDK 30 gives "Pixel
        // 5_30", encoded as "Pixel+5_30". If encoding fails, the unencoded text is returned.
        type = String.format("%s_%d", type, Build.VERSION.SDK_INT);

        try {
            type = URLEncoder.encode(type, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            LogUtil.log(e);
        }

        return type;
    }


    public static String getUUID(Context context)
    {
        // Each copy is null if its file is absent, unreadable or fails the check in
        // getUUIDFromStream.
        final String contextUuid = getUUIDFromContext(context);
        String cardUuid = getUUIDFromCard();
        String finalUuid;

        // The external copy takes precedence; when it differs from the private copy, the private
        // file is overwritten with it.
        if (cardUuid != null) {
            finalUuid = cardUuid;
            if (!TextUtils.equals(cardUuid, contextUuid)) {
                saveUUID2Context(cardUuid, context);
            }
        }
        else if (contextUuid != null) {
            // Here cardUuid is null, so the private copy is written to external storage to restore
            // it there.
            finalUuid = contextUuid;
            if (!TextUtils.equals(cardUuid, contextUuid)) {
                saveUUID2Card(contextUuid);
            }
        }
        else {
            // Neither copy is valid, so a new value is built. The Android ID hash, sign-extended,
            // becomes the high 64 bits. The device ID hash goes in the top 32 bits of the low
            // half. The UUID text is passed through EvpUtil.encrypt with the MD5 type and saved to
            // both places.
            String tmDevice = getDeviceId(context);
            String androidId = getAndroidId(context);
            UUID uuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32));
            finalUuid = EvpUtil.encrypt(EvpUtil.CRYPT_TYPE_MD5, uuid.toString());
            saveUUID2Context(finalUuid, context);
            saveUUID2Card(finalUuid);
            LogUtil.log("Log", "uuid=%s", finalUuid);
        }

        return finalUuid;
    }


    /*
     * 从SD卡读取UUID
     * */
    private static String getUUIDFromCard()
    {
        // Returns null when external storage is not mounted, when the file under
        // EvpUtil.getDataPath(PATH_NATIVE) is absent, or when opening it throws.
        String uuid = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = new File(Environment.getExternalStorageDirectory(), EvpUtil.getDataPath(EvpUtil.PATH_NATIVE));
            File file = new File(dir, DEVICE_FILE);
            if (!file.exists()) {
                return null;
            }

            try {
                uuid = getUUIDFromStream(new FileInputStream(file));
            }
            catch (IOException e) {
                LogUtil.log(e);
            }
        }

        return uuid;
    }

    private static String getUUIDFromContext(Context context)
    {
        String uuid = null;

        try {
            // A missing private file makes openFileInput throw FileNotFoundException, an
            // IOException, so that case is logged and returns null.
            FileInputStream stream = context.openFileInput(DEVICE_FILE);
            uuid = getUUIDFromStream(stream);
        }
        catch (IOException e) {
            LogUtil.log(e);
        }

        return uuid;
    }


    // 从输入流得到UUID
    private static String getUUIDFromStream(FileInputStream stream)
    {
        // Reads one buffer sized by available() and closes the stream in finally. Content is
        // accepted only if it decodes to uuid, SEPARATOR and a matching signature, with a
        // 32-character hex uuid; anything else returns null.
        String uuid = null;
        byte[] bytes = null;

        try {
            bytes = new byte[stream.available()];
            stream.read(bytes);
        }
        catch (IOException e) {
            LogUtil.log(e);
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e) {
                    LogUtil.log(e);
                }
            }
        }

        if (bytes != null && bytes.length != 0) {
            String input = new String(bytes);
            String dataJson = EvpUtil.decrypt(EvpUtil.CRYPT_TYPE_DES_ECB, input);
            // split takes a regex, but SEPARATOR has no metacharacters, so it splits on the
            // literal text; any extra separator gives more than two parts and a rejection.
            String[] arr = dataJson.split(StringUtil.SEPARATOR);
            if (arr == null || arr.length != 2) {
                return null;
            }

            String md5 = arr[1];
            uuid = arr[0];
            // Only the first 32 characters of the stored signature are compared with
            // EvpUtil.encrypt (MD5 type) of the uuid plus the fixed suffix that saveUUID2Stream
            // also uses.
            md5 = md5.length() > 32 ? md5.substring(0, 32) : md5;
            String uuidSign = EvpUtil.encrypt(EvpUtil.CRYPT_TYPE_MD5, String.format("%s98pk", uuid));
            if (TextUtils.equals(md5, uuidSign) && uuid.length() == 32 && StringUtil.isHex(uuid)) {
                return uuid;
            }
        }

        return null;
    }


    // 保存到SD卡
    private static void saveUUID2Card(String uuid)
    {
        // Writes only when external storage is mounted, creating the directory if needed and
        // replacing any existing file, since append is false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = new File(Environment.getExternalStorageDirectory(), EvpUtil.getDataPath(EvpUtil.PATH_NATIVE));
            File file = new File(dir, DEVICE_FILE);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            try {
                final FileOutputStream stream = new FileOutputStream(file, false);
                saveUUID2Stream(uuid, stream);
            }
            catch (IOException e) {
                LogUtil.log(e);
            }
        }
    }

    // 保存到App内部
    private static void saveUUID2Context(String uuid, Context context)
    {
        try {
            final FileOutputStream stream = context.openFileOutput(DEVICE_FILE, Context.MODE_PRIVATE);
            saveUUID2Stream(uuid, stream);
        }
        catch (IOException e) {
            LogUtil.log(e);
        }
    }

    // 保存到输出流
    private static void saveUUID2Stream(String uuid, FileOutputStream stream)
    {
        // Builds the layout getUUIDFromStream expects: uuid, SEPARATOR, signature. The whole
        // string is encoded with the DES ECB type and written as default-charset bytes. The stream
        // is closed here, so callers must not reuse it.
        String dataJson = String.format("%s%s%s", uuid, StringUtil.SEPARATOR, EvpUtil.encrypt(EvpUtil.CRYPT_TYPE_MD5, String.format("%s98pk", uuid)));
        dataJson = EvpUtil.encrypt(EvpUtil.CRYPT_TYPE_DES_ECB, dataJson);
        byte[] bytes = dataJson.getBytes();

        try {
            stream.write(bytes);
            stream.flush();
        }
        catch (IOException e) {
            LogUtil.log(e);
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e) {
                    LogUtil.log(e);
                }
            }
        }
    }

    // byte to mac string
    private static String byte2MacString(byte[] bytes)
    {
        // Each byte becomes two lowercase hex digits, joined by colons: {0x00, 0x1A, 0xFF} gives
        // "00:1a:ff". The & 0xff stops negative bytes from sign-extending.
        StringBuffer sb = new StringBuffer(bytes.length);
        String bcd;
        int len = bytes.length;

        for (int i = 0; i < len; i ++) {
            bcd = Integer.toHexString(bytes[i] & 0xff);
            if (bcd.length() == 1) {
                sb.append('0').append(bcd);
            }
            else {
                sb.append(bcd);
            }

            if (i != len - 1) {
                sb.append(':');
            }
        }

        return sb.toString();
    }
}
