/*
 * Holds process-wide mutable state for the client's resources: one nullable provider per content
 * index, a set of Helvetica fonts, two CRC values, map-loading objects and the network and local
 * requesters. Every field starts as null, zero or false and is filled in by other code.
 * createProvider builds the provider for one index. It sizes the worker array on first use, opens
 * a decompressor over the on-disk cache when one is loaded, asks Client.requestManager for a
 * worker, resets it and wraps it. Client.requestManager must be set before createProvider runs.
 */
package com.allabex.game.runetek5.config

import com.allabex.game.runetek5.cache.Decompressor
import com.allabex.game.runetek5.cache.FileOnDisk
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.graphics.font.HelveticaFont
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.js5.library.NativeLibraryLoader
import com.allabex.game.runetek5.js5.request.FileWorker
import com.allabex.game.runetek5.js5.request.Js5NetQueue
import com.allabex.game.runetek5.js5.request.local.LocalRequester
import com.allabex.game.runetek5.js5.request.remote.RemoteFileWorker
import com.allabex.game.runetek5.scene.AsyncMapLoader
import com.allabex.game.runetek5.scene.MapRegion

object Resource {
    /**
     * Each provider stays null until it is assigned, for example from createProvider, so callers
     * must set it before reading it.
     */
    @JvmField var SPRITES: Js5ResourceProvider? = null
    @JvmField var FRAME_SET: Js5ResourceProvider? = null
    @JvmField var FRAME_BASE: Js5ResourceProvider? = null
    @JvmField var CONFIG: Js5ResourceProvider? = null
    @JvmField var INTERFACE: Js5ResourceProvider? = null
    @JvmField var SOUND_EFFECT: Js5ResourceProvider? = null
    @JvmField var MAPS: Js5ResourceProvider? = null
    @JvmField var MUSIC: Js5ResourceProvider? = null
    @JvmField var MODEL: Js5ResourceProvider? = null
    @JvmField var MESH: Js5ResourceProvider? = null
    @JvmField var TEXTURE: Js5ResourceProvider? = null
    @JvmField var HUFFMAN: Js5ResourceProvider? = null
    @JvmField var JINGLE: Js5ResourceProvider? = null
    @JvmField var CS2: Js5ResourceProvider? = null
    @JvmField var MIDI_INSTRUMENT: Js5ResourceProvider? = null
    @JvmField var SOUND_MIDI: Js5ResourceProvider? = null
    @JvmField var LOC: Js5ResourceProvider? = null
    @JvmField var ENUM: Js5ResourceProvider? = null
    @JvmField var NPC: Js5ResourceProvider? = null
    @JvmField var OBJ: Js5ResourceProvider? = null
    @JvmField var SEQ: Js5ResourceProvider? = null
    @JvmField var GFX: Js5ResourceProvider? = null
    @JvmField var VARBIT: Js5ResourceProvider? = null
    @JvmField var WORLD_MAP: Js5ResourceProvider? = null
    @JvmField var QC_MESSAGES: Js5ResourceProvider? = null
    @JvmField var QC_MENU: Js5ResourceProvider? = null
    @JvmField var MATERIAL: Js5ResourceProvider? = null
    @JvmField var PARTICLE: Js5ResourceProvider? = null
    @JvmField var DEFAULTS: Js5ResourceProvider? = null
    @JvmField var BILLBOARD: Js5ResourceProvider? = null
    @JvmField var CUTSCENE: Js5ResourceProvider? = null
    @JvmField var NATIVE_LIBRARY: Js5ResourceProvider? = null
    @JvmField var SHADER: Js5ResourceProvider? = null
    @JvmField var VORBIS: Js5ResourceProvider? = null
    @JvmField var FONT: Js5ResourceProvider? = null
    @JvmField var GAME_TIPS: Js5ResourceProvider? = null
    @JvmField var FONT_METRICS: Js5ResourceProvider? = null
    @JvmField var PARTICLE_PRODUCER: Js5ResourceProvider? = null

    @JvmField var helvetica11Font: HelveticaFont? = null
    @JvmField var helvetica12Font: HelveticaFont? = null
    @JvmField var helvetica14Font: HelveticaFont? = null
    @JvmField var helvetica17Font: HelveticaFont? = null
    @JvmField var helvetica19Font: HelveticaFont? = null
    @JvmField var helvetica22Font: HelveticaFont? = null
    @JvmField var helvetica26Font: HelveticaFont? = null
    @JvmField var helvetica30Font: HelveticaFont? = null

    /**
     * Both CRCs start at 0 and are exposed by getTipsCrc and getFontCrc below.
     */
    @JvmField var gameTipsCrc: Int = 0
    @JvmField var fontCrc: Int = 0

    @JvmField var mapRegionLoaderTask: AsyncMapLoader? = null

    @JvmField var NATIVE_LIBRARY_LOADER: NativeLibraryLoader? = null

    @JvmField var USING_JAGEX_IMAGE_FORMAT: Boolean = false

    @JvmField var referenceTableDecompressor: Decompressor? = null

    // Maps

    @JvmField var mapRegion: MapRegion? = null

    /**
     * Indexed by index id. The array is created on the first createProvider call with
     * IndexReference.maxIndexReference slots, and a later call for the same index replaces that
     * slot's worker.
     */
    @JvmField var remoteFileWorkersByIndex: Array<RemoteFileWorker?>? = null

    @JvmField var remoteFileRequesterJs5: Js5NetQueue? = null
    @JvmField var localRequesterJs5: LocalRequester? = null

    /**
     * Creates a provider for the given index, backed by the on-disk cache when one is open.
     */
    @JvmStatic
    fun createProvider(reference: IndexReference, directMemoryMode: Boolean, loadType: Int): Js5ResourceProvider {
        if (remoteFileWorkersByIndex == null) {
            // An index id at or above maxIndexReference would throw ArrayIndexOutOfBoundsException
            // below.
            remoteFileWorkersByIndex = arrayOfNulls(IndexReference.maxIndexReference)
        }

        // Stays null when no cache data is open, so getWorker receives null for it.
        var cacheFile: Decompressor? = null
        val indexId = reference.index
        if (GameShell.cacheFileData != null) {
            // With cache data open, the index file for indexId must exist in
            // FileOnDisk.cacheFileIndices, or the !! throws NullPointerException.
            cacheFile = Decompressor(indexId, GameShell.cacheFileData!!, FileOnDisk.cacheFileIndices!![indexId]!!)
        }

        // referenceTableDecompressor is passed as it stands and may still be null.
        remoteFileWorkersByIndex!![indexId] = Client.requestManager!!.getWorker(indexId, cacheFile, referenceTableDecompressor)
        // Reset runs on the worker just stored, before any provider wraps it.
        remoteFileWorkersByIndex!![indexId]!!.reset()

        // The stored worker must also be a FileWorker; otherwise the cast throws
        // ClassCastException.
        return Js5ResourceProvider(remoteFileWorkersByIndex!![indexId]!! as FileWorker, directMemoryMode, loadType)
    }

    @JvmStatic
    fun getTipsCrc(): Int {
        return gameTipsCrc
    }

    @JvmStatic
    fun getFontCrc(): Int {
        return fontCrc
    }
}
