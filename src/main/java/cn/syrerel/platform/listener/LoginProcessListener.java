package cn.syrerel.platform.listener;

public interface LoginProcessListener {

	/**
	 * @param code 1 成功, 2 失败, 3 超时, 4 网络错误
	 * @param loginType 1 平台登录, 2 第三方登录
	 * @param msg 失败信息
	 */
	void onPlatformLoginResult(int code, int loginType, String msg);
}
