// Stand-in for the Noise FFT library: real-input FFT of a fixed size, handed on to JTransforms.
package com.paramsen.noise

import org.jtransforms.fft.FloatFFT_1D

class Noise private constructor(private val size: Int) {
    private val fft by lazy { FloatFFT_1D(size.toLong()) }

    /**
     * FFT of [src] (its first size samples) into [dst] as interleaved real and imaginary parts of
     * bins 0 to size/2 (size + 2 floats); returns [dst].
     */
    fun fft(src: FloatArray, dst: FloatArray): FloatArray {
        val work = FloatArray(2 * size)
        src.copyInto(work, 0, 0, minOf(size, src.size))
        fft.realForwardFull(work)
        work.copyInto(dst, 0, 0, minOf(dst.size, 2 * (size / 2 + 1)))
        return dst
    }

    companion object {
        @JvmStatic
        fun real(size: Int) = Noise(size)
    }
}
