package com.allabex.game.runetek5.config.defaults

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.DefaultsFile
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField

/**
 * The equipment defaults file: the shield and weapon slots with the slots an animation's
 * replacement shield or weapon hides, and the worn slots a player can customise.
 *
 * Opcodes: 1 the shield slot, 2 the weapon slot (each an unsigned byte, then a count byte and
 * the hidden slots); 3 the customisable slots (count byte, then the slots).
 */
class EquipmentDefaultsType(resource: Js5ResourceProvider) {
    @JvmField
    var shieldSlot: Int = -1

    @JvmField
    var weaponSlot: Int = -1

    @JvmField
    var hiddenAnimationShieldSlots: IntArray? = IntArray(0)

    @JvmField
    var hiddenAnimationWeaponSlots: IntArray? = IntArray(0)

    @JvmField
    var customizableObjSlots: IntArray? = IntArray(0)

    init {
        // An absent file leaves both slots at -1 and every slot list empty, never null.
        val data = resource.getFile(DefaultsFile.EQUIPMENT.fileId)
        if (data != null) {
            val packet = Packet(data)
            while (true) {
                val opcode = packet.readUByte()
                // An unknown opcode reads no bytes, so the byte after it is taken as the next
                // opcode.
                if (opcode == 0) {
                    break
                }
                when (opcode) {
                    1 -> {
                        shieldSlot = packet.readUByte()
                        // The count is one unsigned byte, so 0..255 hidden slots. A repeated
                        // opcode replaces the list rather than adding to it.
                        hiddenAnimationShieldSlots = IntArray(packet.readUByte()) { packet.readUByte() }
                    }
                    2 -> {
                        weaponSlot = packet.readUByte()
                        hiddenAnimationWeaponSlots = IntArray(packet.readUByte()) { packet.readUByte() }
                    }
                    // The slot list is replaced whole, like the hidden slots, when this opcode
                    // repeats.
                    3 -> customizableObjSlots = IntArray(packet.readUByte()) { packet.readUByte() }
                }
            }
        }
    }
}
