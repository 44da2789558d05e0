/*
 * Records mono 16-bit audio from the microphone at 8000 Hz and encodes it with the Speex
 * narrowband encoder at quality 8 into an Ogg file. Another thread drives it through setRecording:
 * run blocks on mutex until recording is set true, then reads and encodes until it is set false.
 * Finally run releases the recorder and closes the file. While recording, the AudioRecord is
 * published through RuntimeData.
 */
package com.jalnezo.lib.speech.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import cn.pelletia.nanive.crossplatform.RuntimeData;

import java.io.IOException;

import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

/**
 * 录音并以Speex窄带编码写入Ogg Speex文件。run在setRecording(true)之后开始录音，
 * 在setRecording(false)之后写完文件。
 */
public class SpeexRecorder implements Runnable {

	private static final String TAG = "SpeexRecorder";
	private static final int SAMPLE_RATE = 8000;
	private static final int MODE_NARROWBAND = 0;
	private static final int QUALITY = 8;

	private final Object mutex = new Object();
	private volatile boolean isRecording;
	private String fileName;

	public SpeexRecorder(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Only the switch to true wakes the waiting run; the recording loop sees false through the
	 * volatile field, so no notify is needed.
	 */
	public void setRecording(boolean isRecording) {
		synchronized (mutex) {
			this.isRecording = isRecording;
			if (isRecording) {
				mutex.notify();
			}
		}
	}

	public boolean isRecording() {
		return isRecording;
	}

	@Override
	public void run() {
		synchronized (mutex) {
			// Loops because wait can return without a notify; an interrupt before recording starts
			// ends run without opening the file.
			while (!isRecording) {
				try {
					mutex.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		SpeexEncoder encoder = new SpeexEncoder();
		encoder.init(MODE_NARROWBAND, QUALITY, SAMPLE_RATE, 1);
		int frameSize = encoder.getFrameSize();
		// The buffer is the device minimum or two bytes for each sample of one frame, whichever is
		// larger.
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), frameSize * 2);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		RuntimeData.getInstance().setRecordInstance(record);
		OggSpeexWriter writer = new OggSpeexWriter(MODE_NARROWBAND, SAMPLE_RATE, 1, 1, false);
		try {
			writer.open(fileName);
			writer.writeHeader("Encoded with: JavaSpeex");
			record.startRecording();
			short[] frame = new short[frameSize];
			byte[] packet = new byte[frameSize * 2];
			int filled = 0;
			while (isRecording) {
				// Reads only what the current frame still lacks, so short reads are gathered until
				// a whole frame can be encoded. For example, with 160-sample frames, reads of 100
				// and 60 fill one frame.
				int read = record.read(frame, filled, frameSize - filled);
				// A negative result is an AudioRecord error code and ends recording early.
				if (read < 0) {
					break;
				}
				filled += read;
				// Samples left in a partly filled frame when recording stops are never encoded.
				if (filled == frameSize) {
					encoder.processData(frame, 0, frameSize);
					int size = encoder.getProcessedData(packet, 0);
					writer.writePacket(packet, 0, size);
					filled = 0;
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "recording failed", e);
		} finally {
			// Runs even when opening or writing the file failed; the published recorder is cleared
			// so no one reaches a released instance.
			record.stop();
			record.release();
			RuntimeData.getInstance().setRecordInstance(null);
			try {
				writer.close();
			} catch (IOException e) {
				Log.e(TAG, "closing " + fileName, e);
			}
		}
	}
}
