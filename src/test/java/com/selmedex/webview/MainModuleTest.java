/*
 * Exercises MainModule's page-facing commands under Robolectric. Each test calls a module method
 * with a fastjson object built by json, then checks the screen it starts, the URL the WebView
 * loads, the files it writes or the answers it sends back. page supplies the host activity, and
 * answers records every reply in order, read through last() or list. startedScreen takes the
 * intent the module started from that activity and launches the named screen with it, so the
 * screen sees the extras the module set. The image, download and long-press tests read results
 * from external storage, toasts and the DownloadManager shadow.
 */
package com.selmedex.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainModuleTest {
    /**
     * A data URI whose MIME part says image/png, which savebase64 uses to choose the .png
     * extension; the test expects three decoded bytes.
     */
    private static final String PNG_DATA = "data:image/png;base64,AQID";
    private final Page page = new Page();
    /**
     * bind returns a MainModule tied to page; later checks read started intents and cache paths
     * from page.activity.
     */
    private final MainModule module = page.bind(new MainModule());
    private final Page.Answers answers = new Page.Answers();

    /**
     * Reads arguments as key, value, key, value. Keys must be Strings and the count must be even,
     * or the cast or pairs[i + 1] throws. json() with no arguments gives an empty object, which
     * the tests use for missing fields.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject obj = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            obj.put((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    /**
     * Both tab URLs end in ?q=, so a keyword appended to them forms a query, as the searchtab
     * check relies on.
     */
    private static JSONArray tabs() {
        JSONArray list = new JSONArray();
        list.add(json("title", "甲", "url", "https://a.example/?q="));
        list.add(json("title", "乙", "url", "https://b.example/?q="));
        return list;
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T startedScreen(Class<T> screen) {
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static File savedImage() {
        // listFiles returns null when the folder is missing or is a plain file, so null here means
        // nothing was saved; otherwise the first file is returned, which assumes one image per
        // test.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Download/images").listFiles();
        return files == null || files.length == 0 ? null : files[0];
    }

    /**
     * Walks backwards so the newest answer with a matching type field wins; every answer scanned
     * must be a JSON string, or parseObject fails.
     */
    private JSONObject lastAnswerOfType(String type) {
        for (int i = answers.list.size() - 1; i >= 0; i--) {
            JSONObject answer = JSONObject.parseObject((String) answers.list.get(i));
            if (type.equals(answer.getString("type"))) {
                return answer;
            }
        }
        return null;
    }

    /**
     * Sets the hit test to an image URL, requires the long-press listener to consume the press,
     * and clicks item 0 of the dialog. The toast count taken first means the wait ends only when a
     * new toast appears, and that toast's text is returned.
     */
    private static String saveFromLongPress(MainActivity screen, String imageUrl) throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        shadowOf(screen.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, imageUrl));
        assertTrue(shadowOf(screen.webView).getOnLongClickListener().onLongClick(screen.webView));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return Page.await(() -> ShadowToast.shownToastCount() > shown ? ShadowToast.getTextOfLatestToast() : null);
    }

    @Test
    public void savebase64WritesTheDecodedBytes() throws Exception {
        module.savebase64(json("data", PNG_DATA), answers);
        String path = answers.last();
        assertTrue(path.startsWith(page.activity.getExternalCacheDir().getPath()) && path.endsWith(".png"));
        assertEquals(3, Files.readAllBytes(new File(path).toPath()).length);
        // Without a data: prefix the MIME type is unknown and the file gets .jpg; with no data
        // field at all, the answer is an empty string.
        module.savebase64(json("data", "AQID"), answers);
        assertTrue(((String) answers.last()).endsWith(".jpg"));
        module.savebase64(json(), answers);
        assertEquals("", answers.last());
        assertTrue(DownPicUtil.isBase64("AQID"));
    }

    @Test
    public void openwebShowsTheUrlAndBackLeavesThePageHistoryFirst() {
        module.openweb(json("url", "https://m.example/"));
        MainActivity screen = startedScreen(MainActivity.class);
        assertEquals("https://m.example/", lastUrl(screen.webView));
        // Back first moves through the page history while canGoBack is true, and finishes the
        // screen only once it is false.
        shadowOf(screen.webView).setCanGoBack(true);
        screen.onBackPressed();
        assertEquals(1, shadowOf(screen.webView).getGoBackInvocations());
        shadowOf(screen.webView).setCanGoBack(false);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void searchScreensLoadTheUrlWithTheEncodedKeyword() {
        // The keyword is URL-encoded as UTF-8, with spaces as +, and appended to url. For
        // supersearch, & becomes %26 the same way, and the query is taken from searchInput when
        // search() runs.
        module.openweb2(json("url", "https://s.example/?q=", "keyword", "猫 狗"));
        assertEquals("https://s.example/?q=%E7%8C%AB+%E7%8B%97", lastUrl(startedScreen(SearchActivity.class).webView));

        module.supersearch(json("api", "https://api.example/s?k="));
        SupersearchActivity superSearch = startedScreen(SupersearchActivity.class);
        superSearch.searchInput.setText("a&b");
        superSearch.search();
        assertEquals("https://api.example/s?k=a%26b", lastUrl(superSearch.webView));
    }

    @Test
    public void tabScreensLoadTheChosenTab() {
        module.openweb3(json("list", tabs()));
        TabbarActivity tabbar = startedScreen(TabbarActivity.class);
        assertEquals("https://a.example/?q=", lastUrl(tabbar.webView));
        // The tab bar is the second child of the WebView's parent; clicking the bar's second child
        // loads the second tab's URL.
        LinearLayout bar = (LinearLayout) ((ViewGroup) tabbar.webView.getParent()).getChildAt(1);
        bar.getChildAt(1).performClick();
        assertEquals("https://b.example/?q=", lastUrl(tabbar.webView));

        // searchtab appends the encoded keyword to each tab URL, both on the first load and on a
        // tab change.
        module.openweb4(json("list", tabs(), "keyword", "书"));
        searchtabActivity searchtab = startedScreen(searchtabActivity.class);
        assertEquals("https://a.example/?q=%E4%B9%A6", lastUrl(searchtab.webView));
        ((LinearLayout) searchtab.layout.getChildAt(1)).getChildAt(1).performClick();
        assertEquals("https://b.example/?q=%E4%B9%A6", lastUrl(searchtab.webView));
    }

    @Test
    public void selectAnswersTheChosenItem() {
        JSONArray list = new JSONArray();
        // Items may be objects or plain strings. Clicking position 0 returns the first object as
        // JSON in the respond extra, sets RESULT_OK and finishes the screen.
        list.add(json("title", "甲", "id", 7));
        list.add("乙");
        module.openweb5(json("list", list));
        SelectActivity select = startedScreen(SelectActivity.class);
        select.listView.performItemClick(null, 0, 0);
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(7, JSONObject.parseObject(result.getStringExtra("respond")).getIntValue("id"));
        assertTrue(select.isFinishing());
        // Feeds the reply back to the module under REQUEST_CODE, the path a real result takes;
        // nothing is asserted afterwards.
        module.onActivityResult(MainModule.REQUEST_CODE, Activity.RESULT_OK, result);
    }

    @Test
    public void openweb6AnswersThePageHtmlOrEmptyOnError() throws Exception {
        module.openweb6(json("url", "https://h.example/", "timeout", 5), answers);
        ViewGroup content = page.activity.findViewById(android.R.id.content);
        // openweb6 adds its WebView as the last child of the content view, so the newest one is
        // found at that position.
        WebView webView = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("https://h.example/", lastUrl(webView));
        // Once the page finishes loading, the client loads a script that calls
        // HTMLOUT.processHTML.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://h.example/");
        assertTrue(lastUrl(webView).contains("HTMLOUT.processHTML"));
        MainModule.MyJavaScriptInterface htmlOut = (MainModule.MyJavaScriptInterface) shadowOf(webView).getJavascriptInterface("HTMLOUT");
        // processHTML is called on another thread, as a JavaScript interface call is. The WebView
        // stays attached until the main looper is idled; only then do the answer and the destroy
        // happen.
        Thread bridge = new Thread(() -> htmlOut.processHTML("<body>页面</body>"));
        bridge.start();
        bridge.join();
        assertNotNull(webView.getParent());
        ShadowLooper.idleMainLooper();
        assertEquals("<body>页面</body>", answers.last());
        assertTrue(shadowOf(webView).wasDestroyCalled());

        // Errors count only for the main frame: a subframe error leaves one answer and the WebView
        // attached, while a main-frame error answers an empty string.
        module.openweb6(json("url", "https://bad.example/", "timeout", 5), answers);
        WebView failing = (WebView) content.getChildAt(content.getChildCount() - 1);
        boolean[] mainFrame = {false};
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://bad.example/"); }
            public boolean isForMainFrame() { return mainFrame[0]; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host lookup"; }
        };
        shadowOf(failing).getWebViewClient().onReceivedError(failing, request, error);
        assertEquals(1, answers.list.size());
        assertNotNull(failing.getParent());
        mainFrame[0] = true;
        shadowOf(failing).getWebViewClient().onReceivedError(failing, request, error);
        assertEquals("", answers.last());
    }

    @Test
    public void imageToolsAnswerPngsOfTheComputedSize() throws Exception {
        File cell = new File(page.activity.getCacheDir(), "cell.png");
        try (FileOutputStream out = new FileOutputStream(cell)) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JSONArray list = new JSONArray();
        list.add("file://" + cell.getPath());
        // One image fills a 2 x 3 grid. Width is margin * 2 + col * width + (col - 1) * spacing =
        // 10 + 120 + 4 = 134. Height is margin * 2 + row * height + (row - 1) * spacing = 10 + 60
        // + 2 = 72.
        module.tupianpinjie(json("list", list, "row", 2, "col", 3, "width", 40, "height", 30,
                "margin", 5, "spacing", 2, "color", "#FFFFFF"), answers);
        Bitmap grid = BitmapFactory.decodeFile(answers.last());
        assertEquals(5 * 2 + 3 * 40 + 2 * 2, grid.getWidth());
        assertEquals(5 * 2 + 2 * 30 + 2, grid.getHeight());

        // The width stays 200. The height is at least vpadding * 2 + titlesize + both title
        // margins = 16 + 24 + 4 + 6 = 50, and the body text adds to that.
        module.texttoimg(json("text", "一段文字", "fontsize", 20, "fontcolor", "#333333", "bgcolor", "red",
                "width", 200, "hpadding", 10, "vpadding", 8, "title", "标题", "titlesize", 24,
                "titlemarginTop", 4, "titlemarginBottom", 6), answers);
        String path = answers.last();
        assertTrue(path.endsWith(".png"));
        Bitmap text = BitmapFactory.decodeFile(path);
        assertEquals(200, text.getWidth());
        assertTrue(text.getHeight() >= 8 * 2 + 24 + 4 + 6);
        assertEquals(0xFF000000, ImageToolUtil.colorStrToInt("red"));
    }

    @Test
    public void downloadtoolEnqueuesIntoDownloadAndAnswersComplete() throws Exception {
        // A file named a.pdf already exists, so the request is redirected to a(1).pdf in the same
        // docs folder.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "docs");
        dir.mkdirs();
        new File(dir, "a.pdf").createNewFile();
        module.downloadtool(json("url", "https://d.example/a.pdf", "name", "a.pdf", "dirname", "docs"), answers);
        DownloadManager dm = (DownloadManager) page.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        String expected = new File(dir, "a(1).pdf").getPath();
        assertEquals(Uri.parse("file://" + expected), shadowOf(shadowOf(dm).getRequest(0)).getDestination());
        // The first progress answer, 0, is awaited rather than read at once.
        assertEquals(0, Page.await(() -> lastAnswerOfType("progress")).getIntValue("progress"));
        // Completion is driven by hand: set the shadow request's status, then send
        // ACTION_DOWNLOAD_COMPLETE with its id, which is 0 for the first request. The looper is
        // idled so the receiver runs before the complete answer is read.
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        page.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        ShadowLooper.idleMainLooper();
        assertEquals(expected, lastAnswerOfType("complete").getString("path"));

        module.downloadtool(json("url", "https://d.example/e.pdf", "name", "e.pdf", "dirname", "docs"), answers);
        // A failed status answers complete with an empty path and shows the failure toast.
        shadowOf(shadowOf(dm).getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        page.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        ShadowLooper.idleMainLooper();
        assertEquals("", lastAnswerOfType("complete").getString("path"));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());

        // A dirname or name containing .. enqueues nothing, so the count stays at the two earlier
        // requests.
        module.downloadtool(json("url", "https://d.example/b", "name", "b", "dirname", "../escape"), answers);
        module.downloadtool(json("url", "https://d.example/c", "name", "../../c", "dirname", "docs"), answers);
        assertEquals(2, shadowOf(dm).getRequestCount());
    }

    @Test
    public void longPressSavesAndSharesTheImage() throws Exception {
        module.openweb(json("url", "https://m.example/"));
        MainActivity screen = startedScreen(MainActivity.class);
        // Creating images as a plain file stops the folder from being made, so the first save
        // fails; deleting it lets the second save succeed.
        File images = new File(Environment.getExternalStorageDirectory(), "Download/images");
        images.getParentFile().mkdirs();
        images.createNewFile();
        assertEquals("图片保存失败！", saveFromLongPress(screen, PNG_DATA));
        images.delete();
        assertEquals("图片已存储至Download文件夹！", saveFromLongPress(screen, PNG_DATA));
        assertTrue(savedImage().getName().endsWith(".png"));
        // A truncated base64 payload also ends in the failure toast.
        assertEquals("图片保存失败！", saveFromLongPress(screen, "data:image/png;base64,A"));

        // Item 1 shares instead of saving: the chooser's inner intent carries a content URI from
        // the app's provider authority in EXTRA_STREAM.
        shadowOf(screen.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, PNG_DATA));
        shadowOf(screen.webView).getOnLongClickListener().onLongClick(screen.webView);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = Page.await(() -> shadowOf(screen).getNextStartedActivity());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.quanoza.cmd_webview.provider", shared.getAuthority());
    }

    @Test
    public void pageDownloadsGoToTheBlobInterfaceOrTheDownloadManager() throws Exception {
        module.openweb(json("url", "https://m.example/"));
        MainActivity screen = startedScreen(MainActivity.class);
        // A blob: download makes the WebView load a script that names the blob URL; the data comes
        // back through the interface registered as Android.
        shadowOf(screen.webView).getDownloadListener().onDownloadStart("blob:https://m.example/1", "", "", "image/png", 3);
        assertTrue(lastUrl(screen.webView).contains("blob:https://m.example/1"));
        DownloadBlobFileJSInterface blob = (DownloadBlobFileJSInterface) shadowOf(screen.webView).getJavascriptInterface("Android");
        blob.getBase64FromBlobData(PNG_DATA);
        assertNotNull(savedImage());
        assertEquals(1, ShadowToast.shownToastCount());
        // Text data shows no further toast, so the count stays at 1.
        blob.getBase64FromBlobData("data:text/plain;base64,AQID");
        assertEquals(1, ShadowToast.shownToastCount());

        // Any other URL goes to the DownloadManager as a request for that URL.
        shadowOf(screen.webView).getDownloadListener().onDownloadStart("https://m.example/f.zip", "", "", "application/zip", 3);
        DownloadManager dm = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(Uri.parse("https://m.example/f.zip"), shadowOf(shadowOf(dm).getRequest(0)).getUri());
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    @Test
    public void webScreenshotSavesTheLoadedPage() throws Exception {
        module.openweb7(json("url", "https://w.example/"), answers);
        WebScreenshot screen = startedScreen(WebScreenshot.class);
        assertEquals("https://w.example/", lastUrl(screen.webView));
        // The screenshot follows onPageFinished once posted work has run; the file lands in
        // Download/images with a name ending in screenshot.png.
        shadowOf(screen.webView).getWebViewClient().onPageFinished(screen.webView, "https://w.example/");
        ShadowLooper.idleMainLooper();
        assertTrue(savedImage().getName().endsWith("screenshot.png"));
    }
}
