package cn.syrerel.platform.listener;

public interface PayProcessListener {

	/**
	 * @param code 1 成功, 2 失败, 4 其他
	 */
	void onPaymentResult(int code, String msg);
}
