/*
 * Contract to load named native libraries into memory and shut down.
 */
package com.allabex.game.runetek5.js5.library

interface INativeLibraryLoader {
    fun shutdown(): Boolean

    fun loadIntoMemory(libraryName: String): Boolean
}
