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

import com.chinaMobile.MobileAgent;
import com.jalnezo.huanle.lkpy.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebViewActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Extra key read for the page address in initUI, and also written into the download broadcast.
	 */
	public final static String TAG_URL = "url";
	/**
	 * Extra key for a flag that, when true, keeps the progress bar hidden in updateButtonState.
	 */
	public final static String ACTIVITY_COME = "activity";
	/**
	 * Broadcast actions for the payment, download and share events; only the download and share
	 * broadcasts carry extras.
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

		// If inflation failed, initUI is skipped and every view field stays null, so the screen
		// only shows the toast and closes.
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
		// The address stays empty when there is no intent or no extras; a bundle without the url
		// key makes getString return null instead.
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
		// Views are looked up by id and kept in fields, so onClick can compare them by identity
		// and updateButtonState can change them.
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
		// File URLs may load, but scripts on file pages may not read other files or reach other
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
				// Each resource request except favicons shows the loading state, and a reset
				// posted 2000 ms later returns to idle whether or not loading has finished.
				// onPageFinished does the same reset on completion.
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
					// Everything after the first "url=" anywhere in the URL becomes param. Without
					// it, param stays null and paymentUrl keeps its previous value.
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
						// The payment broadcast carries no extras.
						Intent intent = new Intent(ACTION_INTENT_GO_PAYMENT);
						sendBroadcast(intent);
						finish();
					}
					else if("SHARE_PAGE".equals(cmd)){
						// The text after the command's '/' is decoded before it is split, so an
						// encoded %2F inside a value also acts as a separator: content=a%2Fb
						// yields content "a".
						final String subUrl = endIndex < url.length() ? url.substring(endIndex + 1, url.length()) : "";
						String decodeSubUrl = subUrl;
						try
						{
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
							// Limit -1 keeps empty values, so "title=" sets title to "". A segment
							// without '=' is skipped, only the text between the first and second
							// '=' is kept, and a later repeat of a key wins.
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
						// Keys absent from the link are sent as null extras.
						intent.putExtra(TYPE, type);
						intent.putExtra(TITLE, title);
						intent.putExtra(CONTENT, content);
						sendBroadcast(intent);
						finish();
					}
					
					// Every lccmd link is consumed, so the WebView never navigates to it, even
					// when cmd matches neither command.
					result = true;
					
				}else{
					// Other URLs get the default WebViewClient behaviour.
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
				// Replaces the empty title set at start-up with the page's own title.
				titleView.setText(title);
			}
			
		});
		
		webView.setDownloadListener(new DownloadListener(){

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength)
			{
				 
				// The download is not performed here: the address is broadcast and the screen
				// closes.
				Intent intent = new Intent(ACTION_INTENT_GO_DOWNLOAD);
				intent.putExtra(TAG_URL, url);
				sendBroadcast(intent);
				finish();
			}
			
		});
		
		// Loads the address, then starts from the idle button state.
		webView.loadUrl(url);
		updateButtonState(false);
	}

	@Override
	public void onClick(View view)
	{
		// Buttons are matched by reference against the fields set in initUI; the close button
		// stops loading before finishing.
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
		// While loading, stop shows and refresh hides, and the reverse holds when idle; a true
		// activityCome flag overrides the progress bar to hidden. Back and forward are enabled
		// from the WebView's current history.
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
		super.onPause();
		
		try
		{
			// The MobileAgent hooks run after the super call, and any exception from them is only
			// printed, so lifecycle handling continues.
			MobileAgent.onPause(this);
		}
		catch (Exception e)
		{

			e.printStackTrace();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		try
		{
			MobileAgent.onResume(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
