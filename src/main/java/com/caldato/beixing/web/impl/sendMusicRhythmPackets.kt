/*
 * Maps one colour and volume onto each device's own hue, saturation and brightness ranges. Each
 * value is truncated to an integer before the packet is sent. For example, a hue of 180 with
 * hRange [0, 100] gives 50.
 */
package com.caldato.beixing.web.impl

import java.net.DatagramSocket

suspend fun AppAPi.sendMusicRhythmPackets(
    devices: List<AppAPi.MusicDevice>, hsb: FloatArray, volume: Double,
    udpSocket: DatagramSocket, hexSeq: String
) {
    for (device in devices) {
        val newHsb = IntArray(3)
        val h = hsb[0] / 360f * (device.hRange[1] - device.hRange[0]) + device.hRange[0]
        val s = hsb[1] * (device.sRange[1] - device.sRange[0]) + device.sRange[0]
        val b = volume * (device.bRange[1] - device.bRange[0]) + device.bRange[0]
        newHsb[0] = h.toInt()
        newHsb[1] = s.toInt()
        newHsb[2] = b.toInt()
        sendMusicRhythmPacket(udpSocket, device, hexSeq, newHsb)
    }
}
