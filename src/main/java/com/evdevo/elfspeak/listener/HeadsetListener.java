/*
 * Turns headset broadcasts into "headsetListener" global events on a Weex instance. onReceive maps
 * the action to a numeric type, reads that type's state extra and builds a JSON message with a
 * code: 0 for wired unplugged, 1 for wired plugged, 10 for Bluetooth disconnected and 11 for
 * Bluetooth connected. Connect events are fired at once with a success flag of 1. Disconnect
 * events fall through to one shared tail that fires with 0. setInstance must be called before
 * broadcasts arrive, because onReceive uses the instance directly.
 */
package com.evdevo.elfspeak.listener;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.util.EventWrapper;
import com.taobao.weex.WXSDKInstance;

public class HeadsetListener extends BroadcastReceiver {

    /**
     * Every event is fired on this instance, which setInstance sets.
     */
    private WXSDKInstance wxInstance;

    public void setInstance(WXSDKInstance instance) {
        this.wxInstance = instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int success;
        JSONObject jSONObject;
        int code;
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        int type;
        // Actions not listed get -1 and end at the final else without firing anything.
        switch (action) {
            case Intent.ACTION_HEADSET_PLUG:
                type = 0;
                break;
            case BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED:
                type = 1;
                break;
            case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                type = 2;
                break;
            case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                type = 3;
                break;
            default:
                type = -1;
                break;
        }
        if (type == 0) {
            // In the wired headset state extra, 0 means unplugged and 1 means plugged. A missing
            // extra reads as -1 and, like any other value, is dropped.
            int state = intent.getIntExtra("state", -1);
            if (state == 0) {
                Log.i("xxxxxx", "有线耳机已拔出");
                jSONObject = new JSONObject();
                jSONObject.put("msg", "有线耳机已拔出");
                code = 0;
            } else if (state != 1) {
                return;
            } else {
                Log.i("xxxxxx", "有线耳机已插入");
                jSONObject = new JSONObject();
                jSONObject.put("msg", "有线耳机已插入");
                jSONObject.put("code", 1);
                success = 1;
                // Returns here so the shared tail does not fire the plugged event a second time.
                this.wxInstance.fireGlobalEventCallback("headsetListener", EventWrapper.wrap(jSONObject, "", success));
                return;
            }
        } else if (type == 1) {
            int audioState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
            // Only the audio-disconnected state yields an event; the connected and connecting
            // audio states are ignored.
            if (audioState != BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                return;
            }
            Log.i("xxxxxx", "蓝牙耳机已断开连接");
            jSONObject = new JSONObject();
            jSONObject.put("msg", "蓝牙耳机已断开连接");
            code = 10;
        } else if (type == 2) {
            // Type 2 only logs and fires nothing.
            Log.d("xxxxxx", "onReceive: typec");
            return;
        } else if (type == 3) {
            int connectionState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
            if (connectionState == BluetoothHeadset.STATE_DISCONNECTED) {
                Log.i("xxxxxx", "蓝牙耳机已断开连接");
                jSONObject = new JSONObject();
                jSONObject.put("msg", "蓝牙耳机已断开连接");
                code = 10;
            } else if (connectionState != BluetoothHeadset.STATE_CONNECTED) {
                return;
            } else {
                Log.i("xxxxxx", "蓝牙耳机已连接");
                jSONObject = new JSONObject();
                jSONObject.put("msg", "蓝牙耳机已连接");
                jSONObject.put("code", 11);
                success = 1;
                this.wxInstance.fireGlobalEventCallback("headsetListener", EventWrapper.wrap(jSONObject, "", success));
                return;
            }
        } else {
            return;
        }
        // Disconnection events share this path
        jSONObject.put("code", code);
        // A success flag of 0 separates these events from the connect events, which pass 1.
        success = 0;
        this.wxInstance.fireGlobalEventCallback("headsetListener", EventWrapper.wrap(jSONObject, "", success));
    }
}
