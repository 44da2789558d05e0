/*
 * Keeps avatar images in a cache directory on external storage, one file per user named uid_md5,
 * and reports results through a single shared CustomAvatarListener. A path lookup returns the
 * cached file right away, or an empty string while a background download is queued on a two-thread
 * executor. The download sends a conditional request using the Last-Modified value stored per uid
 * in SharedPreferences, and replaces the user's previous file. An upload runs on its own thread,
 * posts the image as multipart data, and on success copies the local file into the cache under the
 * server's uid and md5. Each call that takes a listener replaces the stored one, so callbacks go
 * to the most recently supplied listener.
 */
package cn.pelletia.nanive.crossplatform;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import cn.syrerel.platform.listener.CustomAvatarListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;

public class CustomHeadImageManager {
	private static final String CY_HTTP_DOWNLOAD_IMAGE_PREFIX = "http://icon.avatars.example/avatar/";
	private static final String HEAD_IMAGE_Storage_PATH = "/.cyPlatform/headimage/";
	private static final String LAST_MODIFIED_PREFERENCE_NAME = "lastModifiedDate_preference";
	
	/**
	 * Two worker threads run the queued downloads, so downloads for different users can overlap.
	 */
	private ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(2);
	
	private static CustomHeadImageManager instance = null;
	private CustomAvatarListener avatarListener;
	
	private CustomHeadImageManager() {
		
	}
	
	/**
	 * Created lazily on the first call; later calls return that same object.
	 */
	protected static CustomHeadImageManager getInstance() {
		if (instance == null) {
			instance = new CustomHeadImageManager();
		}
		
		return instance;
	}
	
	public void setAvatarListener(CustomAvatarListener listener){
		avatarListener=listener;
	}
	
	/**
	 * Returns the absolute path of the cached file, or "" when it is not on the card yet. In the
	 * second case a download is queued and completion is reported later through
	 * onAvatarDownloadResult(1, uid). A userid below 1 returns "" and starts nothing.
	 */
	public String ImagePathWithUidAndMd5(final int userid,final String md5Str,CustomAvatarListener listener) {
		avatarListener=listener;
		final String imgMd5=md5Str;
		String ret="";
		if (userid<1) {
			return ret;
		}
		String fileName=userid+"_"+md5Str;
		boolean startDownload=false;
		// A missing directory means nothing is cached, so a download is queued without checking
		// for the file.
		String path=Environment.getExternalStorageDirectory().getAbsolutePath()+HEAD_IMAGE_Storage_PATH;
		File dir = new File(path);
		if (!dir.exists()) {
			startDownload=true;
		}else {
			File imageFile = new File(path, fileName);
			if (imageFile.exists()) {
				ret=imageFile.getAbsolutePath();
			}else {
				startDownload=true;
			}
		}
		if (startDownload) {
			executor.execute(new Runnable(){
				@Override
				public void run() {
					downloadImageWithUID(String.valueOf(userid),imgMd5);
				}
			});
		}
		
		return ret;
	}
	
	/**
	 * Removes at most one file, the first whose name before the "_" equals uid, so the old md5
	 * version is cleared before a new one is written.
	 */
	private void deletePlatformAvatarpic(String uid){
		 String path=Environment.getExternalStorageDirectory().getAbsolutePath()+HEAD_IMAGE_Storage_PATH;
		File file=new File(path);
		File[] files=file.listFiles();
		if (files!=null) {
			for (int i = 0; i < files.length; i++) {
				File f = files[i];			
				if (f.getName().split("_")[0].equals(uid)) {
					f.delete();
					break;
				}
			}
		}
	}
	
	/**
	 * Runs on an executor thread. Only a 200 response writes a file and calls the listener. Any
	 * other status, including 304 Not Modified, leaves the cache as it is and reports nothing.
	 */
	private void downloadImageWithUID(String uid, String md5_str) {
		  
		  HttpURLConnection con = null;
		  InputStream is = null;
		  File partial = null;
		  String lastModifiedDate = null;
		  Context cxt = RuntimeData.getInstance().getAppContext();
		  if (cxt != null) {
			  SharedPreferences sp = cxt.getSharedPreferences(LAST_MODIFIED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			  if (sp != null) {
				lastModifiedDate = sp.getString(uid, null);
			  }
		  }
		 
		  try {
		   String string = getRequestURLWithUID(uid);
		   URL url = new URL(string);
		   con = (HttpURLConnection) url.openConnection(); // 打开Url连接  
		   con.setRequestProperty("accept", "*/*");  
		   con.setRequestProperty("connection", "Keep-Alive");  
		   con.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
		   // the stored date only stands for an image that is still on the card
		   File[] kept = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + HEAD_IMAGE_Storage_PATH).listFiles();
		   boolean onCard = false;
		   for (int i = 0; kept != null && i < kept.length; i++) {
			onCard |= kept[i].getName().split("_")[0].equals(uid);
		   }
		   // If-Modified-Since is sent only when both a stored date and a file for this uid exist,
		   // so a 304 can only come back when there is a local copy to keep.
		   if (lastModifiedDate != null && onCard) {
			con.setRequestProperty("If-Modified-Since", lastModifiedDate);
		   }
		   con.connect();  
		   int resCode = con.getResponseCode();
		   if (resCode == 200) {
				Map<String, List<String>> headers = con.getHeaderFields();
				Iterator<String> iter = headers.keySet().iterator();
				while (iter.hasNext()) {
				  String key = iter.next();
				  // Header names are compared case-insensitively because servers may send them in
				  // any case.
				  if ("Last-Modified".equalsIgnoreCase(key)) {
					  // remember Last-Modified for the next If-Modified-Since request
					  if (cxt != null) {
						SharedPreferences sp = cxt.getSharedPreferences(LAST_MODIFIED_PREFERENCE_NAME, Context.MODE_PRIVATE);
						if (sp != null) {
							SharedPreferences.Editor editor = sp.edit();
							editor.putString(uid, headers.get(key).get(0));
							editor.commit();
						}
					  }
					  break;
				  }
				}			  	  
		   }
		   if(resCode==200){
		    is = con.getInputStream();
		    String path=Environment.getExternalStorageDirectory().getAbsolutePath()+HEAD_IMAGE_Storage_PATH;
		    File dir = new File(path);
		    String fileName = uid+"_"+md5_str;
		    File target = new File(path, fileName);
		    // The file name includes caller-supplied uid and md5 text, so a name that resolves
		    // outside the cache directory aborts with an IOException before anything is deleted or
		    // written.
		    if (!isInsideDir(dir, target)) {
		     throw new IOException("Invalid avatar file name: " + fileName);
		    }
		    if (!dir.exists()) {
		     dir.mkdirs();
		    }
		    // The old file is deleted before the new one is written, so if the write fails the
		    // user has no cached avatar.
		    deletePlatformAvatarpic(uid);
		    byte[] b = new byte[1024];
		    int len;
		    // partial holds the target only while bytes are being written, so the catch block
		    // deletes a half-written file and never a complete one.
		    partial = target;
		    FileOutputStream fos = new FileOutputStream(target);
			while ((len = is.read(b)) != -1) {
			 fos.write(b, 0, len);
			}
			fos.flush();
			fos.close();
			partial = null;
			
			if (avatarListener!=null) {
				avatarListener.onAvatarDownloadResult(1, uid);
			}
		   }
		  } catch (Exception e) {
		   e.printStackTrace();
		   if (partial != null) {
			partial.delete();
		   }
		  } finally {
		   if (is != null) {
		    try {
		     is.close();
		    } catch (Exception e) {
		     e.printStackTrace();
		    }
		   }
		  }
	}
	
	/**
	 * The directory's canonical path plus a separator must prefix the file's canonical path. The
	 * separator keeps a sibling such as "headimage2/x" from matching "headimage". Canonical paths
	 * resolve "..", so a name like "../x" lands outside and fails.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Left-pads uid with zeros to 11 digits and splits it into 3/3/3/rest groups. For example,
	 * "12345" becomes "00000012345", then "000/000/123/45_avatar_large" after the prefix. A uid
	 * longer than 11 digits gets no padding.
	 */
	private String getRequestURLWithUID(String uid) {
		int n = 11 - uid.length();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			sb.append("0");
		}
		sb.append(uid);
		sb.insert(3, "/");
		sb.insert(7, "/");
		sb.insert(11, "/");
		String ret = sb.append("_avatar_large").toString();
		return CY_HTTP_DOWNLOAD_IMAGE_PREFIX+ret;
	}

	/**
	 * Returns at once. The upload and its listener callback run on a new thread.
	 */
	protected void uploadFile(final String filePath, final String sessionId, final String url, final Map<String, String> param){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					toUploadFile(filePath, sessionId, url, param);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Stores the listener first, so the upload thread reports to it.
	 */
	protected void uploadFile(final String filePath, final String sessionId, final String url, final Map<String, String> param,CustomAvatarListener listener){
		avatarListener=listener;
		try {
			uploadFile(filePath, sessionId, url, param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the session id and the file as an image/jpeg part. The reply's first line is parsed as
	 * JSON, and only code "1000" counts as success. Success calls onAvatarUploadResult(1, userid,
	 * md5). A different code or any exception reports (2, "", ""). A response with no body
	 * produces no callback.
	 */
	private void toUploadFile(String filePath, String sessionId, String url, Map<String, String> params) {
       	HttpClient httpclient = new DefaultHttpClient();
        BasicHttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(url);
        try {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            entity.addPart("sessionid", new StringBody(sessionId));
            
            // Set the file data in the entity
            File file = new File(filePath);
            FileBody fileBody = new FileBody(file, "image/jpeg");

            entity.addPart("avatarpic", fileBody);
            // Set to request body
            httpPost.setEntity(entity);

            HttpResponse response = httpclient.execute(httpPost, localContext);

            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {
	    	    System.out.println(resEntity.getContentEncoding());
           	    System.out.println(resEntity.getContentType());
				// the server answers with a single JSON line
				String result = new BufferedReader(new InputStreamReader(resEntity.getContent(), "UTF-8")).readLine();
				Log.d("KOP", "result:"+result);
				JSONObject json = new JSONObject(result);
				if ("1000".equals(json.getString("code"))) {
					String avatar_md5 = json.getString("avatar_md5");
					String userid = json.getString("userid");
					// The cache name comes from the server's userid and avatar_md5. That matches
					// the name ImagePathWithUidAndMd5 builds, so later lookups find the file
					// without a download.
					String fileName=userid+"_"+avatar_md5;
					String path=Environment.getExternalStorageDirectory().getAbsolutePath()+HEAD_IMAGE_Storage_PATH;
				    File dir = new File(path);
				    File target = new File(path, fileName);
				    if (!isInsideDir(dir, target)) {
				     throw new IOException("Invalid avatar file name: " + fileName);
				    }
					deletePlatformAvatarpic(userid);
					// The locally uploaded file is copied into the cache instead of downloading it
					// back from the server.
					InputStream is = new FileInputStream(filePath);
				    if (!dir.exists()) {
				     dir.mkdirs();
				    }
				    byte[] b = new byte[1024];
				    int len;
				    FileOutputStream fos = new FileOutputStream(target);
					while ((len = is.read(b)) != -1) {
					 fos.write(b, 0, len);
					}
					fos.flush();
					fos.close();
					is.close();
					        
					if (avatarListener!=null) {
						avatarListener.onAvatarUploadResult(1, userid,avatar_md5);
					}
				}else {
					if (avatarListener!=null) {
							avatarListener.onAvatarUploadResult(2,"","");
					}
				}
            }
            // end handle response.
            httpclient.getConnectionManager().shutdown();
        } catch (IOException e) {
            e.printStackTrace();
            if (avatarListener != null) {
                avatarListener.onAvatarUploadResult(2, "", "");
            }
          } catch (Exception e) {
        	  e.printStackTrace();
        	  if (avatarListener != null) {
        		  avatarListener.onAvatarUploadResult(2, "", "");
        	  }
          }
      
    }

}
