/*
 * Draws a map element's icon pinned to the edge of the world map view when its screen position
 * lies within one sprite size of that edge or beyond it, turned to point back toward the element,
 * with its wrapped area name in an optional filled and outlined box. The text must be measured
 * before any edge offsets are worked out, because those offsets depend on its width and height.
 * The name lines live in the shared WorldMapDisplay.RENDERED_WORLDMAP_AREA_NAMELINES buffer, which
 * is filled during measuring and read again while drawing. The final sprite and text bounds are
 * added as a ClickzoneMEC to WorldMapInteraction.MEC_CLICKZONES.
 */
package unnamed

import com.allabex.game.runetek5.config.mec.MECType
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.map.worldmap.ClickzoneMEC
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapCategory
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapDisplay
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapInteraction

/**
 * World map helper that renders the edge-of-screen indicator for clipped MEC entries.
 */
object WorldMapOffscreenMarker {

    @JvmStatic
    fun renderOffscreenIndicator(
        mapElementListEntry: WorldMapCategory?,
        toolkit: Toolkit?,
        mapElementType: MECType?,
    ) {
        var spriteDimension: Int
        var spriteX: Int
        var spriteY: Int
        var lineCount: Int
        var maxTextWidth: Int
        var textX: Int
        var textY: Int
        var textRight: Int
        var textBottom: Int
        var textLeft: Int
        var textTop: Int
        // When the type yields no sprite for this toolkit, nothing is drawn and no clickzone is
        // added.
        val category = mapElementType!!.getSprite(toolkit!!) ?: return

        // The sprite is treated as a square whose side is its larger dimension, so 24x16 gives 24,
        // and that one value serves for both the edge margins and the clickzone.
        spriteDimension = category.width
        if (spriteDimension < category.height) {
            spriteDimension = category.height
        }

        spriteX = mapElementListEntry!!.screenX
        spriteY = mapElementListEntry.screenY
        lineCount = 0
        maxTextWidth = 0
        var vertical = 0
        if (mapElementType.areaName != null) {
            val font = FontManager.worldMapAreaFont!!
            lineCount = font.splitLinesToBuffer(
                mapElementType.areaName,
                null,
                WorldMapDisplay.RENDERED_WORLDMAP_AREA_NAMELINES,
                null,
            )
            // Every line except the last has its final four characters dropped before it is
            // measured, the same cut made again when drawing; the widest line sets the box width.
            for (lineIndex in 0 until lineCount) {
                var line = WorldMapDisplay.RENDERED_WORLDMAP_AREA_NAMELINES[lineIndex]
                if (lineIndex < lineCount - 1) {
                    line = line!!.substring(0, line.length - 4)
                }
                val textWidth = WorldMapHelvetica14.helvetica14Font!!.getTextWidth(line)
                if (textWidth > maxTextWidth) {
                    maxTextWidth = textWidth
                }
            }
            // vertical is the text block height plus half a font height, and is used below to lift
            // bottom-edge text clear of the edge.
            vertical += lineCount * WorldMapHelvetica14.helvetica14Font!!.lineHeight
            vertical += WorldMapHelvetica14.helvetica14Font!!.height / 2
        }

        val originalX = spriteDimension / 2 + mapElementListEntry.screenX
        val originalY = mapElementListEntry.screenY

        // An icon within one sprite size of the left edge is snapped to it, and its label moves to
        // the right: with a 20 pixel sprite, 60 pixel text and view start 0, textX is 30 + 10 + 0
        // + 15 = 55, so the centred text begins at 25. If the icon is not snapped, textX stays at
        // the sprite's horizontal centre.
        if (spriteX < WorldMap.pixelViewStartX + spriteDimension) {
            spriteX = WorldMap.pixelViewStartX
            textX = maxTextWidth / 2 + spriteDimension / 2 + WorldMap.pixelViewStartX + 10 + 5
        } else if (WorldMap.screenX2 - spriteDimension < spriteX) {
            spriteX = WorldMap.screenX2 - spriteDimension
            textX = WorldMap.screenX2 - spriteDimension / 2 - maxTextWidth / 2 - 10 - 5
        } else {
            textX = originalX
        }

        // The vertical snap works the same way: at the top edge the label starts half a sprite
        // plus 10 pixels down, and at the bottom edge it is raised by the block height, half a
        // sprite and 10 pixels.
        if (spriteY < spriteDimension + WorldMap.screenY1) {
            spriteY = WorldMap.screenY1
            textY = spriteDimension / 2 + WorldMap.screenY1 + 10
        } else if (spriteY > WorldMap.pixelViewEndY - spriteDimension) {
            spriteY = WorldMap.pixelViewEndY - spriteDimension
            textY = WorldMap.pixelViewEndY - spriteDimension / 2 - vertical - 10
        } else {
            textY = originalY
        }

        val deltaX = spriteX - mapElementListEntry.screenX
        val deltaY = spriteY - mapElementListEntry.screenY
        // The offset from the true position to the snapped one becomes a 16-bit angle: an
        // unsnapped icon gives atan2(0, 0) = 0, a left-snapped one with deltaY 0 gives PI/2, which
        // is 16383, and negative angles wrap through the mask, so -PI/2 becomes 49153.
        val degrees = (Math.atan2(deltaX.toDouble(), deltaY.toDouble()) / Math.PI * 32767.0).toInt() and 65535

        category.drawRotatedCenter(
            spriteDimension.toFloat() / 2.0f + spriteX.toFloat(),
            spriteDimension.toFloat() / 2.0f + spriteY.toFloat(),
            4096,
            degrees,
        )

        // -2 marks the text bounds as unset when there is no area name; these values still go into
        // the clickzone.
        textLeft = -2
        textBottom = -2
        textRight = -2
        textTop = -2

        if (mapElementType.areaName != null) {
            textBottom = textY
            textLeft = textX - maxTextWidth / 2 - 5
            // textTop is the lower screen edge of the box, lineCount line heights plus 3 below
            // textY, while textBottom is its upper edge; left and right pad the widest line by 5
            // pixels on each side.
            textTop = lineCount * WorldMapHelvetica14.helvetica14Font!!.lineHeight + textY + 3
            textRight = maxTextWidth + textLeft + 10

            // A colour of zero means that part of the box is skipped.
            if (mapElementType.backgroundColor != 0) {
                toolkit.fillRect(textRight - textLeft, textLeft, textY, textTop - textY, mapElementType.backgroundColor)
            }
            if (mapElementType.outlineColor != 0) {
                toolkit.drawOpaqueRectangle(textRight - textLeft, textY, mapElementType.outlineColor, textLeft, textTop - textY)
            }

            // Lines are drawn centred on textX, one line height apart, from the buffer filled
            // during measuring.
            for (lineIndex in 0 until lineCount) {
                var line = WorldMapDisplay.RENDERED_WORLDMAP_AREA_NAMELINES[lineIndex]
                if (lineCount - 1 > lineIndex) {
                    line = line!!.substring(0, line.length - 4)
                }
                WorldMapHelvetica14.helvetica14Font!!.renderCenter(toolkit, line, textX, textY, mapElementType.defaultTextColor)
                textY += WorldMapHelvetica14.helvetica14Font!!.lineHeight
            }
        }

        // A clickzone is recorded only when the type has an icon archive or an area name; halving
        // the sprite size gives a square one sprite wide, centred on (spriteX, spriteY).
        if (mapElementType.defaultIconArchive != -1 || mapElementType.areaName != null) {
            spriteDimension = spriteDimension shr 1
            val event = ClickzoneMEC(mapElementListEntry)
            event.textRight = textRight
            event.spriteBottom = spriteY - spriteDimension
            event.spriteTop = spriteY + spriteDimension
            event.spriteRight = spriteX + spriteDimension
            event.rectY2 = textTop
            event.textBottom = textBottom
            event.spriteLeft = spriteX - spriteDimension
            event.textLeft = textLeft
            // The deque must be non-null here or this call throws.
            val mecClickzones = WorldMapInteraction.MEC_CLICKZONES!!
            mecClickzones.addLast(event)
        }
    }
}
