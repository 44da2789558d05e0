package cn.syrerel.platform;

import org.json.JSONObject;

/**
 * 线上配置
 */
public class OnlineConfig {

	private JSONObject values;

	private OnlineConfig(JSONObject values) {
		this.values = values;
	}

	static OnlineConfig decode(JSONObject json) {
		return new OnlineConfig(json);
	}

	/**
	 * Returns null when the config has no such key.
	 */
	public String getValue(String key) {
		return values.optString(key, null);
	}
}
