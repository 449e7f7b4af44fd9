package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.NativeSpriteGenerator
import org.bytedeco.ffmpeg.avcodec.AVCodecContext
import org.bytedeco.ffmpeg.avcodec.AVPacket
import org.bytedeco.ffmpeg.avutil.AVDictionary
import org.bytedeco.ffmpeg.avutil.AVFrame
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacpp.BytePointer
import pridalix.ogg.OggPacket
import pridalix.ogg.OggStreamState

/**
 * Decodes the Theora video stream of an Ogg file with FFmpeg's Theora decoder (bytedeco, already
 * on the classpath). The three header packets open the decoder; each later packet is one frame,
 * decoded once its time (frame number over the frame rate) has come, so the picture keeps pace
 * with [playbackTime]. When FFmpeg cannot be loaded the stream stays without pictures.
 */
class OggTheoraDecoder(oggStreamState: OggStreamState) : OggStreamDecoder(oggStreamState) {
    private val headers = ArrayList<ByteArray>(3)
    private val pending = ArrayDeque<ByteArray>()
    private var context: AVCodecContext? = null
    private var avPacket: AVPacket? = null
    private var avFrame: AVFrame? = null

    /** Set when the decoder could not be opened; the stream is then dropped. */
    @JvmField
    var failed = false

    /** Frames per second from the identification header. */
    @JvmField
    var frameRate = 0.0

    /** Frames shown so far. */
    @JvmField
    var framesDecoded = 0L

    /** Stream time, in seconds, up to which frames are decoded. */
    @JvmField
    var playbackTime = 0.0

    private var pixels: IntArray? = null
    private var width = 0
    private var height = 0
    private var fresh = false
    private var sprite: NativeSprite? = null

    override fun decode(packet: OggPacket) {
        if (failed) {
            return
        }
        val data = packet.getData()
        // The first three packets are the Theora headers: identification, comment and setup.
        if (packetCount < 3) {
            headers.add(data)
            // Needs at least 30 bytes so the reads at 22 and 26 stay inside the packet.
            if (packetCount == 0 && data.size >= 30) {
                // Frame rate numerator and denominator, big-endian, at bytes 22 and 26.
                val numerator = readInt(data, 22)
                val denominator = readInt(data, 26)
                // A missing rate leaves 0, and pump then decodes frames without waiting.
                frameRate = if (numerator > 0 && denominator > 0) numerator.toDouble() / denominator else 0.0
            }
            if (packetCount == 2) {
                open()
            }
            return
        }
        pending.addLast(data)
        pump()
    }

    /** Decodes the queued frames whose time has come. */
    fun pump() {
        while (!failed && pending.isNotEmpty()) {
            // Example: at 25 fps after 50 frames, the next frame waits until playbackTime reaches
            // 2.0 s.
            if (frameRate > 0.0 && framesDecoded / frameRate > playbackTime) {
                return
            }
            decodeFrame(pending.removeFirst())
        }
    }

    /** Whether frames are still waiting for their time. */
    fun hasPendingFrames(): Boolean = !failed && pending.isNotEmpty()

    private fun open() {
        try {
            val codec = avcodec.avcodec_find_decoder(avcodec.AV_CODEC_ID_THEORA)
            if (codec == null || codec.isNull) {
                failed = true
                return
            }
            val ctx = avcodec.avcodec_alloc_context3(codec)
            // The headers go in as extradata, each behind its 16-bit big-endian length.
            var total = 0
            for (header in headers) {
                // Each header takes a 2-byte length, so its size must fit in 16 bits.
                total += 2 + header.size
            }
            // FFmpeg reads extradata past its end, so padding is added. The padding bytes are the
            // zeros of the new ByteArray.
            val padding = avcodec.AV_INPUT_BUFFER_PADDING_SIZE
            val extradata = BytePointer(avutil.av_malloc((total + padding).toLong()))
            extradata.capacity((total + padding).toLong())
            val bytes = ByteArray(total + padding)
            var offset = 0
            for (header in headers) {
                bytes[offset++] = (header.size shr 8).toByte()
                bytes[offset++] = header.size.toByte()
                System.arraycopy(header, 0, bytes, offset, header.size)
                offset += header.size
            }
            extradata.put(bytes, 0, bytes.size)
            ctx.extradata(extradata)
            // The size excludes the padding.
            ctx.extradata_size(total)
            if (avcodec.avcodec_open2(ctx, codec, null as AVDictionary?) < 0) {
                // On a failed open only the context exists to free; no packet or frame has been
                // allocated yet.
                avcodec.avcodec_free_context(ctx)
                failed = true
                return
            }
            context = ctx
            avPacket = avcodec.av_packet_alloc()
            avFrame = avutil.av_frame_alloc()
        } catch (t: Throwable) {
            // FFmpeg's native library is missing or failed to load.
            failed = true
        }
    }

    private fun decodeFrame(data: ByteArray) {
        val ctx = context ?: return
        val packet = avPacket ?: return
        val frame = avFrame ?: return
        // Counted before the empty check, so repeated frames still advance the frame clock.
        framesDecoded++
        // An empty packet repeats the previous frame; sending it would end the stream.
        if (data.isEmpty()) {
            return
        }
        try {
            if (avcodec.av_new_packet(packet, data.size) < 0) {
                return
            }
            packet.data().put(data, 0, data.size)
            avcodec.avcodec_send_packet(ctx, packet)
            // Sending does not take the packet, so it is unreferenced to be reused for the next
            // frame.
            avcodec.av_packet_unref(packet)
            // One packet may yield any number of frames, including none; all are drained.
            while (avcodec.avcodec_receive_frame(ctx, frame) == 0) {
                convert(frame)
            }
        } catch (t: Throwable) {
            failed = true
        }
    }

    /** YUV (4:2:0, 4:2:2 or 4:4:4, BT.601 video range) to RGB pixels. */
    private fun convert(frame: AVFrame) {
        val w = frame.width()
        val h = frame.height()
        val format = frame.format()
        // 4:4:4 has no subsampling; 4:2:0 halves both directions; any other format is taken as
        // 4:2:2, halved across only.
        val chromaShiftX = if (format == avutil.AV_PIX_FMT_YUV444P) 0 else 1
        val chromaShiftY = if (format == avutil.AV_PIX_FMT_YUV420P) 1 else 0
        var out = pixels
        if (out == null || out.size != w * h) {
            out = IntArray(w * h)
            pixels = out
        }
        width = w
        height = h
        // Rounds up. For example, width 321 with shift 1 gives 161 chroma samples.
        val chromaWidth = (w + (1 shl chromaShiftX) - 1) shr chromaShiftX
        val yRow = ByteArray(w)
        val uRow = ByteArray(chromaWidth)
        val vRow = ByteArray(chromaWidth)
        val yStride = frame.linesize(0)
        val uStride = frame.linesize(1)
        val vStride = frame.linesize(2)
        for (y in 0 until h) {
            // Row strides can exceed the width, so each row is copied on its own.
            frame.data(0).position(y.toLong() * yStride).get(yRow, 0, w)
            val cy = y shr chromaShiftY
            frame.data(1).position(cy.toLong() * uStride).get(uRow, 0, chromaWidth)
            frame.data(2).position(cy.toLong() * vStride).get(vRow, 0, chromaWidth)
            val base = y * w
            for (x in 0 until w) {
                val c = (yRow[x].toInt() and 0xFF) - 16
                val d = (uRow[x shr chromaShiftX].toInt() and 0xFF) - 128
                val e = (vRow[x shr chromaShiftX].toInt() and 0xFF) - 128
                // Fixed point over 256, with +128 to round. Example: Y 235 with U and V at 128
                // gives (298 * 219 + 128) shr 8 = 255, white.
                val r = ((298 * c + 409 * e + 128) shr 8).coerceIn(0, 255)
                val g = ((298 * c - 100 * d - 208 * e + 128) shr 8).coerceIn(0, 255)
                val b = ((298 * c + 516 * d + 128) shr 8).coerceIn(0, 255)
                // Alpha is always opaque.
                out[base + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        fresh = true
    }

    /** The latest picture as a sprite of [generator]'s toolkit; null before the first frame. */
    fun getFrameSprite(generator: NativeSpriteGenerator): NativeSprite? {
        val picture = pixels ?: return null
        // A new sprite is built only after a new frame has been converted.
        if (fresh || sprite == null) {
            sprite = generator.createSprite(picture, width, width, height)
            fresh = false
        }
        return sprite
    }

    /** Frees the decoder; the stream is done with. */
    override fun reset() {
        pending.clear()
        try {
            context?.let { avcodec.avcodec_free_context(it) }
            avPacket?.let { avcodec.av_packet_free(it) }
            avFrame?.let { avutil.av_frame_free(it) }
        } catch (t: Throwable) {
            failed = true
        }
        // Clearing the fields keeps a second reset from freeing the same native objects again.
        context = null
        avPacket = null
        avFrame = null
    }

    private fun readInt(data: ByteArray, offset: Int): Int {
        return ((data[offset].toInt() and 0xFF) shl 24) or ((data[offset + 1].toInt() and 0xFF) shl 16) or
            ((data[offset + 2].toInt() and 0xFF) shl 8) or (data[offset + 3].toInt() and 0xFF)
    }
}
