package com.jalnezo.lib.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import cn.syrerel.platform.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpeechManagerTest implements SpeechListner {

    private final List<String> heard = Collections.synchronizedList(new java.util.ArrayList<>());
    private final AtomicLong played = new AtomicLong();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.addAndGet(data.length);

    @Override
    public void speakchatUploadSuccess(String url) {
        heard.add(url);
    }

    @Override
    public void recordingActionTimeOut() {
        heard.add("timeout");
    }

    @After
    public void quiet() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    private static File voiceDir() {
        return new File(Environment.getExternalStorageDirectory(), ".examplegame/voice");
    }

    /** PCM bytes that playing a voice gives, 16 bits at 8 kHz. */
    private long play(Callable<?> start) throws Exception {
        played.set(0);
        ShadowAudioTrack.addAudioDataListener(speaker);
        start.call();
        long last = -1;
        while (played.get() == 0 || played.get() != last) {
            last = played.get();
            Thread.sleep(300);
        }
        return played.get();
    }

    /** Records 2.5 s and returns the URL the upload answered. */
    private String recordForTwoAndAHalfSeconds(SpeechManager speech) throws Exception {
        speech.doStartRecordingAction(this);
        Thread.sleep(2500);
        speech.doStopRecordingAction();
        Device.await(() -> !heard.isEmpty());
        return heard.get(0);
    }

    @Test
    public void recordingIsUploadedAndPlaysBack() throws Exception {
        Device.launch();
        SpeechManager speech = new SpeechManager();
        String url = recordForTwoAndAHalfSeconds(speech);
        assertTrue(url, url.startsWith("http://voice.resource.examplegame.example/voice/"));
        String name = url.substring(url.lastIndexOf('/') + 1);
        byte[] uploaded = Device.server.voice(name);
        assertArrayEquals(uploaded, Files.readAllBytes(new File(voiceDir(), name).toPath()));
        assertEquals("OggS", new String(uploaded, 0, 4, StandardCharsets.US_ASCII));
        assertTrue(new String(uploaded, StandardCharsets.ISO_8859_1).contains("Speex   "));

        long pcm = play(() -> {
            speech.doStartPlayingAction();
            return null;
        });
        // the recorder starts a little after the call: a 2.5 s recording gives about 2 s to 2.5 s
        assertTrue("played " + pcm, pcm > 1.8 * 16000 && pcm <= 2.5 * 16000);
    }

    @Test
    public void remoteVoiceIsDownloadedThenPlayed() throws Exception {
        Device.launch();
        SpeechManager speech = new SpeechManager();
        String url = recordForTwoAndAHalfSeconds(speech);
        File copy = new File(voiceDir(), url.substring(url.lastIndexOf('/') + 1));
        assertTrue(copy.delete());

        long pcm = play(() -> {
            new SpeechManager().doStartPlayingAction(url);
            return null;
        });
        assertTrue(copy.exists());
        assertTrue("played " + pcm, pcm > 1.8 * 16000);
    }

    @Test
    public void shortRecordingIsRefusedAndLongOneStopsAtThirtySeconds() throws Exception {
        Device.launch();
        SpeechManager speech = new SpeechManager();
        speech.doStartRecordingAction(this);
        Thread.sleep(500);
        speech.doStopRecordingAction();
        assertEquals("语音录制时间不能少于2秒，请重新录制！", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1000);
        assertTrue(heard.isEmpty());

        speech.doStartRecordingAction(this);
        Thread.sleep(29000);
        assertTrue(heard.isEmpty());
        Device.await(() -> heard.size() == 2);
        assertEquals("timeout", heard.get(0));
        assertTrue(heard.get(1).startsWith("http://voice.resource.examplegame.example/voice/"));
        assertEquals("语音录制时间不能超过30秒，正在上传，请稍后 ... ", ShadowToast.getTextOfLatestToast());
    }
}
