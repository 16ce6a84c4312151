/*
 * Runs UpgradeActivity against a local com.sun HttpServer that serves fake packages, then checks
 * the install intent, the downloaded file, the status text and lifecycle behaviour. setUp creates
 * the Download folder, empties FileProvider's cached roots and starts the server on a free port;
 * tearDown stops it. upgrade launches the activity with pkg_url, pkg_name and pkg_version. The
 * file checked in each test is Download/com.example.app_2.0.apk, built from the name plus the
 * version those extras give. Page.await is handed suppliers that return null until the state being
 * waited for appears.
 */
package com.quanoza.cmd_webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.quanoza.cmd_webview.upgrade.UpgradeActivity;
import com.sun.net.httpserver.HttpServer;

import host.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    /**
     * 1536 * 1024 = 1,572,864 bytes, which is above 1 MiB, so the slow test can see a partly
     * written file past its 1024 * 1024 threshold while the last byte is held back.
     */
    private static final int SIZE = 1536 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();
    private final File apk = new File(Environment.getExternalStorageDirectory(), "Download/com.example.app_2.0.apk");
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        apk.getParentFile().mkdirs();
        // FileProvider keeps the roots that it found in an earlier test's storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Port 0 lets the system pick a free port; the tests read it back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // Declares the exact length and then writes that many zero bytes, so a complete
            // download has length SIZE.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE]);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ActivityController<UpgradeActivity> upgrade(String url) {
        Intent intent = new Intent().putExtra("pkg_url", url)
                .putExtra("pkg_name", "com.example.app").putExtra("pkg_version", "2.0");
        return Robolectric.buildActivity(UpgradeActivity.class, intent).setup();
    }

    @Test
    public void downloadsThePackageAndStartsItsInstall() throws Exception {
        UpgradeActivity activity = upgrade("http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk").get();
        Intent install = Page.await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install VIEW intent carries a FileProvider content URI with the package-archive MIME
        // type; the file length, the status text and a full progress bar show the download
        // completed.
        assertEquals("com.quanoza.cmd_webview.dc.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(SIZE, apk.length());
        assertEquals("已完成下载", activity.statusText.getText().toString());
        assertEquals(100, activity.progressBar.getProgress());
    }

    @Test
    public void theInstalledSameVersionOpensWithoutADownload() {
        // Registers the same package at the same version, with a MAIN/LAUNCHER activity the
        // upgrade screen can start instead of downloading.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.app";
        installed.versionName = "2.0";
        shadowOf(app.getPackageManager()).installPackage(installed);
        ComponentName launcher = new ComponentName("com.example.app", "com.example.app.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        UpgradeActivity activity = upgrade("http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk").get();
        // The started intent is limited to the installed package, the screen finishes, and no APK
        // file is written.
        assertEquals("com.example.app", shadowOf(app).getNextStartedActivity().getPackage());
        assertTrue(activity.isFinishing());
        assertFalse(apk.exists());
    }

    @Test
    public void resumingDuringTheDownloadNeitherInstallsNorDownloadsAgain() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger requests = new AtomicInteger();
        // Sends all but one byte and flushes them so the client can write them to disk, then
        // blocks for up to 10 seconds on the latch before sending the last byte; requests counts
        // every hit on this path.
        server.createContext("/slow.apk", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE - 1]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(0);
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interrupt is wrapped in
                // one.
                throw new IOException(e);
            }
        });
        ActivityController<UpgradeActivity> upgrade = upgrade("http://127.0.0.1:" + server.getAddress().getPort() + "/slow.apk");
        // The first pause/resume comes right after setup. The second comes while the file is past
        // 1 MiB but one byte short, so neither may start an install or a second request.
        upgrade.pause().resume();
        Page.await(() -> apk.length() > 1024 * 1024 ? apk : null);
        upgrade.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Releasing the latch lets the single download finish; one request and a full-length file
        // show that the resumes reused it.
        release.countDown();
        assertNotNull(Page.await(() -> shadowOf(app).getNextStartedActivity()));
        assertEquals(SIZE, apk.length());
        assertEquals(1, requests.get());
    }

    @Test
    public void aFailedDownloadClearsTheFileAndSaysSo() throws Exception {
        server.createContext("/broken.apk", exchange -> {
            // Promises SIZE bytes but sends only half, 786,432, and then closes, so the client
            // receives a truncated body.
            exchange.sendResponseHeaders(200, SIZE);
            exchange.getResponseBody().write(new byte[SIZE / 2]);
            exchange.close();
        });
        UpgradeActivity broken = upgrade("http://127.0.0.1:" + server.getAddress().getPort() + "/broken.apk").get();
        assertNotNull(Page.await(() -> "下载失败".contentEquals(broken.statusText.getText()) ? broken : null));
        assertFalse(apk.exists());

        // Stopping the server keeps the port number but refuses connections, which covers a
        // connect failure as well as a broken body. Both cases show the failure text, delete the
        // file and start nothing.
        int port = server.getAddress().getPort();
        server.stop(0);
        UpgradeActivity activity = upgrade("http://127.0.0.1:" + port + "/app.apk").get();
        assertNotNull(Page.await(() -> "下载失败".contentEquals(activity.statusText.getText()) ? activity : null));
        assertFalse(apk.exists());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
