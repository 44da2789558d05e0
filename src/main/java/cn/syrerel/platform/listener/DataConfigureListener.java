package cn.syrerel.platform.listener;

public interface DataConfigureListener {

	/**
	 * @param code 1 成功, 2 失败, 3 超时, 4 网络错误
	 * @param dataFlag 数据类型
	 * @param data 数据或失败信息
	 */
	void onDataConfigureResult(int code, int dataFlag, String data);
}
