package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import app.util.AppUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image and decodes it. params are the image URL and the local path (with file name
 * and extension) to save it to. The callback gets the bitmap on the UI thread, or null when the
 * download or decoding failed.
 */
public class BitmapLoadTask extends AsyncTask<String, Integer, Bitmap> {
    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    public final BitmapCallback callback;
    public final boolean save;

    public BitmapLoadTask(BitmapCallback callback, boolean save) {
        this.callback = callback;
        this.save = save;
    }

    @Override
    public Bitmap doInBackground(String... params) {
        String imageUrl = params[0];
        String localPath = params[1];
        Bitmap bitmap = null;
        try {
            URL url = new URL(AppUtils.serverUrl(imageUrl));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            InputStream in = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
            if (save && bitmap != null) {
                // The save thread writes the file and then closes the stream.
                new BitmapSaveThread(this, bitmap, localPath, in).start();
            } else {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        if (callback != null) {
            callback.onBitmapLoaded(bitmap);
        }
    }
}
