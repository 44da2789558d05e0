package com.jalnezo.lib.speech;

public interface SpeechListner {

	/**
	 * 语音上传成功
	 *
	 * @param url 语音文件地址
	 */
	void speakchatUploadSuccess(String url);

	/**
	 * 录音达到最长时间，已自动停止
	 */
	void recordingActionTimeOut();
}
