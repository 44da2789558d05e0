/*
 * Hosts the Unity player and ties it to the native platform layers. It keeps the screen on and
 * sets up the cross-platform runtime before the Unity activity is created, then forwards each
 * lifecycle callback to the SDK helper and the analytics agents. A receiver registered in onCreate
 * and unregistered in onDestroy turns the "com.jalnezo.lib.goPayment" broadcast into a Unity
 * message. Activity results go to the share API and, unless canceled, to the cross-platform layer.
 */
package com.jalnezo.huanle.lkpy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import cn.pelletia.nanive.crossplatform.RuntimeData;
import cn.pelletia.nanive.crossplatform.UnitedPlatform;

import com.chinaMobile.MobileAgent;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;


public class UnityPlayerNativeGameActivity extends UnityPlayerActivity {

   /**
    * Set to this activity in onCreate; the analytics pause and resume calls pass it, so they
    * depend on onCreate having run first.
    */
   Context mContext = null;

   /**
    * Holds a receiver only from registration in onCreate until onDestroy, which unregisters it and
    * sets the field back to null.
    */
   GoPaymentBroadCast  goPaymentBroadCast ;
    private void registerPaymentReceiver(){
        goPaymentBroadCast = new GoPaymentBroadCast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalnezo.lib.goPayment");
        registerReceiver(goPaymentBroadCast, intentFilter);

    }

    /**
     * Relays the payment broadcast into Unity by calling WebNotifyGotoPayment on the
     * NativePlatformMessageManager game object, with an empty argument.
     */
    private class GoPaymentBroadCast extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("test","GoPaymentBroadCast");
            UnityPlayer.UnitySendMessage("NativePlatformMessageManager", "WebNotifyGotoPayment", "");
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/** 通知umeng分享activity终止 */
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);	
        // A canceled result reaches only the share API, not the cross-platform layer.
        if (resultCode != Activity.RESULT_CANCELED)
        {
            
            UnitedPlatform.getInstance().onActivityResult(requestCode, resultCode, data); 
        }
        return;
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
       registerPaymentReceiver();
       getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext = this;
        // The runtime data and platform context are set before super.onCreate builds the Unity
        // activity; the native activity manager is initialised only after it.
        RuntimeData.getInstance().initContext(this.getApplicationContext());
        UnitedPlatform.getInstance().initContext(this);
        super.onCreate(savedInstanceState);
        UnitedPlatform.getInstance().getNativeActivityManager().firstToInitNativeActivity(this.getApplicationContext());
        SFOnlineHelper.onCreate(this);
    }

    @Override
    protected void onDestroy()
    {
        if(goPaymentBroadCast != null){
            unregisterReceiver(goPaymentBroadCast);
            goPaymentBroadCast = null;
        }

        super.onDestroy();
        SFOnlineHelper.onDestroy(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Any exception from this agent is caught and printed, so the remaining pause calls still
        // run.
        try {
            MobileAgent.onPause(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MobclickAgent.onPause(mContext);
        SFOnlineHelper.onPause(this);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        SFOnlineHelper.onRestart(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try {
            MobileAgent.onResume(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MobclickAgent.onResume(mContext);
        SFOnlineHelper.onResume(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        SFOnlineHelper.onStop(this);
    }

}
