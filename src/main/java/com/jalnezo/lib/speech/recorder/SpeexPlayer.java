/*
 * Plays an Ogg Speex file on a background thread. It reads the Speex header packet for rate, mode,
 * channels and frames per packet, and skips the comment packet. It then decodes each following
 * packet and streams the PCM to an AudioTrack. I/O errors are logged, not thrown, so startPlay
 * never reports a failure to its caller.
 */
package com.jalnezo.lib.speech.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.gagravarr.ogg.OggPacket;
import org.gagravarr.ogg.OggPacketReader;
import org.xiph.speex.SpeexDecoder;

/**
 * 在自己的线程上解码Ogg Speex文件并交给AudioTrack播放
 */
public class SpeexPlayer {

	private static final String TAG = "SpeexPlayer";

	private String fileName;

	public SpeexPlayer(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Each call starts a new thread, so calling twice plays the file twice at once.
	 */
	public void startPlay() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					play();
				} catch (IOException e) {
					Log.e(TAG, "playing " + fileName, e);
				}
			}
		}).start();
	}

	private void play() throws IOException {
		InputStream in = new FileInputStream(fileName);
		try {
			OggPacketReader reader = new OggPacketReader(in);
			OggPacket header = reader.getNextPacket();
			// An empty file has no header packet and plays nothing.
			if (header == null) {
				return;
			}
			// Speex header: rate at 36, mode at 40, channels at 48, frames per packet at 64
			byte[] h = header.getData();
			// The header's integers are little-endian; see readInt.
			int rate = readInt(h, 36);
			int mode = readInt(h, 40);
			int channels = readInt(h, 48);
			// Clamped to at least 1 so that a zero field still decodes one frame per packet.
			int framesPerPacket = Math.max(1, readInt(h, 64));
			// The second packet holds comments and is discarded unread.
			reader.getNextPacket(); // comments
			SpeexDecoder decoder = new SpeexDecoder();
			decoder.init(mode, rate, channels, false);
			// Only a count of exactly 2 selects stereo; any other count plays as mono.
			int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			int bufferSize = AudioTrack.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelConfig,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 2048), AudioTrack.MODE_STREAM);
			track.play();
			byte[] pcm = new byte[2048 * framesPerPacket];
			OggPacket packet;
			while ((packet = reader.getNextPacket()) != null) {
				byte[] data = packet.getData();
				decoder.processData(data, 0, data.length);
				// The first frame was decoded from the packet's bytes; each further frame of the
				// packet is decoded from the bits the decoder still holds.
				for (int i = 1; i < framesPerPacket; i++) {
					decoder.processData(false);
				}
				// Returns the byte count of the PCM gathered from all frames of this packet, and
				// exactly that much is written.
				int size = decoder.getProcessedData(pcm, 0);
				track.write(pcm, 0, size);
			}
			track.stop();
			track.release();
		} finally {
			in.close();
		}
	}

	/**
	 * Reads four bytes as a little-endian int: bytes 40 1F 00 00 give 0x1F40 = 8000.
	 */
	private static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
				| (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
	}
}
