/*
 * Plays mono float PCM chunks through an AudioTrack driven by a background thread. writeAudio
 * queues AudioData on the inner PlayThread. That thread polls the queue, idles when it is empty,
 * writes each chunk blocking and reports start and finish per chunk. startPlay must run first,
 * because with no thread a write is only logged and dropped. While echo cancellation is allowed,
 * the track is rebuilt whenever its session id changes.
 */
package com.fenrorex.local.synthesis.player

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import androidx.annotation.RequiresApi
import com.fenrorex.logger.Logger
import com.fenrorex.universal.echo.AECHelper
import com.fenrorex.universal.player.IPlayerCallback
import java.util.concurrent.ConcurrentLinkedQueue

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class FloatPlayer(sample: Int) : IPlayer {

    private var callback: IPlayerCallback? = null

    private val PLAYER_PCM_FORMAT = AudioFormat.ENCODING_PCM_FLOAT
    // 单声道
    private val PLAYER_PCM_CHANNEL = AudioFormat.CHANNEL_CONFIGURATION_MONO
    private val PLAYER_PCM_SAMPLE_RATE = sample

    private var playThread: PlayThread? = null
    /**
     * This is the session id the current track was built with, or -1 before any build; run
     * compares it with the echo-cancellation id on each loop.
     */
    private var mAudioSessionId = -1

    override fun startPlay() {
        // Any earlier thread is told to stop and its track is released before a fresh thread
        // starts.
        playThread?.release()
        playThread = PlayThread()
        playThread?.start()
    }

    override fun writeAudio(data: AudioData) {
        playThread?.putAudio(data) ?: Logger.w("pcm play, write audio failure, player no init.")
    }

    /**
     * This does the same as cleanPlay: it drops queued chunks and stops the track, but the thread
     * keeps running. The next chunk restarts playback because run calls play while the track is
     * initialized.
     */
    override fun stopPlay() {
        playThread?.clean()
    }

    override fun cleanPlay() {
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
         * release writes this on the caller's thread and run's loop reads it, hence volatile.
         */
        @Volatile
        private var isRunning = true
        private val lock = Object()
        private val audioQueue = ConcurrentLinkedQueue<AudioData>()
        private var audioTrack: AudioTrack? = null

        override fun run() {
            super.run()
            initAudioTrack()
            while (isRunning) {
                if (AECHelper.allowAEC && mAudioSessionId != AECHelper.mSessionId) {
                    audioTrack?.release()
                    initAudioTrack()
                }
                // 没有数据的话就等待
                val data = getAudio()
                if (data == null) {
                    delayWait()
                    continue
                }
                // 判断是否正常的数据
                val length = data.audio.size
                // Chunks with no samples are skipped and trigger no callbacks.
                if (1 > length || Int.MAX_VALUE < length) continue
                // A normal track passes this check on every chunk, so onPlayerStarted fires once
                // per chunk, not once per session.
                if (audioTrack?.state == AudioTrack.STATE_NO_STATIC_DATA ||
                        audioTrack?.state == AudioTrack.STATE_INITIALIZED) {
                    audioTrack?.play()
                    callback?.onPlayerStarted(data.session)
                }
                // WRITE_BLOCKING returns once all samples are in the track's buffer, so
                // onPlayerFinished marks the chunk as handed over, not necessarily heard.
                audioTrack?.write(data.audio, 0, data.audio.size, AudioTrack.WRITE_BLOCKING)
                callback?.onPlayerFinished(data.session)
            }
            // A track built after release ran belongs to no one else, so it is freed here.
            audioTrack?.release()
        }

        private fun initAudioTrack() {
            // This is the minimum buffer size for mono float at the given rate, and the track uses
            // it unchanged as its buffer.
            val bufferSize = AudioTrack.getMinBufferSize(PLAYER_PCM_SAMPLE_RATE,
                    PLAYER_PCM_CHANNEL, PLAYER_PCM_FORMAT)
            // Attaches to the AEC session on the voice-call stream only when a session id exists;
            // otherwise plain music stream. The id is stored either way, so the loop rebuilds the
            // track only when it changes.
            mAudioSessionId = AECHelper.mSessionId
            audioTrack = if (AECHelper.isSupportAEC()) {
                if (AECHelper.mSessionId != -1) {
                    AudioTrack(AudioManager.STREAM_VOICE_CALL, PLAYER_PCM_SAMPLE_RATE,
                            PLAYER_PCM_CHANNEL, PLAYER_PCM_FORMAT, bufferSize,
                            AudioTrack.MODE_STREAM, AECHelper.mSessionId)
                } else {
                    AudioTrack(AudioManager.STREAM_MUSIC, PLAYER_PCM_SAMPLE_RATE,
                            PLAYER_PCM_CHANNEL, PLAYER_PCM_FORMAT, bufferSize,
                            AudioTrack.MODE_STREAM)
                }
            } else {
                AudioTrack(AudioManager.STREAM_MUSIC, PLAYER_PCM_SAMPLE_RATE, PLAYER_PCM_CHANNEL,
                        PLAYER_PCM_FORMAT, bufferSize, AudioTrack.MODE_STREAM)
            }
            when (audioTrack?.state) {
                AudioTrack.STATE_INITIALIZED -> audioTrack?.play()
            }
        }

        private fun delayWait() {
            synchronized(lock) {
                try {
                    // Sleeps at most one second; putAudio's notify wakes it early so a new chunk
                    // is picked up at once.
                    lock.wait(1000L)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * 获取一个Audio数据的
         */
        private fun getAudio(): AudioData? {
            // An empty queue gives null; run then waits once before retrying.
            return if (audioQueue.size < 1 || audioQueue.size > Int.MAX_VALUE) {
                null
            } else {
                audioQueue.poll()
            }
        }

        /**
         * 放置一个Audio
         */
        fun putAudio(audio: AudioData) {
            // After release, chunks are dropped without any log.
            if (isRunning) {
                audioQueue.add(audio)
                synchronized(lock) { lock.notify() }
            }
        }

        fun clean() {
            try {
                audioQueue.clear()
                audioTrack?.let {
                    if (it.playState == AudioTrack.PLAYSTATE_PLAYING) {
                        it.stop()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun release() {
            // This is cleared before the notify so that the woken loop sees it and exits.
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
