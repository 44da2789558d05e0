/*
 * Converts between Java strings and GB18030 bytes with the platform charset support. Decoding
 * treats the input as a zero-terminated buffer, and both directions fall back to the platform
 * default charset if GB18030 is unsupported.
 */
package cn.pelletia.nanive;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class StringNativeIconv {
	public static final String ENCODING_GB18030 = "GB18030";
	public static String iconvStringUsePlatform(byte[] in) {
		if (in != null) {
			int len = in.length;
			// Only bytes before the first zero byte are decoded. For example, {0x41, 0x00, 0x42}
			// decodes just the single byte 0x41; with no zero byte, the whole array is used.
			for (int i = 0; i < in.length; i++) {
				if (in[i] == 0) {
					len = i;
					break;
				}
			}
			try {
				String str = new String(in, 0, len, ENCODING_GB18030);
				Log.d("test", "iconvStringUsePlatform" + str);
				return str;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return new String(in);
			}
		}
		return null;
	}
	

	public static byte[] iconvStrint2GBKByteArrayUsePlatform(String str) {
		try {
			Log.d("test", "iconvStrint2GBKByteArrayUsePlatform" + str);
			return str.getBytes(ENCODING_GB18030);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return str.getBytes();
		}
	}
}
