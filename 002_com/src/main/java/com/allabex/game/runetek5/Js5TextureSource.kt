package com.allabex.game.runetek5

import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.material.MaterialTypeList
import com.allabex.game.runetek5.js5.Js5ResourceProvider

/**
 * The materials and textures read from the js5 material, texture and sprite archives, as the
 * toolkits take them.
 */
class Js5TextureSource(
    material: Js5ResourceProvider?,
    texture: Js5ResourceProvider?,
    sprites: Js5ResourceProvider?,
) : MaterialProvider by MaterialTypeList(material!!, texture!!, sprites!!) {

    companion object {
        /** The client's material source, set once the archives are open. */
        @JvmField
        var materialProvider: Js5TextureSource? = null

        @JvmStatic
        val anInterface4_10: Js5TextureSource?
            get() = materialProvider
    }
}
