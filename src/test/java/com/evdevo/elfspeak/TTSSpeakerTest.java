/*
 * Robolectric tests of TTSSpeaker as a page uses it. Each test binds a TTSSpeaker to a Page, calls
 * its JavaScript methods with a Page.Answers collector, and checks the answers, the events
 * gathered by page.listen, and the shadows of TextToSpeech, MediaPlayer, services and started
 * Activities. Most tests first call initEngine, which installs a fake system engine, calls init
 * and reports the engine's start through the shadow's init listener. Settings and the engine live
 * in static state, so setUp resets pitch and rate and tearDown releases playback and shuts the
 * engine down.
 */
package com.evdevo.elfspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.listener.MediaPlayerManager;
import com.evdevo.elfspeak.service.NotificationForegroundMonitorService;
import com.evdevo.elfspeak.tts.TtsManager;
import com.evdevo.elfspeak.util.Constants;
import com.evdevo.elfspeak.util.HashUtils;
import com.evdevo.elfspeak.util.SpeechSettings;

import host.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TTSSpeakerTest {
    /**
     * Package name of the fake engine that installEngine registers.
     */
    private static final String ENGINE = "com.example.tts";
    /**
     * JUnit creates a new instance for each test method, so every test gets its own page, module
     * and answer list.
     */
    private final Page page = new Page();
    private final TTSSpeaker speaker = page.bind(new TTSSpeaker());
    private final Page.Answers answers = new Page.Answers();
    private File saveDir;

    @Before
    public void setUp() {
        // Pitch and rate are static fields in Constants, so they are reset before each test.
        Constants.pitch = 1.0f;
        Constants.speechRate = 1.0f;
        // Synthesised audio goes to tts/ under the app's files folder; initEngine passes it with a
        // trailing slash as savePath.
        saveDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tts/");
    }

    @After
    public void tearDown() {
        // TtsManager is one shared instance, so playback is released and the engine shut down to
        // keep one test's engine from reaching the next.
        TtsManager.getInstance().releasePlayback();
        TtsManager.getInstance().shutdown();
    }

    /**
     * Registers ENGINE as a system app labelled 示例引擎 and resolves the speech service Intent to it;
     * the first test expects this package name and label in the engine list that init answers.
     */
    private void installEngine() {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = ENGINE;
        app.flags = ApplicationInfo.FLAG_SYSTEM;
        app.nonLocalizedLabel = "示例引擎";
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = ENGINE;
        pkg.applicationInfo = app;
        shadowOf(page.activity.getPackageManager()).installPackage(pkg);
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = ENGINE;
        resolve.serviceInfo.name = ENGINE + ".Service";
        resolve.serviceInfo.applicationInfo = app;
        shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), resolve);
    }

    /** init as a page calls it, with the engine's init reported as the engine would. */
    private TextToSpeech initEngine() {
        installEngine();
        JSONObject options = new JSONObject();
        options.put("engine", ENGINE);
        options.put("savePath", saveDir.getPath() + "/");
        speaker.init(answers, options);
        TextToSpeech tts = TtsManager.getInstance().getTextToSpeech();
        // Reports a successful start through the listener the shadow captured, then marks
        // Locale.CHINA as an available language in the shadow engine.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        return tts;
    }

    @Test
    public void initStartsTheEngineAndAnswersEnginesPitchAndSpeed() {
        initEngine();
        // init has answered by now, after the reported start; data is JSON text holding
        // voice_speed and an engines array.
        JSONObject answer = answers.last();
        assertEquals(0, answer.getIntValue("code"));
        JSONObject data = JSONObject.parseObject(answer.getString("data"));
        assertEquals(1.0f, data.getFloatValue("voice_speed"), 0f);
        JSONObject engine = JSONArray.parseArray(data.getString("engines")).getJSONObject(0);
        assertEquals(ENGINE, engine.getString("package_name"));
        assertEquals("示例引擎", engine.getString("app_name"));
        // init also stores savePath in Constants and creates the folder.
        assertEquals(saveDir.getPath() + "/", Constants.savePath);
        assertTrue(saveDir.isDirectory());
    }

    @Test
    public void initWithAnEngineThatIsNotInstalledAnswersAnError() {
        JSONObject options = new JSONObject();
        options.put("engine", "com.example.missing");
        // No such package is installed, and the answer, code 110 naming the package, is already
        // there without any reported start.
        speaker.init(answers, options);
        JSONObject answer = answers.last();
        assertEquals(110, answer.getIntValue("code"));
        assertTrue(answer.getString("msg").contains("com.example.missing"));
    }

    @Test
    public void initAnswersOnlyWhenTheEngineHasStarted() {
        installEngine();
        // Null options are accepted, and nothing is answered until the engine reports.
        speaker.init(answers, null);
        assertTrue(answers.list.isEmpty());
        TextToSpeech.OnInitListener engine = shadowOf(TtsManager.getInstance().getTextToSpeech()).getOnInitListener();
        // A failed start answers code 110.
        engine.onInit(TextToSpeech.ERROR);
        assertEquals(110, ((JSONObject) answers.last()).getIntValue("code"));
        // with no engine at all, the report comes before the TextToSpeech is kept
        TtsManager.getInstance().shutdown();
        engine.onInit(TextToSpeech.ERROR);
        // Two answers in all, one for each onInit call.
        assertEquals(2, answers.list.size());
    }

    @Test
    public void speakFlushesOrAppendsAndReportsStartAndDone() {
        TextToSpeech tts = initEngine();
        List<Map<String, Object>> events = page.listen("speakListener");
        // Mode 1 flushes the queue, and the task id comes back in the events.
        speaker.speak("你好", 1, "u1");
        assertEquals("你好", shadowOf(tts).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());
        // The start and done events are posted to the main looper, so it is run before they are
        // read; code 1 marks the start and code 2 the end.
        ShadowLooper.idleMainLooper();
        JSONObject start = (JSONObject) events.get(0).get("data");
        assertEquals("u1", start.getString("taskid"));
        assertEquals(1, start.getIntValue("code"));
        assertEquals(2, ((JSONObject) events.get(1).get("data")).getIntValue("code"));
        // Mode 2 appends to the queue, and a null task id is accepted.
        speaker.speak("再见", 2, null);
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());
    }

    @Test
    public void isSpeakingStopAndDestroySaveTheSettings() {
        TextToSpeech tts = initEngine();
        speaker.isSpeaking(answers);
        // Nothing is being spoken, so data is the text "0".
        assertEquals("0", ((JSONObject) answers.last()).getString("data"));
        speaker.stop();
        assertTrue(shadowOf(tts).isStopped());
        speaker.setVoiceSpeed(2.5f, answers);
        // destorySpeaker shuts the engine down and leaves the speed set earlier, 2.5, in
        // SpeechSettings.
        speaker.destorySpeaker();
        assertTrue(shadowOf(tts).isShutdown());
        assertEquals(2.5f, SpeechSettings.getInstance().getSpeed(), 0f);
    }

    @Test
    public void pitchAndSpeedAcceptOnlyPointOneToThree() {
        initEngine();
        // The value is checked against the limits: 3.5 is refused with a message, 0.05 with code
        // 1, and 1.5 is accepted with code 0.
        speaker.setVoicePicth(3.5f, answers);
        assertEquals("最大音调最高为3", ((JSONObject) answers.last()).getString("msg"));
        speaker.setVoiceSpeed(0.05f, answers);
        assertEquals(1, ((JSONObject) answers.last()).getIntValue("code"));
        speaker.setVoicePicth(1.5f, answers);
        assertEquals(0, ((JSONObject) answers.last()).getIntValue("code"));
        // After speak the accepted pitch is in SpeechSettings, while the rate stays at the 1.0
        // reset in setUp because 0.05 was refused.
        speaker.speak("你好", 1, null);
        assertEquals(1.5f, SpeechSettings.getInstance().getPitch(), 0f);
        assertEquals(1.0f, Constants.speechRate, 0f);
    }

    @Test
    public void enginesAndDefaultEngine() {
        initEngine();
        speaker.getEngines(answers);
        assertTrue(((JSONObject) answers.last()).getString("data").contains(ENGINE));
        speaker.getDefaultEngine(answers);
        assertEquals(ENGINE, ((JSONObject) answers.last()).getString("data"));
    }

    @Test
    public void playerSpeakSynthesizesUnderTheHashOfTheTextAndPlaysItOnceDone() {
        TextToSpeech tts = initEngine();
        List<Map<String, Object>> events = page.listen("mediaListener");
        // The first call answers the file path, savePath plus the MD5 of the text plus .wav, and
        // starts synthesis to that file without playing.
        speaker.playerSpeak("你好", null, answers);
        String path = Constants.savePath + HashUtils.hash("你好") + ".wav";
        assertEquals(path, ((JSONObject) answers.last()).getString("data"));
        assertEquals(new File(path), shadowOf(tts).getLastSynthesizeToFile());
        assertEquals(-1, MediaPlayerManager.playState);
        // Once the shadow reports the synthesis as finished, the same text plays; running the
        // looper delivers the first progress event.
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        speaker.playerSpeak("你好", null, answers);
        ShadowLooper.idleMainLooper();
        JSONObject progress = (JSONObject) events.get(0).get("data");
        assertEquals("正在播放", progress.getString("msg"));
        assertEquals(1, MediaPlayerManager.playState);
    }

    @Test
    public void saveAudioFileSynthesizesWithoutPlayingAndRefusesEmptyWords() {
        TextToSpeech tts = initEngine();
        JSONObject data = new JSONObject();
        // Empty words and missing words are both refused with 文本不能为空.
        data.put("words", "");
        speaker.saveAudioFile(data, answers);
        assertEquals("文本不能为空", ((JSONObject) answers.last()).getString("msg"));
        speaker.saveAudioFile(new JSONObject(), answers);
        assertEquals("文本不能为空", ((JSONObject) answers.last()).getString("msg"));
        data.put("words", "保存");
        speaker.saveAudioFile(data, answers);
        String path = Constants.savePath + HashUtils.hash("保存") + ".wav";
        assertEquals(path, ((JSONObject) answers.last()).getString("data"));
        assertEquals("保存", shadowOf(tts).getLastSynthesizeToFileText());
        // The file exists after the call, and nothing is playing.
        assertTrue(new File(path).exists());
        assertEquals(-1, MediaPlayerManager.playState);
    }

    @Test
    public void playerPlayPauseResumeStop() throws Exception {
        initEngine();
        File audio = new File(saveDir, "a.wav");
        // A one-byte file gives the shadow player a real path, and the media info declares it 3000
        // ms long with no preparation delay.
        Files.write(audio.toPath(), new byte[]{1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<Map<String, Object>> events = page.listen("mediaListener");
        speaker.playerPlay(audio.getPath());
        assertEquals(1, MediaPlayerManager.playState);
        speaker.playerPause();
        assertEquals(2, MediaPlayerManager.playState);
        speaker.playerResume();
        assertEquals(1, MediaPlayerManager.playState);
        // Four seconds of looper time after resume: the ticks at 0, 1000 and 2000 ms are events 0
        // to 2, and the end of the 3000 ms track is event 3.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(2000, ((JSONObject) ((JSONObject) events.get(2).get("data")).get("data")).getIntValue("position"));
        assertEquals("播放结束", ((JSONObject) events.get(3).get("data")).getString("msg"));
        speaker.playerPlay(audio.getPath());
        // Stopping resets playState to -1.
        speaker.playerStop();
        assertEquals(-1, MediaPlayerManager.playState);
        // A missing file fails in play, and once the looper runs, the last event carries status
        // -1.
        speaker.playerPlay(new File(saveDir, "missing.wav").getPath());
        ShadowLooper.idleMainLooper();
        assertEquals(-1, ((JSONObject) events.get(events.size() - 1).get("data")).getIntValue("status"));
    }

    @Test
    public void folderSizesAndDeletes() throws Exception {
        // The folder holds 1024 bytes at the top level and 512 in sub, so the whole tree is 1.50KB
        // and the top level alone 1.00KB.
        File dir = new File(saveDir, "sizes");
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "a").toPath(), new byte[1024]);
        Files.write(new File(dir, "sub/b").toPath(), new byte[512]);
        speaker.getFolderSize(dir.getPath(), answers);
        assertEquals("1.50KB", ((JSONObject) answers.last()).getString("data"));
        speaker.getCurrentFolderSize(dir.getPath(), answers);
        assertEquals("1.00KB", ((JSONObject) answers.last()).getString("data"));
        speaker.deleteFile(new File(dir, "a").getPath(), answers);
        assertEquals(0, ((JSONObject) answers.last()).getIntValue("code"));
        // Deleting the same file a second time fails, since it is gone.
        speaker.deleteFile(new File(dir, "a").getPath(), answers);
        assertEquals("删除失败", ((JSONObject) answers.last()).getString("msg"));
        // false empties the folder but keeps it, true removes it, and a third call on the missing
        // folder answers code 1.
        speaker.deleteFolderFile(dir.getPath(), false, answers);
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
        speaker.deleteFolderFile(dir.getPath(), true, answers);
        assertFalse(dir.exists());
        speaker.deleteFolderFile(dir.getPath(), true, answers);
        assertEquals(1, ((JSONObject) answers.last()).getIntValue("code"));
    }

    @Test
    public void foregroundNotificationStartsAndStops() {
        initEngine();
        Application app = RuntimeEnvironment.getApplication();
        // The started service Intent is run through a real service instance to read the
        // notification it put in the foreground, with the title and content passed here.
        speaker.startForeground("标题", "内容", "提示");
        Intent started = shadowOf(app).getNextStartedService();
        Notification notification = shadowOf(Robolectric.buildService(NotificationForegroundMonitorService.class, started)
                .create().startCommand(0, 1).get()).getLastForegroundNotification();
        assertEquals("标题", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("内容", notification.extras.getString(Notification.EXTRA_TEXT));
        speaker.stopForeground();
        assertEquals(NotificationForegroundMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Pausing NotifyListener starts a service again.
        Robolectric.buildActivity(NotifyListener.class).setup().pause();
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void settingsScreensOpen() {
        initEngine();
        // Each call starts the matching system settings screen on the page's Activity.
        speaker.goAutoStartSetting();
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        speaker.goBatterySetting();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(page.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void headsetEventsReachThePage() {
        initEngine();
        List<Map<String, Object>> events = page.listen("headsetListener");
        Application app = RuntimeEnvironment.getApplication();
        // A wired plug with state 1 then 0, and a Bluetooth headset with state 2 (connected) then
        // 0 (disconnected), give events with codes 1, 0, 11 and 10; the first event's outer code
        // is 1 as well.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, 2));
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(4, events.size());
        assertEquals("有线耳机已插入", ((JSONObject) events.get(0).get("data")).getString("msg"));
        assertEquals(1, events.get(0).get("code"));
        assertEquals(0, ((JSONObject) events.get(1).get("data")).getIntValue("code"));
        assertEquals(11, ((JSONObject) events.get(2).get("data")).getIntValue("code"));
        assertEquals(10, ((JSONObject) events.get(3).get("data")).getIntValue("code"));
    }
}
