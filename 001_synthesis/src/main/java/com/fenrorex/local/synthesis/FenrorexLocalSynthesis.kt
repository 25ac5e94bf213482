/*
 * Implements ISynthesis by sending each request to the engine that FenrorexTTSHelper holds for the
 * request's language, and passes that engine's events back to whichever callbacks were last
 * registered here. The engines receive this instance's two private forwarding objects, so
 * registering a new callback later also reaches engines that already hold those objects. Stop and
 * destroy go out to every engine in the helper's map.
 */
package com.fenrorex.local.synthesis

import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi

import com.fenrorex.logger.Logger
import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData

/**
 * Facade over the per-language engines held by FenrorexTTSHelper; it keeps no engine of its own and
 * never reads the context.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class FenrorexLocalSynthesis(context: Context) : ISynthesis {

    private var iCallback : ISynthesisCallback? = null
    private var aCallback : ITTSAudioCallback? = null

    /**
     * This setter only allows call chaining; the argument is ignored.
     */
    override fun autoCleanPlay(clean: Boolean): ISynthesis {
        return this
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        return this
    }

    override fun callback(callback: ISynthesisCallback): ISynthesis {
        iCallback = callback
        return this
    }

    override fun destroy() {
        // Nothing happens while the helper is initializing, because the map comes back null then.
        FenrorexTTSHelper.getSynthesis()?.takeIf {
            it.isNotEmpty()
        }?.forEach {
            it.value.destroy()
        }
    }

    override fun putSynthesis(data: SynthesisData): Boolean {
        // This is null when the language has no configured engine or the helper is initializing;
        // the call then does nothing but still returns true.
        val synthesis = FenrorexTTSHelper.getSynthesis(data.language.id)
        // Engines get the forwarding objects rather than the caller's callbacks, so each event
        // first passes through this instance.
        synthesis?.iCallback = callback
        synthesis?.aCallback = audioCallback
        synthesis?.synthesis(TTSRequest(data.sessionId, data.text, data.playSpeed))
        return true
    }

    override fun startSynthesis(data: SynthesisData): Boolean {
        // This stops every engine, not only the one for this language, before queuing the new
        // request.
        stopSynthesis()
        putSynthesis(data)
        return true
    }

    override fun stopSynthesis() {
        FenrorexTTSHelper.getSynthesis()?.takeIf {
            it.isNotEmpty()
        }?.forEach {
            it.value.stopSynthesis()
        }
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        aCallback = callback
        return this
    }

    /**
     * Forwards each event to the current iCallback, which may be null, and logs errors, starts and
     * finishes.
     */
    private val callback = object : ISynthesisCallback {
        override fun onError(session: Int, code: Int) {
            iCallback?.onError(session, code)
            Logger.w("synthesis session: ${session} error : ${code}")
        }

        override fun onFinished() {
            iCallback?.onFinished()
            Logger.i("synthesis finished")
        }

        override fun onMP3Audio(audio: ByteArray) {
            iCallback?.onMP3Audio(audio)
        }

        override fun onPCMAudio(audio: ByteArray) {
            iCallback?.onPCMAudio(audio)
        }

        override fun onPaused() {
            iCallback?.onPaused()
        }

        override fun onResumed() {
            iCallback?.onResumed()
        }

        override fun onStarted(session: Int) {
            iCallback?.onStarted(session)
            Logger.i("synthesis start: ${session}")
        }
    }

    private val audioCallback = object : ITTSAudioCallback {
        override fun onTTSAudio(session:Int, audioType: Int, audioPath: String) {
            aCallback?.onTTSAudio(session,audioType, audioPath)
        }
    }
}
