/*
 * Abstract Activity whose subclasses must supply back and forward navigation.
 */
package cn.pelletia.nanive.crossplatform;

import android.app.Activity;

/**
 * 游戏网页界面的基类
 */
public abstract class BaseActivity extends Activity {

	protected abstract void goBack();

	protected abstract void goForward();
}
