/*
 * Turns a combat spell choice into an odd autocast config value and records it in a shared pending
 * selection, along with the equipped weapon, the connection and the current cycle. A choice can
 * come from the selected component's "Autocast" option, a hotbar slot or a spellbook click.
 * componentFor maps config values to spellbook component hashes, and configFor reverses that by
 * scanning. effectiveConfig and confirm pass later server values through the same pending state.
 */
package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.vardomain.VarProviders

object CombatSpellSelection {
    /**
     * activate, hotbarOp, spellbookOp, effectiveConfig and confirm all read or update this one
     * instance.
     */
    private val pending = PendingSpellSelection()

    private const val MODERN = 192
    private const val ANCIENT = 193
    private const val DUNGEON = 950
    private const val FIXED_FRAME = 548
    private const val RESIZABLE_FRAME = 746
    private const val FIXED_MAGIC_TAB = 183
    private const val RESIZABLE_MAGIC_TAB = 119
    private const val HOTBAR_KEYS = 86_835_207
    private const val HOTBAR_SLOTS = 86_835_203
    private const val HOTBAR_SLOT_VARP = 2_723
    private const val FIRST_SPELL_SLOT = 4
    private const val LAST_SPELL_SLOT = 9
    private const val SPELL_KIND = 9
    private const val KIND_MASK = 0xf
    private const val REF_SHIFT = 4
    private const val REF_MASK = 0xffff
    private const val BOOK_SHIFT = 8
    private const val COMPONENT_MASK = 0xff
    private const val UNAVAILABLE_FLAGS = 0xe00000
    private val MODERN_ELEMENTS = intArrayOf(
        25, 28, 30, 32, 34, 39, 42, 45, 49, 52, 58, 63, 70, 73, 77, 80,
    )
    private val MODERN_SPECIAL = intArrayOf(47, 56, 67, 66, 68, 54, 84, 87, 89, 91)
    private val ANCIENT_SPELLS = intArrayOf(
        28, 32, 24, 20, 30, 34, 26, 22, 29, 33, 25, 21, 31, 35, 27, 23, 36, 38, 37, 39,
    )
    private val DUNGEON_SPELLS = intArrayOf(
        25, 27, 28, 30, 32, 36, 37, 41, 42, 43, 45, 47, 48, 49, 54, 58, 61, 62, 63, 67,
    )

    fun selected(): Boolean {
        // The selected component must be in one of the three books and must carry an "Autocast"
        // option.
        return Client.interfaceSelectionActive && option() != null
    }

    fun activate() {
        val option = option() ?: return
        val spell = componentFor(autocastValue())
        // The interface option is sent only when the selected spell differs from the component for
        // the current autocast value.
        if (Client.selectedComponentHash != spell) {
            Interface.ifOptionInteract(
                option,
                Client.selectedComponentHash,
                Client.selectedSlotId,
                "Autocast",
            )
        }
        // configFor gives 0 when the selected component is not in any table.
        pending.activate(
            config = configFor(Client.selectedComponentHash),
            weapon = equippedWeapon(),
            FreeCombatNet.connection.invoke(),
            Client.cycles,
        )
        InterfaceComponentRenderer.cancelInterfaceSelection()
    }

    fun effectiveConfig(serverConfig: Int): Int = pending.effectiveConfig(
        serverConfig = serverConfig,
        equippedWeapon(),
        FreeCombatNet.connection.invoke(),
        Client.cycles,
        FreeCombatNet.supportsProjectileSync(),
    )

    fun confirm(config: Int, weapon: Int) {
        pending.confirm(config, weapon, FreeCombatNet.connection.invoke())
    }

    fun hotbarOp(interfaceHash: Int, slotId: Int, option: Int) {
        val slot = hotbarSlot(interfaceHash, slotId, option) ?: return
        val frame = Client.BASE_WINDOW_ID
        val parent = magicTabParent(frame) ?: run {
            FreeCombatNet.trace("hotbar ignored slot=$slot reason=frame frame=$frame")
            return
        }
        val book = (Client.OPEN_INTERFACES?.get(parent) as SubInterface?)
            ?.subInterfaceId
            ?: run {
                FreeCombatNet.trace("hotbar ignored slot=$slot reason=missing-book parent=$parent")
                return
            }
        // Slot n reads varp HOTBAR_SLOT_VARP + n - 1, so slots 4..9 read varps 2726..2731.
        val packed = VarProviders.PLAYER_VAR_PROVIDER.getVarValue(HOTBAR_SLOT_VARP + slot - 1)
        val config = hotbarConfig(packed, book)
        if (config == 0) {
            FreeCombatNet.trace("hotbar ignored slot=$slot reason=assignment packed=$packed book=$book")
            return
        }
        // The config came from configFor, so componentFor maps it back to a real hash; a negative
        // or absent sprite still rejects the slot.
        val icon = Component.fromHash(componentFor(config))?.spriteId
        if (icon == null || icon < 0) {
            FreeCombatNet.trace("hotbar ignored slot=$slot reason=missing-icon spell=$config icon=$icon")
            return
        }
        pending.activate(
            config = config,
            weapon = equippedWeapon(),
            FreeCombatNet.connection.invoke(),
            Client.cycles,
        )
        FreeCombatNet.trace("hotbar selected slot=$slot spell=$config")
    }

    fun spellbookOp(interfaceHash: Int) {
        val config = spellbookConfig(interfaceHash, autocastValue())
        if (config == 0) return
        pending.activate(
            config = config,
            weapon = equippedWeapon(),
            FreeCombatNet.connection.invoke(),
            Client.cycles,
        )
        FreeCombatNet.trace(
            "spellbook selected spell=$config component=${interfaceHash ushr 16}:${interfaceHash and 0xffff}",
        )
    }

    internal fun spellbookConfig(interfaceHash: Int, current: Int): Int {
        val config = configFor(interfaceHash)
        // Returns 0 for the spell that is already autocast and for unmapped components, so
        // spellbookOp does nothing in either case.
        return if (config == current) 0 else config
    }

    internal fun magicTabParent(frame: Int): Int? = when (frame) {
        // The high 16 bits hold the interface id and the low 16 bits the child, for example (548
        // shl 16) or 183.
        FIXED_FRAME -> (FIXED_FRAME shl 16) or FIXED_MAGIC_TAB
        RESIZABLE_FRAME -> (RESIZABLE_FRAME shl 16) or RESIZABLE_MAGIC_TAB
        else -> null
    }

    internal fun hotbarSlot(interfaceHash: Int, slotId: Int, option: Int): Int? {
        val slot = when {
            // HOTBAR_SLOTS slot ids count from zero and only option 1 counts, so slotId 3 becomes
            // slot 4; any result outside 4..9 gives null.
            interfaceHash == HOTBAR_KEYS -> option
            interfaceHash == HOTBAR_SLOTS && option == 1 -> slotId + 1
            else -> return null
        }
        return slot.takeIf { it in FIRST_SPELL_SLOT..LAST_SPELL_SLOT }
    }

    // Packed slot: low nibble is the kind, then a 16-bit ref whose high byte picks the book.
    internal fun hotbarConfig(packed: Int, book: Int): Int {
        // Kotlin infix calls bind tighter than != here, so this tests (packed and KIND_MASK)
        // against 9 and rejects any set UNAVAILABLE_FLAGS bit.
        if (packed and KIND_MASK != SPELL_KIND || packed and UNAVAILABLE_FLAGS != 0) {
            return 0
        }
        // For packed 0x1239, ref is 0x123; its high byte 1 picks ANCIENT and its low byte gives
        // component 35, which maps to config 89.
        val ref = packed ushr REF_SHIFT and REF_MASK
        val spellbook = when (ref ushr BOOK_SHIFT) {
            0 -> MODERN
            1 -> ANCIENT
            // A high byte of 2 or above 3 has no book and yields 0.
            3 -> DUNGEON
            else -> return 0
        }
        // A slot assigned from another book is ignored while a different book is open.
        if (spellbook != book) return 0
        return configFor((spellbook shl 16) or (ref and COMPONENT_MASK))
    }

    private fun equippedWeapon(): Int = WeaponFamily.equipment(PlayerUpdate.MY_PLAYER?.playerAppearance).weapon

    private fun option(): Int? {
        val book = Client.selectedComponentHash ushr 16
        // The high 16 bits of the hash are the interface id.
        if (book != MODERN && book != ANCIENT && book != DUNGEON) return null
        val spell = Component.listIcomponent(Client.selectedComponentHash, Client.selectedSlotId) ?: return null
        val index = spell.options
            ?.indexOfFirst { it != null && CombatController.stripTags(it)?.equals("Autocast", ignoreCase = true) == true }
            ?: -1
        // Converts the zero-based index to a one-based option number, and gives null when no
        // option matched.
        return (index + 1).takeIf { index >= 0 }
    }

    // Maps an odd autocast config value to its spellbook component hash, or -1.
    internal fun componentFor(config: Int): Int {
        val (book, component) = when {
            // Each run of odd values indexes its table at (config - start) / 2, for example 7 →
            // MODERN_ELEMENTS[2] = 30 → (192 shl 16) or 30; even or out-of-range values give -1.
            config in 3..33 && config % 2 == 1 -> MODERN to MODERN_ELEMENTS[(config - 3) / 2]
            config in 35..53 && config % 2 == 1 -> MODERN to MODERN_SPECIAL[(config - 35) / 2]
            config in 63..101 && config % 2 == 1 -> ANCIENT to ANCIENT_SPELLS[(config - 63) / 2]
            config in 103..141 && config % 2 == 1 -> DUNGEON to DUNGEON_SPELLS[(config - 103) / 2]
            config == 143 -> MODERN to 98
            config == 145 -> MODERN to 99
            else -> return -1
        }
        return (book shl 16) or component
    }

    /**
     * Returns the first odd value in 3..145 whose hash matches, or 0 when none does.
     */
    private fun configFor(component: Int): Int =
        (3..145 step 2).firstOrNull { componentFor(it) == component } ?: 0
}
