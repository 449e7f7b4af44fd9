package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerAppearance

/**
 * Maps your equipped weapon to a COMBAT FAMILY key.
 *
 * Family comes from a per-weapon [CombatTable] entry when there is one, else from the weapon
 * OBJTYPE's weapon class ([CombatTable.weaponClass] or its cs2 param 686) and its `wearPos2`
 * (two-handed when it is 5).
 *
 * Class 5 maps to DAGGERS only with no shield and [class5Daggers] set (JVM arg
 * `obnoria.combat.class5=daggers`); otherwise it is SWORD_SHIELD.
 */
object WeaponFamily {
    private const val WEAPON_SLOT: Int = 3
    private const val SHIELD_SLOT: Int = 5
    private const val ITEM_BIT: Int = 0x40000000
    private const val ITEM_MASK: Int = 0x3FFFFFFF
    private const val WEAPON_CLASS_PARAM: Int = 686
    private const val TWO_HANDED_WEARPOS: Int = 5
    const val NO_ITEM: Int = -1
    /**
     * Read once when the object is first used; changing the system property afterwards has no
     * effect unless this field is reassigned.
     */
    @JvmField var class5Daggers: Boolean = System.getProperty("obnoria.combat.class5", "sword") == "daggers"
    const val SWORD_SHIELD: String = "SWORD_SHIELD"
    const val TWO_HANDED: String = "TWO_HANDED"
    const val DAGGERS: String = "DAGGERS"
    const val BOW: String = "BOW"
    const val STAFF: String = "STAFF"
    const val AXES: String = "AXES"
    const val MACES: String = "MACES"
    const val WARHAMMERS: String = "WARHAMMERS"
    const val SCEPTRE: String = "SCEPTRE"
    const val UNARMED: String = "UNARMED"
    const val CROSSBOW: String = "CROSSBOW"
    const val SPEAR: String = "SPEAR"
    const val WHIP: String = "WHIP"
    const val THROWN: String = "THROWN"
    const val RS: String = "RS"

    class Equipment(
        @JvmField val weapon: Int,
        @JvmField val shield: Int,
        @JvmField val weaponClass: Int,
        @JvmField val twoHanded: Boolean,
    )

    fun equipment(appearance: PlayerAppearance?): Equipment {
        val slots = appearance?.appearance
        val weapon = item(slots, WEAPON_SLOT)
        val shield = item(slots, SHIELD_SLOT)
        /**
         * With no weapon there is no type to look up, so the class is NO_ITEM and the result is
         * not two-handed.
         */
        if (weapon == NO_ITEM) return Equipment(NO_ITEM, shield, NO_ITEM, false)
        val type = TypeLists.OBJ?.list(weapon)
        /**
         * The per-weapon table entry takes precedence over cs2 param 686; a missing OBJ list or
         * type, or a missing param, yields -1, which classicFamilyOf maps to RS.
         */
        val weaponClass = CombatTable.weaponClass(weapon) ?: type?.getCs2Integer(WEAPON_CLASS_PARAM, -1) ?: -1
        /**
         * A missing type gives null here, which never equals 5, so the weapon counts as
         * one-handed.
         */
        val twoHanded = type?.wearPos2 == TWO_HANDED_WEARPOS
        return Equipment(weapon, shield, weaponClass, twoHanded)
    }

    /**
     * Whether the Dragonwilds families are used. On by default; JVM arg
     * `obnoria.combat.dragonwilds` set to `false`, `off` or `0` (any case) switches back to the
     * classic family.
     */
    @JvmStatic fun dragonwilds(): Boolean =
        System.getProperty("obnoria.combat.dragonwilds", "true").lowercase() !in setOf("false", "off", "0")

    @JvmStatic fun familyOf(equipment: Equipment): String {
        val classic = classicFamilyOf(equipment)
        if (!dragonwilds()) return classic
        // A weapon without a Dragonwilds family ([CombatTable.dragonwildsFamily] returns null)
        // keeps its classic family.
        return CombatTable.dragonwildsFamily(equipment.weapon, equipment.shield != NO_ITEM, classic) ?: classic
    }

    /** The flat CLASSIC weapon family. */
    @JvmStatic fun classicFamilyOf(equipment: Equipment): String {
        if (equipment.weapon == NO_ITEM) return UNARMED
        // A per-weapon entry in [CombatTable] overrides the weapon-class mapping.
        CombatTable.familyFor(equipment.weapon)?.let { return it }
        val shield = equipment.shield != NO_ITEM
        val two = equipment.twoHanded
        return when (equipment.weaponClass) {
            1, 25, 26, 28 -> STAFF
            2 -> if (two) TWO_HANDED else AXES
            3 -> SCEPTRE
            4, 6 -> SWORD_SHIELD
            // Class 5 is BOTH swords and daggers: daggers only without a shield and with the override set.
            5 -> if (shield || !class5Daggers) SWORD_SHIELD else DAGGERS
            7 -> TWO_HANDED
            8 -> if (two) TWO_HANDED else MACES
            9 -> DAGGERS
            10 -> if (two) TWO_HANDED else WARHAMMERS
            11 -> WHIP
            14, 15, 22, 23 -> SPEAR
            16 -> BOW
            17 -> CROSSBOW
            18, 19, 21 -> THROWN
            27 -> if (two) TWO_HANDED else SWORD_SHIELD
            else -> RS
        }
    }

    private fun item(slots: IntArray?, slot: Int): Int {
        // A null appearance, null slot array or a slot index past its end all read as an empty
        // slot.
        val v = slots?.getOrNull(slot) ?: return NO_ITEM
        // A slot holds an item only when bit 30 is set; the low 30 bits are then the item id. For
        // example 0x40000010 gives 16, and 0x00000010 gives NO_ITEM.
        return if (v and ITEM_BIT != 0) v and ITEM_MASK else NO_ITEM
    }

}
