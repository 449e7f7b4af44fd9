package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.cache.node.Node
import kotlin.jvm.JvmField
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * class WorldMapCategory is a worldmap category entry identified by its MEC id, with its position and screen state.
 */
@OriginalClass("client!lga")
public class WorldMapCategory @OriginalMember(owner = "client!lga", name = "<init>", descriptor = "(I)V") constructor(mecId: Int) : Node() {
    @JvmField
    @OriginalMember(owner = "client!lga", name = "o", descriptor = "I")
    public var id: Int = -1

    @JvmField
    @OriginalMember(owner = "client!lga", name = "r", descriptor = "I")
    public var level: Int = 0

    @JvmField
    @OriginalMember(owner = "client!lga", name = "s", descriptor = "I")
    public var z: Int = 0

    @JvmField
    @OriginalMember(owner = "client!lga", name = "t", descriptor = "I")
    public var x: Int = 0

    @JvmField
    @OriginalMember(owner = "client!lga", name = "u", descriptor = "I")
    public var screenX: Int = 0

    @JvmField
    @OriginalMember(owner = "client!lga", name = "w", descriptor = "I")
    public var screenY: Int = 0

    @JvmField
    @OriginalMember(owner = "client!lga", name = "p", descriptor = "Z")
    public var isMouseOver: Boolean = false

    init {
        // The id is fixed at construction; the position and screen fields keep their zero or false
        // defaults until assigned.
        id = mecId
    }
}
