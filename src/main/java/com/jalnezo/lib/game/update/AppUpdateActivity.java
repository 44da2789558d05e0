/*
 * Shows the update prompt built from the extras that AppUpdate sets, then starts the in-app
 * download or closes, depending on the user's choice. Confirming hides the prompt content and
 * hands the URL and file name to AppForcedUpdate, with this activity as both its Context and its
 * cancel listener. The cancel button, Back and cancelling the progress dialog all go through
 * onClick(btnCancel). For a forced update, cancelling shows a toast and ends the process two
 * seconds later.
 */
package com.jalnezo.lib.game.update;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaMobile.MobileAgent;
import com.jalnezo.huanle.lkpy.R;

/**
 *  App更新activity
 */
public class AppUpdateActivity extends Activity implements View.OnClickListener, AppDownloadUtil.DownloadTaskListener, AppForcedUpdate.AppForcedUpdateListener {

    private String url;
    private String fileName;

    private Button btnCancel, btnOk;
    private boolean forceUpdate;

    /**
     * finish alone only closes this screen; this ends the whole process 2000 ms later through a
     * Handler on the calling thread.
     */
    private void exitAppDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 2000);
    }

    private void startDownloadTask() {
        AppDownloadUtil.ApkDownloadTask task = new AppDownloadUtil.ApkDownloadTask();
        task.appName = getString(R.string.app_name);
        task.apkName = fileName;
        task.downloadUrl = url;
        // Passing this activity as the Context gives each activity instance its own
        // AppForcedUpdate, with this as the cancel listener.
        AppForcedUpdate update = AppForcedUpdate.getInstance(this, this);
        if(update!=null) {
            update.Beginning(url, fileName);
        }
    }

    @Override
    public void downLoadCancel() {
        onClick(btnCancel);
    }

    @Override
    public void onBackPressed() {
        onClick(btnCancel);
    }

    @Override
    public void onClick(View v) {
        if (v == btnOk) {
            View dialog = findViewById(R.id.custom_dialog_content);
            if (dialog != null) {
                dialog.setVisibility(View.INVISIBLE);
            }
            startDownloadTask();
        } else if (v == btnCancel) {
            // With a forced update there is no way to keep using the app: the toast explains it
            // and the process exits.
            if (forceUpdate) {
                Toast.makeText(AppUpdateActivity.this, R.string.info_app_update_force, Toast.LENGTH_LONG).show();
                exitAppDelay();
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);
        // Reads the extras set by AppUpdate.showUpdateActivity; the message is optional, and the
        // layout's own text stays when it is empty.
        Bundle bundle = getIntent().getExtras();
        url = bundle.getString(AppUpdate.KEY_URL);
        fileName = bundle.getString(AppUpdate.KEY_FILE);
        forceUpdate = bundle.getBoolean(AppUpdate.KEY_FORCE);
        String msg = bundle.getString(AppUpdate.KEY_MSG);

        if (!TextUtils.isEmpty(msg)) {
            ((TextView) findViewById(R.id.content_update)).setText(msg);
        }

        int strId;
        // Forced updates label the cancel button as exit, matching what onClick does for them.
        if (forceUpdate) {
            strId = R.string.btn_exit;
        } else {
            strId = R.string.btn_cancel;
        }
        btnCancel = (Button) findViewById(R.id.btn_update_cancel);
        btnCancel.setText(strId);
        btnCancel.setOnClickListener(this);
        btnOk = (Button) findViewById(R.id.btn_update_ok);
        btnOk.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            MobileAgent.onPause(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            MobileAgent.onResume(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both download task callbacks just close this screen.
     */
    @Override
    public void onTaskBackground() {
        finish();
    }

    @Override
    public void onTaskCanceld() {
        finish();
    }
}
