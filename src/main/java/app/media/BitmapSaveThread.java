/*
 * Writes one bitmap to a file on its own thread, as PNG when the path ends in ".png" and as JPEG
 * otherwise, both at quality 100, then closes the given source stream whether or not the write
 * worked. Failures are printed, not thrown.
 */
package app.media;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BitmapSaveThread extends Thread {
    public final Bitmap bitmap;
    public final String path;
    public final InputStream source;

    public BitmapSaveThread(BitmapLoadTask loader,Bitmap bitmap,String path,InputStream source) {
        super();
        this.bitmap = bitmap;
        this.path = path;
        this.source = source;
    }

    @Override
    public void run() {
        try {
            // A bitmap with zero bytes writes nothing, but the finally block still closes the
            // source.
            if(0<bitmap.getByteCount()) {
                Bitmap.CompressFormat format;
                // The suffix match is case-sensitive, so "photo.PNG" is saved as JPEG.
                if(path.endsWith(".png"))
                    format = Bitmap.CompressFormat.PNG;
                else
                    format = Bitmap.CompressFormat.JPEG;
                File file = new File(path);
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    bitmap.compress(format, 100, fos);
                    fos.flush();
                } finally {
                    // Closing in finally releases the file handle even when compress or flush
                    // throws.
                    fos.close();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            try {
                source.close();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
