/*
 * Downloads one HTTP resource to a local file on an AsyncTask background thread and hands the
 * outcome to a DownloadCallback on the UI thread. doInBackground returns either the local path or
 * a string starting with "ERR_". onPostExecute passes that string unchanged to onDownloadFinished,
 * so callbacks must check the prefix themselves. Percent progress travels from publishProgress
 * through onProgressUpdate to onDownloadProgress, but only when the server reports a positive
 * content length.
 */
package app.media;

import android.os.AsyncTask;

import app.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP file downloader.
 */
public class FileDownloadTask extends AsyncTask<String, Integer, String> {
    public interface DownloadCallback {
        public void onDownloadProgress(Integer... progress);
        public void onDownloadFinished(String result);
    }

    public final DownloadCallback callback;

    public FileDownloadTask(DownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * Downloads the file at the HTTP address params[0] to the local path params[1]
     * (including file name and extension). Returns that path, or a message
     * starting with "ERR_" on failure.
     */
    @Override
    public String doInBackground(String... params) {
        String errorMessage;
        String fileUrl;
        String localPath;
        InputStream in;
        OutputStream out;
        HttpURLConnection conn;
        int contentLength;
        long bytesRead;
        byte[] buffer;
        int count;

        fileUrl = params[0];
        
        localPath = params[1];

        in = null;
        out = null;
        conn = null;
        try {
            URL url = new URL(AppUtils.serverUrl(fileUrl));
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();

            //retrieve the response code from the Http connection

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 ends the task here, before a local file is created.
                errorMessage = "ERR_" + "Server returned HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage();
                return errorMessage;
            }

            //the file size you will request
            contentLength = conn.getContentLength();
            in = conn.getInputStream();

            // FileOutputStream creates the file at localPath, or truncates it if it already
            // exists.
            out = new FileOutputStream(localPath);

            //Reads bytes from the input stream in the byte array, 1 KB at a time
            buffer = new byte[1024];
            bytesRead = 0;

            while ((count = in.read(buffer)) != -1) {
                if (isCancelled()) {
                    in.close();
                    // AsyncTask calls onCancelled rather than onPostExecute for a cancelled task,
                    // so this string does not reach the callback.
                    return "ERR_CANCELLED";
                }
                bytesRead += count;
                if (contentLength > 0) {
                    // Example: 512 of 2048 bytes gives 512*100/2048 = 25. bytesRead is a long, so
                    // the multiplication does not overflow on large files. An unknown length (-1)
                    // sends no progress.
                    publishProgress(new Integer[]{(int) (bytesRead * 100 / contentLength)});
                }
                out.write(buffer, 0, count);
            }

            try {
                out.flush();
                out.close();
                in.close();
            } catch (IOException ignored) {}

            // A reported length of 0 counts as a failure, and the empty file just written is
            // deleted. A length of -1, meaning unknown, is accepted.
            if (contentLength == 0) {
                File file = new File(localPath);
                if (file.isFile() && file.exists()) {
                    if (!file.delete()) {
                        return "ERR_FAIL_DELFILE";
                    }
                }
                return "ERR_FILE_SIZE";
            }
        } catch (Exception e) {
            // Every exception, such as a malformed URL or a failed write, is returned as ERR_ plus
            // its text instead of being thrown.
            errorMessage = "ERR_" + e.toString();
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {}
            if (conn != null) {
                conn.disconnect();
            }
            return errorMessage;
        } finally {
            // This block also runs after the early returns and after the streams were already
            // closed above. Any IOException from closing again is ignored.
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {}
            if (conn != null) {
                conn.disconnect();
            }
        }
        // On success the result is the path the caller passed as params[1].
        return localPath;
    }

    @Override
    public void onPostExecute(String result) {
        String resultStr;
        resultStr = result;
        //Download completed or encountered error
        if (callback != null) {
            callback.onDownloadFinished(resultStr);
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        Integer[] progress;
        //Download progress update
        progress = values;
        super.onProgressUpdate(progress);
        if (callback != null) {
            callback.onDownloadProgress(progress);
        }
    }
}
