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

    private TextToSpeech tts = null;
    private Context appContext;
    private Context uiContext;
    private MediaPlayerManager callback;
    private HeadsetListener headsetListener;
    private String logTag = "xxxxxx";

    public TtsManager() {
    }

    private static String getAppLabel(String str) {
        PackageManager packageManager = ReflectUtils.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(str, 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
    }

    private void registerHeadsetReceiver(Context context, WXSDKInstance wXSDKInstance) {
        if (this.headsetListener != null) {
            context.unregisterReceiver(this.headsetListener);
        }
        HeadsetListener headsetListener = new HeadsetListener();
        this.headsetListener = headsetListener;
        headsetListener.setInstance(wXSDKInstance);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        context.registerReceiver(headsetListener, intentFilter);
    }

    private static boolean isEnginePackageInstalled(String str) {
        try {
            ReflectUtils.getApplicationContext().getPackageManager().getPackageInfo(str, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static TtsManager getInstance() {
        return InstanceHolder.instance;
    }

    public TtsManager shutdown() {
        SpeechSettings.getInstance().setPitch(Constants.pitch);
        SpeechSettings.getInstance().setSpeed(Constants.speechRate);
        TextToSpeech textToSpeech = this.tts;
        if (textToSpeech != null) {
            textToSpeech.stop();
            this.tts.shutdown();
            this.tts = null;
        }
        if (this.headsetListener != null) {
            this.appContext.unregisterReceiver(this.headsetListener);
            this.headsetListener = null;
        }
        return this;
    }

    public TtsManager init(final JSONObject options, final Context uiContext, final Context appContext, final EngineInitCallback initCallback, WXSDKInstance wXSDKInstance) {
        this.appContext = appContext;
        this.uiContext = uiContext;
        this.callback = new MediaPlayerManager();
        SpeechSettings.getInstance().initPreferences(this.appContext);
        String string = options != null ? options.getString("engine") : null;

        if (string != null && !string.isEmpty() && !isEnginePackageInstalled(string)) {
            initCallback.doErrorCallback("未找到引擎包名：" + string + "，请确认引擎是否安装成功");
            return this;
        }

        Log.d(this.logTag, "init: " + string);
        try {
            this.tts = new TextToSpeech(this.appContext, status -> {
                // 无可用引擎时，构造函数返回前就会回调
                if (this.tts == null || this.tts.getEngines().size() == 0) {
                    initCallback.doErrorCallback("");
                } else if (status == 0) {
                    String string1 = options != null ? options.getString("savePath") : "";
                    if (string1 == null || string1.isEmpty()) {
                        string1 = PathUtils.getRootPath(uiContext) + "/voices/";
                    }
                    FileUtils.createDirectory(string1, true);
                    Constants.savePath = string1;
                    initCallback.doSuccessCallback(getEnginesInfo());
                } else {
                    initCallback.doErrorCallback("初始化失败");
                }
            }, string);
        } catch (Exception e) {
            Log.d(this.logTag, "init: " + e);
            initCallback.doErrorCallback("初始化失败：" + e);
        }
        registerHeadsetReceiver(this.appContext, wXSDKInstance);
        return this;
    }

    public TtsManager setPitch(Float f) {
        Constants.pitch = f;
        return this;
    }

    public TtsManager speak(String str, Integer num, HashMap hashMap) {
        TextToSpeech textToSpeech = this.tts;
        if (textToSpeech != null) {
            int language = textToSpeech.setLanguage(Locale.CHINESE);
            if (language != 0 && language != 1) {
                Toast.makeText(this.uiContext, "", Toast.LENGTH_LONG).show();
                return this;
            }
            this.tts.setSpeechRate(Constants.speechRate);
            this.tts.setPitch(Constants.pitch);
            SpeechSettings.getInstance().setPitch(Constants.pitch);
            SpeechSettings.getInstance().setSpeed(Constants.speechRate);
            // 2 appends to the queue, anything else flushes it
            if (num != 2) {
                Log.e(this.logTag, "speak: ");
                this.tts.speak(str, 0, hashMap);
            } else {
                this.tts.speak(str, 1, hashMap);
            }
        }
        return this;
    }

    public String synthesizeToFile(String str, String str2, Context context) {
        TextToSpeech textToSpeech = this.tts;
        if (textToSpeech != null) {
            int language = textToSpeech.setLanguage(Locale.CHINESE);
            if (language != 0 && language != 1) {
                Toast.makeText(this.uiContext, "", Toast.LENGTH_LONG).show();
                return "";
            }
            this.tts.setSpeechRate(Constants.speechRate);
            this.tts.setPitch(Constants.pitch);
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("utteranceId", str);
            if (str2 == null || str2.isEmpty()) {
                str2 = Constants.savePath + HashUtils.hash(str) + ".wav";
            }
            final String file = str2;
            // 文件合成完成后再播放
            this.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    if (str.equals(utteranceId)) {
                        callback.play(file);
                    }
                }

                @Override
                public void onError(String utteranceId) {
                }
            });
            if (this.tts.synthesizeToFile(str, hashMap, str2) == 0) {
                Log.e(this.logTag, "save success" + str2);
            } else {
                Toast.makeText(this.uiContext, "文件生成失败，播放失败", Toast.LENGTH_LONG).show();
            }
            return str2;
        }
        return "";
    }

    public TtsManager setSpeechRate(Float f) {
        Constants.speechRate = f;
        return this;
    }

    public String getDefaultEngine() {
        TextToSpeech textToSpeech = this.tts;
        return textToSpeech != null ? textToSpeech.getDefaultEngine() : "";
    }

    public String synthesizeToFileNoWait(String str, String str2, Context context) {
        if (this.tts != null) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("utteranceId", str);
            if (str2 == null || str2.isEmpty()) {
                str2 = Constants.savePath + HashUtils.hash(str) + ".wav";
            }
            this.tts.synthesizeToFile(str, hashMap, str2);
            return str2;
        }
        return "";
    }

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

    public void notifyFile(String str) {
        this.callback.play(str);
    }

    public MediaPlayerManager getListener() {
        return this.callback;
    }

    public TextToSpeech getTextToSpeech() {
        return this.tts;
    }

    public Boolean isSpeaking() {
        TextToSpeech textToSpeech = this.tts;
        return Boolean.valueOf(textToSpeech != null && textToSpeech.isSpeaking());
    }

    public void pausePlayback() {
        this.callback.pause();
    }

    public void startPlayback() {
        this.callback.start();
    }

    public void releasePlayback() {
        this.callback.release();
    }

    public TtsManager stopSpeaking() {
        TextToSpeech textToSpeech = this.tts;
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
        return this;
    }

    // Holds the lazily created singleton
    public static class InstanceHolder {
        static TtsManager instance = new TtsManager();
    }
}
