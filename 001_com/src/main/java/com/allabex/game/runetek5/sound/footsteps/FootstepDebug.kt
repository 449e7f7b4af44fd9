package com.allabex.game.runetek5.sound.footsteps

import com.allabex.game.runetek5.sound.pridalix.PcmStream
import com.allabex.game.runetek5.sound.pridalix.PcmStreamMixer
import com.allabex.game.runetek5.sound.player.PcmPlayerManager

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintWriter

import javax.imageio.ImageIO

import kotlin.jvm.JvmField

/**
 * Desktop diagnostics for the footstep surface picker. The caller
 * supplies the sampler, table and terrain.
 */
object FootstepDebug {

    /** Map colour per surface kind name. */
    private val KIND_COLOURS = mapOf(
        "grass" to Color(0x4C9A2A),
        "dirt" to Color(0x7A5230),
        "mud" to Color(0x4A3520),
        "sand" to Color(0xE3C878),
        "gravel" to Color(0x9A8F7A),
        "stone" to Color(0x8C8C8C),
        "wood" to Color(0xB0702E),
        "snow" to Color(0xF2F2F7),
        "ice" to Color(0xA8D8F0),
        "water" to Color(0x2F6FD0),
        "carpet" to Color(0xB0303A),
        "none" to Color(0x202020),
    )

    /** Magenta for kinds missing from [KIND_COLOURS]. */
    private val UNKNOWN_COLOUR = Color(0xFF00FF)

    /** Pixels per tile in [map]. */
    const val PIXELS = 16

    /** World units per map pixel (one engine tile spans 512 across [PIXELS]). */
    private const val UNITS_PER_PIXEL = 512 / PIXELS

    /**
     * Paint the surface the footstep picker reads around ([centreX],
     * [centreZ]) as a PNG at [file], every pixel from the sampler's
     * [GroundSampler.classify]: black for status 1; for statuses 2, 3
     * and 5 a grey checker over dark blue (status 2) or black; otherwise
     * the colour of the picked kind, magenta for kinds not listed. Pale
     * yellow lines mark where the overlay flag changes; the red square
     * marks the centre.
     */
    fun map(
        sampler: GroundSampler,
        table: SurfaceTable,
        terrain: TerrainData,
        locs: LocProbe?,
        plane: Int,
        centreX: Int,
        centreZ: Int,
        radius: Int,
        file: File,
    ): File {
        val tiles = radius * 2 + 1
        val img = BufferedImage(tiles * PIXELS, tiles * PIXELS, BufferedImage.TYPE_INT_RGB)
        // Shifting by 9 turns world units into tiles, 512 units per tile.
        val originX = (centreX shr 9) - radius
        val originZ = (centreZ shr 9) - radius
        val hit = GroundResult()
        val inSet = Array(tiles * PIXELS) { BooleanArray(tiles * PIXELS) }
        for (px in 0 until tiles * PIXELS) {
            for (pz in 0 until tiles * PIXELS) {
                // Samples each pixel's centre: with 16 pixels per tile a pixel spans 32 units, so
                // pixel 0 samples 16 units into the origin tile.
                val wx = (originX shl 9) + px * UNITS_PER_PIXEL + UNITS_PER_PIXEL / 2
                val wz = (originZ shl 9) + pz * UNITS_PER_PIXEL + UNITS_PER_PIXEL / 2
                sampler.classify(terrain, plane, wx, wz, locs, hit)
                val colour = when (hit.status) {
                    1 -> Color.BLACK
                    // The checker puts a grey band on 2 of every 6 diagonals.
                    2, 3, 5 ->
                        if ((px + pz) % 6 < 2) Color(0x606060)
                        else if (hit.status == 2) Color(0x101830)
                        else Color.BLACK
                    else -> KIND_COLOURS[table.kindName(hit.kind)] ?: UNKNOWN_COLOUR
                }
                inSet[px][pz] = hit.inOverlay
                // Z is flipped so north is up in the image.
                img.setRGB(px, tiles * PIXELS - 1 - pz, colour.rgb)
            }
        }
        // Outline where the overlay flag changes between neighbouring pixels
        for (px in 1 until tiles * PIXELS) for (pz in 1 until tiles * PIXELS) {
            if (inSet[px][pz] != inSet[px - 1][pz] || inSet[px][pz] != inSet[px][pz - 1]) {
                img.setRGB(px, tiles * PIXELS - 1 - pz, Color(0xFFFF60).rgb)
            }
        }
        // For radius 2 and a centre at the middle of its tile, this gives pixel 2*16 + 8 = 40.
        val markerPx = (centreX - (originX shl 9)) / UNITS_PER_PIXEL
        val markerPz = (centreZ - (originZ shl 9)) / UNITS_PER_PIXEL
        for (dx in -2..2) for (dz in -2..2) {
            val px = markerPx + dx
            val pz = markerPz + dz
            if (px in 0 until tiles * PIXELS && pz in 0 until tiles * PIXELS) {
                img.setRGB(px, tiles * PIXELS - 1 - pz, Color.RED.rgb)
            }
        }
        // The path may have no parent, in which case the file is written to the working directory.
        file.parentFile?.mkdirs()
        ImageIO.write(img, "png", file)
        return file
    }

    /**
     * Pass-through [PcmStream] that copies what the mixer just produced
     * as 16-bit little-endian PCM until [maxFrames] frames. Frame counts
     * are absolute from construction, so markers recorded alongside line
     * up by sample rate alone.
     */
    class MixTap(
        @JvmField val mixer: PcmStreamMixer,
        private val mute: Boolean,
        /** Frames after which capture stops. */
        @JvmField val maxFrames: Long,
    ) : PcmStream() {

        private val pcm = ByteArrayOutputStream()

        /** Frames produced since construction, absolute from frame 0. */
        @Volatile
        var frames = 0L
            private set

        /** Whether output was stereo at construction. */
        val stereo = PcmPlayerManager.stereo

        /**
         * Read on every fill rather than from [stereo], so the byte count follows the player's
         * current channel count.
         */
        private val channels get() = if (PcmPlayerManager.stereo) 2 else 1

        override fun getFirstStream(): PcmStream? = mixer

        override fun getNextStream(): PcmStream? = null

        override fun getActiveVoiceCount() = 0

        override fun fill(buffer: IntArray, offset: Int, length: Int) {
            mixer.fill(buffer, offset, length)
            // Buffer positions are interleaved samples, so frame counts are scaled by channels.
            val count = length * channels
            val start = offset * channels
            // The check runs once per call, so the last fill may capture past maxFrames by up to
            // one buffer.
            if (frames < maxFrames) {
                synchronized(pcm) {
                    for (i in start until start + count) {
                        // int -> clamped 16-bit LE, the wav writer's convention
                        val s = (buffer[i] shr 8).coerceIn(-32768, 32767)
                        pcm.write(s and 0xff)
                        pcm.write((s shr 8) and 0xff)
                    }
                }
            }
            // Counted even after capture stops so marker frames stay absolute.
            frames += length
            if (mute) { // silence the output; the capture keeps the mix
                for (i in start until start + count) buffer[i] = 0
            }
        }

        override fun skip(length: Int) {
            mixer.skip(length)
            // Skipped frames still advance the count, but no silence is written into the capture.
            frames += length
        }

        /** Write the captured output as a 16-bit PCM wav at [file] (22.05kHz when the player's rate is unknown). */
        fun save(file: File) {
            val data = synchronized(pcm) { pcm.toByteArray() }
            val rate = if (PcmPlayerManager.sampleRate > 0) PcmPlayerManager.sampleRate else 22050
            val ch = if (stereo) 2 else 1
            file.parentFile?.mkdirs()
            file.outputStream().buffered().use { out ->
                out.write("RIFF".toByteArray(Charsets.US_ASCII))
                // RIFF size is the 36 header bytes after this field plus the data.
                out.writeInt32(36 + data.size)
                out.write("WAVEfmt ".toByteArray(Charsets.US_ASCII))
                out.writeInt32(16)
                out.writeInt16(1) // PCM
                out.writeInt16(ch)
                out.writeInt32(rate)
                // Byte rate: 22050 Hz stereo gives 22050 * 2 * 2 = 88200.
                out.writeInt32(rate * ch * 2)
                out.writeInt16(ch * 2)
                out.writeInt16(16)
                out.write("data".toByteArray(Charsets.US_ASCII))
                out.writeInt32(data.size)
                out.write(data)
            }
        }

        private fun OutputStream.writeInt32(value: Int) {
            write(value and 0xff)
            write((value shr 8) and 0xff)
            write((value shr 16) and 0xff)
            // Unsigned shift keeps the top byte positive for values at or over 2^31.
            write((value ushr 24) and 0xff)
        }

        private fun OutputStream.writeInt16(value: Int) {
            write(value and 0xff)
            write((value shr 8) and 0xff)
        }
    }

    /**
     * End-to-end capture: owns a [MixTap] plus a markers CSV next to
     * [file]. Markers pin each played step to the tap's running
     * mix-frame count; [finish] writes both files.
     */
    class Capture(@JvmField val tap: MixTap, @JvmField val file: File) {

        /**
         * The CSV path is the wav path with ".csv" appended, e.g. "step.wav.csv".
         */
        private val markers = PrintWriter(
            File("$file.csv").apply { absoluteFile.parentFile?.mkdirs() }
                .bufferedWriter(),
        )
        private var finished = false

        init {
            markers.println("mixFrame,cycle,who,kind,file,vol,pan,rate")
        }

        @Synchronized
        fun mark(
            cycle: Int,
            who: String,
            kind: String,
            played: String,
            volume: Int,
            pan: Int,
            rate: Int,
        ) {
            // Marks after finish are dropped because the writer is closed.
            if (finished) return
            markers.println("${tap.frames},$cycle,$who,$kind,$played,$volume,$pan,$rate")
        }

        @Synchronized
        fun finish() {
            if (finished) return
            // Set first so a second finish or late mark does nothing, even if saving throws.
            finished = true
            markers.close()
            tap.save(file)
        }
    }
}
