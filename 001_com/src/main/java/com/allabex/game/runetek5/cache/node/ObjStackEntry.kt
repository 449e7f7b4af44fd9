package com.allabex.game.runetek5.cache.node

/** One item pile entry on a ground tile: item id and amount. */
public class ObjStackEntry(@JvmField public val id: Int, @JvmField public var count: Int) : Node<Any>()
