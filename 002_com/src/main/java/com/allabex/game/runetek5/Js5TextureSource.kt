package com.allabex.game.runetek5

import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.material.MaterialTypeList
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import kotlin.jvm.JvmStatic

/**
 * The materials and textures the toolkits draw with, read from the cache: a [MaterialTypeList].
 * The one in use is [TypeLists.MATERIALS].
 */
public object Js5TextureSource {

    /** A material provider over the material, texture and sprite archives. */
    @JvmStatic
    public operator fun invoke(
        materials: Js5ResourceProvider?,
        textures: Js5ResourceProvider?,
        sprites: Js5ResourceProvider?,
    ): MaterialProvider = MaterialTypeList(materials!!, textures!!, sprites!!)

    /** The material provider in use; it is [TypeLists.MATERIALS]. */
    @JvmStatic
    public var materialProvider: MaterialProvider?
        get() = TypeLists.MATERIALS
        set(value) {
            // Setting this replaces TypeLists.MATERIALS for every reader, including
            // toolkitMaterialProvider. A provider made by invoke needs all three archives
            // non-null, or it throws before any list is made.
            TypeLists.MATERIALS = value
        }

    /** The same provider, as the toolkit factory is handed it. */
    @JvmStatic
    public val toolkitMaterialProvider: MaterialProvider?
        get() = TypeLists.MATERIALS
}
