/*
 * Drives the speech and web modules under Robolectric the way a page and Android would, and prints
 * each answer instead of asserting it. A Page supplies the Activity and the instance the modules
 * are bound to. Every JavaScript callback is an answers(...) callback, and the headsetListener
 * global event goes through the same print. Steps are ordered so that each result a later step
 * reads is already in place: the engine's start is reported before pitch, speed and folder calls,
 * SelectActivity is started by openweb5 before its result is fed back, and the local HTTP server
 * runs before UpgradeActivity reads its URL.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.TTSSpeaker;
import com.evdevo.elfspeak.tts.TtsManager;
import com.quanoza.cmd_webview.R;
import com.quanoza.cmd_webview.browser.BrowserSwitchActivity;
import com.quanoza.cmd_webview.upgrade.UpgradeActivity;
import com.selmedex.webview.MainModule;
import com.selmedex.webview.SelectActivity;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The README's example: does the uni-app host's part (a page on an Activity calling the modules'
 * JavaScript methods) and Android's part (starting the screens with their extras) under Robolectric,
 * and prints what comes back. Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Every answer and event ends up here, printed as "label -> value" on standard output.
     */
    private static void print(String what, Object answer) {
        System.out.println(what + " -> " + answer);
    }

    /**
     * The same print serves a one-shot answer and an answer that keeps the callback alive, so a
     * module that answers repeatedly prints one line per answer under the same label.
     */
    private static UniJSCallback answers(String what) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                print(what, data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                print(what, data);
            }
        };
    }

    @Test
    public void run() throws Exception {
        Page page = new Page();
        // Global events fired by the module, such as the one for the headset broadcast sent below,
        // are printed as they arrive.
        page.instance.addEventListener("headsetListener", event -> print("headsetListener", event));

        TTSSpeaker speaker = page.bind(new TTSSpeaker());
        speaker.init(answers("TTSSpeaker.init"), new JSONObject());
        // the engine reports its start; this machine has no speech engine, so init answers an error
        shadowOf(TtsManager.getInstance().getTextToSpeech()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        speaker.setVoicePicth(5f, answers("TTSSpeaker.setVoicePicth(5)"));
        speaker.setVoiceSpeed(1.2f, answers("TTSSpeaker.setVoiceSpeed(1.2)"));
        speaker.getFolderSize("", answers("TTSSpeaker.getFolderSize"));
        page.activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Runs the queued main-looper work so the headset broadcast is delivered and its event
        // printed before the web module is used.
        ShadowLooper.idleMainLooper();

        MainModule web = page.bind(new MainModule());
        JSONObject base64 = new JSONObject();
        // A short base64 PNG data URL, passed in the data field.
        base64.put("data", "data:image/png;base64,iVBORw0KGgo=");
        web.savebase64(base64, answers("MainModule.savebase64"));
        // fastjson accepts unquoted keys and single-quoted strings, so this reads as a JSON object
        // with the text, font size and colours, width, paddings and title settings.
        JSONObject text = JSONObject.parseObject("{text:'你好，世界',fontsize:20,fontcolor:'#333333',bgcolor:'#FFFFFF',"
                + "width:300,hpadding:10,vpadding:10,title:'标题',titlesize:24,titlemarginTop:8,titlemarginBottom:8}");
        web.texttoimg(text, answers("MainModule.texttoimg"));
        // The list mixes an object with a title and a bare string; SelectActivity shows the title
        // for the first and the string itself for the second.
        web.openweb5(JSONObject.parseObject("{list:[{title:'第一项'},'第二项']}"));
        // openweb5 starts SelectActivity on the page's Activity, and the started Intent is read
        // from the shadow to build that screen with the same extras.
        Intent selectIntent = shadowOf(page.activity).getNextStartedActivity();
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, selectIntent).setup().get();
        // Position 1 is the bare string, so the printed respond is that string as JSON text,
        // quotes included.
        select.listView.performItemClick(null, 1, 1);
        print("SelectActivity respond", shadowOf(select).getResultIntent().getStringExtra("respond"));
        // The result Intent is handed back to MainModule with its request code, as Android would
        // deliver it to the Activity that asked for it.
        web.onActivityResult(MainModule.REQUEST_CODE, Activity.RESULT_OK, shadowOf(select).getResultIntent());

        Intent browserIntent = new Intent().putExtra("page_url", "https://example.com/")
                .putExtra("nav_home_link", "https://example.com/home").putExtra("nav_bg_color", "#EEEEEE");
        BrowserSwitchActivity browser = Robolectric.buildActivity(BrowserSwitchActivity.class, browserIntent).setup().get();
        // Reads the URL the WebView last loaded from its shadow.
        print("BrowserSwitchActivity page", shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
        print("BrowserSwitchActivity home button shown", browser.findViewById(R.id.iv_home).isShown());
        print("BrowserSwitchActivity open-outside button shown", browser.findViewById(R.id.iv_link).isShown());

        // Port 0 lets the system pick a free port; the download URL below reads the chosen port
        // back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // 2 << 20 is 2 MiB (2,097,152 bytes); the declared length equals the zero-filled body
            // written next, so the download completes.
            exchange.sendResponseHeaders(200, 2 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2 << 20]);
            }
        });
        server.start();
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        Intent upgradeIntent = new Intent().putExtra("pkg_name", "com.example.app").putExtra("pkg_version", "2.0")
                .putExtra("pkg_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk");
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, upgradeIntent).setup().get();
        // The install Intent is looked up on the application's shadow through Page.await, and only
        // then are the status text and the Intent printed.
        Intent install = Page.await(() -> shadowOf(upgrade.getApplication()).getNextStartedActivity());
        print("UpgradeActivity status", upgrade.statusText.getText());
        print("UpgradeActivity install", install);
        // A delay of 0 stops the server at once.
        server.stop(0);
    }
}
