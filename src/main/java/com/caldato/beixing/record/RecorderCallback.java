/*
 * Callback that receives each recorded buffer of wave samples as floats.
 */
package com.caldato.beixing.record;

public interface RecorderCallback {
    void onRecord(float[] waveBuffer);
}
