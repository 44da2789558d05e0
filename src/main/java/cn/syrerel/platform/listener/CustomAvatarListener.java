package cn.syrerel.platform.listener;

public interface CustomAvatarListener {

	/**
	 * @param code 1 成功, 2 失败
	 */
	void onAvatarDownloadResult(int code, String userID);

	/**
	 * @param code 1 成功, 2 失败
	 */
	void onAvatarUploadResult(int code, String userID, String avatarMd5);
}
