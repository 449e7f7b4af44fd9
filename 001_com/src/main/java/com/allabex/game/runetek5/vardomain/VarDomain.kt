package com.allabex.game.runetek5.vardomain

/** A set of player variables (varps) and the bit ranges in them (varbits). */
interface VarDomain {
    fun getVarValue(varId: Int): Int

    /**
     * The varbit's bits of its varp, shifted down so the lowest is bit 0.
     */
    fun getVarBitValue(varbitId: Int): Int
}
