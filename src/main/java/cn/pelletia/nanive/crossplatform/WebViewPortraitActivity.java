package cn.pelletia.nanive.crossplatform;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnezo.huanle.lkpy.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebViewPortraitActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Extra key for the page address; the download broadcast reuses it for the file address.
	 */
	public final static String TAG_URL = "url";
	/**
	 * Extra key for a boolean that, when true, keeps the progress bar hidden at all times.
	 */
	public final static String ACTIVITY_COME = "activity";
	/**
	 * Actions of the broadcasts sent for payment, download and share; the payment broadcast has no
	 * extras.
	 */
	public final static String ACTION_INTENT_GO_PAYMENT = "com.jalnezo.lib.goPayment";
	public final static String ACTION_INTENT_GO_DOWNLOAD = "com.jalnezo.lib.goDownload";
	public final static String ACTION_INTENT_GO_SHARE = "com.jalnezo.lib.goShare";
	public final static String TYPE = "type";
	public final static String TITLE = "title";
	public final static String CONTENT = "content";
	private WebView webView;
	private Button back;
	private Button forward;
	private Button refresh;
	private Button stop;
	private Button navigationBack;
	private ProgressBar progressBar;
	private String paymentUrl;
	private boolean activityCome;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		View view = null;
		try
		{
			LayoutInflater inflater = getLayoutInflater();
			view = inflater.inflate(R.layout.webview, null);
		}
		catch (Throwable e)
		{
			LogUtil.log(e);
		}

		// When inflation fails, the view fields are never assigned, so a toast is shown and the
		// screen finishes without running initUI.
		if (view == null)
		{
			Toast.makeText(this, R.string.error_exception, Toast.LENGTH_LONG)
					.show();
			finish();
		}
		else
		{
			setContentView(view);
			initUI();
		}
	}

	@Override
	protected void goBack() { 
		
	}
	
	@Override
	protected void goForward() { 
		
	}

	protected void initUI()
	{
		// Stays "" without an intent or extras; a missing url key in an existing bundle yields
		// null from getString.
		String url = "";
		activityCome = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				url = bundle.getString(TAG_URL);
				activityCome = bundle.getBoolean(ACTIVITY_COME);
			}
		}
		// The title starts empty until the page reports its own title through onReceivedTitle.
		final TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText("");
		back = (Button) findViewById(R.id.webview_back);
		back.setOnClickListener(this);
		forward = (Button) findViewById(R.id.webview_forward);
		forward.setOnClickListener(this);
		refresh = (Button) findViewById(R.id.webview_refresh);
		refresh.setOnClickListener(this);
		stop = (Button) findViewById(R.id.webview_stop);
		stop.setOnClickListener(this);
		navigationBack = (Button) findViewById(R.id.navigation_back);
		navigationBack.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.waiting);

		webView = (WebView) findViewById(R.id.web);
		WebSettings mWebSetting = webView.getSettings();
		mWebSetting.setJavaScriptEnabled(true);
		mWebSetting.setUseWideViewPort(false);
		mWebSetting.setSupportZoom(true);
		mWebSetting.setBuiltInZoomControls(true);
		mWebSetting.setCacheMode(WebSettings.LOAD_NORMAL);
		// File URLs are allowed, but file pages cannot script access to other files or to other
		// origins.
		mWebSetting.setAllowFileAccess(true);
		mWebSetting.setAllowFileAccessFromFileURLs(false);
		mWebSetting.setAllowUniversalAccessFromFileURLs(false);
		mWebSetting.setNeedInitialFocus(true);
		mWebSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebSetting.setLoadsImagesAutomatically(true);
		mWebSetting.setLightTouchEnabled(true);
		
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onLoadResource(WebView view, String url)
			{
				// Favicon requests are ignored. Any other resource switches to the loading state,
				// and a reset posted 2000 ms later switches back regardless of progress.
				LogUtil.log("WebView", "onLoadResource:%s", url);
				if (url.contains("favicon.ico"))
					return;
				updateButtonState(true);
				progressBar.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						updateButtonState(false);
					}
				}, 2000);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				updateButtonState(false);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean result = false;
				if( url. startsWith("lccmd://") ){
					final int startIndex = "lccmd://".length();
					final int slashIndex = url.indexOf("/" , startIndex );
					final int endIndex = slashIndex == -1 ? url.length() : slashIndex;
					final String cmd = url.substring( startIndex , endIndex );
					// "url=" is looked up anywhere in the URL, and the tail after it becomes param.
					final int urlIndex = url.indexOf("url=");
					String param = null;
					if ( urlIndex		!=	-1 )
						param = url.substring(urlIndex + "url=" . length());
 
					if("GO_PAYMENT".equals(cmd)){
						try
						{
							if(param != null){
								paymentUrl = URLDecoder.decode(param, "UTF-8");
							}
							LogUtil.log(paymentUrl);
						} catch (UnsupportedEncodingException e)
						{
							LogUtil.log(e);
						}
						// Nothing from param travels with this broadcast; the decoded value is
						// only stored and logged.
						Intent intent = new Intent(ACTION_INTENT_GO_PAYMENT);
						sendBroadcast(intent);
						finish();
					}
					else if("SHARE_PAGE".equals(cmd)){
						// If the command has no trailing '/', subUrl is empty and the share
						// broadcast carries three null extras.
						final String subUrl = endIndex < url.length() ? url.substring(endIndex + 1, url.length()) : "";
						String decodeSubUrl = subUrl;
						try
						{
							// Decoding happens before splitting, so encoded '/' or '=' characters
							// in values become separators.
							decodeSubUrl = URLDecoder.decode(subUrl, "UTF-8");
						} catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
						String[] pairs = decodeSubUrl.split("\\/");
						String type = null;
						String title = null;
						String content = null;
						Intent intent = new Intent(ACTION_INTENT_GO_SHARE);
						for(int i=0;i<pairs.length;i++){
							// With limit -1, "type=" keeps an empty value. Only pair[1] is used,
							// so "content=a=b" gives "a", and a repeated key overwrites the
							// earlier one.
							String[] pair = pairs[i].split("\\=", -1);
							if (pair.length < 2)
								continue;
							if (TYPE.equals(pair[0]))
								type = pair[1];
							else if (TITLE.equals(pair[0]))
								title = pair[1];
							else if (CONTENT.equals(pair[0]))
								content = pair[1];
						}
						intent.putExtra(TYPE, type);
						intent.putExtra(TITLE, title);
						intent.putExtra(CONTENT, content);
						sendBroadcast(intent);
						finish();
					}
					
					// Any lccmd link returns true, so it is never loaded, including unrecognised
					// commands.
					result = true;
					
				}else{
					// Non-command URLs fall back to WebViewClient's default decision.
					result = super.shouldOverrideUrlLoading( view ,url );
				}		
				return result;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				super.onReceivedTitle(view, title);
				titleView.setText(title);
			}
			
		});
		
		webView.setDownloadListener(new DownloadListener(){

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength)
			{
				 
				// The download is handed off by broadcast with its address, and the screen closes
				// instead of downloading.
				Intent intent = new Intent(ACTION_INTENT_GO_DOWNLOAD);
				intent.putExtra(TAG_URL, url);
				sendBroadcast(intent);
				finish();
			}
			
		});
		
		// The first button update happens right after loadUrl, showing the idle state.
		webView.loadUrl(url);
		updateButtonState(false);
	}

	@Override
	public void onClick(View view)
	{
		// Views are compared by identity with the stored buttons; navigationBack stops any load
		// and then closes the screen.
		if (view == back)
			webView.goBack();
		else if (view == forward)
			webView.goForward();
		else if (view == refresh)
			webView.reload();
		else if (view == stop)
			webView.stopLoading();
		else if (view == navigationBack)
		{
			webView.stopLoading();
			finish();
		}
	}

	private void updateButtonState(boolean loading)
	{
		// The progress bar follows loading unless activityCome forces it hidden; stop and refresh
		// swap visibility, and back and forward track the WebView's history.
		progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		if (activityCome)
		{
			progressBar.setVisibility(View.INVISIBLE);
		}
		stop.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		refresh.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		back.setEnabled(webView.canGoBack());
		forward.setEnabled(webView.canGoForward());
	}
	
	@Override
	protected void onPause()
	{
		// Only delegates to the base class.
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

}
