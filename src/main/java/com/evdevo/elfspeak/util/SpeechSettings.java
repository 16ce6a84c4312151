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

    public void setPitch(float f) {
        this.preferences.edit().putFloat(this.pitchKey, f).commit();
    }

    public void initPreferences(Context mContext) {
        this.preferences = mContext.getSharedPreferences("elfspeak_setting", 0);
    }

    public float getPitch() {
        return this.preferences.getFloat(this.pitchKey, 1.0f);
    }

    public void setSpeed(float f) {
        this.preferences.edit().putFloat(this.speedKey, f).commit();
    }

    public float getSpeed() {
        return this.preferences.getFloat(this.speedKey, 1.0f);
    }
}
