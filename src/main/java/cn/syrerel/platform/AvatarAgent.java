/*
 * Fetches and posts avatar images on new threads, and each job reports once to a
 * CustomAvatarListener with code 1 for success or 2 for failure. Downloads go to a per-user file
 * in a head directory on external storage, and getHeadPathByFileName hands out paths in that same
 * directory. Uploads send a multipart POST to the avatar service and read the user ID and avatar
 * MD5 from its JSON answer.
 */
package cn.syrerel.platform;

import android.os.Environment;

import cn.syrerel.platform.listener.CustomAvatarListener;
import cn.syrerel.platform.util.EvpUtil;
import cn.syrerel.platform.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 头像上传与下载，结果在工作线程上通知
 */
class AvatarAgent {

	// 头像上传服务
	private static final int SERVICE_AVATAR_UPLOAD = 25;

	private Platform platform;

	AvatarAgent(Platform platform) {
		this.platform = platform;
	}

	/**
	 * Only builds the path; the file may not exist yet.
	 */
	String getHeadPathByFileName(String name) {
		return new File(getHeadDir(), name).getAbsolutePath();
	}

	private File getHeadDir() {
		return new File(Environment.getExternalStorageDirectory(),
				EvpUtil.getDataPath(EvpUtil.PATH_HEAD));
	}

	void downloadCustomHeadImageWithUserID(final String userID,
			final String url, final CustomAvatarListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts as failure and turns to 1 only after a 200 reply has been copied to disk
				// in full, so any exception or other status reports 2.
				int code = 2;
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url)
							.openConnection();
					if (con.getResponseCode() == 200) {
						File dir = getHeadDir();
						// Creates the head directory on first use; an existing directory is left
						// as is.
						dir.mkdirs();
						InputStream is = con.getInputStream();
						// The file is named by the user ID alone, so each download replaces that
						// user's earlier image.
						FileOutputStream fos = new FileOutputStream(new File(
								dir, userID));
						byte[] b = new byte[1024];
						int len;
						while ((len = is.read(b)) != -1) {
							fos.write(b, 0, len);
						}
						fos.close();
						is.close();
						code = 1;
					}
				} catch (Exception e) {
					LogUtil.log(e);
				}
				// Reports on the download thread, so callers must move to the UI thread
				// themselves.
				if (listener != null) {
					listener.onAvatarDownloadResult(code, userID);
				}
			}
		}).start();
	}

	void uploadFile(final String filePath, final String fileKey,
			final HashMap<String, String> params,
			final CustomAvatarListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// On failure the listener gets these empty strings rather than null.
				String userID = "";
				String md5 = "";
				int code = 2;
				// A new client is made for each upload and shut down in finally, so its
				// connections are released on every path.
				HttpClient client = new DefaultHttpClient();
				try {
					HttpPost post = new HttpPost(
							HttpRequestAgent.getRequestUrl(SERVICE_AVATAR_UPLOAD));
					MultipartEntity entity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					// Each parameter becomes a text part; a null map throws inside try and is
					// reported as failure.
					for (Map.Entry<String, String> param : params.entrySet()) {
						entity.addPart(param.getKey(),
								new StringBody(param.getValue()));
					}
					// The file is always labelled image/jpeg, whatever its real format.
					entity.addPart(fileKey, new FileBody(new File(filePath),
							"image/jpeg"));
					post.setEntity(entity);
					HttpResponse response = client.execute(post);
					JSONObject json = new JSONObject(EntityUtils.toString(
							response.getEntity(), "UTF-8"));
					// optString turns a numeric code into text, so both 1000 and "1000" count as
					// success; a missing code gives an empty string and fails.
					if ("1000".equals(json.optString("code"))) {
						// getString throws if either key is missing; the exception is caught and
						// code stays 2.
						userID = json.getString("userid");
						md5 = json.getString("avatar_md5");
						code = 1;
					}
				} catch (Exception e) {
					LogUtil.log(e);
				} finally {
					client.getConnectionManager().shutdown();
				}
				if (listener != null) {
					listener.onAvatarUploadResult(code, userID, md5);
				}
			}
		}).start();
	}
}
