package com.allabex.game.runetek5.vardomain

import com.allabex.game.runetek5.config.TypeLists

/**
 * An npc's own variables (varns), 0 until the server sets one (the npc update's SET_VARN
 * block), and the bit ranges in them (varnbits).
 */
class VarnCache {
    private val values = HashMap<Int, Int>()

    /**
     * An unset varn reads 0, the same as one set to 0.
     */
    fun getVarn(varnId: Int): Int = values[varnId] ?: 0

    fun setVarn(varnId: Int, value: Int) {
        values[varnId] = value
    }

    fun getVarnBit(varnbitId: Int): Int {
        val varnbit = TypeLists.VARNBIT!!.list(varnbitId)
        // Reads through getVarn, so a varnbit of an unset varn is 0.
        return (getVarn(varnbit.varnId) ushr varnbit.startBit) and PlayerVarDomain.mask(varnbit.startBit, varnbit.endBit)
    }
}
