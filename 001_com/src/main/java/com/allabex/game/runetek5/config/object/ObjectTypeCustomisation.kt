package com.allabex.game.runetek5.config.`object`

import kotlin.jvm.JvmField

/**
 * Encapsulates a unique combination of model ids and re-texturing options for a [ObjectType].
 */
class ObjectTypeCustomisation(
    @JvmField
    val id: Long,
    @JvmField
    val objectModelIds: IntArray?,
    @JvmField
    val recolorDst: ShortArray?,
    @JvmField
    val retexDst: ShortArray?
) {
    companion object {
        /**
         * Shared counter for customisation ids, starting at 1; it lives in the companion, so every
         * instance shares it.
         */
        @JvmField
        var locCustomisationId: Long = 1L
    }
}
