/*
 * Robolectric tests for the string, hashing, file and device-ID helpers of both the bridge and the
 * platform packages, which hold parallel classes under the same names. A test launches the game
 * first wherever it needs a Context or the bridge singleton. Expected values are written out
 * literally, so any change in encoding, case or separator shows up at once.
 */
package cn.pelletia.nanive.crossplatform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.provider.Settings;

import cn.pelletia.nanive.StringNativeIconv;
import cn.syrerel.platform.Device;
import cn.syrerel.platform.util.DESUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void extraUrlCarriesClientInfoAfterQuestionMarkOrAmpersand() throws Exception {
        Activity game = Device.launch().get();
        // The bridge's UUID is 32 uppercase hex digits; a second GameUtil for the same activity
        // and ID returns the same value.
        String uuid = UnitedPlatform.getInstance().getGameUtil().getUUid();
        assertTrue(uuid.matches("[0-9A-F]{32}"));
        String info = "os=android&model=" + DeviceUtil.getDeviceType()
                + "&source=y_98pk&ver=1.0.0&ver_code=1&kid=1015&uuid=" + uuid;
        // Client info is joined with '?' when the URL has no query and with '&' after an existing
        // one.
        assertEquals("http://h/a.php?" + info, WebDefinition.getExtraUrl("http://h/a.php"));
        assertEquals("http://h/a.php?uid=1&" + info, WebDefinition.getExtraUrl("http://h/a.php?uid=1"));
        assertEquals(uuid, new GameUtil(game, 1015).getUUid());
    }

    @Test
    public void stringsCutAtZeroAndUseChineseEncodings() throws Exception {
        byte[] gb = "中文".getBytes("GB18030");
        // Two bytes follow the GB18030 text, a zero and then 'A'; decoding stops at the zero, so
        // the 'A' is dropped.
        byte[] cut = new byte[gb.length + 2];
        System.arraycopy(gb, 0, cut, 0, gb.length);
        cut[gb.length + 1] = 0x41;
        assertEquals("中文", StringNativeIconv.iconvStringUsePlatform(cut));
        assertArrayEquals(gb, StringNativeIconv.iconvStrint2GBKByteArrayUsePlatform("中文"));
        assertNull(StringNativeIconv.iconvStringUsePlatform(null));

        // Both StringUtil classes cut at the first zero byte, and their _ENCODING_GB2312 variants
        // decode GB2312.
        assertEquals("A", StringUtil.getString(new byte[]{0x41, 0, 0x42}));
        assertEquals("中", StringUtil.getString_ENCODING_GB2312(new byte[]{(byte) 0xD6, (byte) 0xD0, 0, 0x41}));
        assertEquals("A", cn.syrerel.platform.util.StringUtil.getString(new byte[]{0x41, 0, 0x42}));
        assertEquals("中", cn.syrerel.platform.util.StringUtil.getString_ENCODING_GB2312(new byte[]{(byte) 0xD6, (byte) 0xD0, 0}));
        // Lengths are encoded byte counts: one Chinese character is 2 bytes in GB2312 and 3 in
        // UTF-8. Null input or an unknown charset yields 0 instead of throwing.
        assertEquals(2, StringUtil.getStringLength("中", StringUtil.ENCODING_GB2312));
        assertEquals(3, StringUtil.getStringLength("中", StringUtil.ENCODING_UTF8));
        assertEquals(0, StringUtil.getStringLength(null, null));
        assertEquals(0, StringUtil.getStringLength("中", "NO-SUCH-CHARSET"));
        assertEquals(2, cn.syrerel.platform.util.StringUtil.getStringLength("中", "GB2312"));
    }

    @Test
    public void hexMd5MobileNumbersAndQueries() {
        // The bridge's md5String and the platform's md5 give the same uppercase hex for the same
        // input.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", StringUtil.md5String("abc"));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", cn.syrerel.platform.util.StringUtil.md5("abc"));
        // toHexString writes the separator after every byte, the last included; bin2hex is
        // lowercase with no separator, and hex2bin accepts either case.
        assertEquals("0A:00:FF:", StringUtil.toHexString(new byte[]{0x0A, 0, (byte) 0xFF}, ":"));
        assertEquals("0a00ff", cn.syrerel.platform.util.StringUtil.bin2hex(new byte[]{0x0A, 0, (byte) 0xFF}));
        assertArrayEquals(new byte[]{0x0A, 0, (byte) 0xFF}, cn.syrerel.platform.util.StringUtil.hex2bin("0a00FF"));
        assertTrue(cn.syrerel.platform.util.StringUtil.isHex("0a9F"));
        assertFalse(cn.syrerel.platform.util.StringUtil.isHex("0a9Z"));
        assertFalse(cn.syrerel.platform.util.StringUtil.isHex("0a-9"));

        // Mobile numbers must have 11 digits: the 138 prefix passes, 128 fails, and 12 digits or
        // an empty string fail.
        assertTrue(StringUtil.isMobileNO("13812345678"));
        assertFalse(StringUtil.isMobileNO("12812345678"));
        assertTrue(cn.syrerel.platform.util.StringUtil.isMobileNO("18812345678"));
        assertFalse(cn.syrerel.platform.util.StringUtil.isMobileNO("188123456789"));
        assertFalse(cn.syrerel.platform.util.StringUtil.isMobileNO(""));

        Map<String, String> expected = new HashMap<>();
        expected.put("type", "success");
        expected.put("msg", "中 文");
        // Values are URL-decoded with '+' read as a space; a part without '=' is skipped, and an
        // empty query gives null rather than an empty map.
        assertEquals(expected, cn.syrerel.platform.util.StringUtil.parseHttpQuery("type=success&msg=%E4%B8%AD+%E6%96%87&bad"));
        assertNull(cn.syrerel.platform.util.StringUtil.parseHttpQuery(""));
    }

    @Test
    public void filesInAppStorageSdCardAndAssets() throws Exception {
        Activity game = Device.launch().get();
        // The save directory is created on demand and ends in a slash, so file names can be
        // appended directly.
        String dir = AndroidFileUtil.getApplicationSaveDir(game, "save");
        assertTrue(dir.endsWith("/files/save/") && new File(dir).isDirectory());
        assertTrue(AndroidFileUtil.saveToFile(dir + "a.bin", new byte[]{1, 2}));
        assertArrayEquals(new byte[]{1, 2}, AndroidFileUtil.loadFromFile(dir + "a.bin"));
        assertNull(AndroidFileUtil.loadFromFile(dir + "missing"));
        // Saving into a subdirectory that does not exist returns false instead of creating it.
        assertFalse(AndroidFileUtil.saveToFile(dir + "no/such/dir", new byte[]{1}));

        // Reading the bundled zip gives bytes that start with 'P', the zip signature, and leaves a
        // copy in the app files directory.
        byte[] zip = AndroidFileUtil.getApplicationFileBuffer(game, "webActivity.zip");
        assertEquals('P', zip[0]);
        assertTrue(AndroidFileUtil.isFileExists(game.getFilesDir().getPath(), "webActivity.zip"));
        assertNull(AndroidFileUtil.getAssertsFileContent(game, "missing.txt"));
        // The file name keeps the query string; text that is not a URL gives null.
        assertEquals("b.zip?v=2", AndroidFileUtil.getUrlFileName("http://h/a/b.zip?v=2"));
        assertNull(AndroidFileUtil.getUrlFileName("not a url"));

        String sd = AndroidFileUtil.getSdcardSaveDir("voice", ".examplegame");
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/.examplegame/voice/", sd);
        // With external storage removed, the card directory is null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(AndroidFileUtil.getSdcardSaveDir("voice", ".examplegame"));
    }

    @Test
    public void deviceUuidsStayAcrossStarts() throws Exception {
        Activity game = Device.launch().get();
        String bridgeUuid = DeviceUtil.getUUID(game);
        String platformUuid = cn.syrerel.platform.util.DeviceUtil.getUUID(game);
        // The platform UUID is 32 lowercase hex digits.
        assertTrue(platformUuid.matches("[0-9a-f]{32}"));

        // the platform keeps its uuid in the app and on the card: either restores the other
        assertTrue(new File(game.getFilesDir(), "devicesData.data").delete());
        // After a restart the same UUID comes back and the app file is written again.
        Device.restart();
        assertEquals(platformUuid, cn.syrerel.platform.util.DeviceUtil.getUUID(game));
        assertTrue(new File(game.getFilesDir(), "devicesData.data").exists());

        assertEquals(bridgeUuid, DeviceUtil.getUUID(game));

        // the bridge reads its own card file back: changed device ids keep the stored uuid
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".cyplatform/native/devicesData.data").delete());
        String written = DeviceUtil.getUUID(game);
        // Changing ANDROID_ID after the card file was rewritten leaves the UUID unchanged, because
        // the stored file is read back first.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertEquals(written, DeviceUtil.getUUID(game));
        // DES encryption followed by decryption with the same key returns the input.
        assertEquals("a", DESUtil.decrypt("CHANGEME", DESUtil.encrypt("CHANGEME", "a")));
    }
}
