/*
 * Loads skybox definitions from the SKYBOX config archive on demand, keeps decoded ones in an
 * LRUCache(16), and turns one into a Skybox with its suns resolved. list checks the cache first;
 * otherwise it fetches and decodes the file and stores the result. generateSkybox calls list and
 * then looks up each sun id in the given SunTypeList. The cache and the resource provider are each
 * locked on their own around every access, and never both at once.
 */
package com.allabex.game.runetek5.config.skybox

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.config.sun.Sun
import com.allabex.game.runetek5.config.sun.SunType
import com.allabex.game.runetek5.config.sun.SunTypeList
import com.allabex.game.runetek5.graphics.light.Skybox
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField

class SkyboxTypeList constructor(@JvmField val skyboxResource: Js5ResourceProvider) {
    @JvmField
    val cache: LRUCache

    fun cacheClean() {
        synchronized(cache) { cache.clean(5) }
    }

    fun cacheReset() {
        synchronized(cache) { cache.reset() }
    }

    fun cacheResize() {
        synchronized(cache) { cache.resize() }
    }

    /**
     * A missing file (null bytes) still yields a default SkyboxType, which is cached like a
     * decoded one, so later calls for that id do not ask the provider again.
     */
    fun list(fileId: Int): SkyboxType {
        var cached: SkyboxType? = null
        // The cache lock is released before loading and taken again to store, so the provider is
        // never read while the cache is locked.
        synchronized(cache) {
            cached = cache.get(fileId.toLong()) as SkyboxType?
        }
        if (cached != null) return cached as SkyboxType

        val buffer: ByteArray?
        synchronized(skyboxResource) {
            buffer = skyboxResource.getFile(SharedConfigsType.SKYBOX.id, fileId)
        }
        val skyboxType: SkyboxType = SkyboxType()
        if (buffer != null) {
            skyboxType.decode(Packet(buffer))
        }

        synchronized(cache) {
            cache.put(skyboxType, fileId.toLong())
        }
        return skyboxType
    }

    init {
        cache = LRUCache(16)
        this.skyboxResource.getArchiveFileCount(SharedConfigsType.SKYBOX.id)
    }

    fun generateSkybox(skyboxId: Int, x: Int, y: Int, z: Int, suntypelist: SunTypeList): Skybox {
        val skyboxType: SkyboxType = this.list(skyboxId)
        var sunDefinitions: Array<Sun?>? = null
        // With no opcode 2 in the definition, sunDefinitions stays null rather than empty and
        // Skybox receives null.
        if (skyboxType.sunDefinitionIds != null) {
            sunDefinitions = arrayOfNulls<Sun>(skyboxType.sunDefinitionIds!!.size)
            for (index in sunDefinitions.indices) {
                val definition: SunType = suntypelist.list(skyboxType.sunDefinitionIds!![index])
                // Each slot i is built from the SunType for sunDefinitionIds[i], so the Sun array
                // keeps the same order as the ids.
                sunDefinitions[index] = Sun(
                    definition.actionType,
                    definition.materialId,
                    definition.positionX,
                    definition.positionY,
                    definition.positionZ,
                    definition.positionOffsetStep,
                    definition.displayColor,
                    definition.invertPosition,
                    definition.rotationX,
                    definition.rotationY,
                    definition.rotationZ
                )
            }
        }
        // The caller's x, y and z are passed through unchanged; every other argument comes from
        // the cached SkyboxType.
        return Skybox(
            skyboxType.materialId,
            sunDefinitions,
            skyboxType.defaultSunIndex,
            x,
            y,
            z,
            skyboxType.backgroundMode,
            skyboxType.archiveId
        )
    }
}
