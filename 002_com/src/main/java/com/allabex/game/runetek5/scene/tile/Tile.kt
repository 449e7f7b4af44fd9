/*
 * Holds what one scene tile carries on a single plane: two wall slots with their decorations, a
 * ground decoration, ground items, a chain of interactive entities, an optional linked bridge tile
 * and short cull extents. Other code fills and reads these public fields directly. The only
 * behaviour here is clearInteractives, which empties the interactive chain one node at a time.
 */
package com.allabex.game.runetek5.scene.tile

import com.allabex.game.runetek5.entity.GroundDecor
import com.allabex.game.runetek5.entity.InteractiveEntityContainer
import com.allabex.game.runetek5.entity.Wall
import com.allabex.game.runetek5.entity.WallDecor
import com.allabex.game.runetek5.entity.grounditem.AbstractGroundItem
import kotlin.jvm.JvmField
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!es")
public class Tile @OriginalMember(owner = "client!es", name = "<init>", descriptor = "(I)V") constructor(
    @OriginalArg(0)
    plane: Int,
) {
    /**
     * Stored as a Byte, so a plane value outside -128..127 wraps when the constructor converts it.
     */
    @OriginalMember(owner = "client!es", name = "h", descriptor = "B")
    @JvmField
    public var plane: Byte = plane.toByte()

    @OriginalMember(owner = "client!es", name = "d", descriptor = "Lclient!un;")
    @JvmField
    public var primaryWallDecoration: WallDecor? = null

    /**
     * Head of a chain followed through child; clearInteractives walks and empties it.
     */
    @OriginalMember(owner = "client!es", name = "e", descriptor = "Lclient!oga;")
    @JvmField
    public var interactives: InteractiveEntityContainer? = null

    /**
     * All four cull fields are Shorts, so their values must fit in -32768..32767.
     */
    @OriginalMember(owner = "client!es", name = "f", descriptor = "S")
    @JvmField
    public var cullOffsetZ: Short = 0

    @OriginalMember(owner = "client!es", name = "g", descriptor = "S")
    @JvmField
    public var cullHeightZ: Short = 0

    @OriginalMember(owner = "client!es", name = "i", descriptor = "Lclient!es;")
    @JvmField
    public var bridge: Tile? = null

    @OriginalMember(owner = "client!es", name = "j", descriptor = "S")
    @JvmField
    public var cullOffsetX: Short = 0

    @OriginalMember(owner = "client!es", name = "k", descriptor = "Lclient!aba;")
    @JvmField
    public var groundDecoration: GroundDecor? = null

    @OriginalMember(owner = "client!es", name = "l", descriptor = "Lclient!qfa;")
    @JvmField
    public var secondaryWall: Wall? = null

    @OriginalMember(owner = "client!es", name = "o", descriptor = "Lclient!qfa;")
    @JvmField
    public var primaryWall: Wall? = null

    @OriginalMember(owner = "client!es", name = "p", descriptor = "Lclient!un;")
    @JvmField
    public var secondaryWallDecoration: WallDecor? = null

    @OriginalMember(owner = "client!es", name = "q", descriptor = "Lclient!fha;")
    @JvmField
    public var groundItem: AbstractGroundItem? = null

    @OriginalMember(owner = "client!es", name = "r", descriptor = "S")
    @JvmField
    public var cullHeightX: Short = 0

    @OriginalMember(owner = "client!es", name = "a", descriptor = "(Z)V")
    public fun clearInteractives() {
        // Each pass saves the next node from child before release is called on the head, then
        // moves on from that saved node. The loop ends with interactives null, and on an empty
        // chain it does nothing.
        while (interactives != null) {
            val node = interactives!!.child
            interactives!!.release()
            interactives = node
        }
    }
}
