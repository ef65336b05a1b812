/*
 * Synthesizes short game sound effects as 16-bit mono PCM at 22050 Hz and plays them off the
 * caller's thread. tocar checks activo, then hands the work to a single worker thread. That thread
 * takes the buffer from the cache, or builds it with generar, plays it through a static
 * AudioTrack, waits for it to finish and releases it. Each buffer is built once per Tipo, either
 * by golpe (smoothed noise plus tones with a fast decay) or by tonos (a sequence of notes).
 */
package com.pelrizo.reydereyes

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Efectos de sonido sintetizados en tiempo real (sin archivos de audio).
 * Cada efecto se genera como un array de PCM y se reproduce con AudioTrack.
 */
object Sonido {
    enum class Tipo { MOVER, CAPTURAR, JAQUE, GANAR, PERDER, ACIERTO }

    var activo = true

    private const val RATE = 22050
    /**
     * With one thread, each sound waits for the previous one to finish, because of the sleep. The
     * HashMap cache is only ever touched from this thread.
     */
    private val hilo = Executors.newSingleThreadExecutor()
    private val cache = HashMap<Tipo, ShortArray>()

    fun tocar(t: Tipo) {
        if (!activo) return
        hilo.execute {
            try {
                val pcm = cache.getOrPut(t) { generar(t) }
                // The buffer size is samples times 2 because each 16-bit sample takes two bytes.
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(pcm.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                // In static mode the whole clip must be written before play is called.
                track.write(pcm, 0, pcm.size)
                track.play()
                // Waits for the clip length plus a 50 ms margin before releasing it. For MOVER,
                // 1984 samples give 1984*1000/22050 = 89 ms, so the wait is 139 ms.
                Thread.sleep(pcm.size * 1000L / RATE + 50)
                track.release()
            } catch (e: Exception) {
                // Sin audio: silencioso
            }
        }
    }

    // ---------- Generación ----------

    private fun generar(t: Tipo): ShortArray = when (t) {
        Tipo.MOVER -> golpe(0.09f, 0.55f, 900f)
        Tipo.CAPTURAR -> golpe(0.14f, 0.85f, 650f)
        Tipo.JAQUE -> tonos(listOf(880f to 0.09f, 1175f to 0.14f), vol = 0.35f)
        Tipo.GANAR -> tonos(
            listOf(523f to 0.12f, 659f to 0.12f, 784f to 0.12f, 1047f to 0.35f),
            vol = 0.4f
        )
        Tipo.PERDER -> tonos(listOf(392f to 0.18f, 330f to 0.18f, 262f to 0.40f), vol = 0.35f)
        Tipo.ACIERTO -> tonos(listOf(784f to 0.08f, 1047f to 0.16f), vol = 0.3f)
    }

    /** Sonido de impacto: ruido con caída rápida */
    private fun golpe(dur: Float, vol: Float, freq: Float): ShortArray {
        val n = (RATE * dur).toInt()
        // The fixed seed makes the noise identical each time a buffer is generated.
        val rnd = Random(7)
        val out = ShortArray(n)
        var nz = 0f
        for (i in 0 until n) {
            val t = i / RATE.toFloat()
            // With exp(-55t), the envelope is down to about 0.007 at 0.09 s, so the clip ends near
            // silence.
            val env = exp((-t * 55f).toDouble()).toFloat()
            // Ruido suavizado + tono bajo
            nz = nz * 0.6f + (rnd.nextFloat() * 2f - 1f) * 0.4f
            val tono = sin(2.0 * PI * freq * t).toFloat() * 0.5f +
                    sin(2.0 * PI * freq * 2.7f * t).toFloat() * 0.2f
            val s = (nz * 0.6f + tono) * env * vol
            // Clamping before scaling keeps the conversion to Short from wrapping around.
            out[i] = (s.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
        }
        return out
    }

    /** Secuencia de tonos suaves (arpegio o tono solo) */
    private fun tonos(notas: List<Pair<Float, Float>>, vol: Float): ShortArray {
        // This uses the same truncation as the per-note count, so idx fills out exactly.
        val total = notas.sumOf { (RATE * it.second).toInt() }
        val out = ShortArray(total)
        var idx = 0
        for ((freq, dur) in notas) {
            val n = (RATE * dur).toInt()
            for (i in 0 until n) {
                val t = i / RATE.toFloat()
                // A linear 5 ms attack, about 110 samples, avoids a click at each note onset.
                val ataque = min(1f, i / (RATE * 0.005f))
                // t restarts at zero for each note, so every note gets its own exp(-4t) decay.
                val env = ataque * exp((-t * 4f).toDouble()).toFloat()
                val tono = sin(2.0 * PI * freq * t).toFloat() * 0.7f +
                        sin(2.0 * PI * freq * 2.0 * t).toFloat() * 0.15f
                val s = tono * env * vol
                out[idx++] = (s.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
            }
        }
        return out
    }
}
