package com.allabex.game.runetek5.cache.node

/** A node holding one string, e.g. a string-valued param. */
public class StringNode(@JvmField public var value: String?) : Node<Any?>()
