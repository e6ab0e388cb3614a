// Stand-in for com.danikula.videocache.HttpProxyCacheServer (AndroidVideoCache, which is not
// served here). Instead of a local proxy that streams while it caches, getProxyUrl downloads the
// whole file into the cache folder under the generator's name and returns its path, which
// MediaPlayer and VideoView open directly. Only the members the app calls exist.
package com.danikula.videocache;

import android.content.Context;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpProxyCacheServer {
    private final File cacheRoot;
    private final FileNameGenerator fileNameGenerator;

    private HttpProxyCacheServer(Builder builder) {
        this.cacheRoot = builder.cacheRoot;
        this.fileNameGenerator = builder.fileNameGenerator;
    }

    /**
     * The path of the cached copy of url, downloaded first if it is not cached yet. The download
     * runs on its own thread (the caller waits for it), so it may be called on the main thread.
     * If it fails, url itself is returned, for the player to stream.
     */
    public String getProxyUrl(String url) {
        final File file = new File(cacheRoot, fileNameGenerator.generate(url));
        if (file.isFile() && file.length() > 0) {
            return file.getAbsolutePath();
        }
        // The same setting as the app's AppUtils.serverUrl: system property app.server takes the
        // place of the URL's scheme and host.
        String server = System.getProperty("app.server");
        final String source = server == null ? url : url.replaceFirst("^https?://[^/]+", server);
        final boolean[] done = new boolean[1];
        Thread download = new Thread(new Runnable() {
            @Override
            public void run() {
                done[0] = download(source, file);
            }
        });
        download.start();
        try {
            download.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return done[0] ? file.getAbsolutePath() : source;
    }

    /**
     * Writes to a temporary file first, so a broken download never looks cached.
     */
    private static boolean download(String source, File file) {
        File temp = new File(file.getPath() + ".download");
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(source).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return false;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            in.close();
            conn.disconnect();
            return temp.length() > 0 && temp.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            temp.delete();
            return false;
        }
    }

    public static final class Builder {
        private File cacheRoot;
        private FileNameGenerator fileNameGenerator;

        public Builder(Context context) {
            this.cacheRoot = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File file) {
            this.cacheRoot = file;
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator fileNameGenerator) {
            this.fileNameGenerator = fileNameGenerator;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
