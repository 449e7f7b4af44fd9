/*
 * Reports whether the huffman entry is cached, as an ENCODING dependency.
 */
package com.allabex.game.runetek5.js5.dependency

import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField

class CacheableHuffman(@JvmField val resourceProvider: Js5ResourceProvider) : IDependencyLoader {
    @JvmField
    val fileName = "huffman"

    /**
     * All-or-nothing: it reports 0 until cached and then 100, with no partial progress.
     */
    override fun getCompletion(): Int = if (resourceProvider.isNamedCached(fileName)) 100 else 0

    override fun getDependencyType(): DependencyType {
        return DependencyType.ENCODING
    }
}
