package app.ui.listener;

import com.nordetor.mjgzyytbx.huiben.hbWordMain;

import java.io.File;
import java.io.FileInputStream;

public class PcmPlayerTask implements Runnable {
    public final hbWordMain main;
    public final File file;
    public final hbWordMain.DoneCallback callback;

    public PcmPlayerTask(hbWordMain main, File file, hbWordMain.DoneCallback callback) {
        this.main = main;
        this.file = file;
        this.callback = callback;
    }

    /**
     * Stops and resets the shared player before loading the file. Any failure, including a missing
     * file, is logged and reported through onDone.
     */
    @Override
    public void run() {
        try (FileInputStream fis = new FileInputStream(this.file)) {
            if (this.main.player.isPlaying()) {
                this.main.player.stop();
            }
            this.main.player.reset();
            this.main.player.setDataSource(fis.getFD());
            this.main.player.prepare();
            this.main.player.start();
        } catch (Exception e) {
            e.printStackTrace();
            this.callback.onDone();
        }
    }
}
