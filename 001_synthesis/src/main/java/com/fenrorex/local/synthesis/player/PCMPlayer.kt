/*
 * Plays 16-bit mono PCM at the constructor's sample rate on a background PlayThread. startPlay
 * must come first: it replaces any old thread, and writeAudio only queues chunks on the current
 * thread, logging a warning when there is none. The thread takes chunks from its queue, writes
 * each to an AudioTrack and reports start and finish for each chunk through the registered
 * callback. stopPlay and cleanPlay drop queued chunks and stop the track but leave the thread
 * running, while destroy ends it.
 */
package com.fenrorex.local.synthesis.player

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

import com.fenrorex.logger.Logger
import com.fenrorex.universal.echo.AECHelper
import com.fenrorex.universal.player.AudioData
import com.fenrorex.universal.player.IPlayer
import com.fenrorex.universal.player.IPlayerCallback

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 专用于PCM 播放
 */
class PCMPlayer(sample: Int) : IPlayer {

    val PLAYER_PCM_FORMAT: Int = AudioFormat.ENCODING_PCM_16BIT
    val PLAYER_PCM_CHANNEL: Int = AudioFormat.CHANNEL_CONFIGURATION_MONO
    val PLAYER_PCM_SAMPLE_RATE: Int = sample

    private var callback: IPlayerCallback? = null
    /**
     * Session id the current track was built with; it is -1 until the first build, and the play
     * loop compares it with AECHelper.mSessionId.
     */
    private var mAudioSessionId = -1
    private var playThread: PlayThread? = null

    override fun startPlay() {
        // The old loop is stopped and its track freed before a fresh thread with an empty queue
        // starts.
        playThread?.release()
        playThread = PlayThread()
        playThread!!.start()
    }

    override fun writeAudio(data: AudioData) {
        playThread?.let {
            it.putAudio(data)
        } ?: kotlin.run {
            Logger.w("pcm play, write audio failure, player no init.")
        }
    }

    /**
     * Only stops output; the thread keeps running, so later writeAudio calls play again without
     * another startPlay.
     */
    override fun stopPlay() {
        playThread?.clean()
    }

    fun cleanPlay() {
        playThread?.clean()
    }

    override fun destroy() {
        playThread?.release()
        playThread = null
    }

    override fun callback(callback: IPlayerCallback) {
        this.callback = callback
    }

    private inner class PlayThread : Thread() {

        /**
         * Written from the caller's thread in release and read by the loop, hence volatile.
         */
        @Volatile
        private var isRunning = true
        /**
         * Used only to pair the loop's timed wait with the notify in putAudio and release; the
         * queue needs no lock.
         */
        private val lock = Object()
        private val audioQueue = ConcurrentLinkedQueue<AudioData>()
        private var audioTrack: AudioTrack? = null

        override fun run() {
            super.run()
            initAudioTrack()
            while (isRunning) {
                //session 改变，重新初始化
                if (AECHelper.allowAEC && mAudioSessionId != AECHelper.mSessionId) {
                    audioTrack?.release()
                    initAudioTrack()
                }
                val audio = getAudio()
                if (audio == null) {
                    // Waits up to one second or until notified, so the loop checks isRunning and
                    // the queue at least that often.
                    delayWait()
                    continue
                }
                val size = audio.audio.size
                // Empty chunks are skipped without any callback.
                if (1 > size || Integer.MAX_VALUE < size) {
                    continue
                }
                val state = audioTrack?.state
                // state reports setup, not playback, so an initialized track passes this check on
                // every chunk: play() restarts a track that clean stopped, and onPlayerStarted
                // fires before each write.
                if (state == AudioTrack.STATE_NO_STATIC_DATA || state == AudioTrack.STATE_INITIALIZED) {
                    audioTrack?.play()
                    callback?.onPlayerStarted(audio.session)
                }
                // In stream mode write blocks until the chunk is handed to the track, so
                // onPlayerFinished marks that handoff, not the end of audible output.
                audioTrack?.write(audio.audio, 0, audio.audio.size)
                callback?.onPlayerFinished(audio.session)
            }
            // A track built after release ran belongs to no one else, so it is freed here.
            audioTrack?.release()
        }

        private fun initAudioTrack() {
            val channel = PLAYER_PCM_CHANNEL
            val sampleRate = PLAYER_PCM_SAMPLE_RATE
            val format = PLAYER_PCM_FORMAT
            val bufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, format)
            // With a valid AEC session, the voice-call stream is used on that session. Otherwise
            // the music stream is used with its own session. The id is stored either way, so the
            // loop rebuilds the track only when it changes.
            mAudioSessionId = AECHelper.mSessionId
            audioTrack = if (AECHelper.isSupportAEC() && AECHelper.mSessionId != -1) {
                AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, channel, format,
                        bufferSize, AudioTrack.MODE_STREAM, AECHelper.mSessionId)
            } else {
                AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel, format,
                        bufferSize, AudioTrack.MODE_STREAM)
            }
            when (audioTrack!!.state) {
                AudioTrack.STATE_INITIALIZED -> {
                    audioTrack!!.play()
                }
            }
        }

        private fun delayWait() {
            synchronized(lock) {
                try {
                    lock.wait(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }

        private fun getAudio(): AudioData? {
            val audioQueueSize = audioQueue.size
            return if (1 > audioQueueSize || Integer.MAX_VALUE < audioQueueSize) {
                null
            } else audioQueue.poll()
        }

        /**
         * Chunks that arrive after release are dropped; the notify wakes a loop waiting in
         * delayWait.
         */
        fun putAudio(audio: AudioData) {
            if (isRunning) {
                audioQueue.add(audio)
                synchronized(lock) { lock.notify() }
            }
        }

        /**
         * Drops all pending chunks and stops the track if it is playing; a chunk already inside
         * write is not affected by clearing the queue, and errors are only printed.
         */
        fun clean() {
            try {
                audioQueue.clear()
                if (audioTrack != null && audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack?.stop()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun release() {
            // The flag is cleared first so that the woken loop exits instead of waiting again.
            isRunning = false
            try {
                clean()
                synchronized(lock) { lock.notify() }
                audioTrack?.release()
                audioTrack = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
