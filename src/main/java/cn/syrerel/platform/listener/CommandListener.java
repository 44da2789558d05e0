package cn.syrerel.platform.listener;

public interface CommandListener {

	/**
	 * @param code 1 成功, 2 失败, 3 超时, 4 网络错误
	 * @param commandId submitCommand 的命令编号
	 * @param msg 失败信息
	 */
	void onCommandResult(int code, int commandId, String msg);
}
