package com.fenrotec.common;

import android.content.Context;
import android.media.AudioManager;

/**
 * Puts the phone's audio in communication mode on the loudspeaker once, at start, so live audio
 * and talk-back play like a call.
 */
public class PerchAudioManager {

    private static PerchAudioManager instance;

    private PerchAudioManager(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
    }

    public static synchronized PerchAudioManager create(Context context) {
        if (instance == null) {
            instance = new PerchAudioManager(context.getApplicationContext());
        }
        return instance;
    }
}
