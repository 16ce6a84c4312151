/*
 * Plays one file path at a time through a MediaPlayer and, while playing, reports duration and
 * position to a listener once a second on the main thread. play releases any earlier player, then
 * prepares and starts a new one synchronously. pause acts only when the static playState is 1 and
 * start only when it is 2, and release sets it back to -1. The completion and error wrappers stop
 * the progress task and reset playState before passing the event to the caller's listeners, and a
 * failure while setting up or starting is reported through the same error listener.
 */
package com.evdevo.elfspeak.listener;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MediaPlayerManager {

    /**
     * 播放状态：-1 未播放，1 正在播放，2 已暂停
     */
    public static int playState = -1;

    private static final String TAG = "xxxxxx";
    private static final long PROGRESS_INTERVAL = 1000L;

    public interface ProgressListener {
        void onProgress(int duration, int position);
    }

    private MediaPlayer mediaPlayer;
    private ProgressListener progressListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    //播放时定时上报进度
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Rescheduling only while playState is 1 lets the chain stop by itself once playback
            // is paused or over.
            if (mediaPlayer != null && playState == 1) {
                if (progressListener != null) {
                    progressListener.onProgress(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public void setOnProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        this.errorListener = listener;
    }

    public void play(String path) {
        // Releasing first drops the old player and any pending progress task, so only one player
        // and one progress chain are live.
        release();
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnCompletionListener(mp -> {
            handler.removeCallbacks(progressTask);
            playState = -1;
            if (completionListener != null) {
                completionListener.onCompletion(mp);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            handler.removeCallbacks(progressTask);
            playState = -1;
            // With no error listener this returns false, and MediaPlayer then goes on to call the
            // completion listener, as it does whenever onError returns false.
            return errorListener != null && errorListener.onError(mp, what, extra);
        });
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
            playState = 1;
            handler.post(progressTask);
        } catch (Exception e) {
            Log.e(TAG, "play: " + e);
            playState = -1;
            //与播放器自身的错误一样在主线程回调
            handler.post(() -> {
                if (errorListener != null) {
                    errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    public void pause() {
        if (mediaPlayer != null && playState == 1) {
            mediaPlayer.pause();
            // Removing the task here stops progress reports during the pause; start posts it
            // again.
            playState = 2;
            handler.removeCallbacks(progressTask);
        }
    }

    public void start() {
        if (mediaPlayer != null && playState == 2) {
            mediaPlayer.start();
            playState = 1;
            handler.post(progressTask);
        }
    }

    public void release() {
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playState = -1;
    }
}
