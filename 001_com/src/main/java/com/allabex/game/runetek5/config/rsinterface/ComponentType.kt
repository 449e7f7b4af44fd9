package com.allabex.game.runetek5.config.rsinterface

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * What a component is, by the type byte of its definition. Type 0, a container, is the one a
 * script may not create.
 */
enum class ComponentType(@JvmField val id: Int) {
    CONTAINER(0),
    TYPE_2(2),
    FIGURE(3),
    TEXT(4),
    SPRITE(5),
    MODEL(6),
    LINE(9);

    companion object {
        /**
         * The type stored as [id], or null for a type this client does not know.
         */
        @JvmStatic
        fun forId(id: Int): ComponentType? = entries.firstOrNull { it.id == id }

        /**
         * The same lookup as forId.
         */
        @JvmStatic
        fun fromId(id: Int): ComponentType? = forId(id)
    }
}
