/*
 * Turns a WebView's blob: URLs into image files on external storage. getBase64StringFromBlobUrl
 * builds a javascript: URL that, once loaded, fetches the blob with XMLHttpRequest, reads it as a
 * data URL with FileReader, and passes it to getBase64FromBlobData on an object the page sees as
 * "Android". That callback decodes the data URL and writes the bytes under Download/images with a
 * random name. It then asks the media scanner to index the file and notifies the optional
 * listener.
 */
package com.selmedex.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class DownloadBlobFileJSInterface {
    private Context mContext;
    /**
     * Optional; while null, saves still happen but nobody is told.
     */
    private DownloadGifSuccessListener mDownloadGifSuccessListener;

    public DownloadBlobFileJSInterface(Context context) {
        mContext = context;
    }

    public void setDownloadGifSuccessListener(DownloadGifSuccessListener downloadGifSuccessListener) {
        mDownloadGifSuccessListener = downloadGifSuccessListener;
    }

    /**
     * Calls from page JavaScript arrive on a WebView background thread, not the UI thread. The
     * argument is the full data URL, prefix included.
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String blobBase64) {
        Log.d("selmedex123","getBase64FromBlobData: "+blobBase64);
        //对blobBase64解码并保存图片
        convertToIMGAndProcess(blobBase64);
    }

    public static String getBase64StringFromBlobUrl(String blobUrl) {
        // Any other scheme yields a script that only logs to the console, so the caller always
        // gets a loadable javascript: URL.
        if (blobUrl.startsWith("blob")) {
            return "javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '" + blobUrl + "', true);" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "        var blobFile = this.response;" +
                    "        var reader = new FileReader();" +
                    "        reader.readAsDataURL(blobFile);" +
                    "        reader.onloadend = function() {" +
                    "            base64data = reader.result;" +
                    "            Android.getBase64FromBlobData(base64data);" +
                    "        }" +
                    "    }" +
                    "};" +
                    "xhr.send();";
        }
        return "javascript: console.log('It is not a Blob URL');";
    }

    private void convertToIMGAndProcess(String imageBase64) {
        // The folder is the legacy external storage root plus Download/images; mkdirs creates any
        // missing parents, and its result is not checked.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/images/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Input without a data:image/ marker is ignored: no file, no broadcast and no listener
        // call.
        if (imageBase64.contains("data:image/")) {
            // Decodes everything after the first comma, so for "data:image/png;base64,iVBOR..."
            // only "iVBOR..." reaches the decoder. An IllegalArgumentException from bad base64 is
            // not caught by the IOException handler below.
            byte[] imageBytes = Base64.decode(imageBase64.substring(imageBase64.indexOf(",") + 1), Base64.DEFAULT);
            FileOutputStream fos = null;
            try {
                // 根据数据类型确定扩展名
                String defaultExtension = ".jpg";
                // The extension follows the declared subtype; ".jpg" is kept for jpg, jpeg and any
                // unlisted subtype such as data:image/bmp.
                if(imageBase64.contains("data:image/png;base64,")){
                    defaultExtension = ".png";
                }else if(imageBase64.contains("data:image/gif;base64,")){
                    defaultExtension = ".gif";
                }else if(imageBase64.contains("data:image/jpg;base64,")||imageBase64.contains("data:image/jpeg;base64,")){
                    defaultExtension = ".jpg";
                }else if(imageBase64.contains("data:image/webp;base64,")){
                    defaultExtension = ".webp";
                }
                // A random UUID name means saving the same image twice never overwrites the
                // earlier file.
                String fileName = UUID.randomUUID().toString() + defaultExtension;
                String filePath = path + fileName;
                File imageFile = new File(filePath);
                // 创建文件输出流对象
                fos = new FileOutputStream(imageFile);
                // 把图片byte流写入文件中
                fos.write(imageBytes);
                fos.flush();
                fos.close();
                //刷新相册
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.parse("file://" + filePath));
                mContext.sendBroadcast(intent);
                // 保存成功才通知
                if (mDownloadGifSuccessListener != null) {
                    // The listener receives the folder path, not the path of the file just
                    // written.
                    mDownloadGifSuccessListener.downloadGifSuccess(path);
                }
            } catch (IOException e) {
                // Write failures are only printed, and the listener is not called.
                e.printStackTrace();
            }
        }
    }

    public interface DownloadGifSuccessListener {
        void downloadGifSuccess(String path);
    }
}
