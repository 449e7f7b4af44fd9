/*
 * Tracks which interface and component a script is acting on. setChild and load either set both
 * fields on success or clear both through reset on failure, so the two are set or null together.
 * getComponentFromInterface needs a successful setChild or load before it is called.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2

import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.Interface

import kotlin.jvm.JvmField

class CS2Interface {
    /**
     * The interface being executed.
     */
    @JvmField
    var inter: Interface? = null

    /**
     * The component of [inter] being executed.
     */
    @JvmField
    var comp: Component? = null

    fun setChild(interfaceId: Int, slotId: Int): Boolean {
        val def= Component.listIcomponent(interfaceId, slotId)
        return if (def != null) {
            // The upper 16 bits of interfaceId pick the interface, so 0x00050003 selects
            // INTERFACES[5].
            inter = Interface.INTERFACES!![interfaceId shr 16]
            comp = def
            true
        } else {
            reset()
            false
        }
    }

    fun load(rsinterface: Interface?, componentId: Int): Boolean {
        if (rsinterface != null) {
            val component: Component? = rsinterface.getComponent(componentId)
            if (component != null) {
                inter = rsinterface
                comp = component
                return true
            }
        }
        reset()
        return false
    }

    fun reset() {
        inter = null
        comp = null
    }

    fun getComponentFromInterface(): Component? {
        // Looks up comp again through inter by its idHash, and throws NullPointerException if
        // either field has been reset.
        return inter!!.getComponent(comp!!.idHash)
    }
}
