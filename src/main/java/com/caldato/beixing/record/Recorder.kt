/*
 * Streams microphone audio as float PCM at 44100 Hz to an optional callback on a background
 * thread, with at most one capture held at a time. start takes the lock, stops any earlier
 * capture, builds a new AudioRecord and passes it, with a fresh run flag, to a RecordingRunnable
 * thread. stop clears that flag and drops both references, so the thread's loop ends at its next
 * check. The lock guards mRecord and mRun, and because it is reentrant, start can call stop while
 * holding it.
 */
package com.caldato.beixing.record

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import com.paramsen.noise.Noise
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object Recorder {
    private const val TAG = "Recorder"
    const val SAMPLE_RATE_IN_HZ = 44100
    private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_DEFAULT
    private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_FLOAT
    /**
     * Used both as the AudioRecord buffer size and as the float count of each read, so every array
     * handed to the callback has this length.
     */
    private val BufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT)
    val noise = Noise.real(BufferSize)
    private val mLock = ReentrantLock()
    private var mRecord: AudioRecord? = null
    /**
     * Each capture gets its own flag, so clearing it ends only the thread that received it.
     */
    private var mRun: AtomicBoolean? = null

    private class RecordingRunnable(
        private val record: AudioRecord,
        private val run: AtomicBoolean,
        private val callback: RecorderCallback?
    ) : Runnable {
        override fun run() {
            try {
                val buffer = FloatArray(BufferSize)
                record.startRecording()
                while (run.get()) {
                    val ret = record.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                    if (ret > 0) {
                        // The buffer is copied because the next read refills it. If a read returns
                        // fewer than buffer.size values, the tail of the copy still holds samples
                        // from an earlier read.
                        callback?.onRecord(buffer.copyOf())
                    } else {
                        Log.w(TAG, "recording: read: $ret")
                        // A zero or negative result ends the loop, and the record is still
                        // released below.
                        break
                    }
                }
                record.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun start(callback: RecorderCallback? = null) {
        mLock.withLock {
            // This ends any running capture first, so a second start replaces the first one
            // instead of running beside it.
            stop()
            mRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE_IN_HZ,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                BufferSize
            ).also {
                mRun = AtomicBoolean(true)
                Thread(RecordingRunnable(it, mRun!!, callback)).start()
            }
        }
    }

    fun stop() {
        mLock.withLock {
            mRecord?.let {
                it.release()
                mRun?.set(false)
            }
            mRun = null
            mRecord = null
        }
    }
}
