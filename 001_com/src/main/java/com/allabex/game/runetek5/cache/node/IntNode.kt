package com.allabex.game.runetek5.cache.node

/** A node holding one int, filed under its key (the pointer). */
public class IntNode(@JvmField public var value: Int) : Node<Any?>()
