/*
 * Shows an upgrade screen that downloads a new APK from the intent's "pkg_url", shows its progress
 * and hands the file to the system installer. The intent extras "pkg_name" and "pkg_version" name
 * both the installed package to compare with and the file under external storage's Download
 * folder. onCreate deletes any leftover file, and each onResume either launches the
 * already-installed matching version, reinstalls a finished download, or starts a new download.
 * downloadCall is non-null only while a download runs, and clearFile cancels it and deletes the
 * file on back press, failure and destroy.
 */
package com.quanoza.cmd_webview.upgrade;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanoza.cmd_webview.R;

import dc.squareup.okhttp3.Call;
import dc.squareup.okhttp3.Callback;
import dc.squareup.okhttp3.OkHttpClient;
import dc.squareup.okhttp3.Request;
import dc.squareup.okhttp3.Response;

import io.dcloud.common.util.DCloud_FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 应用升级提示框
 *
 */
public class UpgradeActivity extends Activity {

    public TextView statusText;
    public ProgressBar progressBar;
    public File apkFile = null;
    /**
     * Set when a download is enqueued and reset to null on failure or completion, so onResume can
     * tell whether a download is still running.
     */
    public Call downloadCall = null;

    /**
     * Built while the activity is constructed on the main thread, so the OkHttp callbacks use it
     * to post UI updates to that thread.
     */
    public final Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        // When the "destroy" extra is true, back presses are ignored and the screen cannot be left
        // this way.
        if (!getIntent().getBooleanExtra("destroy", false)) {
            clearFile();
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_upgrade);

        statusText = findViewById(R.id.tv_pak);
        progressBar = findViewById(R.id.bar_pak);

        apkFile = createApkFile();

        // createApkFile either returns a leftover file or has just created an empty one, so this
        // deletes whatever is at the path and each visit starts from nothing.
        boolean exists = apkFile != null && apkFile.exists();
        if (exists) clearFile();
    }

    @Override
    public void onDestroy() {
        clearFile();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        File installedVersion = checkInstalledVersion();
        // 下载进行中时不重复下载，也不安装未下完的包
        if (installedVersion != null && downloadCall == null) {
            boolean isExistApk = installApk();
            // installApk returns false while the file is missing or at most 1 MiB, which covers
            // the empty file checkInstalledVersion just created.
            if(!isExistApk) startDownload();
        }
        super.onResume();
    }

    // 清除apk文件
    public final void clearFile() {
        // An enqueued call counts as executed, so a running download is cancelled before its file
        // is deleted.
        if (downloadCall != null && downloadCall.isExecuted()) {
            downloadCall.cancel();
        }
        if (apkFile != null && apkFile.exists()) {
            apkFile.delete();
        }
    }

    // 下载更新包
    public final void startDownload() {
        final String url = getIntent().getStringExtra("pkg_url");

        // 构造http请求
        Request request = new Request.Builder()
                .url(url)
                .build();
        final OkHttpClient okHttpClient = new OkHttpClient();
        downloadCall = okHttpClient.newCall(request);
        // 发请求 异步回调
        downloadCall.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                clearFile();
                downloadCall = null;
                handler.post(() -> statusText.setText("下载失败"));
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                // isSuccessful -> 200..300
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    // A non-2xx status or a missing body takes the same cleanup path as a network
                    // error.
                    onFailure(call, new IOException("download not successful"));
                    return;
                }

                // 读取下载流，将流写入文件
                try (InputStream is = response.body().byteStream();
                     FileOutputStream fos = new FileOutputStream(apkFile)) {
                    long fileSize = response.body().contentLength();
                    byte[] buffer = new byte[1024];
                    int len;
                    int total = 0;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        total += len;
                        // 计算进度百分比
                        final int progress = (int) ((total / 1.0F) / fileSize * 100);
                        // 主线程中更新UI
                        handler.post(() -> updateProgress(progress));
                    }
                    fos.flush();
                    fos.close();
                    is.close();
                    // Reset before installing so a later onResume does not treat the download as
                    // still running.
                    downloadCall = null;
                    // 安装
                    installApk();
                } catch (IOException ex) {
                    onFailure(call, ex);
                }
            }

            private void updateProgress(int progress) {
                // 显示进度数字
                statusText.setText(progress < 100 ? ("已下载 " + progress + " %") : "已完成下载");

                // 更新进度条
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The animated setProgress overload needs API 24 (N).
                    progressBar.setProgress(progress,true);
                }else{
                    progressBar.setProgress(progress);
                }
            }
        });
    }

    // 创建文件
    public final File createApkFile() {
        File myApk =null;
        final String filePakName = getIntent().getStringExtra("pkg_name");
        final String filePakVersion = getIntent().getStringExtra("pkg_version");
        // With pkg_name "demo" and pkg_version "2" the file is Download/demo_2.apk under external
        // storage.
        final String filePathName = "/Download/" + filePakName + "_" + filePakVersion + ".apk";

        try{
            myApk = new File(Environment.getExternalStorageDirectory(), filePathName);
            if(!myApk.exists()){
                boolean isCreateNewFile = myApk.createNewFile();
                // Returns null when the empty file cannot be created, and also when an IOException
                // occurs.
                return isCreateNewFile ? myApk : null;
            }
        }catch (IOException ex){
            return null;
        }

        return myApk;
    }


    public final boolean installApk(){
        // 查检下载文件
        boolean isExistsApk = apkFile.exists() && apkFile.length() > (1024*1024);
        if (!isExistsApk) return false;

        // 安装
        Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            i.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
        } else {
            Uri fileUrl = DCloud_FileProvider.getUriForFile(getApplicationContext(), getApplicationInfo().packageName + ".dc.fileprovider", apkFile);
            i.setDataAndType(fileUrl,"application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(i);

        return true;
    }


    // 查询是否已安装相同版本
    public final File checkInstalledVersion() {

        final String filePakName = getIntent().getStringExtra("pkg_name");
        final String filePakVersion = getIntent().getStringExtra("pkg_version");
        try {
            // 检查是否安装过相同版本
            PackageInfo packInfo = getPackageManager().getPackageInfo(filePakName, PackageManager.GET_ACTIVITIES);
            // 版本相同直接打开
            if (filePakVersion.equals(packInfo.versionName)) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(filePakName);
                startActivity(intent);
                finish();
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not installed yet
        }

        // Creates the empty target file again, because onCreate deleted it.
        return createApkFile();
    }


}
