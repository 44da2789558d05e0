/*
 * Reads and writes whole files in the app's private files directory, the assets and external
 * storage, logging failures through LogUtil and returning null or false instead of throwing.
 * getApplicationFileBuffer prefers the copy in the files directory and otherwise copies the
 * same-named asset there through copyAssertsFileTo and saveToFile, so the first read seeds the
 * file for later calls. The directory helpers build separator-terminated paths with
 * getFileSeparator and then call createDirectory without checking its result. Every read sizes its
 * buffer from available() and fills it with a single read call.
 */
package cn.pelletia.nanive.crossplatform;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AndroidFileUtil {
	/**
	 * 拷贝assets下的文件到指定路径
	 * 
	 * @param context
	 * @param fileName
	 * @param dstfileName
	 * @return 文件内容，失败返回null
	 */
	public static byte[] copyAssertsFileTo(Context context, String fileName, String dstfileName) {
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open(fileName);
			// The whole asset is held in memory. The same buffer is written to dstfileName and
			// returned, and because saveToFile's result is not checked, the bytes are returned
			// even when the save fails.
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			saveToFile(dstfileName, buffer);
			return buffer;
		} catch (IOException ex) {
			LogUtil.log(ex);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {

				}
			}
		}
		return null;
	}

	/**
	 * 创建文件夹，失败返回null
	 */
	public static File createDirectory(String dir) {
		File testDirectory = null;
		testDirectory = new File(dir);
		// A path that already exists is returned as is, whether it is a directory or a file; null
		// comes back only when mkdirs fails.
		if (!testDirectory.exists()) {
			if (!testDirectory.mkdirs()) {
				testDirectory = null;
			}
		}
		return testDirectory;
	}

	/**
	 * 创建SDcard下的文件夹
	 * 
	 * @param directoryName
	 *            文件夹名称
	 * @return 失败返回null
	 */
	public static File createExternalDirectory(String directoryName) {
		File testDirectory = null;
		File sdCardDir = Environment.getExternalStorageDirectory();
		// directoryName is resolved under the external storage root; as in createDirectory, null
		// means only that mkdirs failed.
		testDirectory = new File(sdCardDir, directoryName);
		if (!testDirectory.exists()) {
			if (!testDirectory.mkdirs()) {
				testDirectory = null;
			}
		}
		return testDirectory;
	}

	/**
	 * Filled lazily by getFileSeparator and then reused by every later call.
	 */
	private static String fileSeparator = null;

	/**
	 * Returns the file separator, trying {@link File#separator} first
	 */
	private static String getFileSeparator() {
		// Each fallback runs only while the value is still null: first File.separator, then
		// separatorChar, and finally "/".
		if (fileSeparator == null) {
			try {
				fileSeparator = File.separator;
			} catch (Throwable e) {
				fileSeparator = null;
			}
			if (fileSeparator == null) {
				try {
					fileSeparator = String.valueOf(File.separatorChar);
				} catch (Throwable e) {
					fileSeparator = null;
				}
			}
			// fall back to "/"
			if (fileSeparator == null) {
				fileSeparator = "/";
			}
		}
		return fileSeparator;
	}

	/**
	 * ApplicationFile位置下的保存目录
	 * 
	 * @param context
	 * @param treeName
	 */
	public static String getApplicationSaveDir(Context context, String treeName) {
		String separator = getFileSeparator();
		StringBuilder sb = new StringBuilder(context.getFilesDir().getAbsolutePath());
		sb.append(separator);
		// A null or empty treeName yields just the files directory followed by the separator.
		if (!TextUtils.isEmpty(treeName)) {
			sb.append(treeName);
			sb.append(separator);
		}
		String path = sb.toString();
		// The path always ends with the separator, e.g. /data/x/files and treeName save give
		// /data/x/files/save/, and is returned even if creation fails.
		createDirectory(path);
		return path;
	}

	/**
	 * 当前context的ApplicationFile位置的文件二进制
	 * 
	 * @param context
	 * @param fileName
	 */
	public static byte[] getApplicationFileBuffer(Context context,
			String fileName) {
		byte[] buffer = null;
		if (!TextUtils.isEmpty(fileName)) {
			FileInputStream fileInputStream = null;
			try {
				File file = new File(context.getFilesDir(), fileName);
				// If the file is missing, the asset with the same name is copied into the files
				// directory, so later calls take the direct-read branch.
				if (file.exists()) {
					fileInputStream = new FileInputStream(file);
					buffer = new byte[fileInputStream.available()];
					fileInputStream.read(buffer);
					fileInputStream.close();
				} else {
					buffer = copyAssertsFileTo(context, fileName,
							file.getAbsolutePath());
				}
			} catch (FileNotFoundException ex) {
				LogUtil.log(ex);
			} catch (IOException ex) {
				LogUtil.log(ex);
			} finally {
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException ex) {
					}
				}
			}
		}
		return buffer;
	}

	/**
	 * 保存文件至application files目录
	 * 
	 * @param context
	 * @param fileName
	 * @param data
	 * @return 保存成功返回true
	 */
	public static boolean saveApplicationFile(Context context, String fileName,
			byte[] data) {
		// fileName is relative to the files directory, and saveToFile replaces any existing file
		// at that path.
		String absolutePath = new File(context.getFilesDir(), fileName)
				.getAbsolutePath();
		return saveToFile(absolutePath, data);
	}

	/**
	 * 获取Assets目录下文本文件的内容
	 * 
	 * @param context
	 * @param fileName
	 * @return 失败返回null
	 */
	public static String getAssertsFileContent(Context context, String fileName) {
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open(fileName);
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			// The bytes are decoded with the platform default charset, not GB18030 as in
			// StringNativeIconv.
			return new String(buffer);
		} catch (IOException ex) {
			LogUtil.log(ex);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
				}
			}
		}
		return null;
	}

	public static boolean isFileExists(String fileName) {
		File f = new File(fileName);
		return f.exists();
	}

	/**
	 * 判断给定目录下，给定的文件是否存在
	 * 
	 * @param directoryName
	 *            目录
	 * @param fileName
	 *            文件名
	 * 
	 * @return 存在则返回true
	 */
	public static boolean isFileExists(String directoryName, String fileName) {
		File existFile = new File(directoryName, fileName);
		return existFile.exists();
	}

	/**
	 * 获取app外部数据(SDCard)存放目录
	 * 
	 * @param filter
	 * @param directoryName
	 * 
	 * @return 若SDCard不存在返回null，否则返回存放目录
	 */
	public static String getSdcardSaveDir(String filter, String directoryName) {
		String path = null;
		// When storage is not mounted, the method returns null and creates nothing. Otherwise, for
		// example, directoryName "app" and filter "img" give <root>/app/img/.
		boolean ismountSDCard = isSDCardMounted();
		if (ismountSDCard) {
			String separator = getFileSeparator();
			StringBuilder sb = new StringBuilder(Environment
					.getExternalStorageDirectory().getPath());
			sb.append(separator);
			sb.append(directoryName);
			sb.append(separator);
			if (!TextUtils.isEmpty(filter)) {
				sb.append(filter);
				sb.append(separator);
			}
			path = sb.toString();
			// 创建数据目录
			createDirectory(path);
		}
		return path;
	}

	/**
	 * SDCard是否可用
	 * */
	public static boolean isSDCardMounted() {
		// Only the exact MEDIA_MOUNTED state counts, so read-only mounted storage returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * 将数据保存到指定的<b>path</b>
	 * 
	 * @param path
	 *            指定路径
	 * @param data
	 *            指定数据
	 */
	public static boolean saveToFile(String path, byte[] data) {
		OutputStream outputStream = null;
		try {
			File file = new File(path);
			// Any existing file is deleted before a new one is created. A missing parent directory
			// makes FileOutputStream throw FileNotFoundException, which is an IOException, so the
			// method returns false.
			if (file.exists()) {
				file.delete();
			}
			outputStream = new FileOutputStream(path);
			outputStream.write(data);
			outputStream.flush();
			return true;
		} catch (IOException ex) {
			LogUtil.log(ex);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ex) {
				}
			}
		}
		return false;
	}

	/**
	 * 从指定<b>path</b>读取数据
	 */
	public static byte[] loadFromFile(String path) {
		byte[] buffer = null;
		InputStream inputStream = null;
		try {
			File file = new File(path);
			// A missing file gives null, while an existing empty file gives a zero-length array.
			if (!file.exists()) {
				return buffer;
			}
			inputStream = new FileInputStream(path);
			byte[] data = new byte[inputStream.available()];
			inputStream.read(data);
			return data;
		} catch (IOException ex) {
			LogUtil.log(ex);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
				}
			}
		}
		return buffer;
	}

	/**
	 * 根据文件的URL，返回文件名字
	 * */
	public static String getUrlFileName(String downloadUrl) {
		String mFileName = null;
		try {
			URL url = new URL(downloadUrl);
			String path = url.getFile();
			File file = new File(path);
			mFileName = file.getName();
		} catch (MalformedURLException e) {
			// do nothing
		}
		return mFileName;
	}
}
