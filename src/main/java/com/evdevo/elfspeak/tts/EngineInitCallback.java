/*
 * Reports a speech engine start as either an error message or a string describing the engines.
 */
package com.evdevo.elfspeak.tts;

public interface EngineInitCallback {
    void doErrorCallback(String msg);

    void doSuccessCallback(String engines);
}
