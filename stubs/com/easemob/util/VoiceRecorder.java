/*
 * Stand-in for the Easemob chat SDK's com.easemob.util.VoiceRecorder: records the microphone
 * through android.media.MediaRecorder into an AMR file in PathUtil's voice folder, and while
 * recording sends the microphone level to the handler every 100 ms as msg.what 0..13.
 */
package com.easemob.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {

    private final Handler handler;
    private MediaRecorder recorder;
    private boolean recording;
    private File file;
    private String fileName;
    private long startTime;

    private final Runnable levelTask = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                handler.sendEmptyMessage(recorder.getMaxAmplitude() * 13 / 32767);
                handler.postDelayed(this, 100);
            }
        }
    };

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    /** Starts recording into a new file named after chatId; appKey is not used. */
    public void startRecording(String appKey, String chatId, Context context) throws IOException {
        File folder = PathUtil.getInstance().getVoicePath();
        folder.mkdirs();
        fileName = chatId + System.currentTimeMillis() + ".amr";
        file = new File(folder, fileName);
        file.createNewFile();
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(file.getAbsolutePath());
        recorder.prepare();
        recorder.start();
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        handler.post(levelTask);
    }

    /** Stops and deletes the recording. */
    public void discardRecording() {
        recording = false;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // nothing was recorded yet
            }
            recorder.release();
            recorder = null;
        }
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Stops recording and returns its length in whole seconds (0 when it was too short to keep),
     * or -1011 when no file could be written (no permission to record).
     */
    public int stopRecoding() {
        recording = false;
        if (recorder == null) {
            return 0;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any sound was recorded
            recorder.release();
            recorder = null;
            file.delete();
            return 0;
        }
        recorder.release();
        recorder = null;
        if (!file.exists()) {
            return -1011;
        }
        int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        if (seconds == 0) {
            file.delete();
        }
        return seconds;
    }

    public boolean isRecording() {
        return recording;
    }

    public String getVoiceFilePath() {
        return file.getAbsolutePath();
    }

    /** The recording's file name (the chat id it was started for, and the time). */
    public String getVoiceFileName(String chatId) {
        return fileName;
    }
}
