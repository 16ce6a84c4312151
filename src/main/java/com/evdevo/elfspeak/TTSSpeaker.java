/*
 * Exposes text-to-speech, audio-file playback and folder helpers to the uni-app JavaScript side,
 * handing the work to the TtsManager singleton and answering through CallbackResult objects. The
 * playModel field is shared by two modes. speak() sets direct mode 1 and attaches an utterance
 * listener that fires the "speakListener" global event. playerSpeak() and playerPlay() set audio
 * mode 2 and attach MediaPlayerManager listeners that fire "mediaListener". Only init() sets the
 * two static contexts, so it must run before playerSpeak, saveAudioFile, startForeground,
 * stopForeground and the settings methods.
 */
package com.evdevo.elfspeak;

import android.content.Context;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.Settings.BatterySettingsActivity;
import com.evdevo.elfspeak.tts.EngineInitCallback;
import com.evdevo.elfspeak.tts.TtsManager;
import com.evdevo.elfspeak.util.CallbackResult;
import com.evdevo.elfspeak.util.Constants;
import com.evdevo.elfspeak.util.EventWrapper;
import com.evdevo.elfspeak.util.FileUtils;
import com.evdevo.elfspeak.util.SpeechSettings;
import com.evdevo.elfspeak.listener.MediaPlayerManager;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.common.util.ReflectUtils;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.HashMap;

public class TTSSpeaker extends UniModule {


    /**
     * 1 means direct speech and 2 means audio file playback; notifySpeaker drops every utterance
     * event unless this is 1.
     */
    public Integer playModel = 1;

    /**
     * 记住：这个地方的context，一定是application里面的context，不能是某个activity的context，避免内存泄露
     */
    private static Context contextAPP;

    /**
     * UI context taken from the WXSDKInstance in init; used for the foreground service and the
     * settings screens.
     */
    private static Context contextUI;

    /**
     * -----------------------------内部方法-----------------------
     */
    private void mediaInitialized() {
        // Runs after each playback request so the shared MediaPlayerManager reports progress,
        // completion and errors back to JavaScript.
        MediaPlayerManager mediaPlayerManager = TtsManager.getInstance().getMediaPlayerManager();
        mediaPlayerManager.setOnProgressListener(new MediaPlayerManager.ProgressListener() {
            @Override
            public void onProgress(int duration, int position) {
                JSONObject obj = new JSONObject();
                // The "progress" key holds the duration value rather than a fraction, and
                // "position" holds the current position; both come with status 1.
                obj.put("progress", duration);//进度
                obj.put("position", position);//当前位置
                notifyMedia("正在播放", 1, obj);
            }
        });
        mediaPlayerManager.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion and error both reset the static playState to -1; completion sends
                // status 2 and error sends status -1.
                MediaPlayerManager.playState = -1;
                JSONObject obj = new JSONObject();
                notifyMedia("播放结束", 2, obj);
            }
        });
        mediaPlayerManager.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                MediaPlayerManager.playState = -1;
                JSONObject obj = new JSONObject();
                notifyMedia("播放错误", -1, obj);
                // Returning false makes MediaPlayer also call the completion listener, so an error
                // event is followed by an end event.
                return false;
            }
        });
    }

    /**
     * Keys that saveAudioFile reads from its JSON argument.
     */
    public String WORDS = "words";
    public String SAVEPATH = "save_path";
    public String TAG = "xxxxxx";
    /**
     * Sends msg, status and data as one object in the "mediaListener" global event, always with
     * wrapper code 0.
     */
    private void notifyMedia(String msg, Integer status, JSONObject data) {
        Log.e(TAG, msg + "-status: " + status+"-data："+data);
        JSONObject obj = new JSONObject();
        obj.put("msg", msg);
        obj.put("status", status);
        obj.put("data", data);
        mWXSDKInstance.fireGlobalEventCallback("mediaListener", EventWrapper.wrap(obj,"音频模式播放任务监听",0));
    }

    /**
     * status goes into the object under "code", while the code argument goes to EventWrapper; for
     * example onError gives -1 and -1, and onDone gives 2 and 0.
     */
    private void notifySpeaker(String taskId,String msg, Integer status,Integer code) {
        Log.e(TAG, "notifySpeaker: "+msg);
        //只在直接播放的模式下有效
        if (playModel == 1) {
            JSONObject obj = new JSONObject();
            obj.put("msg", msg);
            obj.put("taskid", taskId);
            obj.put("code", status);
            mWXSDKInstance.fireGlobalEventCallback("speakListener", EventWrapper.wrap(obj,"实时播放任务监听",code));
        }
    }

    private void ttsInitialized() {
        // Set again on every speak() call; taskid in the events is the utterance id passed to
        // speak, when one is given.
        TextToSpeech textToSpeech = TtsManager.getInstance().getTextToSpeech();
        Log.e(TAG, "doSuccessCallback: ");
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            public void onDone(String utteranceId) {
                notifySpeaker(utteranceId,"播放结束", 2,0);
            }

            public void onError(String utteranceId) {
                notifySpeaker(utteranceId,"播放错误", -1,-1);
            }

            public void onStart(String utteranceId) {
                notifySpeaker(utteranceId,"播放开始", 1,0);
            }
        });
    }


    /**
     * ----------------------------Js调用的方法列表-------------------
     */
    @UniJSMethod(uiThread = true)
    public void isSpeaking(UniJSCallback callback) {
        // The speaking flag is returned as the string "1" or "0" in the data field.
        Boolean speaking = TtsManager.getInstance().isSpeaking();
        callback.invoke(CallbackResult.create(speaking?"1":"0","设置信息",0));
    }

    @UniJSMethod(uiThread = true)
    public void init(final UniJSCallback callback, JSONObject options) {
        // Both contexts are stored statically and read later by other methods.
        contextUI = mWXSDKInstance.getUIContext();
        contextAPP = ReflectUtils.getApplicationContext();
        TtsManager.getInstance().init(options, contextUI, contextAPP, new EngineInitCallback() {
            @Override
            public void doErrorCallback(String msg) {
                // Engine init failures are reported with code 110 and the engine's message.
                callback.invoke(CallbackResult.create("", msg, 110));
            }

            @Override
            public void doSuccessCallback(String engines) {
                // On success, the data is a JSON string with the current pitch and speed from
                // SpeechSettings plus the engine description.
                JSONObject obj = new JSONObject();
                obj.put("voice_pitch", SpeechSettings.getInstance().getPitch());
                obj.put("voice_speed", SpeechSettings.getInstance().getSpeed());
                obj.put("engines", engines);
                callback.invoke(CallbackResult.create(obj.toJSONString(), "初始化成功", 0));
            }
        }, mWXSDKInstance);
    }

    @UniJSMethod(uiThread = true)
    /**
     * set pitch
     **/
    public void setVoicePicth(Float picth, UniJSCallback callback) {
        JSONObject obj;
        // Accepted range is 0.1 to 3 inclusive; 3.0 is applied, while 3.01 returns code 1 and
        // leaves the pitch unchanged.
        if (picth > 3) {
            obj = CallbackResult.create("", "最大音调最高为3", 1);
        } else if (picth < 0.1) {
            obj = CallbackResult.create("", "最小音调不能低于0.1", 1);
        } else {
            TtsManager.getInstance().setPitch(picth);
            obj = CallbackResult.create("", "设置成功", 0);
        }
        callback.invoke(obj);
    }

    @UniJSMethod(uiThread = true)
    public void setVoiceSpeed(Float speed, UniJSCallback callback) {
        JSONObject obj;
        // Same 0.1 to 3 bounds as pitch; values outside them are rejected with code 1 before
        // TtsManager is called.
        if (speed > 3) {
            obj = CallbackResult.create("", "最大速度不能超过3", 1);
        } else if (speed < 0.1) {
            obj = CallbackResult.create("", "最小速度不能低于0.1", 1);
        } else {
            TtsManager.getInstance().setSpeechRate(speed);
            obj = CallbackResult.create("", "设置成功", 0);
        }
        callback.invoke(obj);
    }

    @UniJSMethod(uiThread = true)
    public void getCurrentFolderSize(String folder, UniJSCallback callback){
        // A null or empty folder falls back to Constants.defaultDir; this method measures with
        // FileUtils.getFileSize, whereas getFolderSize uses FileUtils.getFolderSize.
        String folderPath = (folder == null || folder.isEmpty()) ? Constants.defaultDir : folder;
        long fs = FileUtils.getFileSize(new File(folderPath));
        String formatFilesize = FileUtils.formatSize(fs);
        Log.e(TAG, "getCurrentFolderSize: "+formatFilesize);
        JSONObject obj = CallbackResult.create(formatFilesize, "获取成功", 0);
        callback.invoke(obj);
    }

    @UniJSMethod(uiThread = true)
    public void getFolderSize(String folder, UniJSCallback callback){
        String folderPath = (folder == null || folder.isEmpty()) ? Constants.defaultDir : folder;
        long fs = FileUtils.getFolderSize(new File(folderPath));
        String formatFilesize = FileUtils.formatSize(fs);
        Log.e(TAG, "getFolderSize: "+formatFilesize);
        JSONObject obj = CallbackResult.create(formatFilesize, "获取成功", 0);
        callback.invoke(obj);
    }

    @UniJSMethod(uiThread = true)
    //删除文件夹
    public void deleteFolderFile(String folder, Boolean needDeleteFolder, UniJSCallback callback){
        // needDeleteFolder is passed straight to FileUtils.deleteFolder; code 0 is returned only
        // when that call reports true.
        String folderPath = (folder == null || folder.isEmpty()) ? Constants.defaultDir : folder;
        Integer code = 1;
        String msg = "删除失败";
        if(FileUtils.deleteFolder(folderPath,needDeleteFolder)){
            code = 0;
            msg = "删除成功";
        }
        callback.invoke(CallbackResult.create("", msg, code));
    }

    @UniJSMethod(uiThread = true)
    //删除单个文件
    public void deleteFile(String filePath, UniJSCallback callback){
        // A null or empty path falls back to Constants.defaultDir, so that directory path itself
        // goes to FileUtils.delete.
        String path = (filePath == null || filePath.isEmpty()) ? Constants.defaultDir : filePath;
        Integer code = 1;
        String msg = "删除失败";
        if(FileUtils.delete(path)){
            code = 0;
            msg = "删除成功";
        }
        callback.invoke(CallbackResult.create("", msg, code));
    }

    @UniJSMethod(uiThread = true)
    public void getDefaultEngine(UniJSCallback callback){
        String defaultEngine = TtsManager.getInstance().getDefaultEngine();
        Log.e(TAG, "getDefaultEngine: "+defaultEngine );
        JSONObject obj = CallbackResult.create(defaultEngine, "设置信息", 0);
        callback.invoke(obj);
    }

    @UniJSMethod(uiThread = true)
    public void getEngines(UniJSCallback callback){
        String engines = TtsManager.getInstance().getEnginesInfo();
        Log.d(TAG, "getEngines: "+engines);
        JSONObject obj = CallbackResult.create(engines,"获取成功",0);
        callback.invoke(obj);
    }


    @UniJSMethod(uiThread = true)
    public void speak(String texts, Integer qMode, String utterId) {
        Log.e(TAG, "speak: " + qMode);
        // The mode is set before the listener is attached so the utterance events are not dropped
        // by notifySpeaker.
        playModel = 1;//直接播放模式
        ttsInitialized();
        HashMap<String, String> params = null;
        // The utterance id is sent only when it is non-empty; otherwise the params map stays null.
        if (utterId != null && utterId.length() != 0) {
            params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utterId);
            TtsManager.getInstance().speak(texts, qMode, params);
        } else {
            TtsManager.getInstance().speak(texts, qMode, null);
        }
    }

    @UniJSMethod(uiThread = false)
    public void playerSpeak(String words, String save_path, UniJSCallback callback) {
        playModel = 2;//音频播放模式
        // Runs off the UI thread; the media listeners are attached after TtsManager returns the
        // saved file path, which is sent back with code 0.
        String path = TtsManager.getInstance().synthesizeToFile(words, save_path, contextAPP);
        mediaInitialized();
        JSONObject obj = CallbackResult.create(path, "保存成功", 0);
        callback.invoke(obj);
    }

    @UniJSMethod(uiThread = false)
    public void saveAudioFile(JSONObject data, UniJSCallback callback){
        // Missing or empty text is rejected with code 1 before any synthesis; a missing save_path
        // is passed through as null.
        if(data.getString(WORDS) == null || data.getString(WORDS).isEmpty()){
            callback.invoke(CallbackResult.create("", "文本不能为空", 1));
            return;
        }
        // Unlike playerSpeak, this leaves playModel unchanged and attaches no media listeners.
        String path = TtsManager.getInstance().synthesizeToFileNoWait(data.getString(WORDS), data.getString(SAVEPATH), contextAPP);
        JSONObject obj = CallbackResult.create(path, "保存成功", 0);
        callback.invoke(obj);
    }

    @UniJSMethod(uiThread = false)
    public void startForeground(String title,String content,String ticker){
        // Uses contextUI, so it has no usable context until init has run.
        NotifyListener.karmaliu().startForeground(contextUI,title,content,ticker);
    }

    @UniJSMethod(uiThread = false)
    public void stopForeground(){
        NotifyListener.karmaliu().stopForeground(contextUI);
    }

    @UniJSMethod(uiThread = true)
    public void playerPause(){
        // Pause and resume only delegate to TtsManager's playback controls.
        TtsManager.getInstance().pausePlayback();
    }
    @UniJSMethod(uiThread = true)
    public void playerResume(){
        TtsManager.getInstance().startPlayback();
    }

    @UniJSMethod(uiThread = true)
    public void playerPlay(String path) {
        // The mode switches to 2 even when the path is empty and the method returns early.
        playModel = 2;//音频播放模式
        Log.e(TAG, "play: " + path);
        if (path == null || path.isEmpty()) {
            return;
        }
        // The file is handed to TtsManager first, then the media listeners are attached.
        TtsManager.getInstance().notifyFile(path);
        mediaInitialized();
    }

    @UniJSMethod(uiThread = true)
    public void playerStop() {
        // Releases the media playback, while stop() halts speech and destorySpeaker() shuts down
        // the engine.
        TtsManager.getInstance().releasePlayback();
    }

    @UniJSMethod(uiThread = true)
    public void stop() {
        TtsManager.getInstance().stopSpeaking();
    }

    @UniJSMethod(uiThread = true)
    public void destorySpeaker() {
        TtsManager.getInstance().shutdown();
    }

    @UniJSMethod(uiThread = true)
    public void goAutoStartSetting(){
        // Both settings screens are opened with contextUI set in init.
        BatterySettingsActivity.openAutoStartSetting(contextUI);
    }
    @UniJSMethod(uiThread = true)
    public void goBatterySetting(){
        BatterySettingsActivity.openBatterySetting(contextUI);
    }

    public WXSDKInstance getWXSDKInstance() {
        return mWXSDKInstance;
    }

}
