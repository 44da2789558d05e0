/*
 * Downloads an APK with an HTTP GET on a background thread into the external storage root, shows
 * progress in a dialog, then opens the package installer on that file. Beginning inflates the
 * dialog, keeps its progress bar and text view in fields, and starts a thread running loadFile.
 * loadFile reports through sendMsg, which posts code 1 (progress percent), 2 (done) or -1 (error)
 * to a Handler; the Handler updates those views, fires the install intent or shows a toast.
 * Beginning must run before any message arrives, because the Handler uses pb and tv. getInstance
 * keeps one shared instance per Context.
 */
package com.jalnezo.lib.game.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnezo.huanle.lkpy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Description:强制app更新类，用于以某种方式更新app，这里用强制下载app更新包apk
 */
public class AppForcedUpdate {
    /**
     * Shared instance returned by getInstance while callers pass the same Context; it is replaced
     * when the Context differs.
     */
    static AppForcedUpdate appForcedUpdate;

    AppForcedUpdateListener listener;
    private ProgressBar pb;
    private TextView tv;
    /**
     * Last percent shown by the handler; it is static, so every instance shares it and it survives
     * when the instance is replaced.
     */
    public static int loading_process;
    Context context;

    public AppForcedUpdate(Context context, AppForcedUpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static AppForcedUpdate getInstance(Context context, AppForcedUpdateListener listener) {
        // Compares Context by identity: a different Context gets a fresh instance with the new
        // listener, while the same Context returns the old instance and ignores the listener
        // argument.
        if(appForcedUpdate == null || appForcedUpdate.context != context) {
            appForcedUpdate = new AppForcedUpdate(context, listener);
        }
        return appForcedUpdate;
    }

    /**
     * A Handler built with no Looper argument binds to the thread that constructs this object, so
     * that thread must have a Looper, and the view updates run on it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    // arg1 is the percent computed in loadFile, e.g. 512 of 2048 bytes gives 25.
                    case 1:
                        pb.setProgress(msg.arg1);
                        loading_process = msg.arg1;
                        tv.setText("已为您加载了：" + loading_process + "%");
                        break;
                    // obj holds the file name; the path is rebuilt from the external storage root
                    // the same way loadFile builds it, so the two must stay in step.
                    case 2:
                        String filename = (String)msg.obj;
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW);
                        intent.setDataAndType(
                                Uri.fromFile(new File(Environment
                                        .getExternalStorageDirectory(),
                                        filename)),
                                "application/vnd.android.package-archive");
                        context.startActivity(intent);
                        pb.setVisibility(View.INVISIBLE);
                        break;
                    // sendMsg attaches no Bundle, so getData yields an empty Bundle and the
                    // default error string resource is shown.
                    case -1:
                        Bundle data = msg.getData();
                        String error = data.getString("error", context.getString(R.string.error_exception));
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on the worker thread from Beginning, blocks on the network, writes the body to
     * createFileName under external storage and reports progress after each buffer.
     */
    private void loadFile(String downloadURI, String createFileName) {
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(downloadURI);
        HttpResponse response;
        try {
            response = client.execute(get);
            // Any status other than 200 jumps to the catch, which sends the -1 error message.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("download failed: " + response.getStatusLine());
            }
            HttpEntity entity = response.getEntity();
            // Kept as float so the percent is not cut by integer division; e.g. count 3072 of
            // length 10240 gives 3072*100/10240 = 30.
            float length = entity.getContentLength();
            InputStream is = entity.getContent();
            FileOutputStream fileOutputStream = null;
            if (is != null) {

                fileOutputStream = new FileOutputStream(new File(
                        Environment.getExternalStorageDirectory(),
                        createFileName));

                byte[] buf = new byte[1024];
                int len = -1;
                float count = 0.0f;
                while ((len = is.read(buf)) != -1) {
                    fileOutputStream.write(buf, 0, len);
                    count += len;

                    // One progress message per read of up to 1024 bytes, so the handler may redraw
                    // several times for the same percent.
                    sendMsg(1, (int) (count * 100 / length), createFileName);
                }
            }
            // Completion message that makes the handler launch the installer and hide the progress
            // bar.
            sendMsg(2, 0, createFileName);
            fileOutputStream.flush();
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }


        } catch (Exception e) {
            // Network errors, a non-200 status and write errors all end here; only the generic
            // error code is sent and the exception text is dropped.
            sendMsg(-1, 0, createFileName);
        }
    }

    /**
     * Every code carries progress in arg1 and the file name in obj, even where the handler ignores
     * them.
     */
    private void sendMsg(int flag, int progress, String createFileName) {
        Message msg = new Message();
        msg.what = flag;
        msg.arg1 = progress;
        msg.obj = createFileName;
        handler.sendMessage(msg);
    }

    /**
     * Builds and shows the dialog, so it must be called on a thread that can show UI; it also sets
     * pb and tv, which later messages use.
     */
    public void Beginning(final String downloadURI, final String createFileName) {

        LayoutInflater li = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) li.inflate(
                R.layout.layout_loadapk, null);
        pb = (ProgressBar) layout.findViewById(R.id.down_pb);
        tv = (TextView) layout.findViewById(R.id.tv);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        builder.setTitle("下载进度提示");
        AlertDialog dialog = builder.create();
        // Outside touches do not close the dialog, but Back still can, which reaches the cancel
        // listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Cancelling only notifies the listener; the download thread keeps running.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(listener!=null) {
                    listener.downLoadCancel();
                }
            }
        });
        new Thread() {
            public void run() {
                loadFile(downloadURI, createFileName);
            }
        }.start();
    }

    /**
     * Hands the URL to whatever activity resolves ACTION_VIEW for it instead of downloading
     * in-app.
     */
    public void goToBrowserDownload(Context context, String downloadUrl) {

        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(downloadUrl));
        context.startActivity(intent);
    }

    public interface AppForcedUpdateListener{
        void downLoadCancel();
    }
}
