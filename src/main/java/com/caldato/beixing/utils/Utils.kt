package com.caldato.beixing.utils

import android.graphics.Color
import com.caldato.beixing.record.Recorder
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Turns audio blocks into the values used to drive light colours. calcFrequency finds the
 * strongest bin and maps it to a frequency in Hz, calcVolume maps the mean absolute amplitude to
 * the range 0 to 1, and getMusicRhythmColorForFrequency blends linearly along a six-colour scale
 * from red to magenta.
 */
object Utils {
    private val MusicRhythmColors = intArrayOf(
        Color.RED,
        Color.YELLOW,
        Color.GREEN,
        Color.CYAN,
        Color.BLUE,
        Color.MAGENTA,
    )

    /**
     * Linear step from s toward d by fraction p, rounded. For example, ave(0, 255, 0.5) gives 128.
     */
    private fun ave(s: Int, d: Int, p: Float): Int {
        return s + (p * (d - s)).roundToInt()
    }

    fun getMusicRhythmColorForFrequency(freq: Float, maxFreq: Float): Int {
        if (freq < 0) {
            return MusicRhythmColors.first()
        } else if (freq >= maxFreq) {
            return MusicRhythmColors.last()
        } else {
            // For example, freq equal to half of maxFreq gives f = 2.5, so i = 2 (green), c2 =
            // cyan and r = 0.5. The blue channel is then 128.
            val f = (MusicRhythmColors.size - 1) * (freq / maxFreq)
            val i = f.toInt()
            val c1 = MusicRhythmColors[i]
            val c2 = MusicRhythmColors[i + 1]
            val a1 = Color.alpha(c1)
            val a2 = Color.alpha(c2)
            val r = f - i
            return Color.argb(
                ave(a1, a2, r),
                ave(Color.red(c1), Color.red(c2), r),
                ave(Color.green(c1), Color.green(c2), r),
                ave(Color.blue(c1), Color.blue(c2), r),
            )
        }
    }

    fun calcFrequency(fft: FloatArray): Float {
        var maxIndex = -1
        // Float.MIN_VALUE is the smallest positive float, so if no bin is above it, maxIndex stays
        // -1 and the result is negative. getMusicRhythmColorForFrequency maps a negative value to
        // the first colour.
        var maxValue = Float.MIN_VALUE
        for (i in fft.indices) {
            if (fft[i] > maxValue) {
                maxIndex = i
                maxValue = fft[i]
            }
        }
        // For example, with 4096 bins and a peak at index 100, the result is 100 * 44100 / 4096 /
        // 2, which is about 538.3.
        return (maxIndex.toFloat() * Recorder.SAMPLE_RATE_IN_HZ / fft.size) / 2
    }

    fun calcVolume(data: FloatArray): Double {
        var sum = 0.0
        for (i in data) {
            sum += abs(i.toDouble())
        }
        // For example, a mean of 0.1 gives 10 * log10(1.1), which is about 0.41. Any mean above
        // about 0.26 is capped at 1.0. For empty data the mean is NaN.
        return min(log10(1 + sum / data.size) * 10, 1.0)
    }
}
