/*
 * Plays a single audio file through WordMain's shared mediaPlayer. It stops any current playback,
 * resets the player, sets the opened stream's file descriptor as the source, prepares
 * synchronously and starts. Any exception along the way is printed and reported through the
 * callback's onPlayFinished.
 */
package app.word.audio;

import com.nordetor.mjgzyytbx.word.WordMain;

import java.io.File;
import java.io.FileInputStream;

public class FilePlayTask implements Runnable {
   public final WordMain main;
   public final File file;
   public final WordMain.PlayCallback callback;

   public FilePlayTask(WordMain main, File file, WordMain.PlayCallback callback) {
      this.main = main;
      this.file = file;
      this.callback = callback;
   }

   @Override
   public void run() {
      // Try-with-resources closes the stream as soon as start returns or an exception is thrown.
      try (FileInputStream stream = new FileInputStream(this.file)) {
         if (this.main.mediaPlayer.isPlaying()) {
            this.main.mediaPlayer.stop();
         }

         this.main.mediaPlayer.reset();
         this.main.mediaPlayer.setDataSource(stream.getFD());
         this.main.mediaPlayer.prepare();
         this.main.mediaPlayer.start();
      } catch (Exception e) {
         e.printStackTrace();
         // The callback hears only about failures here; a successful start does not call it.
         this.callback.onPlayFinished();
      }
   }
}
