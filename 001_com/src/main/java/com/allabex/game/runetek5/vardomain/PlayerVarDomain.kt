package com.allabex.game.runetek5.vardomain

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.TypeLists
import com.obnoria.bot.SETTING_VARP_DEBUG_ENABLED
import com.obnoria.bot.UI
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The local player's varps: [serverVars] as the server last sent them and [activeVars] as the
 * client uses them (scripts may change these ahead of the server). Each change is recorded in the
 * client's ring of recently changed varps, which interfaces watch.
 */
class PlayerVarDomain : VarDomain {

    /**
     * Within this class, written only by the FromServer setters, so scripts' client-side changes
     * never reach it.
     */
    @JvmField
    val serverVars: IntArray = IntArray(VAR_COUNT)

    /**
     * Read by getVarValue and getVarBitValue. Indexed by varp id, so an id outside 0 until
     * VAR_COUNT throws.
     */
    @JvmField
    val activeVars: IntArray = IntArray(VAR_COUNT)

    override fun getVarValue(varId: Int): Int = activeVars[varId]

    override fun getVarBitValue(varbitId: Int): Int {
        val varbit = TypeLists.VARPBIT!!.list(varbitId)
        // With startBit 4 and endBit 7 the varp is shifted right by 4 and masked with 0xF, giving
        // bits 4..7.
        return (activeVars[varbit.configIndex] ushr varbit.startBit) and mask(varbit.startBit, varbit.endBit)
    }

    /** Sets varp [varId] on the client side only (scripts). */
    fun setVarValue(varId: Int, value: Int) {
        val previous = activeVars[varId]
        activeVars[varId] = value
        changed(varId, previous)
    }

    /** Sets the bits of varbit [varbitId] in its varp on the client side only (scripts). */
    fun setVarBitValue(varbitId: Int, value: Int) {
        val varbit = TypeLists.VARPBIT!!.list(varbitId)
        val mask = mask(varbit.startBit, varbit.endBit) shl varbit.startBit
        // Bits of value above the varbit's width are dropped, e.g. 0x1F into a 4-bit varbit stores
        // 0xF; the varp's other bits are kept.
        setVarValue(varbit.configIndex, (activeVars[varbit.configIndex] and mask.inv()) or ((value shl varbit.startBit) and mask))
    }

    /** Sets varp [varId] as the server sent it. */
    fun setVarValueFromServer(varId: Int, value: Int) {
        serverVars[varId] = value
        val previous = activeVars[varId]
        if (activeVars[varId] != value) {
            activeVars[varId] = value
        }
        // The change is recorded even when the value was already equal.
        changed(varId, previous)
    }

    /** Sets the bits of varbit [varbitId] in its varp as the server sent them. */
    fun setVarBitValueFromServer(varbitId: Int, value: Int) {
        val varbit = TypeLists.VARPBIT!!.list(varbitId)
        val varId = varbit.configIndex
        val mask = mask(varbit.startBit, varbit.endBit) shl varbit.startBit
        val bits = (value shl varbit.startBit) and mask
        // Only the varbit's bits are replaced, in both arrays; the other bits of each copy stay as
        // they were.
        serverVars[varId] = (serverVars[varId] and mask.inv()) or bits
        val previous = activeVars[varId]
        activeVars[varId] = (activeVars[varId] and mask.inv()) or bits
        changed(varId, previous)
    }

    /** Sets every varp to 0 (on logout). */
    fun reset() {
        // No change is recorded for the cleared varps.
        serverVars.fill(0)
        activeVars.fill(0)
    }

    private fun changed(varId: Int, previous: Int) {
        // The ring has 32 slots. The pointer keeps counting and `and 31` wraps it, so the 33rd
        // change overwrites the oldest.
        Client.PULSE_EVENT_CONFIGS_CACHE[Client.pulseEventConfigsPtr++ and 31] = varId
        com.allabex.game.runetek5.plugin.PluginRuntime.varpChanged(varId, activeVars[varId])
        if (SETTING_VARP_DEBUG_ENABLED) UI.addVarcTableEntry("varp", varId, previous, activeVars[varId])
    }

    companion object {
        /** How many varps there are. */
        const val VAR_COUNT: Int = 5000

        /** The mask of bits startBit..endBit, shifted down to bit 0. */
        @JvmStatic
        fun mask(startBit: Int, endBit: Int): Int {
            val width = endBit - startBit
            // width is one less than the bit count: 4..7 gives width 3 and mask 0xF. A width of 31
            // or more covers all 32 bits, where `1 shl 32` would shift by 0 and give 0.
            return if (width >= 31) -1 else (1 shl (width + 1)) - 1
        }

        /** The local player's varps; it is [VarProviders.PLAYER_VAR_PROVIDER]. */
        @JvmStatic
        var playerVarProvider: PlayerVarDomain?
            get() = VarProviders.PLAYER_VAR_PROVIDER
            set(value) {
                // Assigning null installs a fresh all-zero domain, so the getter never returns
                // null.
                VarProviders.PLAYER_VAR_PROVIDER = value ?: PlayerVarDomain()
            }

        /** The id the server checks var changes against; it is [Client.varVerifyId]. */
        @JvmStatic
        var varVerifyId: Int
            get() = Client.varVerifyId
            set(value) {
                Client.varVerifyId = value
            }
    }
}
