/*
 * Runs one file download through the system DownloadManager and reports it through
 * DownloadCallback. startDownload builds the request, saves the file under the app's external
 * downloads directory, records filePath and downloadId, then registers completionReceiver. The
 * receiver looks up that id, reports success or failure once, then unregisters itself; downloadId,
 * downloadManager and filePath are the state it shares with startDownload and queryDownload.
 * callback must be assigned before startDownload for onStart to be called.
 */
package com.nordetor.mjgzyytbx.utilitis;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class AndroidDownloadManager {
    public final Context context;
    public final String url;
    public final String fileName;
    public long downloadId;
    public DownloadManager downloadManager;
    public String filePath;
    /**
     * Optional; every call on it is guarded against null.
     */
    public DownloadCallback callback;

    public AndroidDownloadManager(Context context, String url, String fileName) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
    }

    public long startDownload() {
        // 创建下载请求
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // 设置下载可见行为
        request.setAllowedOverRoaming(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // setVisibleInDownloadsUi is called only below API level 29.
        if (Build.VERSION.SDK_INT < 29) {
            request.setVisibleInDownloadsUi(false);
        }

        // 设置保存路径
        File file = new File(
                context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                fileName
        );
        request.setDestinationUri(Uri.fromFile(file));
        // Stored so onSuccess can report the saved file's path.
        filePath = file.getAbsolutePath();
        // 获取系统下载服务
        if (downloadManager == null) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        // 添加下载任务
        if (downloadManager != null) {
            if (callback != null)
                callback.onStart();
            // downloadId stays 0 if no DownloadManager service was found, and that value is
            // returned.
            downloadId = downloadManager.enqueue(request);
        }

        // 注册接收器监听下载完成
        context.registerReceiver(
                completionReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        );
        return downloadId;
    }

    // 广播接收器 - 监听下载完成
    public final BroadcastReceiver completionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 查询下载状态
            DownloadManager.Query query = new DownloadManager.Query();
            // The completion broadcast fires for every download on the device, so only the row for
            // this downloadId is read.
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);

            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        if (callback != null)
                            callback.onSuccess(filePath, downloadId);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        if (callback != null)
                            callback.onError(new Exception("下载失败"));
                        break;
                    // Any other status closes the cursor and returns without unregistering, so the
                    // receiver keeps waiting for a later broadcast.
                    default:
                        cursor.close();
                        return;
                }
                cursor.close();
                // 取消注册广播接收器
                context.unregisterReceiver(this);
            } else {
                cursor.close();
            }
        }
    };

    // 查询下载进度
    public Cursor queryDownload() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        return downloadManager.query(query);
    }

    public interface DownloadCallback {
        void onStart();

        void onError(Throwable e);

        void onSuccess(String path, long downloadId);
    }
}
