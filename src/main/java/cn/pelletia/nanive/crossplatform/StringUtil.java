/*
 * Static string helpers that turn zero-terminated byte buffers into Strings, measure a string's
 * encoded byte length, check a mobile-number pattern and produce uppercase hex MD5 digests.
 * md5String relies on toHexString for its formatting, and the other methods stand alone. The
 * encoding and digest helpers catch their checked exceptions and return null or 0 instead of
 * throwing.
 */
package cn.pelletia.nanive.crossplatform;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串帮助类
 */
public class StringUtil 
{
	final public static String ENCODING_GB18030 = "GB18030";
	final public static String ENCODING_GB2312 = "GB2312";
	final public static String ENCODING_UTF8 = "UTF-8";
	//信息分隔符
	final public static String SEPARATOR = ":@@@:";

	/**
	 * Decodes only the bytes before the first zero byte, using the platform default charset:
	 * {0x41, 0x42, 0, 0x43} gives "AB". With no zero byte the whole array is used, and a null
	 * array gives null.
	 */
	public final static String getString(byte[] bytes) {
		String string = null;
		if (bytes != null) {
			int length = bytes.length;
			for (int i = 0; i < bytes.length; i++) {
				if (bytes[i] == 0) {
					length = i;
					break;
				}
			}
			string = new String(bytes, 0, length);
		}
		return string;
	}

	/**
	 * Returns the string's byte count in the named encoding, or in the platform default when
	 * encoding is null. A null string or an unsupported encoding yields 0.
	 */
	public static int getStringLength(String string, String encoding) {
		int length = 0;
		if (string != null) {
			byte[] bytes = null;
			if (encoding == null) {
				bytes = string.getBytes();
			} else {
				try {
					bytes = string.getBytes(encoding);
				} catch (UnsupportedEncodingException e) {
					LogUtil.log(e);
				}
			}

			if (bytes != null) {
				length = bytes.length;
			}
		}
		return length;
	}

	/**
	 * Cuts at the first zero byte as getString does, but decodes as GB2312. If that charset is
	 * unavailable, the exception is printed and null is returned.
	 */
	public final static String getString_ENCODING_GB2312(byte[] bytes) {
		String string = null;
		if (bytes != null) {
			int length = bytes.length;
			for (int i = 0; i < bytes.length; i++) {
				if (bytes[i] == 0) {
					length = i;
					break;
				}
			}
			try {
				string = new String(bytes, 0, length, ENCODING_GB2312);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return string;
	}

	/*
	* 判断是否为手机号 
	*/
	public static boolean isMobileNO(String mobiles)
	{
		// Needs a leading 1, then one digit from 3 to 8, then exactly nine digits.
		// "13812345678" matches.
		Pattern p = Pattern.compile("^[1][3-8]\\d{9}");
		// A null argument fails here with NullPointerException.
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
	
	/**
	 * 返回给定字符串的MD5
	 * @param in 要生成MD5值的字串
	 * @return MD5结果
	 */
	public static String md5String( String in )
	{
		// Hashes in.getBytes(), so the digest follows the platform default charset. The 16-byte
		// result becomes 32 uppercase hex characters with no separator, or null if MD5 is
		// unavailable.
		String result = null;
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(in.getBytes());
			result = toHexString(md5.digest(), "");
		}
		catch(NoSuchAlgorithmException e)
		{
			LogUtil.log( e );
		}
		return result;
	}
	
	/**
	 * 将字节数组转换为16进制字符串
	 * 
	 * @param data
	 *            输入数据
	 * @param separator
	 *            分隔符
	 * @return Hex字符串
	 */
	public static String toHexString( byte[] data , String separator) 
	{
		final StringBuilder sb = new StringBuilder();
		for (byte b : data) 
		{
			// Each byte yields two digits: zero gives "00", and a byte whose high nibble is zero
			// gets a leading '0' (0x0A gives "0a"). Masking with 0xff maps negative bytes to
			// 0..255, so -1 gives "ff".
			if ( b == 0 )
				sb.append( "00" );
			else
			{
				if ( (b & 0xf0) == 0)
					sb.append('0');
				sb.append(Integer.toHexString(b & 0xff));
			}
			
			// The separator follows every byte, the last one included: {1, 2} with ":" gives
			// "01:02:".
			if ( !TextUtils.isEmpty( separator ) )
				sb.append( separator );
		}
		// Uppercasing applies to the separator text as well.
		return sb.toString().toUpperCase();
	}
}
