/*
 * Declares one shared Dependency slot for each startup requirement, each fixed to a kind, with no
 * loader attached yet. A loader can be attached later through inializeDependency, whose type check
 * means a slot only takes a loader that reports the same kind. getAll builds a new array of all 27
 * slots in declaration order, for code that walks every requirement.
 */
package com.allabex.game.runetek5.js5.dependency

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object CacheableDependencies {

    /**
     * Nineteen slots are CONFIG, and each accepts loaders reporting CONFIG, such as
     * CacheableResource.
     */
    @JvmField
    val DEFAULTS = Dependency(DependencyType.CONFIG)
    /**
     * The six NATIVE slots accept loaders reporting NATIVE, such as CacheableDLL.
     */
    @JvmField
    val BELREBEX = Dependency(DependencyType.NATIVE)
    @JvmField
    val PRINEVIO = Dependency(DependencyType.NATIVE)
    @JvmField
    val JAGDX = Dependency(DependencyType.NATIVE)
    @JvmField
    val SW3D = Dependency(DependencyType.NATIVE)
    @JvmField
    val HW3D = Dependency(DependencyType.NATIVE)
    @JvmField
    val PRIDALIX = Dependency(DependencyType.NATIVE)
    @JvmField
    val SHADERS = Dependency(DependencyType.CONFIG)
    @JvmField
    val MATERIALS = Dependency(DependencyType.CONFIG)
    @JvmField
    val CONFIG = Dependency(DependencyType.CONFIG)
    @JvmField
    val LOC = Dependency(DependencyType.CONFIG)
    @JvmField
    val ENUM = Dependency(DependencyType.CONFIG)
    @JvmField
    val NPC = Dependency(DependencyType.CONFIG)
    @JvmField
    val OBJ = Dependency(DependencyType.CONFIG)
    @JvmField
    val SEQ = Dependency(DependencyType.CONFIG)
    @JvmField
    val GFX = Dependency(DependencyType.CONFIG)
    @JvmField
    val VARBIT = Dependency(DependencyType.CONFIG)
    @JvmField
    val QC_MSG = Dependency(DependencyType.CONFIG)
    @JvmField
    val QC_MENU = Dependency(DependencyType.CONFIG)
    @JvmField
    val TEXTURE_MEDIA = Dependency(DependencyType.CONFIG)
    @JvmField
    val PARTICLES = Dependency(DependencyType.CONFIG)
    @JvmField
    val BILLBOARDS = Dependency(DependencyType.CONFIG)
    /**
     * This is the only ENCODING slot, and it matches the kind CacheableHuffman reports.
     */
    @JvmField
    val HUFFMAN = Dependency(DependencyType.ENCODING)
    @JvmField
    val INTERFACES = Dependency(DependencyType.CONFIG)
    @JvmField
    val CS2 = Dependency(DependencyType.CONFIG)
    @JvmField
    val FONTS = Dependency(DependencyType.CONFIG)
    /**
     * This is the only LABELS slot, and it matches the kind CacheableWorldMap reports.
     */
    @JvmField
    val WORLD_MAP = Dependency(DependencyType.LABELS)

    /**
     * Gets all dependencies.
     */
    @JvmStatic
    fun getAll() = arrayOf(DEFAULTS, BELREBEX, PRINEVIO, JAGDX, SW3D, HW3D, PRIDALIX, SHADERS, MATERIALS, CONFIG, LOC, ENUM, NPC, OBJ, SEQ, GFX, VARBIT,
            QC_MSG, QC_MENU, TEXTURE_MEDIA, PARTICLES, BILLBOARDS, HUFFMAN, INTERFACES, CS2, FONTS, WORLD_MAP)
}
