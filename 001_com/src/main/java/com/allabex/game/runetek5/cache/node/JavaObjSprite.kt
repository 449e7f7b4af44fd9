package com.allabex.game.runetek5.cache.node

/** A request to draw the sprite of an item: id, stack count, outline, shadow colour and number mode. */
class JavaObjSprite(
    @JvmField val objId: Int,
    @JvmField val invCount: Int,
    @JvmField val outline: Int,
    @JvmField val graphicShadow: Int,
    @JvmField val objNumMode: Int,
    @JvmField val objWearCol: Boolean,
) : Node<Any>()
