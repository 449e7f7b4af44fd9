package com.allabex.game.runetek5.graphics.map.minimap

import com.allabex.game.runetek5.LocType
import com.allabex.game.runetek5.Minimap
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.mapsprite.MapSpriteType
import com.allabex.game.runetek5.config.mapsprite.MapSpriteTypeList
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.scene.Scene
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalMember

public object ComponentMinimap {
    @JvmField
    @OriginalMember(owner = "client!dk", name = "e", descriptor = "I")
    public var MAP_PLANE: Int = -1

    @JvmField
    @OriginalMember(owner = "client!kd", name = "b", descriptor = "Lclient!mi;")
    public var worldMapOverviewSprite: NativeSprite? = null

    @JvmField
    @OriginalMember(owner = "client!eh", name = "f", descriptor = "I")
    public var mapAssetLoadingPercentage: Int = 0

    @JvmField
    @OriginalMember(owner = "client!uea", name = "h", descriptor = "I")
    public var minimapState: Int = 0

    @JvmStatic
    @OriginalMember(owner = "client!up", name = "a", descriptor = "(ILclient!iv;ILclient!ha;II)V")
    public fun drawMapIcon(x: Int, locType: LocType?, y: Int, toolkit: Toolkit?, rotation: Int) {
        // Draws a loc's map icon at (x, y). Nothing is drawn when the icon type has no file or no
        // sprite can be made for the rotation.
        val renderer: MapSpriteTypeList = TypeLists.renderer!!
        val msiType: MapSpriteType = renderer.list(locType!!.mapIconId)!!
        if (msiType.fileId == -1) {
            return
        }

        var rotation1: Int = rotation
        if (locType.mapIconRotates) {
            // The loc's own icon rotation is added to the placement rotation and wrapped to 0..3,
            // e.g. 3 + 2 = 5 and 3 gives 1.
            rotation1 = rotation + locType.mapIconRotation and 3
        } else {
            rotation1 = 0
        }

        val sprite = msiType.createRotatedNativeSprite(rotation1, locType.mapIconFlipped, toolkit)
        if (sprite == null) {
            return
        }

        var sizeX = locType.sizeX
        var sizeY = locType.sizeY
        // An odd rotation is a quarter turn, so the footprint's width and depth swap.
        if (rotation1 and 1 == 1) {
            sizeX = locType.sizeY
            sizeY = locType.sizeX
        }

        var width = sprite.scaleWidth()
        var height = sprite.scaleHeight()
        // The sprite is stretched to the loc footprint at 4 pixels per tile, e.g. a 2x3 loc
        // becomes 8 by 12.
        if (msiType.requiresUpscaling) {
            height = sizeY * 4
            width = sizeX * 4
        }
        if (msiType.backgroundColor == 0) {
            // The y is shifted up by (sizeY - 1) * 4 so a loc several tiles deep is drawn from its
            // top edge.
            sprite.drawTintedScaled(x, y - (sizeY - 1) * 4, width, height)
        } else {
            // The background colour is made fully opaque by setting the alpha byte.
            sprite.drawCircle(x, y - (sizeY - 1) * 4, width, height, 0, msiType.backgroundColor or -0x1000000, 1)
        }
    }

    @JvmStatic
    @OriginalMember(owner = "client!wl", name = "a", descriptor = "(Lclient!ha;B)V")
    public fun updateMinimapLevel(toolkit: Toolkit?) {
        // The sprite is rebuilt only when the player's level differs from the built plane and
        // scene data exists.
        if (MAP_PLANE != PlayerUpdate.localPlayer!!.level && Scene.aClass100ArrayArrayArray3 != null) {
            if (Minimap.buildMinimapSprite(PlayerUpdate.localPlayer!!.level, toolkit)) {
                // The plane is recorded only after a successful build, so a failed build is
                // retried on the next call.
                MAP_PLANE = PlayerUpdate.localPlayer!!.level
            }
        }
    }

    @JvmStatic
    @OriginalMember(owner = "client!gfa", name = "b", descriptor = "(I)V")
    public fun resetMinimap() {
        // -1 matches no level, so the next updateMinimapLevel call rebuilds.
        MAP_PLANE = -1
        Minimap.aClass46_22 = null
    }
}
