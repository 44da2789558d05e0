/*
 * Keeps a local copy of an HTML activity page set under the app cache directory and updates it
 * from a server. On first run a background thread unpacks the bundled webActivity.zip asset into
 * the page folder and then checks the server. webActivity opens the local index.html in
 * WebViewActivity after writing common.js with user, session and client values, then checks again.
 * A check runs at most once per day or per hour, compares the server's ver with the stored reply,
 * downloads and unpacks zips for newly listed folders and deletes folders no longer listed. The
 * two cache paths are filled lazily by whichever entry point runs first and are shared by every
 * step.
 */
package cn.pelletia.nanive.crossplatform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import cn.syrerel.platform.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeActivityManager {

	/**
	 * Preference file holding the last server reply and the day and hour stamps of the last
	 * completed sync.
	 */
	private static final String PREFERENCE_NAME = "activity_manager_preference";

	private static final String REQUEST_DATE_PREFERENCE_NAME = "request_date";
	private static final String REQUEST_DATE_TIME_PREFERENCE_NAME = "request_date_time";
	private static final String VERSION_PREFERENCE_NAME = "request_version";

	/**
	 * Both paths end with a slash because file names are appended by plain string concatenation,
	 * e.g. cache dir + /activity/main/ + index.html.
	 */
	private static final String WEB_Storage_PATH = "/activity/main/";
	private static final String ZIP_Storage_PATH = "/activity/zip/";

	/**
	 * Absolute forms of the paths above; they stay null until firstneedInit,
	 * firstToInitNativeActivity or webActivity sets them, and every file method below reads them.
	 */
	private String WEBStoragePATHFull;
	private String ZIPStoragePATHFull;

	/**
	 * The %s is replaced with HttpAddress in the constructor; the zip URL ends with file= so a
	 * folder name can be appended directly.
	 */
	private String REQUEST_VERSION_URL = "%s/activity/activityapi/index?os=android&appid=1015"; // 请求版本信息
	private String REQUEST_ZIP_FILE_URL = "%s/activity/activityzip/index?os=android&appid=1015&file="; // 下载ZIP文件请求前
	
	private String HttpAddress = "http://activity.gameportal.example";
	

	public NativeActivityManager() {
		REQUEST_VERSION_URL = String.format(REQUEST_VERSION_URL, HttpAddress);
		REQUEST_ZIP_FILE_URL = String.format(REQUEST_ZIP_FILE_URL, HttpAddress);
	}

	/**
	 * Decides from the stored stamps whether to query the server, then syncs pages and records the
	 * outcome. With needDateTime the hour stamp decides, so a sync runs at most once per clock
	 * hour; otherwise the day stamp decides, at most once per calendar day. It does network and
	 * file I/O, so it must run off the main thread.
	 */
	@SuppressLint("SimpleDateFormat")
	private void checkDownLoadNativeActivity(Context context,boolean needDateTime) {

		boolean needRequest = false;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		
		String RequestDate = null;
		String RequestDateTime = null;
		
		if(preferences!=null){
			RequestDate = preferences.getString(REQUEST_DATE_PREFERENCE_NAME, null);
			RequestDateTime = preferences.getString(REQUEST_DATE_TIME_PREFERENCE_NAME, null);
		}
		
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String date = df.format(new Date());
		
		SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd:HH");
		String dateTime = dft.format(new Date());
		
		if(needDateTime){
			if(RequestDateTime==null){
				needRequest = true;
			}else if(!RequestDateTime.endsWith(dateTime)){
				needRequest = true;
			}
		}else{
			if(RequestDate==null){
				needRequest = true;
			}else if(!date.equals(RequestDate)){
				needRequest = true;
			}
		}

		if (needRequest) {
			BufferedReader in = null;
			
			String result = "";
			JSONObject jsonObject = null;

			try {
				URL url = new URL(REQUEST_VERSION_URL);

				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestProperty("accept", "*/*");
				connection.setRequestProperty("connection", "Keep-Alive");
				connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
				connection.connect();

				// Any other status leaves the preferences untouched, so the next call tries again.
				if (connection.getResponseCode() == 200) {
					in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					String line;
					while ((line = in.readLine()) != null) {
						result += line;
					}
					
					jsonObject = new JSONObject(result);
					
					
					String localresult = null;
					JSONObject localjsonObject = null;
					
					if(preferences!=null){
						localresult = preferences.getString(VERSION_PREFERENCE_NAME, null);
					}
					if(localresult!=null){
						localjsonObject = new JSONObject(localresult);
					}
					
					
					// No stored reply means every folder in the server list counts as new.
					if(localjsonObject==null){
						if(downloadZipAndDoUnzipToNative(jsonObject,localjsonObject)){
							
							if(preferences!=null){
								SharedPreferences.Editor edit = preferences.edit();
								// The raw reply is stored so that its filelist becomes the local
								// list for the next diff; stamps are written only after a
								// successful sync, so a failed sync is retried on the next call.
								edit.putString(VERSION_PREFERENCE_NAME, result);
								edit.putString(REQUEST_DATE_PREFERENCE_NAME,date);
								edit.putString(REQUEST_DATE_TIME_PREFERENCE_NAME,dateTime);
								edit.commit();
							}
							
						}
					}else{
						
						String ver = jsonObject.getString("ver");
						String localver = localjsonObject.getString("ver");
						
						// Equal ver values skip all downloads and only refresh the stamps, so the
						// server is not asked again within the same day or hour.
						if(ver.equals(localver)){
							//相同 不需要更新
							
							if(preferences!=null){
								SharedPreferences.Editor edit = preferences.edit();
								edit.putString(REQUEST_DATE_PREFERENCE_NAME,date);
								edit.putString(REQUEST_DATE_TIME_PREFERENCE_NAME,dateTime);
								edit.commit();
							}
							
						}else{
							if(downloadZipAndDoUnzipToNative(jsonObject,localjsonObject)){
								
								if(preferences!=null){
									SharedPreferences.Editor edit = preferences.edit();
									edit.putString(VERSION_PREFERENCE_NAME, result);
									edit.putString(REQUEST_DATE_PREFERENCE_NAME,date);
									edit.putString(REQUEST_DATE_TIME_PREFERENCE_NAME,dateTime);
									edit.commit();
								}
								
							}
						}
						
						
					}
				}
			} catch (Exception e) {
				// Network, JSON and file failures all end here with the preferences unchanged.
				System.out.println("发送GET请求出现异常！" + e);
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}

		}

	}

	/**
	 * Diffs the server and local filelist arrays by folder name: names only on the server are
	 * downloaded as name.zip and then unpacked, and names only in the local list are deleted. For
	 * example, server [a,b] and local [b,c] downloads and unpacks a.zip and removes folder c,
	 * while b is left as it is even if its content changed. Returns true only when no exception
	 * was thrown, which is what lets the caller save the new reply.
	 */
	private boolean downloadZipAndDoUnzipToNative(JSONObject jsonObject,JSONObject localjsonObject) {
		boolean success=false;
		try {
			
			JSONArray filelist = jsonObject.getJSONArray("filelist");
			
			JSONArray localfilelist = null;
			
			if(localjsonObject!=null) localfilelist = localjsonObject.getJSONArray("filelist");

			
			// names from the server that would leave the page folder are skipped
			String webDir = new File(WEBStoragePATHFull).getCanonicalPath();
			ArrayList<String> localFSet = new ArrayList<String>(localfilelist==null?0:localfilelist.length());
			ArrayList<String> FSet = new ArrayList<String>(filelist.length());
			
			for (int i = 0; i < filelist.length(); i++) {
				
				String filename = filelist.getString(i);
				
				if (isInsideDirectory(new File(WEBStoragePATHFull, filename), webDir))
					FSet.add(filename);
				
			}
			
			// The same filter is applied to the local list, so both sets are compared on equal
			// terms.
			for (int i = 0; i < (localfilelist==null?0:localfilelist.length()); i++) {
				
				String filename = localfilelist.getString(i);
				
				if (isInsideDirectory(new File(WEBStoragePATHFull, filename), webDir))
					localFSet.add(filename);
				
			}
			
			
			for(String filename:FSet){
				if(!localFSet.contains(filename)){
					downloadZipFile(REQUEST_ZIP_FILE_URL+filename, filename+".zip");
				}
			}
			
			for(String filename:localFSet){
				if(!FSet.contains(filename)){
					deleteDirectoryFiles(filename);
				}
			}
			
			String zippath = ZIPStoragePATHFull;
			String unzippath = WEBStoragePATHFull;
			
			// Unpacking starts only after all downloads and deletions; a download that got a
			// non-200 status wrote no file, so unpacking it throws unless an older zip of that
			// name is still in the zip folder.
			for(String filename:FSet){
				if(!localFSet.contains(filename)){
					filename = filename+".zip";
					File zipFile = new File(zippath+filename);
					upZipFile(zipFile, unzippath);
				}
			}
			

			success = true;

		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Copy buffer for unzipping, allocated again for each entry.
	 */
	private static final int BUFF_SIZE = 1024 * 1024; // 1M Byte

	
	/**
	 * Deletes the folder's direct entries and then the folder itself; a missing name, or a plain
	 * file of that name, is left alone.
	 */
	private void deleteDirectoryFiles(String filename){
		File file = new File(WEBStoragePATHFull+filename+File.separator);
		if(file.exists() && file.isDirectory()){
			File[] files = file.listFiles();
			if(files!=null && files.length>0){
				for(File f:files){
					f.delete();
				}
			}
			file.delete();
		}
	}
	
	/**
	 * Streams the response body into the zip folder under the given name, replacing any earlier
	 * file; a status other than 200 writes nothing and returns normally.
	 */
	private void downloadZipFile(String url,String filename) throws IOException {

		InputStream inputStream = null;
		
		String zippath = ZIPStoragePATHFull;

		File fileDir = new File(zippath);
        // 如果文件夹不存在，则创建文件夹
        if (!fileDir.exists())
        {
            fileDir.mkdirs();
        }
		
		URL blUrl = new URL(url);

		HttpURLConnection connection = (HttpURLConnection) blUrl.openConnection();
		connection.setRequestProperty("accept", "*/*");
		connection.setRequestProperty("connection", "Keep-Alive");
		connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
		connection.connect();

		if (connection.getResponseCode() == 200) {

			inputStream = connection.getInputStream();
			FileOutputStream fos = new FileOutputStream(new File(zippath,filename));

			byte[] temp = new byte[1024];
			int i = 0;
			while((i = inputStream.read(temp)) != -1){
				fos.write(temp, 0, i);
			}
			
		
			fos.flush();  
			fos.close();
		}

		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Extracts every entry of zipFile under folderPath, overwriting existing files. folderPath
	 * must end with a separator, since entry names are appended to it as text.
	 */
	@SuppressWarnings("unchecked")
	public static void upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
		File desDir = new File(folderPath);
		if (!desDir.exists()) {
			desDir.mkdirs();
		}
		String desDirPath = desDir.getCanonicalPath();
		ZipFile zf = new ZipFile(zipFile);
		for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
			ZipEntry entry = ((ZipEntry) entries.nextElement());
			InputStream in = zf.getInputStream(entry);
			String str = folderPath+entry.getName();
			
			// Encodes the whole path to ISO-8859-1 bytes and decodes them as GB2312; ASCII names
			// pass through unchanged, and characters outside ISO-8859-1 become ? before decoding.
			str = new String(str.getBytes("8859_1"), "GB2312");
			
			File desFile = new File(str);
			// Entries whose canonical path leaves the destination folder are closed and skipped
			// without writing.
			if (!isInsideDirectory(desFile, desDirPath)) {
				in.close();
				continue;
			}
			// A trailing slash marks a directory entry, which only needs creating.
			if(str.lastIndexOf("/") == str.length() - 1) {
            	desFile.mkdirs();
            	continue;
            }
			if (!desFile.exists()) {
				File fileParentDir = desFile.getParentFile();
				if (!fileParentDir.exists()) {
					fileParentDir.mkdirs();
				}
				
					desFile.createNewFile();
				
			}
			OutputStream out = new FileOutputStream(desFile);
			byte[] buffer = new byte[BUFF_SIZE];
			int realLength = 0;
			while ((realLength = in.read(buffer)) > 0) {
				out.write(buffer, 0, realLength);
			}
			in.close();
			out.close();
		}
		zf.close();
	}

	/**
	 * Compares canonical paths; the added separator means /x/main2 is not counted as inside
	 * /x/main, while /x/main itself is.
	 */
	private static boolean isInsideDirectory(File file, String dirPath) throws IOException {
		String filePath = file.getCanonicalPath();
		return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
	}

	/**
	 * Starts work only when index.html is absent: a background thread unpacks the bundled pages
	 * and then runs the daily server check. Otherwise it returns at once.
	 */
	public void firstToInitNativeActivity(final Context context) {
		if(firstneedInit(context)){
			new Thread(new Runnable() {
				public void run() {
					
					if (ZIPStoragePATHFull == null) {
						File cacheDir = context.getCacheDir();
						ZIPStoragePATHFull = cacheDir.getAbsolutePath() + ZIP_Storage_PATH;
						WEBStoragePATHFull = cacheDir.getAbsolutePath() + WEB_Storage_PATH;
					}

					initNativeActivity(context);
				}
			}).start();
		}
	}

	/**
	 * 第一次运行是解压
	 */
	private boolean firstneedInit(Context context) {
		// Also fills the shared cache paths, so callers can rely on them afterwards; the presence
		// of index.html marks a completed unpack.
		if (ZIPStoragePATHFull == null) {

			File cacheDir = context.getCacheDir();
			ZIPStoragePATHFull = cacheDir.getAbsolutePath() + ZIP_Storage_PATH;
			WEBStoragePATHFull = cacheDir.getAbsolutePath() + WEB_Storage_PATH;
		}

		File targetfile = new File(WEBStoragePATHFull + "index.html");
		
		return !targetfile.exists();
	}
	
	/**
	 * Rewrites common.js on every open so the page sees the current user id and session; the
	 * content reads like var uid=7; var sessionid='s'; followed by GameUtil's script variables.
	 */
	private void initCommonJsParams() {
		File fileDir = new File(WEBStoragePATHFull);
        // 如果文件夹不存在，则创建文件夹
        if (!fileDir.exists())
        {
            fileDir.mkdirs();
        }
		
		File commonFile = new File(WEBStoragePATHFull + "common.js");
		if(commonFile.exists()){
			commonFile.delete();
		}

		String content = "";
		
		int uid = UnitedPlatform.getInstance().getPlatformUserID();
		content += String.format("var uid=%d;", uid);
		
		String sessionID = Platform.getInstance().getSessionID();
		content += String.format(" var sessionid='%s';", sessionID);
		
		content += GameUtil.getActivityClientInfo();
		
		// I/O errors are only printed and the page still opens, with common.js missing or partly
		// written.
		try {
			commonFile.createNewFile();
			FileOutputStream output = new FileOutputStream(commonFile);
			output.write(content.getBytes());
			output.flush();
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * init活动
	 */
	private void initNativeActivity(Context context) {
		// The asset is copied into the zip folder only once and later runs reuse that copy; the
		// unpack then always overwrites the page folder with it before the server check.
		try {

			String zippath = ZIPStoragePATHFull;

			File fileDir = new File(zippath);
	        // 如果文件夹不存在，则创建文件夹
	        if (!fileDir.exists())
	        {
	            fileDir.mkdirs();
	        }
			
			File fileZip = new File(zippath + "webActivity.zip");

			if (!fileZip.exists()) {
				
				InputStream inputStream = context.getAssets().open("webActivity.zip");
				FileOutputStream fos = new FileOutputStream(fileZip);  

				byte[] temp = new byte[1024];
				int i = 0;
				while((i = inputStream.read(temp)) != -1){
					fos.write(temp, 0, i);
				}


				fos.flush();  
				fos.close();
				inputStream.close();  

			}

			upZipFile(fileZip, WEBStoragePATHFull);
			
			checkDownLoadNativeActivity(context,false);

		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	

	/**
	 * Shows the toast and launches the page on the caller's thread, so it needs a UI context. The
	 * hourly server check that follows is started on its own thread every time, whether or not a
	 * page was opened.
	 */
	public void webActivity(final Context context) {

		if (ZIPStoragePATHFull == null) {

			File cacheDir = context.getCacheDir();
			ZIPStoragePATHFull = cacheDir.getAbsolutePath() + ZIP_Storage_PATH;
			WEBStoragePATHFull = cacheDir.getAbsolutePath() + WEB_Storage_PATH;
		}
		
		String indexPath = WEBStoragePATHFull + "index.html";

		File targetfile = new File(indexPath);
		if (!targetfile.exists()) {
			Toast.makeText(context, "暂无活动", Toast.LENGTH_LONG).show();
		} else {
			// 初始化common.js
			initCommonJsParams();
			
			Intent intent = new Intent(context, WebViewActivity.class);

			// WebViewActivity receives the local index.html as a file URL, plus an activity flag
			// set to true.
			intent.putExtra("url", "file://" + indexPath);
			
			intent.putExtra("activity", true);

			context.startActivity(intent);
		}
		
		new Thread(new Runnable() {
			public void run() {
				
				checkDownLoadNativeActivity(context,true);
			}
		}).start();
	}



}
