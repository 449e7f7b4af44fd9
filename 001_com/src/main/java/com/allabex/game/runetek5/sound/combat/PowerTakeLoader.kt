package com.allabex.game.runetek5.sound.combat

import com.allabex.game.runetek5.sound.Resampler
import com.allabex.game.runetek5.sound.footsteps.WavReader
import java.io.File
import kotlin.jvm.JvmField

/**
 * Reads the numbered WAV takes of one set and turns each into a sink buffer, resampled to the
 * engine's output rate. Takes come from the [OVERRIDE] folder when it holds the set, else from
 * the jar.
 */
class PowerTakeLoader(
    /** The engine's live output rate; every take is resampled to it once, here. */
    private val rate: () -> Int,
    /** Turns float samples, their rate and the loop flag into a sink buffer. */
    private val make: (FloatArray, Int, Boolean) -> Any
) {
    /** [skipSeconds] drops that much from the head of every take that loads. */
    fun load(folder: String, set: String, loop: Boolean, skipSeconds: Double = 0.0): PowerTakes {
        // Read once per load, so every take in the set shares one output rate even if the engine
        // rate changes later.
        val rate = rate()
        val names = ArrayList<String>()
        val buffers = ArrayList<Any>()
        for ((name, bytes) in files(folder, set)) {
            val pcm = WavReader.read(bytes)
            if (pcm == null) {
                System.err.println("[PowerAudio] $folder/$name.wav is not 16-bit PCM, skipped")
                continue
            }
            // Takes already at the output rate are used as is, without a resampler.
            val audio = if (pcm.sampleRate == rate) pcm.samples
                else Resampler(pcm.sampleRate, rate).resample(pcm.samples)
            // Skipping after resample keeps this in output frames.
            val drop = (skipSeconds * rate).toInt().coerceIn(0, (audio.size - 1).coerceAtLeast(0))
            // Samples are scaled by 1/32768, so a full-scale 16-bit value of -32768 becomes -1.0.
            buffers.add(make(FloatArray(audio.size - drop) { audio[it + drop] / 32768f }, rate, loop))
            // A name is added only after its buffer, so skipped files leave no gap between the two
            // lists.
            names.add(name)
        }
        return PowerTakes(set, names, buffers)
    }

    private fun files(folder: String, set: String): List<Pair<String, ByteArray>> {
        val override = OVERRIDE
        if (!override.isNullOrBlank()) {
            val dir = File(override, set)
            // The names are sorted so takes come in name order and MAX_FILES keeps the first
            // eight, since listFiles has no set order.
            if (dir.isDirectory) return dir.listFiles { f -> f.isFile && f.name.endsWith(".wav", true) }
                .orEmpty()
                .sortedBy { it.name }
                .take(MAX_FILES)
                .map { it.nameWithoutExtension to it.readBytes() }
        }
        return buildList {
            for (number in 1..MAX_FILES) {
                val name = "%02d".format(number)
                // Takes are numbered 01, 02, ...; the first missing number ends the set.
                val bytes = PowerTakeLoader::class.java.getResourceAsStream("$folder/$name.wav")?.use { it.readBytes() }
                    ?: break
                add(name to bytes)
            }
        }
    }

    companion object {
        /** Most takes read from one set. */
        private const val MAX_FILES = 8

        @JvmField
        val OVERRIDE: String? = System.getProperty("obnoria.poweraudio.sounds")

        /** The powers table, from the [OVERRIDE] folder if it has one, else from the jar; null if neither. */
        fun readTable(): String? {
            // The return inside the lambda leaves readTable itself, so an override file wins over
            // the jar copy.
            OVERRIDE?.takeIf { it.isNotBlank() }?.let { File(it, "powers.txt").takeIf(File::isFile)?.let { f -> return f.readText() } }
            return PowerTakeLoader::class.java.getResourceAsStream("/sounds/combat/powers.txt")
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
        }
    }
}
