/*
 * Top-level decoders that read game tip elements from a packet, each building on a shared reader.
 * decodeAnchored reads the nine common fields; the colour, multi-sprite and sprite loading bar
 * decoders call it first and then read their own trailing fields, and decodeAnimatedLoadingBar
 * extends the multi-sprite result. Each decoder copies fields out of the intermediate object into
 * a new subclass instance, so every byte is read once and in stream order.
 */
@file:JvmName("AnimatedLoadingBarElementKt")

package com.allabex.game.runetek5.config.gametip.component

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorX
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorY

/**
 * Reads the nine fields every AnchoredElement carries; callers use the result directly or as a
 * source of values for a subclass. An anchor byte outside the enum entries makes the list lookup
 * throw IndexOutOfBoundsException.
 */
fun decodeAnchored(buffer: Packet): AnchoredElement {
    val horizontalAnchor: AnchorX = AnchorX.entries[buffer.readUByte()]
    val verticalAnchor: AnchorY = AnchorY.entries[buffer.readUByte()]
    val offsetX = buffer.readShort()
    val offsetY = buffer.readShort()
    val width = buffer.readUShort()
    val height = buffer.readUShort()
    val textOffsetY = buffer.readShort()
    val fileId = buffer.readBigSmart()
    val textColor = buffer.readInt()
    return AnchoredElement(
        horizontalAnchor,
        verticalAnchor,
        offsetX,
        offsetY,
        width,
        height,
        textOffsetY,
        fileId,
        textColor
    )
}

fun decodeColorLoadingBar(buffer: Packet): AnchoredElement {
    // The base fields come first in the stream, and the two colour ints follow them.
    val element = decodeAnchored(buffer)
    val fillColor = buffer.readInt()
    val outlineColor = buffer.readInt()
    return ColorLoadingBarElement(
        element.horizontalAnchor,
        element.verticalAnchor,
        element.offsetX,
        element.offsetY,
        element.width,
        element.height,
        element.textOffsetY,
        element.fileId,
        element.textColor,
        fillColor,
        outlineColor
    )
}

fun decodeMultiSpriteLoadingBar(buffer: Packet): AnchoredElement {
    val element = decodeAnchored(buffer)
    val fillSpriteId = buffer.readBigSmart()
    val emptySpriteId = buffer.readBigSmart()
    val leftCapSpriteId = buffer.readBigSmart()
    val rightCapSpriteId = buffer.readBigSmart()
    val topBorderSpriteId = buffer.readBigSmart()
    val bottomBorderSpriteId = buffer.readBigSmart()
    return MultiSpriteLoadingBarElement(
        element.horizontalAnchor,
        element.verticalAnchor,
        element.offsetX,
        element.offsetY,
        element.width,
        element.height,
        element.textOffsetY,
        element.fileId,
        element.textColor,
        fillSpriteId,
        emptySpriteId,
        leftCapSpriteId,
        rightCapSpriteId,
        topBorderSpriteId,
        bottomBorderSpriteId
    )
}

fun decodeAnimatedLoadingBar(buffer: Packet): AnchoredElement {
    // decodeMultiSpriteLoadingBar always returns a MultiSpriteLoadingBarElement, so the cast
    // cannot fail; it is needed to reach spriteA to spriteF through the declared AnchoredElement
    // return type.
    val element = decodeMultiSpriteLoadingBar(buffer)
    val element1: MultiSpriteLoadingBarElement = element as MultiSpriteLoadingBarElement
    // scrollSpeed is the last field, read after the six sprite ids.
    val scrollSpeed = buffer.readShort()
    return AnimatedLoadingBarElement(
        element1.horizontalAnchor,
        element1.verticalAnchor,
        element1.offsetX,
        element1.offsetY,
        element1.width,
        element1.height,
        element1.textOffsetY,
        element1.fileId,
        element1.textColor,
        element1.spriteA,
        element1.spriteB,
        element1.spriteC,
        element1.spriteD,
        element1.spriteE,
        element1.spriteF,
        scrollSpeed
    )
}

fun decodeSpriteLoadingBar(buffer: Packet): AnchoredElement {
    val element = decodeAnchored(buffer)
    // this value is read but not used
    buffer.readInt()
    // Consuming the int above keeps backgroundColor and spriteFileId aligned with their bytes.
    val backgroundColor = buffer.readInt()
    val spriteFileId = buffer.readBigSmart()
    return SpriteLoadingBarElement(
        element.horizontalAnchor,
        element.verticalAnchor,
        element.offsetX,
        element.offsetY,
        element.width,
        element.height,
        element.textOffsetY,
        element.fileId,
        element.textColor,
        backgroundColor,
        spriteFileId
    )
}

fun decodeRotatable(buffer: Packet): SpritePositioning {
    // This reads the base fields through SpritePositioning.decode and the angle with readMedium, a
    // different layout from RotatableSpritePositioning.decode.
    val positioning = SpritePositioning.decode(buffer)
    val angle = buffer.readMedium()
    return RotatableSpritePositioning(
        positioning.spriteId,
        positioning.horizontalAnchor,
        positioning.verticalAnchor,
        positioning.spriteOffsetX,
        positioning.spriteOffsetY,
        angle
    )
}
