package jp.co.velralio.advop.addressbook.com;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Panel buzzer. Kind 0 sounds an accepted touch; kind 1 a refused action or an error dialog.
 */
public class Buzzer {

    private static final int TONE_DURATION_MS = 100;

    private static ToneGenerator sToneGenerator;

    public static synchronized void play(int kind) {
        if (sToneGenerator == null) {
            sToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        }
        sToneGenerator.startTone(kind == 0 ? ToneGenerator.TONE_PROP_BEEP : ToneGenerator.TONE_PROP_NACK,
                TONE_DURATION_MS);
    }
}
