package com.allabex.game.runetek5.graphics.modern.scene

/**
 * The staged content of a zone: a [fingerprint] of its content, the number of [entities], and the
 * [retained] ids.
 */
class ZoneStamp(@JvmField val fingerprint: Long, @JvmField val entities: Int, @JvmField val retained: IntArray)
