/*
 * Saves or shares images and files that arrive as web URLs, base64 data URIs or Bitmaps. Every
 * public entry point first stores its Context and input in static fields, then either writes on
 * the calling thread or starts a worker that reads those fields back. Results go to the public
 * Download/images folder with a media-scan broadcast, or to the app's external cache for returning
 * a path or sharing through a FileProvider. The download and screenshot paths set mSaveMessage and
 * post to messageHandler, which closes the progress dialog and shows the text as a toast. Because
 * the state is static, overlapping calls overwrite each other's input.
 */
package com.selmedex.webview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class DownPicUtil {
    /**
     * Input of the latest call, either a data URI or an http(s) URL; the worker threads read it
     * only after they start, so a later call can replace it first.
     */
    private static  String filePath;
    /**
     * Set by every public method, used for storage paths, broadcasts, starting the share chooser
     * and the toast.
     */
    private static Context context;
    private static Bitmap mBitmap;
    /**
     * Opened by donwloadImg and saveimg and dismissed only in messageHandler, so it must be set
     * before any message is posted there.
     */
    private static ProgressDialog mSaveDialog;//进度框
    /**
     * Written by the workers before they post to messageHandler, which shows it; it keeps the last
     * result between calls.
     */
    private static String mSaveMessage = "失败";//失败的提示消息
    private static final String TAG = "PictureActivity";
    /**
     * 下载图片
     * @param context
     * @param filePath
     */
    public static void donwloadImg(Context context, String filePath) {
        // Stored before the thread starts because saveFileRunnable takes no arguments and reads
        // these static fields.
        DownPicUtil.context = context;
        DownPicUtil.filePath = filePath;
        // The dialog stays open until saveFileRunnable posts its message; that post is always
        // reached because the worker catches every Exception.
        mSaveDialog = ProgressDialog.show(context, "保存图片", "图片正在保存中，请稍等...", true);
        new Thread(saveFileRunnable).start();
    }

    /**
     * 分享文件
     * @param context
     * @param filePath
     */
    public static void shareImg(Context context, String filePath) {
        DownPicUtil.context = context;
        DownPicUtil.filePath = filePath;
        // No dialog is shown here and shareFileRunnable never posts to messageHandler, so the
        // result message is set but not displayed.
        new Thread(shareFileRunnable).start();
    }
    /**
     * Writes a data URI to the external cache and returns the file path, or "" when the input is
     * empty or any step fails.
     */
    public static String savebase64(Context context, String filePath){
        DownPicUtil.context = context;
        DownPicUtil.filePath = filePath;
        MyCallable myCallable = new MyCallable();
        FutureTask<String> futureTask = new FutureTask<String>(myCallable);
        new Thread(futureTask).start();
        String path = "";
        try {
            // Blocks the caller until MyCallable finishes; an exception thrown inside call()
            // arrives here wrapped in an ExecutionException, is printed, and leaves path as "".
            path = futureTask.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
        
    }

    /**
     * 用来保存base64信息
     */
    static class MyCallable implements Callable<String> {
        /**
         * Decodes the payload after the first comma; a string with no comma gives indexOf -1, so
         * substring(0) decodes the whole string. Invalid base64 throws IllegalArgumentException
         * out of call().
         */
        @Override
        public String call() throws Exception {
            String path = "";
            if (!TextUtils.isEmpty(filePath)) {
                String Url = DownPicUtil.filePath;
                byte[] bytes = Base64.decode(Url.substring(Url.indexOf(",") + 1), Base64.DEFAULT);

                // The extension is chosen by checking the MIME prefix in order, with .jpg as the
                // default; for example "data:image/png;base64,iVBOR..." yields ".png" and
                // "data:audio/mpeg;base64,..." falls back to ".jpg".
                String fileType = ".jpg";
                if (Url.contains("data:image/png;base64,")) {
                    fileType = ".png";
                } else if (Url.contains("data:image/gif;base64,")) {
                    fileType = ".gif";
                } else if (Url.contains("data:image/jpg;base64,") || Url.contains("data:image/jpeg;base64,")) {
                    fileType = ".jpg";
                } else if (Url.contains("data:image/webp;base64,")) {
                    fileType = ".webp";
                } else if(Url.contains("data:text/plain;base64,")){
                    fileType = ".txt";
                }else if(Url.contains("data:application/pdf;base64,")){
                    fileType = ".pdf";
                }else if(Url.contains("data:application/msword;base64,")){
                    fileType = ".doc";
                }else if(Url.contains("data:application/vnd.openxmlformats-officedocument.wordprocessingml.document;base64,")){
                    fileType = ".docx";
                }else if(Url.contains("data:image/svg+xml;base64,")){
                    fileType = ".svg";
                }else if(Url.contains("data:image/x-icon;base64,")){
                    fileType = ".ico";
                }
                try {
                    // Only IOException is caught below, so a null external cache directory makes
                    // toString() throw a NullPointerException, which reaches futureTask.get() and
                    // ends as "".
                    String cacheDir = context.getExternalCacheDir().toString();
                    File genFile = new File(cacheDir);
                    if  (!genFile .exists()  && !genFile .isDirectory()){
                        genFile.mkdirs();
                    }
                    // A random UUID name keeps repeated saves from overwriting each other, e.g.
                    // <cache>/3f2a....png.
                    String uuid = UUID.randomUUID().toString();
                    path = cacheDir +"/"+uuid + fileType;
                    try (FileOutputStream fOut = new FileOutputStream(new File(path))) {
                        fOut.write(bytes);
                        fOut.flush();
                    }
                    return path;
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }
            }
            // Reached only when filePath is null or empty, and returns "".
            return path;
        }
    }
    /**
     * 保存文件，设置保存文件的格式
     * 需要开启一个Runnable
     */
    private static final Runnable saveFileRunnable = new Runnable() {
        // Runs on its own thread, started by donwloadImg; every outcome ends in a single message
        // to messageHandler.
        @Override
        public void run() {
            try {
                // 首先保存图片
                if (!TextUtils.isEmpty(filePath)) {
                    // Writes under <external storage>/Download/images/, creating the folder first
                    // if it is missing.
                    String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String dir = "/Download/" + "images/";
                    File genFile = new File(sdcard + dir);
                    if  (!genFile .exists()  && !genFile .isDirectory()){
                        genFile.mkdirs();
                    }
                    String path="";
                    // Any input containing "data:image/" is treated as inline base64; everything
                    // else is opened as a URL.
                    if (filePath.contains("data:image/")) {//base64的位图进行保存
                        byte[] bytes = Base64.decode(filePath.substring(filePath.indexOf(",") + 1), Base64.DEFAULT);
                        try {
                            String fileType = ".jpg";
                            if (filePath.contains("data:image/png;base64,")) {
                                fileType = ".png";
                            } else if (filePath.contains("data:image/gif;base64,")) {
                                fileType = ".gif";
                            } else if (filePath.contains("data:image/jpg;base64,") || filePath.contains("data:image/jpeg;base64,")) {
                                fileType = ".jpg";
                            } else if (filePath.contains("data:image/webp;base64,")) {
                                fileType = ".webp";
                            }
                            String uuid = UUID.randomUUID().toString();
                            path = sdcard + dir +uuid + fileType;
                            FileOutputStream fOut = new FileOutputStream(new File(path));
                            fOut.write(bytes);
                            fOut.flush();
                            fOut.close();
                            // The media-scan broadcast adds the new file to the gallery index so
                            // it shows up without a rescan.
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
                            context.sendBroadcast(intent);
                            // 以上是更新相册的操作
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Rethrown so the outer catch replaces the message with the failure
                            // text.
                            throw e;
                        }
                    }else {//不是base64的位图进行保存
                        URL url = new URL(filePath);
                        URLConnection urlConnection = url.openConnection();
                        //获取文件类型
                        String contentType = urlConnection.getContentType();
                        // URLConnection.getContentType can return null, in which case the contains
                        // check below throws a NullPointerException that the generic catch turns
                        // into the failure message.
                        Log.d(TAG, "runtype: "+contentType);
                        InputStream inputStream = urlConnection.getInputStream();
                        // Content types that match none of the checks leave fileType empty, so the
                        // file is saved without an extension.
                        String fileType = "";
                        if(contentType.contains("jpg") || contentType.contains("jpeg")){
                            fileType = ".jpg";
                        }else if(contentType.contains("png")){
                            fileType = ".png";
                        }else if(contentType.contains("gif")){
                            fileType = ".gif";
                        }else if(contentType.contains("webp")){
                            fileType = ".webp";
                        }
                        String uuid = UUID.randomUUID().toString();
                        path = sdcard + dir+uuid+fileType;
                        OutputStream outputStream;
                        // 检查API级别是否为26或更高
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // 使用NIO的方式
                            outputStream = Files.newOutputStream(Paths.get(path));
                        } else {
                            // 使用传统的FileOutputStream方式
                            outputStream = new FileOutputStream(path);
                        }
                        byte[] buffer = new byte[1024];
                        int len;
                        // Java 9 try-with-resources on the existing streams closes both, even when
                        // reading or writing fails midway; reads go in 1024-byte chunks until read
                        // returns -1.
                        try (inputStream; outputStream) {
                            while ((len = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, len);
                            }
                            outputStream.flush();
                        }
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
                        context.sendBroadcast(intent);
                        // 以上是更新相册的操作
                    }
                }
                // Also reached when filePath is empty, since that case skips all work and throws
                // nothing.
                mSaveMessage = "图片已存储至Download文件夹！";
            } catch (IOException e) {
                mSaveMessage = "图片保存失败！";
                e.printStackTrace();
            } catch (Exception e) {
                mSaveMessage = "图片保存失败！";
                e.printStackTrace();
            }
            // Always executed because both catches swallow the error, so the dialog from
            // donwloadImg is always closed.
            messageHandler.sendMessage(messageHandler.obtainMessage());
        }
    };
    /**
     * 分享文件
     * 需要开启一个Runnable
     */
    private static final Runnable shareFileRunnable = new Runnable() {
        // Saves to the external cache instead of Download, then opens a share chooser; it never
        // posts to messageHandler.
        @Override
        public void run() {
            try {
                // 首先保存图片
                if (!TextUtils.isEmpty(filePath)) {
                    String cacheDir = context.getExternalCacheDir().toString();
                    File genFile = new File(cacheDir);
                    if(!genFile.exists() && !genFile.isDirectory()){
                        genFile.mkdirs();
                    }
                    String path="";
                    String uuid = UUID.randomUUID().toString();
                    // Same base64 versus URL split and extension rules as saveFileRunnable, but
                    // the file goes to the cache directory.
                    if (filePath.contains("data:image/")) {//base64的位图进行保存
                        byte[] bytes = Base64.decode(filePath.substring(filePath.indexOf(",") + 1), Base64.DEFAULT);
                        try {
                            String fileType = ".jpg";
                            if (filePath.contains("data:image/png;base64,")) {
                                fileType = ".png";
                            } else if (filePath.contains("data:image/gif;base64,")) {
                                fileType = ".gif";
                            } else if (filePath.contains("data:image/jpg;base64,") || filePath.contains("data:image/jpeg;base64,")) {
                                fileType = ".jpg";
                            } else if (filePath.contains("data:image/webp;base64,")) {
                                fileType = ".webp";
                            }

                            path = cacheDir +"/"+uuid + fileType;
                            FileOutputStream fOut = new FileOutputStream(new File(path));
                            fOut.write(bytes);
                            fOut.flush();
                            fOut.close();
                            // 创建用于分享的Intent
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/*");
                            // The file is exposed through a FileProvider content URI whose
                            // authority is the package name plus ".provider"; getUriForFile throws
                            // IllegalArgumentException if the path is outside the provider's
                            // configured paths, and the generic catch handles it.
                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(path)));
                            context.startActivity(Intent.createChooser(intent, "分享图片"));
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw e;
                        }
                    }else {//不是base64的位图进行保存
                        URL url = new URL(filePath);
                        URLConnection urlConnection = url.openConnection();
                        //获取文件类型
                        String contentType = urlConnection.getContentType();
                        InputStream inputStream = urlConnection.getInputStream();
                        String fileType = "";
                        if(contentType.contains("jpg") || contentType.contains("jpeg")){
                            fileType = ".jpg";
                        }else if(contentType.contains("png")){
                            fileType = ".png";
                        }else if(contentType.contains("gif")){
                            fileType = ".gif";
                        }else if(contentType.contains("webp")){
                            fileType = ".webp";
                        }
                        path = cacheDir+"/"+uuid + fileType;
                        OutputStream outputStream;
                        // 检查API级别是否为26或更高
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // 使用NIO的方式
                            outputStream = Files.newOutputStream(Paths.get(path));
                        } else {
                            // 使用传统的FileOutputStream方式
                            outputStream = new FileOutputStream(path);
                        }
                        byte[] buffer = new byte[1024];
                        int len;
                        // Closes both streams once the whole body has been copied into the cache
                        // file.
                        try (inputStream; outputStream) {
                            while ((len = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, len);
                            }
                            outputStream.flush();
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(path)));
                        context.startActivity(Intent.createChooser(intent, "分享图片"));
                    }

                }
                // Set on success even though this path writes to the cache; nothing displays it
                // from this runnable.
                mSaveMessage = "图片已存储至Download文件夹！";
            } catch (IOException e) {
                mSaveMessage = "图片保存失败！";
                e.printStackTrace();
            } catch (Exception e) {
                mSaveMessage = "图片保存失败！";
                e.printStackTrace();
            }
        }
    };

    /**
     * 用来保存base64信息
     */
    private static final Runnable sharebase64FileRunnable = new Runnable() {
        // Saves a data URI to Download/images without creating the folder first, so a missing
        // folder makes FileOutputStream fail and the failure text is shown.
        @Override
        public void run() {
            // 首先保存图片
            if (!TextUtils.isEmpty(filePath)) {
                String Url = filePath;
                // Decoding happens outside the try, so invalid base64 throws
                // IllegalArgumentException uncaught and no message is posted.
                byte[] bytes = Base64.decode(Url.substring(Url.indexOf(",") + 1), Base64.DEFAULT);

                String fileType = ".jpg";
                if (Url.contains("data:image/png;base64,")) {
                    fileType = ".png";
                } else if (Url.contains("data:image/gif;base64,")) {
                    fileType = ".gif";
                } else if (Url.contains("data:image/jpg;base64,") || Url.contains("data:image/jpeg;base64,")) {
                    fileType = ".jpg";
                } else if (Url.contains("data:image/webp;base64,")) {
                    fileType = ".webp";
                } 
                try {
                    String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String dir = "/Download/" + "images/";
                    String uuid = UUID.randomUUID().toString();
                    String path = sdcard + dir +uuid + fileType;
                    FileOutputStream fOut = new FileOutputStream(new File(path));
                    fOut.write(bytes);
                    fOut.flush();
                    fOut.close();
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
                    context.sendBroadcast(intent);
                    // Unlike saveFileRunnable, the success text includes the full saved path.
                    mSaveMessage = "图片已存储至" + path;
                } catch (IOException e) {
                    mSaveMessage = "图片保存失败！";
                    e.printStackTrace();
                }
                // Posted only when filePath is non-empty; an empty input returns without touching
                // the handler.
                messageHandler.sendMessage(messageHandler.obtainMessage());
            }
        }
    };

    /**
     *
     * @param bitmap 保存bitmap到临时文件
     */
    public static String savebitmap(Context context,Bitmap bitmap){
        // Runs synchronously on the caller's thread and returns a cache path to a PNG, or "" if
        // writing fails.
        DownPicUtil.context = context;
        String tempFilePath = "";
        String cacheDir = context.getExternalCacheDir().toString();
        File genFile = new File(cacheDir);
        if(!genFile.exists() && !genFile.isDirectory()){
            genFile.mkdirs();
        }
        String uuid = UUID.randomUUID().toString();
        tempFilePath = cacheDir+"/"+uuid + ".png";
        try (FileOutputStream stream = new FileOutputStream(tempFilePath)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            // 文件成功保存
        } catch (IOException e) {
            // 处理异常
        e.printStackTrace();
            // A failed write returns "", the same value savebase64 uses for failure.
            return "";
        }


        return tempFilePath;
    }

    /**
     * 保存长截图
     *
     * @param context 上下文
     * @param bitmap  bitmap对象
     */
    public static void saveimg(Context context, Bitmap bitmap) {
        // Shows the dialog and then saves on the calling thread; the dialog closes only when the
        // looper handles the posted message, after this method returns.
        DownPicUtil.context = context;
        mSaveDialog = ProgressDialog.show(context, "保存截图", "图片正在保存中，请稍等...", true);
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        String dir = "/Download/" + "images/";
        File genFile = new File(sdcard + dir);
        if (!genFile.exists() && !genFile.isDirectory()) {
            genFile.mkdirs();
        }
        try {
            String uuid = UUID.randomUUID().toString();
            // The UUID and the "screenshot.png" suffix are joined with no separator, e.g.
            // .../Download/images/<uuid>screenshot.png.
            String filename = sdcard + dir + uuid + "screenshot.png";
            try (FileOutputStream stream = new FileOutputStream(filename)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            mSaveMessage = "截图已保存在" + filename;
            // 成功保存文件
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filename));
            context.sendBroadcast(mediaScanIntent);
        } catch (IOException e) {
            // 保存文件失败
            mSaveMessage = "图片保存失败！";
            e.printStackTrace();
        }
        // Posted on both success and failure, so the dialog opened above is always dismissed.
        messageHandler.sendMessage(messageHandler.obtainMessage());

    }
    //关闭进度框并提示保存结果
    private static Handler messageHandler = new Handler(new Handler.Callback() {
        // The Handler is built at class initialization without an explicit Looper, so it uses the
        // Looper of the thread that first loads DownPicUtil and throws there if that thread has
        // none. It dismisses the shared dialog and toasts the last mSaveMessage; returning false
        // lets Handler's own no-op handleMessage run as well.
        @Override
        public boolean handleMessage(Message msg) {
            mSaveDialog.dismiss();
            Toast.makeText(context, mSaveMessage, Toast.LENGTH_SHORT).show();
            return false;
        }
    });
    /*
        判断一个字符串是否满足base64编码
     */
    public static boolean isBase64(String str) {
        try {
            byte[] decodedBytes = Base64.decode(str,Base64.DEFAULT);
            String reencoded = Base64.encodeToString(decodedBytes,Base64.DEFAULT);

            // Decodes and re-encodes, then compares the two strings with all whitespace removed,
            // which ignores the line breaks that DEFAULT encoding inserts; for example "YWJj"
            // decodes to "abc" and re-encodes to "YWJj\n", so it matches.
            return reencoded.replaceAll("\\s", "").equals(str.replaceAll("\\s", ""));
        } catch (Exception e) {
            // Covers both undecodable input, where decode throws IllegalArgumentException, and a
            // null argument, which throws a NullPointerException.
            return false;
        }
    }

}
