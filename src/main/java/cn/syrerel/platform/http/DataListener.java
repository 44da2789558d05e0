/*
 * Callback with one method for each request outcome: data, error or timeout.
 */
package cn.syrerel.platform.http;

/**
 * HTTP请求结果回调，在工作线程上调用
 */
public interface DataListener {

	void receiveData(DataHandler dataHandler);

	void errorNotify(DataHandler dataHandler);

	void timeoutNotify(DataHandler dataHandler);
}
