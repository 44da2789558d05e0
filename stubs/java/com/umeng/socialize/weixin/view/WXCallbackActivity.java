package com.umeng.socialize.weixin.view;

import android.app.Activity;

/** Stand-in for the Umeng WeChat callback screen: WeChat is not here, the screen only closes. */
public class WXCallbackActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}
