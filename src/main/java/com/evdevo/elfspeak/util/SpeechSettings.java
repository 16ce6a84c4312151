/*
 * Keeps speech speed and pitch as floats in the private "elfspeak_setting" preferences, behind a
 * process-wide singleton. initPreferences must run before any getter or setter, because they all
 * use the preferences it loads. The getters return 1.0 when nothing is stored.
 */
package com.evdevo.elfspeak.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SpeechSettings {
    private static SpeechSettings instance = null;
    private String speedKey = "setting_speak_speed";
    private String pitchKey = "setting_speak_pitch";
    private SharedPreferences preferences;

    public static SpeechSettings getInstance() {
        if (instance == null) {
            synchronized (SpeechSettings.class) {
                if (instance == null) {
                    instance = new SpeechSettings();
                }
            }
        }
        return instance;
    }

    public void setPitch(float pitch) {
        // commit writes synchronously, so the value is saved by the time the method returns.
        this.preferences.edit().putFloat(this.pitchKey, pitch).commit();
    }

    public void initPreferences(Context context) {
        this.preferences = context.getSharedPreferences("elfspeak_setting", Context.MODE_PRIVATE);
    }

    public float getPitch() {
        return this.preferences.getFloat(this.pitchKey, 1.0f);
    }

    public void setSpeed(float speed) {
        this.preferences.edit().putFloat(this.speedKey, speed).commit();
    }

    public float getSpeed() {
        return this.preferences.getFloat(this.speedKey, 1.0f);
    }
}
