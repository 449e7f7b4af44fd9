/*
 * Records how many files the varc string archive holds, read once from the resource provider at
 * construction and exposed as size.
 */
package com.allabex.game.runetek5.config.varc

import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField

class VarcStringTypeList(@JvmField val configResource: Js5ResourceProvider) {
    init {
        // The cache is created but never kept
        LRUCache(64)
    }

    @JvmField
    val size = configResource.getArchiveFileCount(SharedConfigsType.VARC_STRING.id)
}
