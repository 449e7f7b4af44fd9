/*
 * One grid cell of the scene on a given plane. It holds optional references to its walls, wall
 * decorations, ground decoration, ground item and interactive entities, all null until set, plus
 * cull coordinates and another Tile in bridge.
 */
package com.allabex.game.runetek5.scene.tile

import com.allabex.game.runetek5.entity.InteractiveEntityContainer
import com.allabex.game.runetek5.entity.gameobject.AbstractGroundDecoration
import com.allabex.game.runetek5.entity.gameobject.AbstractWall
import com.allabex.game.runetek5.entity.gameobject.AbstractWallDecoration
import com.allabex.game.runetek5.entity.grounditem.AbstractGroundItem

import kotlin.jvm.JvmField

public class Tile(plane: Int) {

    @JvmField
    public var groundDecoration: AbstractGroundDecoration? = null

    @JvmField
    public var secondaryWallDecoration: AbstractWallDecoration? = null

    @JvmField
    public var secondaryWall: AbstractWall? = null

    @JvmField
    public var primaryWallDecoration: AbstractWallDecoration? = null

    @JvmField
    public var interactives: InteractiveEntityContainer? = null

    @JvmField
    public var primaryWall: AbstractWall? = null

    @JvmField
    public var bridge: Tile? = null

    /**
     * Stored as a Byte, so the constructor's Int plane keeps only its low 8 bits; a plane of 200
     * would read back as -56.
     */
    @JvmField
    public var plane: Byte = 0

    @JvmField
    public var cullX: Short = 0

    @JvmField
    public var groundItem: AbstractGroundItem? = null

    @JvmField
    public var cullY: Short = 0

    @JvmField
    public var interactiveSideViewHeightOffset: Short = 0

    @JvmField
    public var cullZ: Short = 0

    init {
        this.plane = plane.toByte()
    }
}
