/*
 * Drives BrowserSwitchActivity under Robolectric through its launch extras, toolbar buttons,
 * WebView clients and JavaScript bridge, then checks what each path leaves on the activity's
 * shadow. Every test goes through open, which adds the page_url extra to the given intent before
 * setup, so PAGE is the first URL the WebView loads. Small helpers read shadow state: web returns
 * the WebView shadow, and background reads a plain colour. confirmLatestDialog presses the
 * positive button of the newest dialog and then drains the main looper, so work posted by the
 * click runs before the assertions.
 */
package com.quanoza.cmd_webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.quanoza.cmd_webview.browser.BrowserSwitchActivity;

import bridge.JsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserSwitchActivityTest {
    private static final String PAGE = "https://page.example/";

    /**
     * putExtra changes and returns the caller's intent, so each test's own extras reach the
     * activity together with page_url; setup runs the lifecycle through resume.
     */
    private static BrowserSwitchActivity open(Intent extras) {
        return Robolectric.buildActivity(BrowserSwitchActivity.class, extras.putExtra("page_url", PAGE)).setup().get();
    }

    private static ShadowWebView web(BrowserSwitchActivity browser) {
        return shadowOf(browser.webView);
    }

    /**
     * Casts the background to ColorDrawable, so it works only on views whose background is a plain
     * colour; any other drawable throws ClassCastException.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static void confirmLatestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A close leaves the result code 204, a string copy of it in the code extra and the message in
     * msg. Finishing is checked separately, since setting a result alone does not end an activity.
     */
    private static void assertClosedWith204(BrowserSwitchActivity browser, String msg) {
        assertEquals(204, shadowOf(browser).getResultCode());
        assertEquals("204", shadowOf(browser).getResultIntent().getStringExtra("code"));
        assertEquals(msg, shadowOf(browser).getResultIntent().getStringExtra("msg"));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void extrasSetColoursButtonsAndPage() {
        // Sets every styling extra at once. The second activity below is opened with no extras and
        // shows the fallbacks: a white button bar, with the home and outside-link buttons hidden.
        BrowserSwitchActivity browser = open(new Intent()
                .putExtra("fits_status_bar", true).putExtra("fits_status_color", "#FF0000")
                .putExtra("nav_bg_color", "#00FF00").putExtra("nav_home_link", "https://home.example/")
                .putExtra("nav_out_link", true));
        View root = browser.findViewById(R.id.layout_browser_switch);
        assertTrue(root.getFitsSystemWindows());
        // fits_status_color paints the root, not the button bar; nav_bg_color #00FF00 gives the
        // bar Color.GREEN.
        assertEquals(Color.RED, background(root));
        assertEquals(Color.GREEN, background(browser.findViewById(R.id.line_web_btn)));
        assertEquals(View.VISIBLE, browser.findViewById(R.id.iv_home).getVisibility());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.iv_link).getVisibility());
        assertEquals(PAGE, web(browser).getLastLoadedUrl());
        // The bridge object is registered under the name cmd_webview, which is the name page
        // scripts use to reach it.
        assertTrue(web(browser).getJavascriptInterface("cmd_webview") instanceof JsBridge);

        BrowserSwitchActivity plain = open(new Intent());
        assertEquals(Color.WHITE, background(plain.findViewById(R.id.line_web_btn)));
        assertEquals(View.GONE, plain.findViewById(R.id.iv_home).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.iv_link).getVisibility());
    }

    @Test
    public void navButtonsDriveThePage() {
        BrowserSwitchActivity browser = open(new Intent().putExtra("nav_home_link", "https://home.example/"));
        browser.findViewById(R.id.iv_home).performClick();
        assertEquals("https://home.example/", web(browser).getLastLoadedUrl());
        // Gives the shadow a two-entry history before back and forward are pressed; the assertions
        // then count exactly one call each to goBack, goForward and reload.
        web(browser).pushEntryToHistory(PAGE);
        web(browser).pushEntryToHistory("https://home.example/");
        browser.findViewById(R.id.iv_back).performClick();
        browser.findViewById(R.id.iv_forward).performClick();
        browser.findViewById(R.id.iv_refresh).performClick();
        assertEquals(1, web(browser).getGoBackInvocations());
        assertEquals(1, web(browser).getGoForwardInvocations());
        assertEquals(1, web(browser).getReloadInvocations());

        // The power button asks for confirmation first; only the confirmed dialog closes the
        // screen with the 204 result and the close success message.
        browser.findViewById(R.id.iv_power).performClick();
        confirmLatestDialog();
        assertClosedWith204(browser, "close success");
    }

    @Test
    public void openOutsideHandsThePageToAChooserOrABrowser() {
        // Without nav_out_browser, the page URL is wrapped in an ACTION_CHOOSER intent whose
        // EXTRA_INTENT carries the URL as its data.
        BrowserSwitchActivity chooser = open(new Intent().putExtra("nav_out_link", true));
        chooser.findViewById(R.id.iv_link).performClick();
        Intent started = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals(Uri.parse(PAGE), ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        // With nav_out_browser, the intent targets the page URL directly and uses a selector in
        // CATEGORY_APP_BROWSER, so only browsers can take it; nav_out_destroy also finishes this
        // screen after the hand-off.
        BrowserSwitchActivity browser = open(new Intent().putExtra("nav_out_link", true)
                .putExtra("nav_out_browser", true).putExtra("nav_out_destroy", true));
        browser.findViewById(R.id.iv_link).performClick();
        started = shadowOf(browser).getNextStartedActivity();
        assertEquals(Uri.parse(PAGE), started.getData());
        assertTrue(started.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void linksOutsideTheWebGoToTheSystem() {
        BrowserSwitchActivity browser = open(new Intent());
        WebView webView = browser.webView;
        // A web URL stays inside the app: the client returns true and loads the URL itself into
        // the same WebView.
        assertTrue(browser.webViewClient.shouldOverrideUrlLoading(webView, "https://next.example/"));
        assertEquals("https://next.example/", web(browser).getLastLoadedUrl());
        // A tel: URL goes to the system as a started activity whose data is that URL.
        browser.webViewClient.shouldOverrideUrlLoading(webView, "tel:10086");
        assertEquals(Uri.parse("tel:10086"), shadowOf(browser).getNextStartedActivity().getData());
        // Other non-web schemes are also started as activities, and this one must carry
        // FLAG_ACTIVITY_NEW_TASK.
        browser.webViewClient.shouldOverrideUrlLoading(webView, "weixin://dl/x");
        Intent other = shadowOf(browser).getNextStartedActivity();
        assertEquals(Uri.parse("weixin://dl/x"), other.getData());
        assertTrue((other.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A download first shows a dialog; only after it is confirmed does the file URL go out as
        // the data of a started activity.
        browser.downloadListener.onDownloadStart("https://file.example/a.zip", "", "", "application/zip", 10);
        confirmLatestDialog();
        assertEquals(Uri.parse("https://file.example/a.zip"), shadowOf(browser).getNextStartedActivity().getData());
    }

    @Test
    public void fileChooserVideoAndErrorPage() {
        BrowserSwitchActivity browser = open(new Intent().putExtra("page_error", "file:///android_asset/error.html"));
        // A one-slot array, because the lambda can only capture effectively final locals but must
        // still store what the page receives.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> page = value -> chosen[0] = value;
        // Minimal FileChooserParams whose createIntent returns an empty intent; the activity
        // starts that intent for a result under fileChooserRequestCode.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        browser.webChromeClient.onShowFileChooser(browser.webView, page, params);
        assertEquals(browser.fileChooserRequestCode, shadowOf(browser).getNextStartedActivityForResult().requestCode);
        Uri file = Uri.parse("content://files/1");
        // A RESULT_OK reply with data delivers a one-element array holding that Uri to the page
        // callback.
        browser.onActivityResult(browser.fileChooserRequestCode, android.app.Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);
        browser.webChromeClient.onShowFileChooser(browser.webView, page, params);
        // A cancelled reply with a null intent hands null to the callback and clears
        // filePathCallback, so a later chooser starts with no leftover callback.
        browser.onActivityResult(browser.fileChooserRequestCode, android.app.Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
        assertNull(browser.filePathCallback);

        View video = new View(browser);
        // A full-screen custom view makes frameLayout visible and switches to landscape; hiding it
        // sets frameLayout back to GONE.
        browser.webChromeClient.onShowCustomView(video, () -> { });
        FrameLayout full = browser.findViewById(R.id.frameLayout);
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, browser.getRequestedOrientation());
        browser.webChromeClient.onHideCustomView();
        assertEquals(View.GONE, full.getVisibility());

        // -2 is the platform's WebViewClient.ERROR_HOST_LOOKUP. Because page_error is set, the
        // error replaces the page by loading that asset URL.
        browser.webViewClient.onReceivedError(browser.webView, -2, "host lookup", PAGE);
        assertEquals("file:///android_asset/error.html", web(browser).getLastLoadedUrl());
    }

    @Test
    public void pageBridgeClosesWithItsMessage() {
        BrowserSwitchActivity browser = open(new Intent());
        ((JsBridge) web(browser).getJavascriptInterface("cmd_webview")).close("页面关闭");
        // The looper is drained before the check so that any close work the bridge posted to the
        // main thread has already run.
        ShadowLooper.idleMainLooper();
        assertClosedWith204(browser, "页面关闭");
    }
}
