/*
 * Receives WeChat share callbacks through the share library's callback activity and adds nothing
 * of its own.
 */
package com.jalnezo.huanle.lkpy.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity{

}
