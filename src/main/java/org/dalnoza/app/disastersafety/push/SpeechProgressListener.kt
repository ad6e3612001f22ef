/*
 * Reports utterance progress back to SpeechManager. Start marks it speaking, and completion or
 * error clears that flag and, on API 23 and later, restores the ringer mode and volume saved
 * before speaking.
 */
package org.dalnoza.app.disastersafety.push

import android.os.Build
import android.speech.tts.UtteranceProgressListener

class SpeechProgressListener: UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        SpeechManager.setSpeaking( true )
    }

    override fun onDone(utteranceId: String?) {
        SpeechManager.setSpeaking( false )
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            SpeechManager.restoreAudioSettings()
    }

    override fun onError(utteranceId: String?) {
        SpeechManager.setSpeaking( false )
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            SpeechManager.restoreAudioSettings()
    }

}
