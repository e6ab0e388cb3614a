package app.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The microphone recorder, one shared instance (Holder.INSTANCE). It records raw PCM at 16 kHz,
 * mono, 16-bit, the format CommonUtils.convertPcmToWav writes into the WAV header. The order is
 * prepare, start, then stop: stop ends the recording, PcmMergeThread then joins the recorded
 * PCM into filePrefix + "_out.pcm" and calls callback.onMergeFinished() on its own thread.
 */
public class AudioEvents {
    public interface Callback {
        void onMergeFinished();
    }

    public static class Holder {
        public static final AudioEvents INSTANCE = new AudioEvents();
    }

    /**
     * Path without extension. Cleared by PcmMergeThread after a successful merge.
     */
    public String filePrefix;
    public Callback callback;
    public AudioRecord audioRecord;
    public int bufferSize;
    public volatile boolean recording;

    /**
     * Names the recording and sets the callback that runs once it has been merged. The
     * AudioRecord is made here on first use, so RECORD_AUDIO must already be granted.
     */
    public void prepare(String filePrefix, Callback callback) {
        this.filePrefix = filePrefix;
        this.callback = callback;
        if (audioRecord == null) {
            bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        }
    }

    /**
     * Starts recording into filePrefix + ".pcm". A non-null callback takes the place of the one
     * given to prepare.
     */
    public void start(Callback callback) {
        if (callback != null) {
            this.callback = callback;
        }
        List<String> pcmPaths = new ArrayList<>();
        pcmPaths.add(filePrefix + ".pcm");
        audioRecord.startRecording();
        recording = true;
        new RecordThread(pcmPaths).start();
    }

    /**
     * Ends the recording; the merge and the callback follow on other threads. Throws
     * IllegalStateException when nothing is being recorded.
     */
    public void stop() {
        if (!recording) {
            throw new IllegalStateException("The recorder is not recording.");
        }
        recording = false;
        audioRecord.stop();
    }

    /**
     * Stops a recording still running and frees the microphone. The next prepare makes a new
     * AudioRecord.
     */
    public void release() {
        if (recording) {
            stop();
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Copies the microphone's data into the first path until stop, then starts the merge.
     */
    public class RecordThread extends Thread {
        public final List<String> pcmPaths;

        public RecordThread(List<String> pcmPaths) {
            this.pcmPaths = pcmPaths;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[bufferSize];
            // Kept here, because release may clear the field while this thread still reads.
            AudioRecord record = audioRecord;
            try (FileOutputStream out = new FileOutputStream(pcmPaths.get(0))) {
                while (recording) {
                    int count = record.read(buffer, 0, buffer.length);
                    // Negative counts are error codes, such as a read after stop.
                    if (count > 0) {
                        out.write(buffer, 0, count);
                    }
                }
            } catch (IOException e) {
                Log.e("AudioEvents", String.valueOf(e.getMessage()));
                return;
            }
            new PcmMergeThread(AudioEvents.this, pcmPaths).start();
        }
    }
}
