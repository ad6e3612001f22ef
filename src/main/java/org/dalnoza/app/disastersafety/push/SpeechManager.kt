/*
 * Speaks alert text in Korean through one shared TextToSpeech engine. On API 23 and later it
 * briefly raises the ringer mode and music volume so speech is heard in silent or vibrate mode.
 * initialize must run first: the engine's init callback checks Korean support, sets ready and
 * installs SpeechProgressListener, and speak does nothing until ready is true. That listener sets
 * the speaking flag and calls back to restore audio. Together with stopSpeaking and shutdown, it
 * returns the saved ringer mode and volume once speech ends.
 */
package org.dalnoza.app.disastersafety.push

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.util.Log
import org.dalnoza.app.disastersafety.main.GlobalRef
import prefs.AppPrefs
import java.util.Locale
import java.util.UUID

object SpeechManager {
    private val TAG = SpeechManager::class.simpleName

    private val audioManager: AudioManager = GlobalRef.getAudioManager()

    private var tts: TextToSpeech? = null

    /**
     * ready gates speak, while supported only reports Korean availability to the listener.
     */
    private var ready = false
    private var supported = false

    /**
     * Ringer mode and music volume captured before raising, which rollbackAudioManager writes
     * back.
     */
    private var savedVolume: Int? = null
    private var savedRingerMode: Int? = null
    /**
     * audioAdjusted marks that saved values must be restored, and speaking is true between the
     * listener's onStart and its onDone or onError.
     */
    private var audioAdjusted = false
    private var speaking = false

    fun restoreAudioSettings() {
        rollbackAudioManager()
    }

    fun setSpeaking(isSpeaking: Boolean) {
        speaking = isSpeaking
    }

    interface TtsSupportListener {
        fun onSupportChecked(supported: Boolean)
    }

    private fun onLanguageChecked(
        validNumbers: Set<Int>,
        listener: TtsSupportListener,
        result: Int?
    ) {
        supported = result == TextToSpeech.LANG_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
        if ( result in validNumbers )
            ready = true
        Log.d( TAG, "Result: $result" )
        Log.d( TAG, "isSupported: $supported" )
        listener.onSupportChecked( supported )
    }

    fun initialize(context: Context, listener: TtsSupportListener) {
        Log.d(TAG, "initialize")

        val validNumbers = setOf(
            TextToSpeech.LANG_AVAILABLE,
            TextToSpeech.LANG_COUNTRY_AVAILABLE,
            TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
        )

        // The init callback updates this value, and it stays ERROR if the engine fails to start,
        // which leaves ready and supported false.
        var result = TextToSpeech.ERROR

        tts = TextToSpeech(context.applicationContext) {
            if ( it == TextToSpeech.SUCCESS ) {
                // Korean availability is queried only after a successful init.
                result = tts!!.isLanguageAvailable(Locale.KOREAN)
                setProgressListener()
            }

            onLanguageChecked( validNumbers, listener, result )
        }

    }

    fun rollbackAudioManager() {
        // Without a prior adjustment, restoring would overwrite settings the user changed since
        // the last save.
        if ( !audioAdjusted )
            return

        Log.d(TAG, "rollbackAudioManager: ")

        savedRingerMode?.let {
            Log.d(TAG,"ringerMode: ${audioManager.ringerMode} -> $it ")
            audioManager.ringerMode = it
        }
        savedVolume?.let {
            Log.d(TAG, "volume: ${audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)} -> $it ")
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, it, 0)
        }

        audioAdjusted = false
    }

    fun saveAndAdjustAudio() {
        // A message arriving mid-speech, or before the first one starts, keeps the values saved
        // before the first one, so restore returns to the user's settings and not to the raised ones.
        if ( speaking || audioAdjusted )     return

        savedRingerMode = audioManager.ringerMode
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        // Audio changes only when the saved mode is silent or vibrate and the matching preference
        // is on. In normal mode nothing is raised, even at low volume.
        when ( savedRingerMode ) {
            AudioManager.RINGER_MODE_SILENT -> {
                if ( AppPrefs.isWhileMuteTtsEnabled( GlobalRef.getAppContext() ) )
                    audioAdjusted = true
            }
            AudioManager.RINGER_MODE_VIBRATE -> {
                if ( AppPrefs.isVibTtsEnabled( GlobalRef.getAppContext() ) )
                    audioAdjusted = true
            }
        }

        if ( audioAdjusted ) {
            if ( savedRingerMode != AudioManager.RINGER_MODE_NORMAL)
                audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
            // Example: a saved volume of 3 is raised to 6, and a saved 9 is left alone. Rollback
            // writes the saved value back either way.
            if ( savedVolume!! < 6 ) {
                audioAdjusted = true
                audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, 6, 0 )
            }
        }
    }

    fun setProgressListener() {
        tts?.setOnUtteranceProgressListener(SpeechProgressListener())
    }

    fun shutdown() {
        Log.d(TAG, "shutdown: ")
        tts?.stop()
        tts?.shutdown()
        // A stopped utterance reports no end, so its raised ringer and volume are restored here.
        speaking = false
        rollbackAudioManager()
        tts = null
        ready = false
    }

    fun speak(text: String) {

        if ( ready ) {
            tts?.setLanguage(Locale.KOREAN)
            // Below API 23 the older speak overload is used and audio is never adjusted, which
            // matches the listener restoring only on API 23 and later.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                saveAndAdjustAudio()
                tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, UUID.randomUUID().toString())
            } else
                tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null)

            Log.d( TAG, "speak: $text" )
        }
    }


    fun stopSpeaking() {
        // Before onStart fires, speaking is false, so this call does nothing.
        if ( speaking ) {
            Log.d( TAG, "stopSpeaking: ")
            tts?.stop()
            speaking = false
            rollbackAudioManager()
        }
    }
}
