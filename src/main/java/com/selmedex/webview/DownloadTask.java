/*
 * Downloads a URL into the public Downloads folder through the system DownloadManager and reports
 * progress and completion through a callback. downloadFile resolves an optional subfolder and
 * rejects any path that escapes Downloads. It picks a free file name by adding "(n)" and enqueues
 * the request. Two watchers then follow the same download id: a broadcast receiver for the
 * completion event, and a background thread that polls progress every half second. Either watcher
 * may unregister the receiver, so the thread tolerates it already being gone.
 */
package com.selmedex.webview;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class DownloadTask {
    /**
     * The two methods come from different threads. onProgress runs on the polling thread.
     * onComplete runs on the main thread, where a receiver registered without a handler gets its
     * broadcasts.
     */
    public interface DownloadCallback {
        void onProgress(int progress);

        void onComplete(String filePath);
    }

    /**
     * Cuts at the last dot: "report.v2.pdf" gives "report.v2", and a name with no dot comes back
     * whole.
     */
    private static String getBaseName(String fileName) {
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex != -1) {
            return fileName.substring(0, dotIndex);
        }
        return fileName;
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks, so "Download/../Pictures" fails.
     * The added separator keeps a sibling such as "Download2" from passing as inside "Download".
     * If canonicalizing throws, the target counts as outside.
     */
    private static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps the dot: "report.v2.pdf" gives ".pdf". A name with no dot gives "", so its numbered
     * copies have no extension.
     */
    private static String getFileExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex != -1) {
            return fileName.substring(dotIndex);
        }
        return "";
    }

    /**
     * Returns right after enqueueing, and results come only through the callback. An invalid
     * directory or name returns early without any callback call.
     */
    public static void downloadFile(Context context, String url, String title, String description, String directory, DownloadCallback callback) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String downpathdir = downloadsDirectory.getAbsolutePath();
        if (!(directory == null || directory == "")) {
            // 创建目标目录
            File outputDirectory = new File(downloadsDirectory, directory);
            // Checked before mkdirs so that a directory like "../x" is never created outside
            // Downloads.
            if (!isInsideDirectory(downloadsDirectory, outputDirectory)) {
                Log.d("selmedex123", "invalid directory: " + directory);
                return;
            }
            if (!outputDirectory.exists()) {
                outputDirectory.mkdirs();
            }
            downpathdir = outputDirectory.getAbsolutePath();
        }

        // 检查文件是否存在
        String fileName = title;
        File downFile = new File(downpathdir + "/" + title);
        // Example: if "a.pdf" exists, the loop tries "a(1).pdf", then "a(2).pdf", and stops at the
        // first name with no existing file.
        if (downFile.exists()) {
            // 文件已存在，添加(x)到文件名之前
            String baseName = getBaseName(title);
            String extension = getFileExtension(title);
            int count = 1;
            do {
                fileName = baseName + "(" + count + ")" + extension;
                downFile = new File(downpathdir, fileName);
                count++;
            } while (downFile.exists());
        }
        String downpath = downpathdir + "/" + fileName;
        // Checked again with the final name because the title itself may hold separators or "..",
        // for example "../x.apk".
        if (!isInsideDirectory(downloadsDirectory, new File(downpath))) {
            Log.d("selmedex123", "invalid file name: " + title);
            return;
        }
        Log.d("selmedex123", "downpath: " + downpath);
        // The notification shows the requested title even when the saved file got a "(n)" suffix.
        request.setTitle(title);
        request.setDescription(description);

        // 获取文件的MIME类型
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        request.setMimeType(mimeType);
        request.setDestinationUri(Uri.fromFile(new File(downpath)));
// 允许媒体扫描
        request.allowScanningByMediaScanner();

// 通知栏显示
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

// 允许使用系统的下载管理器UI
        request.setVisibleInDownloadsUi(true);


        // 获取下载管理器服务
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // 触发下载任务
        long downloadId = downloadManager.enqueue(request);

        // 注册广播接收器，监听下载完成事件
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every finished download in the system sends this broadcast, so the id is
                // compared and other downloads are ignored.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == downloadId) {
                    // 下载结束，成功和失败都会广播；失败时回传空路径
                    Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                    // The completion broadcast also fires on failure, so the stored status decides
                    // success; a missing row counts as failure.
                    boolean success = cursor != null && cursor.moveToFirst()
                            && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                    if (cursor != null) {
                        cursor.close();
                    }
                    Toast.makeText(context, success ? "下载完成" : "下载失败", Toast.LENGTH_SHORT).show();
                    // Unregistering inside onReceive keeps this receiver from outliving its single
                    // download.
                    context.unregisterReceiver(this); // 解注册广播接收器
                    if (callback != null) {
                        // An empty path tells the caller the download failed.
                        callback.onComplete(success ? downpath : "");
                    }
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // 启动一个线程监听进度
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 500 ms until the download succeeds, fails or disappears, or until
                // the thread is interrupted.
                while (true) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);

                    Cursor cursor = downloadManager.query(query);
                    if (cursor != null && cursor.moveToFirst()) {
                        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int bytesDownloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        int bytesTotalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

                        int status = cursor.getInt(statusIndex);
                        long bytesDownloaded = cursor.getLong(bytesDownloadedIndex);
                        long bytesTotal = cursor.getLong(bytesTotalIndex);

                        // 总大小未知时进度为0
                        final int progress = bytesTotal > 0 ? (int) ((bytesDownloaded * 100L) / bytesTotal) : 0;
                        if (callback != null) {
                            callback.onProgress(progress);
                        }
                        // At a terminal status the loop ends; unregistering and the final callback
                        // are left to the receiver.
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            cursor.close();
                            break;
                        }
                        cursor.close();
                    } else {
                        // 下载已取消或被移除，不会再有完成广播，解注册广播接收器
                        if (cursor != null) {
                            cursor.close();
                        }
                        try {
                            // This can overlap with onReceive, so an IllegalArgumentException
                            // means the receiver was already removed there.
                            context.unregisterReceiver(receiver);
                        } catch (IllegalArgumentException e) {
                            // 完成广播已解注册
                        }
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }).start();
    }

}
