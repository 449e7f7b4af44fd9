package com.allabex.game.runetek5.cache.node

/** Which buffer (slot) of a monochrome image cache holds which row (id). */
class MonochromeImageCacheSlot(@JvmField val id: Int, @JvmField val slot: Int) : Node<Any>()
