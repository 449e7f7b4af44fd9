/*
 * Holds the client's shared sprite media: archive group ids looked up by name, the sprite arrays
 * built from those groups, the chat icon tables, and cleanup routines that null these references
 * so they can be rebuilt. loadGroupIds must run first, because fullyCached and loadSprites read
 * only the id fields it fills. fullyCached counts how many of the twelve groups are cached, and
 * loadSprites decodes groups through SpriteType and converts each image with the toolkit. Some
 * groups get a random colour shift on each channel before conversion. drawClickCross reads the
 * click state kept in Client to choose a frame from crossSprites.
 */
package com.allabex.game.runetek5.graphics.sprite

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object StaticMedia {
    /**
     * Each group id stays 0 until loadGroupIds assigns the value the archive gives for its name.
     */
    @JvmField
    var headiconPkGroupid = 0

    @JvmField
    var headiconsPrayerGroupid = 0

    @JvmField
    var hintHeadiconsGroupid = 0

    @JvmField
    var hintMapmarkersGroupid = 0

    @JvmField
    var mapflagGroupid = 0

    @JvmField
    var crossGroupid = 0

    @JvmField
    var mapdotsGroupid = 0

    @JvmField
    var nameIconsGroupid = 0

    @JvmField
    var floorShadowsGroupid = 0

    @JvmField
    var compassGroupid = 0

    @JvmField
    var otherLevelGroupid = 0

    @JvmField
    var hintMapedgeGroupid = 0

    /**
     * The sprite arrays stay null until loadSprites fills them, and reset sets them back to null.
     */
    @JvmField
    var headiconPkSprites: Array<NativeSprite>? = null

    @JvmField
    var headiconPrayerSprites: Array<NativeSprite>? = null

    @JvmField
    var hintHeadiconSprites: Array<NativeSprite>? = null

    @JvmField
    var hintMapmarkerSprites: Array<NativeSprite>? = null

    @JvmField
    var hintMapedgeSprites: Array<NativeSprite>? = null

    @JvmField
    var otherLevelSprite: NativeSprite? = null

    @JvmField
    var nameIconSprites: Array<NativeSprite>? = null

    @JvmField
    var mapflagSprites: Array<NativeSprite>? = null

    @JvmField
    var compassSprite: NativeSprite? = null

    @JvmField
    var mapdotSprites: Array<NativeSprite>? = null

    @JvmField
    var crossSprites: Array<NativeSprite>? = null

    /**
     * Elements are nullable because the slots after totalChatIcons hold no sprite.
     */
    @JvmField
    var chatIcons: Array<NativeSprite?>? = null

    @JvmField
    var totalChatIcons = 0

    /**
     * Parallel to chatIcons: the height at an index belongs to the icon at the same index.
     */
    @JvmField
    var chatScaleHeights: IntArray? = null

    @JvmField
    var boldFontMetrics: FontMetrics? = null

    @JvmField
    var loadingBarBackgroundSprite: NativeSprite? = null

    @JvmField
    var menuRightSideBorderSprite: NativeSprite? = null

    @JvmField
    var menuLeftSideBorderSprite: NativeSprite? = null

    @JvmField
    var loadingBarEdgeSprite: NativeSprite? = null
    /**
     * Looks up each group by its archive name. Any later call to fullyCached or loadSprites relies
     * on these ids.
     */
    @JvmStatic
    fun loadGroupIds(spriteResource: Js5ResourceProvider) {
        headiconPkGroupid = spriteResource.getArchiveId("headicons_pk")
        headiconsPrayerGroupid = spriteResource.getArchiveId("headicons_prayer")
        hintHeadiconsGroupid = spriteResource.getArchiveId("hint_headicons")
        hintMapmarkersGroupid = spriteResource.getArchiveId("hint_mapmarkers")
        mapflagGroupid = spriteResource.getArchiveId("mapflag")
        crossGroupid = spriteResource.getArchiveId("cross")
        mapdotsGroupid = spriteResource.getArchiveId("mapdots")
        nameIconsGroupid = spriteResource.getArchiveId("name_icons")
        floorShadowsGroupid = spriteResource.getArchiveId("floorshadows")
        compassGroupid = spriteResource.getArchiveId("compass")
        otherLevelGroupid = spriteResource.getArchiveId("otherlevel")
        hintMapedgeGroupid = spriteResource.getArchiveId("hint_mapedge")
    }

    /**
     * Each !! throws if SpriteType returns null for a group. This method should run only after
     * fullyCached reports the groups present.
     */
    @JvmStatic
    fun loadSprites(toolkit: AbstractToolkit, spriteResource: Js5ResourceProvider) {
        headiconPkSprites = SpriteType.decodeGroup(spriteResource, headiconPkGroupid)!!
            .map { toolkit.generateSprite(it, true) }
            .toTypedArray()

        headiconPrayerSprites = SpriteType.decodeGroup(spriteResource, headiconsPrayerGroupid)!!
            .map { toolkit.generateSprite(it, true) }
            .toTypedArray()

        hintHeadiconSprites = SpriteType.decodeGroup(spriteResource, hintHeadiconsGroupid)!!
            .map { toolkit.generateSprite(it, true) }
            .toTypedArray()

        hintMapmarkerSprites = SpriteType.decodeGroup(spriteResource, hintMapmarkersGroupid)!!
            .map { toolkit.generateSprite(it, true) }
            .toTypedArray()

        // Each channel is shifted by a random amount in [-colorOffset, colorOffset)
        mapflagSprites = SpriteType.decodeGroup(spriteResource, mapflagGroupid)!!
            .map {
                // Math.random is in [0, 1), so each term is truncated to 0..49 and the channel
                // shift is -25..24. For example, a random value of 0.5 gives 25 - 25 = 0, and 0.99
                // gives 49 - 25 = 24.
                val colorOffset = 25.toByte()
                it.offsetRgbColor(-(colorOffset) + (Math.random() * 2.0 * colorOffset.toDouble()).toInt(), -(colorOffset) + (Math.random() * 2.0 * colorOffset.toDouble()).toInt(), -(colorOffset) + (Math.random() * 2.0 * colorOffset.toDouble()).toInt())
                toolkit.generateSprite(it, true)
            }
            .toTypedArray()

        crossSprites = SpriteType.decodeGroup(spriteResource, crossGroupid)!!
            .map { toolkit.generateSprite(it, true) }
            .toTypedArray()

        mapdotSprites = SpriteType.decodeGroup(spriteResource, mapdotsGroupid)!!
            .map {
                // With 12 the shift per channel is -12..11, because the random term truncates to
                // 0..23.
                val colorOffset = 12.toByte()
                it.offsetRgbColor(-(colorOffset) + (Math.random() * 2.0 * colorOffset.toDouble()).toInt(), -(colorOffset) + (Math.random() * 2.0 * colorOffset.toDouble()).toInt(), -(colorOffset) + (Math.random() * 2.0 * colorOffset.toDouble()).toInt())
                toolkit.generateSprite(it, true)
            }
            .toTypedArray()

        nameIconSprites = SpriteType.decodeGroup(spriteResource, nameIconsGroupid)!!
            .map {
                // Name icons get the same ±12 tint as map dots, drawn independently for each
                // sprite and each channel.
                val colorOffset = 12.toByte()
                it.offsetRgbColor(-(colorOffset) + (Math.random() * 2.0 * colorOffset.toDouble()).toInt(), -(colorOffset) + (Math.random() * 2.0 * colorOffset.toDouble()).toInt(), -(colorOffset) + (Math.random() * 2.0 * colorOffset.toDouble()).toInt())
                toolkit.generateSprite(it, true)
            }
            .toTypedArray()
        // Compass and other-level use only file 0 of their group, so each is a single sprite
        // rather than an array.
        compassSprite = toolkit.generateSprite(SpriteType.listSingle(spriteResource, compassGroupid, 0)!!, true)

        otherLevelSprite = toolkit.generateSprite(SpriteType.listSingle(spriteResource, otherLevelGroupid, 0)!!, true)
        hintMapedgeSprites = SpriteType.decodeGroup(spriteResource, hintMapedgeGroupid)!!
            .map { toolkit.generateSprite(it, true) }
            .toTypedArray()
    }

    /**
     * Returns a count from 0 to 12, one for each group id found cached. The result is a count
     * rather than a flag, so a caller can track partial progress.
     */
    @JvmStatic
    fun fullyCached(spritesResource: Js5ResourceProvider): Int {
        var fullyCached = 0
        if (spritesResource.isFileCached(headiconPkGroupid)) {
            fullyCached++
        }
        if (spritesResource.isFileCached(headiconsPrayerGroupid)) {
            fullyCached++
        }
        if (spritesResource.isFileCached(hintHeadiconsGroupid)) {
            fullyCached++
        }
        if (spritesResource.isFileCached(hintMapmarkersGroupid)) {
            fullyCached++
        }
        if (spritesResource.isFileCached(mapflagGroupid)) {
            fullyCached++
        }
        if (spritesResource.isFileCached(crossGroupid)) {
            fullyCached++
        }
        if (spritesResource.isFileCached(mapdotsGroupid)) {
            fullyCached++
        }
        if (spritesResource.isFileCached(nameIconsGroupid)) {
            fullyCached++
        }
        if (spritesResource.isFileCached(floorShadowsGroupid)) {
            fullyCached++
        }
        if (spritesResource.isFileCached(compassGroupid)) {
            fullyCached++
        }
        if (spritesResource.isFileCached(otherLevelGroupid)) {
            fullyCached++
        }
        if (spritesResource.isFileCached(hintMapedgeGroupid)) {
            fullyCached++
        }
        return fullyCached
    }

    /**
     * For example, with 5 sprites both arrays get 15 entries, and chatScaleHeights[0..4] come from
     * the sprite heights.
     */
    @JvmStatic
    fun initializeChatIcons(nativeSprites: Array<NativeSprite>) {
        totalChatIcons = nativeSprites.size
        // Ten spare slots are left empty, each given a default height of 12
        chatIcons = arrayOfNulls<NativeSprite>(totalChatIcons + 10)
        chatScaleHeights = IntArray(totalChatIcons + 10)
        // The copy must happen before the height loop, whose !! reads the entries copied here.
        System.arraycopy(nativeSprites, 0, chatIcons!!, 0, totalChatIcons)
        for (index in 0 until totalChatIcons) {
            chatScaleHeights!![index] = chatIcons!![index]!!.spriteHeight
        }
        for (index in totalChatIcons until chatIcons!!.size) {
            chatScaleHeights!![index] = 12
        }
    }

    /**
     * Clears the font renderer, the debug font, the minimenu header and the sprites built by
     * loadSprites. Group ids and chat icons are kept, so loadSprites must run again before
     * drawClickCross or any reader of these arrays.
     */
    @JvmStatic
    fun reset() {
        Renderers.FONT_RENDERER = null
        FontManager.debugOverlayFont = null
        MiniMenu.minimenuHeader = null
        headiconPkSprites = null
        headiconPrayerSprites = null
        hintHeadiconSprites = null
        hintMapmarkerSprites = null
        mapflagSprites = null
        crossSprites = null
        mapdotSprites = null
        nameIconSprites = null
        compassSprite = null
        otherLevelSprite = null
        hintMapedgeSprites = null
    }

    /**
     * Drops the loading-bar, menu-border and bold-font references, including those stored on
     * StaticMethods and FontMetrics. Nothing in this object reassigns them.
     */
    @JvmStatic
    fun resetChatMedia() {
        loadingBarEdgeSprite = null
        StaticMethods.loadingBarTileSprite = null
        loadingBarBackgroundSprite = null
        menuLeftSideBorderSprite = null
        menuRightSideBorderSprite = null
        StaticMethods.menuTopBorderSprite = null
        StaticMethods.menuBottomLeftCornerSprite = null
        StaticMethods.menuBottomRightCornerSprite = null
        FontMetrics.boldFontRenderer = null
        boldFontMetrics = null
    }

    /**
     * Needs crossSprites to be loaded, because the !! throws otherwise. crossSpritePtr / 100 picks
     * the frame, and type 2 starts 4 frames later than type 1. For example, a pointer of 250 with
     * type 2 draws index 2 + 4 = 6. Any type other than 1 or 2 draws nothing.
     */
    @JvmStatic
    fun drawClickCross() {
        val x = Client.crossX
        val y = Client.crossY
        if (Client.crossType == 1) {
            // The sprite is drawn 8 pixels left of and above the click point.
            crossSprites!![Client.crossSpritePtr / 100].draw(x - 8, y - 8)
        }
        if (Client.crossType == 2) {
            crossSprites!![Client.crossSpritePtr / 100 + 4].draw(x - 8, y - 8)
        }
    }

    /**
     * Also drops chatIcons, but totalChatIcons and chatScaleHeights keep their old values until
     * initializeChatIcons runs again.
     */
    @JvmStatic
    fun resetChatMediaAndIcons() {
        resetChatMedia()
        chatIcons = null
    }
}
