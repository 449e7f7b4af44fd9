package com.allabex.game.runetek5.sound

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.midi.VorbisNode
import com.allabex.game.runetek5.sound.pridalix.VorbisFileReference
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.trigger.sound.SoundTrigger

/**
 * Manages preloading of Vorbis (compressed audio) files.
 * Handles caching and initialization of Vorbis nodes for later playback.
 */
object VorbisSoundManager {
    /**
     * Preloads a Vorbis sound file into the cache if not already cached.
     * Creates a VorbisNode and stores it in the INDEX36_FILE_CACHE; without pridalix the sound is
     * played through [SoundTrigger] instead.
     */
    @JvmStatic
    fun preloadVorbisSound(fileId: Int, priority: Int, looping: Boolean) {
        // An already cached file is neither reloaded nor replayed, and priority and looping from
        // this call are ignored.
        if (StaticMethods.INDEX36_FILE_CACHE.get(fileId.toLong()) == null) {
            if (!Client.pridalixLoaded) {
                // Without pridalix nothing is cached, so every call for this file plays it again.
                SoundTrigger.playVorbis(fileId, looping)
            } else {
                val vorbisNode = VorbisNode(
                    fileId,
                    VorbisFileReference(Resource.VORBIS!!, fileId),
                    priority,
                    looping
                )
                // The subtitle language comes from the current client language and throws if none
                // is set.
                vorbisNode.vfReference.language = Client.CURRENT_LANGUAGE!!.lowercaseAbbreviation
                StaticMethods.INDEX36_FILE_CACHE.put(vorbisNode, fileId.toLong())
            }
        }
    }
}
