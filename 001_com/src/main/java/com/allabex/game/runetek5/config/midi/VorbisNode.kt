/*
 * Tracks one Vorbis/Theora file playback entry kept in the shared
 * StaticMethods.INDEX36_FILE_CACHE, and drives all entries from static helpers. getVideoFrame
 * marks an entry as used, and cleanupStaleStreams stops entries not marked since its previous pass
 * and clears the mark on the rest. So a caller has to fetch a frame every cycle for a stream to
 * survive. processVorbisStreams stops finished streams, advances the others and hands each PCM
 * stream to the ambient mixer once.
 */
package com.allabex.game.runetek5.config.midi

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.NativeSpriteGenerator
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.sound.pridalix.VorbisFileReference
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.toolkit.AbstractToolkit

/**
 * Represents a node in the vorbis stream management system
 */
public class VorbisNode(
    @JvmField public val fileId: Int,
    @JvmField public val vfReference: VorbisFileReference,
    @JvmField public val volume: Int,
    @JvmField public val sendPacket: Boolean
) : Node<VorbisNode>() {

    /**
     * Indicates whether this node has been paused
     */
    @JvmField
    public var isPaused: Boolean = false

    /**
     * Indicates whether this node is referenced during the current cycle
     */
    @JvmField
    public var isReferencedThisCycle: Boolean = false

    /**
     * Indicates whether this node's PCM stream is currently active
     */
    @JvmField
    public var isStreamActive: Boolean = false

    public companion object {
        @JvmField
        public val SPRITE_GENERATOR: NativeSpriteGenerator = NativeSpriteGenerator()

        /**
         * Remove nodes that were not referenced in the last game cycle
         */
        @JvmStatic
        public fun cleanupStaleStreams() {
            var node = StaticMethods.INDEX36_FILE_CACHE.first()
            while (node != null) {
                // An unmarked entry is stopped; a marked one has its mark cleared, so it must be
                // marked again before the next pass.
                if (!node.isReferencedThisCycle) {
                    StaticMethods.stopVorbisStream(node.fileId)
                } else {
                    node.isReferencedThisCycle = false
                }
                node = StaticMethods.INDEX36_FILE_CACHE.next()
            }
        }

        /**
         * Process all vorbis streams during the main game loop
         */
        @JvmStatic
        public fun processVorbisStreams() {
            var node = StaticMethods.INDEX36_FILE_CACHE.first()
            while (node != null) {
                // Finished playback is stopped instead of being processed further.
                if (node.vfReference.isPlaybackComplete) {
                    StaticMethods.stopVorbisStream(node.fileId)
                } else {
                    node.vfReference.prefetchChunks()
                    // A failure while processing is reported to the server with the file id as the
                    // message text, and that stream is stopped.
                    try {
                        node.vfReference.processStreams()
                    } catch (err: Exception) {
                        PacketEncoder.sendErrorToServer("" + node.fileId, err)
                        StaticMethods.stopVorbisStream(node.fileId)
                    }

                    // Attaches the PCM stream only once and never while paused; isStreamActive
                    // blocks a second add.
                    if (!node.isStreamActive && !node.isPaused) {
                        val vorbis = node.vfReference.getVorbisDecoder()
                        if (vorbis != null) {
                            val audio = vorbis.getPcmStream()
                            if (audio != null) {
                                audio.setVolume(node.volume)
                                AmbientSound.gameSounds?.addSubStream(audio)
                                // Set even when AmbientSound.gameSounds is null, so the attach is
                                // tried only once per node.
                                node.isStreamActive = true
                            }
                        }
                    }
                }
                node = StaticMethods.INDEX36_FILE_CACHE.next()
            }
        }

        /**
         * Get current video frame sprite for interface components
         */
        @JvmStatic
        public fun getVideoFrame(toolkit: AbstractToolkit, fileId: Int): NativeSprite? {
            // Looks up the entry by file id converted to a Long key; no entry means null.
            val node = StaticMethods.INDEX36_FILE_CACHE[fileId.toLong()]
            if (node != null) {
                val theora = node.vfReference.getTheoraDecoder()
                // Marked before the decoder check, so the stream survives the next cleanup even
                // when no Theora decoder exists yet.
                node.isReferencedThisCycle = true
                if (theora != null) {
                    // The generator is shared by all calls, so its toolkit is replaced before each
                    // frame is drawn.
                    SPRITE_GENERATOR.toolkit = toolkit
                    return theora.getFrameSprite(SPRITE_GENERATOR)
                }
            }
            return null
        }
    }
}
