package cn.syrerel.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.syrerel.platform.listener.LoginProcessListener;
import cn.syrerel.platform.util.LogUtil;
import cn.syrerel.platform.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class WebViewActivity extends Activity implements View.OnClickListener,
        LoginProcessListener {

    private static final String PROTOCOL = "sccmd://";

    public static final String TAG_URL = "url";

    private Button actionRefresh;
    private Button actionStop;

    private ProgressDialog dialog;
    private Button navigationBack;

    /**
     * `payResult` and `payMessage` come from PAY_RESULT commands and are reported by `finish`.
     * Once `payResult` is "success", later PAY_RESULT commands no longer change either field.
     */
    private String payMessage;
    private String payResult;
    private ProgressBar progressBar;
    /**
     * Decoded target of the url= parameter in a session command; it is loaded again after login
     * only if it shares `startUrl`'s origin.
     */
    private String returnUrl;
    private String startUrl;

    private TextView title;
    private WebView webView;

    private boolean handlerJsProtocol(String url) {
        if (url == null || !url.startsWith(PROTOCOL)) {
            return false;
        }

        int start = PROTOCOL.length();
        int end = url.indexOf("/", start);
        if (end == -1) {
            end = url.length();
        }
        String keyword = url.substring(start, end);

        if ("ACCOUNT_SESSION_INVALID".equals(keyword)) {
            int ss = url.indexOf("url=");
            String value = url.substring(ss + "url=".length());
            try {
                // `URLDecoder` turns "%3A%2F%2F" into "://" and "+" into a space. If decoding
                // fails, `returnUrl` becomes null, and the later reload is skipped because of the
                // empty check.
                returnUrl = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                returnUrl = null;
                LogUtil.log(e);
            }

            // Kept in a field so `onPlatformLoginResult` can dismiss it. It cannot be cancelled,
            // so it stays until a result arrives.
            dialog = ProgressDialog.show(this, "提示", "登录中，请稍候。。。", false,
                    false);
            dialog.setCanceledOnTouchOutside(false);
            Platform.getInstance().loginWebview(this);

        } else if ("PAY_RESULT".equals(keyword)) {
            if ("success".equals(payResult)) {
                return true;
            }

            // Parses the query after the first "?". For example, "...?type=fail&msg=x" sets
            // `payResult` to "fail" and `payMessage` to "x". A key missing from the map sets its
            // field to null.
            int from = url.indexOf("?");
            String params = url.substring(from + 1);
            HashMap<String, String> p = StringUtil.parseHttpQuery(params);
            payResult = p.get("type");
            payMessage = p.get("msg");
        }

        return true;
    }

    private boolean isSameOrigin(String target) {
        if (TextUtils.isEmpty(target) || TextUtils.isEmpty(startUrl)) {
            return false;
        }
        Uri base = Uri.parse(startUrl);
        Uri other = Uri.parse(target);
        return base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(other.getScheme())
                && base.getHost() != null
                && base.getHost().equalsIgnoreCase(other.getHost());
    }

    /**
     * `true` shows the progress bar and stop button and hides refresh; `false` does the reverse.
     * Either way, exactly one of stop and refresh is visible.
     */
    private void updateButtonState(boolean waiting) {
        progressBar.setVisibility(waiting ? View.VISIBLE : View.INVISIBLE);
        actionStop.setVisibility(waiting ? View.VISIBLE : View.INVISIBLE);
        actionRefresh.setVisibility(waiting ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Every finish path, including the back button and a failed inflate in `onCreate`, reports the
     * payment fields. They are null if no PAY_RESULT command arrived.
     */
    @Override
    public void finish() {
        Platform.getInstance().webviewPayFinish(payResult, payMessage);
        super.finish();
    }

    protected void initUI() {
        String url = "";

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // `getString` returns null when the key is absent, so `url` and `startUrl` may be
                // null here. They stay "" only when there are no extras at all.
                url = bundle.getString(TAG_URL);
            }
        }
        startUrl = url;

        title = (TextView) findViewById(R.id.title);
        title.setText("");

        // The forward and back arrows are hidden; navigation uses only the refresh, stop and
        // navigation_back buttons.
        findViewById(R.id.webview_forward).setVisibility(View.INVISIBLE);
        findViewById(R.id.webview_back).setVisibility(View.INVISIBLE);

        actionRefresh = (Button) findViewById(R.id.webview_refresh);
        actionRefresh.setOnClickListener(this);

        actionStop = (Button) findViewById(R.id.webview_stop);
        actionStop.setOnClickListener(this);

        navigationBack = (Button) findViewById(R.id.navigation_back);
        navigationBack.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.waiting);

        webView = (WebView) findViewById(R.id.web);
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setLightTouchEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setNeedInitialFocus(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView webView, String url) {
                LogUtil.log("WebView", "onLoadResource:%s", url);
                // Every loaded resource except favicon.ico turns on the loading state and posts a
                // reset after 2000 ms. This clears the indicator even if `onPageFinished` never
                // fires. Overlapping loads each post their own reset.
                if (!url.contains("favicon.ico")) {
                    updateButtonState(true);
                    progressBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateButtonState(false);
                        }
                    }, 2000);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                updateButtonState(false);
            }

            @Override
            public void onReceivedSslError(final WebView webView,
                                           final SslErrorHandler handler, SslError error) {
                // Shows a dialog whose only button calls `handler.cancel()`, stopping the load.
                // The message depends on the primary error, with a generic text for any other
                // code.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        webView.getContext());
                String message = "SSL Certificate error.";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setNegativeButton("cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                handler.cancel();
                            }
                        });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                LogUtil.log("WebView", "shouldOverrideUrlLoading:%s", url);
                // Command URLs are consumed; all others go to the default `WebViewClient`
                // handling.
                if (!handlerJsProtocol(url)) {
                    return super.shouldOverrideUrlLoading(webView, url);
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Replaces the JavaScript alert with a non-cancellable dialog titled with the current
            // page title. The script stays blocked until OK calls `result.confirm()`; returning
            // true tells the WebView the alert has been handled.
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        view.getContext());
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(title.getText());
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string._98_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                result.confirm();
                            }
                        });
                builder.show();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                super.onReceivedTitle(view, pageTitle);
                title.setText(pageTitle);
            }
        });

        webView.loadUrl(url);
        // The initial button state is set right after loading starts; `onLoadResource` switches it
        // to waiting as resources arrive.
        updateButtonState(false);
    }

    @Override
    public void onClick(View v) {
        if (v == navigationBack) {
            finish();
        } else if (v == actionRefresh) {
            webView.reload();
        } else if (v == actionStop) {
            webView.stopLoading();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any `Throwable` during inflation is caught. The activity then shows a toast and finishes
        // without calling `initUI`, so the view fields stay null.
        View view = null;
        try {
            view = getLayoutInflater().inflate(R.layout._98_webview, null);
        } catch (Throwable e) {
            LogUtil.log(e);
        }

        if (view == null) {
            Toast.makeText(this, R.string._98_error_exception, Toast.LENGTH_LONG)
                    .show();
            finish();
        } else {
            setContentView(view);
            initUI();
        }
    }

    @Override
    public void onPlatformLoginResult(int code, int loginType, String msg) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }

        switch (code) {
            case 1: {
                // Reload the page that asked for a new session, passing the fresh session id
                if (!TextUtils.isEmpty(returnUrl) && isSameOrigin(returnUrl)) {
                    String sessionId = Platform.getInstance().getSessionID();
                    StringBuilder sb = new StringBuilder(returnUrl);
                    // Picks the separator. "a?x=1" becomes "a?x=1&sessionid=S", "a" becomes
                    // "a?sessionid=S", and "a?" becomes "a?sessionid=S".
                    if (!returnUrl.endsWith("?")) {
                        sb.append(returnUrl.contains("?") ? "&" : "?");
                    }
                    sb.append("sessionid=").append(sessionId);
                    webView.loadUrl(sb.toString());
                }

                break;
            }
            case 3: {
                // Code 3 shows the network-error toast through `runOnUiThread`. Any code other
                // than 1 or 3 shows `msg` only when it is non-empty.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WebViewActivity.this,
                                R.string._98_toast_network_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            }
            default: {
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

}
