/*
 * Receives a bitmap from BitmapLoadTask and shows it in the ImageView captured at construction.
 */
package app.ui.listener;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.media.BitmapLoadTask;

import com.nordetor.mjgzyytbx.huiben.hbMain;

public class ImageLoadCallback implements BitmapLoadTask.BitmapCallback {
    public final ImageView imageView;

    public ImageLoadCallback(hbMain outer, ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // The bitmap goes straight to setImageBitmap as delivered.
        imageView.setImageBitmap(bitmap);
    }
}
