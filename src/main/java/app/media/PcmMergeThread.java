/*
 * Joins the PCM files named in pcmPaths, in list order, into one raw file named filePrefix +
 * "_out.pcm" on its own thread. Bytes are copied as they are, with no header added. On success it
 * deletes the source files, logs the time, clears recorder.filePrefix and calls
 * callback.onMergeFinished. On failure it throws IllegalStateException out of run, so the prefix
 * is kept and the callback is not called. recorder.filePrefix must be set before the thread
 * starts.
 */
package app.media;

import android.util.Log;

import app.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PcmMergeThread extends Thread {
    public final AudioEvents recorder;
    /**
     * A raw List that must hold only String paths. The casts below throw ClassCastException
     * otherwise.
     */
    public final List pcmPaths;

    public PcmMergeThread(AudioEvents recorder, List pcmPaths) {
        super();
        this.recorder = recorder;
        this.pcmPaths = pcmPaths;
    }

    @Override
    public void run() {
        boolean isSuccess = false;
        List playlist = pcmPaths;
        int size = playlist.size();

        // For example, a prefix of "/cache/rec1" gives "/cache/rec1_out.pcm".
        String mergeWavName = AppUtils.appendTwoStrings(new StringBuilder(),recorder.filePrefix,"_out.pcm");
        File[] files = new File[size];

        for (int i = 0; i < size; i++) {
            String filePath = (String) playlist.get(i);
            files[i] = new File(filePath);
        }

        File wavFile = new File(mergeWavName);
        // An existing output that cannot be deleted makes the merge fail.
        if (!wavFile.exists() || wavFile.delete()) {
            try {
                int len;
                byte[] buf = new byte[4096];

                // try-with-resources closes the output, and each input, even when a read or write
                // throws partway through.
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(mergeWavName))) {
                    for (File file : files) {
                        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
                            while ((len = is.read(buf)) != -1)
                                os.write(buf, 0, len);
                        }
                    }
                }

                // Reached only after every source file has been copied in full.
                isSuccess = true;
            } catch (IOException e) {
                String errMsg = e.getMessage();
                Log.e("PcmToWav", null == errMsg ? "NULL MESSAGE" : errMsg);
            }
        }

        if (isSuccess) {
            for (int i = 0; i < playlist.size(); i++) {
                String filePath = (String) playlist.get(i);
                File file = new File(filePath);
                // Failed deletes are ignored, since the merge has already succeeded.
                if(file.exists())
                    file.delete();
            }

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault());
            String time = df.format(new Date());
            Log.i("PcmToWav", AppUtils.startBuilder("mergePCMFiles success!").append(time).toString());
        } else {
            Log.e("uyuAudioRecorder", "mergePCMFiles fail");
            throw new IllegalStateException("mergePCMFiles fail");
        }

        recorder.filePrefix = null;
        if(recorder.callback!=null)
            recorder.callback.onMergeFinished();
    }
}
