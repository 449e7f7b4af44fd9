package com.allabex.game.runetek5.config.defaults

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.DefaultsFile
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField

/**
 * The entity defaults file (DefaultsFile.ENTITY), and the login and lobby interfaces the loader
 * looks up by name.
 *
 * Opcode 1 reads the mesh used to profile the toolkit (big smart). No decoder or encoder in the
 * tree names the file's other opcodes, so the hitsplat and hitbar limits, the overhead message
 * settings, the player recolour palettes and the default game size keep the values below until
 * they are known; reading stops at the first other opcode.
 */
class EntityDefaults(resource: Js5ResourceProvider) {
    @JvmField
    var profilingMesh: Int = -1

    @JvmField
    var loginInterfaceId: Int = -1

    @JvmField
    var lobbyWindow: Int = -1

    /** Hitsplats an entity shows at once. */
    @JvmField
    var maximumHits: Int = 4

    /** Hitbars an entity keeps, and how many of them are drawn. */
    @JvmField
    var maxHitbars: Int = 4

    @JvmField
    var maxVisibleHitbars: Int = 4

    /** Seconds an overhead message stays up, for npcs and players, and whether they are shown. */
    @JvmField
    var npcMessageDuration: Int = 3

    @JvmField
    var playerMessageDuration: Int = 3

    @JvmField
    var npcMessagesEnabled: Boolean = true

    @JvmField
    var enablePlayerMessages: Boolean = true

    @JvmField
    var alwaysShowContextMenu: Boolean = false

    /**
     * Per recolourable body part (the appearance's ten colours): the source colours, and per colour
     * the choices it can take. Until known, no part has a colour to change and there are no choices.
     */
    @JvmField
    var recolorPaletteSrc: Array<ShortArray>? = Array(10) { ShortArray(0) }

    @JvmField
    var recolorPaletteDst: Array<Array<ShortArray>>? = arrayOf()

    /** The game area size the client starts with (-1: the client's own). */
    @JvmField
    var gameWidthDefault: Int = -1

    @JvmField
    var gameHeightDefault: Int = -1

    init {
        // Decoding runs during construction, so when the file is absent every field keeps the
        // value declared above.
        decode(resource.getFile(DefaultsFile.ENTITY.fileId))
    }

    fun decode(data: ByteArray?) {
        // A missing file is not an error: profilingMesh stays -1.
        if (data == null) {
            return
        }
        val packet = Packet(data)
        while (true) {
            // This file has no end marker: any opcode but 1, including 0, ends the read, and the
            // bytes after it are ignored.
            val opcode = packet.readUByte()
            if (opcode != 1) {
                return
            }
            // A repeated opcode 1 overwrites the earlier mesh.
            profilingMesh = packet.readBigSmart()
        }
    }
}
