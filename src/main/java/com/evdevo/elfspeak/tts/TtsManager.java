/*
 * Wraps one Android TextToSpeech engine behind a singleton, plays synthesized files through a
 * MediaPlayerManager and reports headset changes through a HeadsetListener. init must run first.
 * It stores both contexts, creates the media player, loads the SpeechSettings preferences that
 * speak and shutdown write to, builds the engine and registers the headset receiver. setPitch and
 * setSpeechRate only update Constants; speak and synthesizeToFile push those values into the
 * engine. While the engine is null, before init or after shutdown, the speaking and synthesizing
 * methods do nothing.
 */
package com.evdevo.elfspeak.tts;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.util.Constants;
import com.evdevo.elfspeak.util.FileUtils;
import com.evdevo.elfspeak.util.HashUtils;
import com.evdevo.elfspeak.util.PathUtils;
import com.evdevo.elfspeak.util.SpeechSettings;
import com.evdevo.elfspeak.listener.HeadsetListener;
import com.evdevo.elfspeak.listener.MediaPlayerManager;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.common.util.ReflectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TtsManager {

    /**
     * Created in init and set back to null in shutdown; every engine call except getEnginesInfo
     * checks it for null first.
     */
    private TextToSpeech tts = null;
    private Context appContext;
    /**
     * Used for toasts and for the default save directory, while the engine and the receiver use
     * appContext.
     */
    private Context uiContext;
    private MediaPlayerManager mediaPlayerManager;
    private HeadsetListener headsetListener;
    private String logTag = "xxxxxx";

    public TtsManager() {
    }

    /**
     * Looks up the display label of an installed package, or returns "(unknown)" when the package
     * manager does not find it.
     */
    private static String getAppLabel(String packageName) {
        PackageManager packageManager = ReflectUtils.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
    }

    private void registerHeadsetReceiver(Context context, WXSDKInstance instance) {
        // Unregisters the previous receiver first, so repeated init calls do not stack duplicate
        // receivers.
        if (this.headsetListener != null) {
            context.unregisterReceiver(this.headsetListener);
        }
        this.headsetListener = new HeadsetListener();
        this.headsetListener.setInstance(instance);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        context.registerReceiver(this.headsetListener, intentFilter);
    }

    private static boolean isEnginePackageInstalled(String packageName) {
        try {
            ReflectUtils.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static TtsManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Persists the current Constants pitch and rate before releasing the engine. SpeechSettings
     * must therefore already hold the preferences loaded in init.
     */
    public TtsManager shutdown() {
        SpeechSettings.getInstance().setPitch(Constants.pitch);
        SpeechSettings.getInstance().setSpeed(Constants.speechRate);
        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
            this.tts = null;
        }
        if (this.headsetListener != null) {
            // Unregisters through appContext, the same context that init passes to
            // registerHeadsetReceiver.
            this.appContext.unregisterReceiver(this.headsetListener);
            this.headsetListener = null;
        }
        return this;
    }

    public TtsManager init(final JSONObject options, final Context uiContext, final Context appContext, final EngineInitCallback initCallback, WXSDKInstance instance) {
        this.appContext = appContext;
        this.uiContext = uiContext;
        this.mediaPlayerManager = new MediaPlayerManager();
        SpeechSettings.getInstance().initPreferences(this.appContext);
        String engine = options != null ? options.getString("engine") : null;

        // A named engine that is not installed fails early, before any engine is built or receiver
        // registered. Null or empty names skip this check.
        if (engine != null && !engine.isEmpty() && !isEnginePackageInstalled(engine)) {
            initCallback.doErrorCallback("未找到引擎包名：" + engine + "，请确认引擎是否安装成功");
            return this;
        }

        Log.d(this.logTag, "init: " + engine);
        try {
            // Status is looked at only after the engine exists and lists at least one engine; an
            // empty engine list is reported as an error even when status is SUCCESS.
            this.tts = new TextToSpeech(this.appContext, status -> {
                // 无可用引擎时，构造函数返回前就会回调
                if (this.tts == null || this.tts.getEngines().size() == 0) {
                    initCallback.doErrorCallback("");
                } else if (status == TextToSpeech.SUCCESS) {
                    // When options is null the path starts empty. Either way, a null or empty path
                    // becomes PathUtils.getRootPath(uiContext) + "/voices/", and that directory is
                    // created before use.
                    String savePath = options != null ? options.getString("savePath") : "";
                    if (savePath == null || savePath.isEmpty()) {
                        savePath = PathUtils.getRootPath(uiContext) + "/voices/";
                    }
                    FileUtils.createDirectory(savePath, true);
                    // Set only on a successful init; both synthesize methods use it as the prefix
                    // for default file names.
                    Constants.savePath = savePath;
                    initCallback.doSuccessCallback(getEnginesInfo());
                } else {
                    initCallback.doErrorCallback("初始化失败");
                }
            }, engine);
        } catch (Exception e) {
            // Constructor failures are reported but do not return early, so the headset receiver
            // below is still registered.
            Log.d(this.logTag, "init: " + e);
            initCallback.doErrorCallback("初始化失败：" + e);
        }
        registerHeadsetReceiver(this.appContext, instance);
        return this;
    }

    public TtsManager setPitch(Float pitch) {
        // Only stored here; the engine receives it on the next speak or synthesizeToFile call.
        Constants.pitch = pitch;
        return this;
    }

    public TtsManager speak(String text, Integer queueMode, HashMap params) {
        if (this.tts != null) {
            // The language is forced to Chinese on every call. When the engine reports it
            // unavailable, a toast is shown and nothing is spoken.
            int language = this.tts.setLanguage(Locale.CHINESE);
            if (language != TextToSpeech.LANG_AVAILABLE && language != TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                Toast.makeText(this.uiContext, "", Toast.LENGTH_LONG).show();
                return this;
            }
            this.tts.setSpeechRate(Constants.speechRate);
            this.tts.setPitch(Constants.pitch);
            SpeechSettings.getInstance().setPitch(Constants.pitch);
            SpeechSettings.getInstance().setSpeed(Constants.speechRate);
            // 2 appends to the queue, anything else flushes it
            if (queueMode != 2) {
                Log.e(this.logTag, "speak: ");
                this.tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
            } else {
                this.tts.speak(text, TextToSpeech.QUEUE_ADD, params);
            }
        }
        return this;
    }

    public String synthesizeToFile(String text, String path, Context context) {
        if (this.tts != null) {
            int language = this.tts.setLanguage(Locale.CHINESE);
            if (language != TextToSpeech.LANG_AVAILABLE && language != TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                Toast.makeText(this.uiContext, "", Toast.LENGTH_LONG).show();
                return "";
            }
            this.tts.setSpeechRate(Constants.speechRate);
            this.tts.setPitch(Constants.pitch);
            HashMap<String, String> params = new HashMap<>();
            // The utterance ID is the text itself, and onDone compares against it to decide
            // whether to play.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);
            if (path == null || path.isEmpty()) {
                // The default name is the save directory, then HashUtils.hash of the text, then
                // ".wav"; for example, savePath "/x/voices/" gives "/x/voices/<hash>.wav".
                path = Constants.savePath + HashUtils.hash(text) + ".wav";
            }
            final String file = path;
            // 文件合成完成后再播放
            this.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    if (text.equals(utteranceId)) {
                        mediaPlayerManager.play(file);
                    }
                }

                @Override
                public void onError(String utteranceId) {
                }
            });
            // SUCCESS here means only that the request was queued, not that the file is written;
            // completion is signalled through onDone.
            if (this.tts.synthesizeToFile(text, params, path) == TextToSpeech.SUCCESS) {
                Log.e(this.logTag, "save success" + path);
            } else {
                Toast.makeText(this.uiContext, "文件生成失败，播放失败", Toast.LENGTH_LONG).show();
            }
            // The path is returned whether or not queuing succeeded.
            return path;
        }
        return "";
    }

    public TtsManager setSpeechRate(Float rate) {
        Constants.speechRate = rate;
        return this;
    }

    public String getDefaultEngine() {
        return this.tts != null ? this.tts.getDefaultEngine() : "";
    }

    /**
     * Queues synthesis without setting language, rate, pitch or a listener, and returns the path
     * at once. Nothing plays afterwards unless a listener left by synthesizeToFile matches the
     * text.
     */
    public String synthesizeToFileNoWait(String text, String path, Context context) {
        if (this.tts != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);
            if (path == null || path.isEmpty()) {
                path = Constants.savePath + HashUtils.hash(text) + ".wav";
            }
            this.tts.synthesizeToFile(text, params, path);
            return path;
        }
        return "";
    }

    /**
     * Needs a non-null engine; init calls it only from its success branch. Returns the list's
     * toString, which puts each engine's package_name and app_name object between brackets.
     */
    public String getEnginesInfo() {
        List<TextToSpeech.EngineInfo> engines = this.tts.getEngines();
        List<JSONObject> arrayList = new ArrayList<>();
        for (TextToSpeech.EngineInfo engineInfo : engines) {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("package_name", engineInfo.name);
            jSONObject.put("app_name", getAppLabel(engineInfo.name));
            arrayList.add(jSONObject);
        }
        return arrayList.toString();
    }

    public void notifyFile(String path) {
        this.mediaPlayerManager.play(path);
    }

    public MediaPlayerManager getMediaPlayerManager() {
        return this.mediaPlayerManager;
    }

    public TextToSpeech getTextToSpeech() {
        return this.tts;
    }

    public Boolean isSpeaking() {
        return this.tts != null && this.tts.isSpeaking();
    }

    /**
     * These playback methods delegate to the player created in init, so init must have run first.
     */
    public void pausePlayback() {
        this.mediaPlayerManager.pause();
    }

    public void startPlayback() {
        this.mediaPlayerManager.start();
    }

    public void releasePlayback() {
        this.mediaPlayerManager.release();
    }

    /**
     * Stops only the engine's speech; files already handed to the media player keep playing.
     */
    public TtsManager stopSpeaking() {
        if (this.tts != null) {
            this.tts.stop();
        }
        return this;
    }

    // Holds the lazily created singleton
    public static class InstanceHolder {
        /**
         * Created when getInstance first initializes InstanceHolder, and JVM class initialization
         * makes that creation happen once across threads.
         */
        static TtsManager instance = new TtsManager();
    }
}
