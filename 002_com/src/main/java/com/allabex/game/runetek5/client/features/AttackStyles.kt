/*
 * Tracks the player's selected attack style and flags when it trains a skill the user asked to be
 * warned about. Each game tick, tick reads the worn weapon's type param plus the style, autocast
 * and defensive-cast values, resolves them to an AttackStyle with styleOf, and stores the result
 * in attackStyle and warnedSkillSelected, which the overlay panel reads when it renders. Moving
 * into a warned style sends a chat message, a notification, or both, depending on settings.
 * processWidgets hides combat-tab buttons and records them in a set, so showHidden can restore
 * them on stop, on a setting change or on the toggle command.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.ItemDefinition
import com.allabex.game.runetek5.plugin.api.OverlayPanel
import com.allabex.game.runetek5.plugin.api.OverlayPosition
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import java.util.HashSet

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Attack styles — the style/skill table, the warned-skill logic, and the little readout overlay.
 * Reads the attack-style config varp and the equipped weapon, names the current style, warns
 * when it trains a skill you'd rather not, and can hide such styles in the combat tab.
 */
object AttackStyles : Plugin {

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        id = "attackstyles",
        name = "Attack Styles",
        version = "1",
        apiVersion = 40,
        description = "Shows your attack style, warns when it trains a skill you don't want trained, and can hide those styles in the combat tab.",
        author = "Marlow",
    )

    /**
     * tick reads these client values each tick, and styleOf treats the style value as an index
     * into the weapon's style list.
     */
    const val STYLE_VARP = 43
    const val AUTOCAST_VARP = 108
    const val DEFENSIVE_CAST_VARBIT = 2668
    const val WEAPON_TYPE_PARAM = 686
    /**
     * weaponType reads this slot of this container and returns 0 when the container has
     * WEAPON_SLOT or fewer entries.
     */
    const val WORN = 94
    const val WEAPON_SLOT = 3
    const val COMBAT_INTERFACE = 884
    const val FIRST_STYLE = 11 // first style button component
    /**
     * Hidden by hideAutoRetaliate alone, whatever the weapon type.
     */
    const val RETALIATE = 15

    /**
     * skills lists the skill ids a style trains, and isWarned(style) is true if any one of them is
     * warned. CONTROLLED therefore warns when any of the attack, strength or defence warnings is
     * on, and OTHER, with no skills, never warns.
     */
    enum class AttackStyle(@JvmField val displayName: String, @JvmField val skills: IntArray) {
        ACCURATE("Accurate", intArrayOf(0)),
        AGGRESSIVE("Aggressive", intArrayOf(2)),
        DEFENSIVE("Defensive", intArrayOf(1)),
        CONTROLLED("Controlled", intArrayOf(0, 2, 1)),
        RANGING("Ranging", intArrayOf(4)),
        LONGRANGE("Longrange", intArrayOf(4, 1)),
        CASTING("Casting", intArrayOf(6)),
        DEFENSIVE_CASTING("Defensive Casting", intArrayOf(6, 1)),
        OTHER("Other", intArrayOf()),
    }

    @JvmField var enabled = false
    @JvmField var alwaysShowStyle = true
    @JvmField var warnForDefensive = false
    @JvmField var warnForAttack = false
    @JvmField var warnForStrength = false
    @JvmField var warnForRanged = false
    @JvmField var warnForMagic = false
    @JvmField var hideAutoRetaliate = false
    @JvmField var removeWarnedStyles = false
    @JvmField var showChatWarnings = true
    @JvmField var warningNotification = false

    /**
     * Stays null until a tick runs while enabled and logged in, and the overlay draws nothing
     * while it is null.
     */
    @JvmField var attackStyle: AttackStyle? = null
    @JvmField var warnedSkillSelected = false
    /**
     * While null there is no earlier reading, so the first tick after start or reset never counts
     * as a style change.
     */
    private var prevAttackStyle: AttackStyle? = null
    /**
     * Holds the component ids this plugin hid. Only these are ever un-hidden, so widgets hidden by
     * other code are left alone.
     */
    private val hidden = HashSet<Int>()
    private var context: PluginContext? = null

    @JvmField
    val panel: OverlayPanel = object : OverlayPanel("AttackStylesOverlay") {
        init {
            position = OverlayPosition.ABOVE_CHATBOX_RIGHT
            addMenuEntry("Configure", "Attack style overlay") { PluginManagerScreen.openSettings(DESCRIPTOR.id) }
        }
        // Returns null, drawing nothing, unless a style is known, the plugin is enabled, the
        // client is logged in, and either the style is warned or alwaysShowStyle is on. The width
        // is the title's text width plus 10 for padding.
        override fun render(g: Graphics, view: Viewport): Size? {
            val style = attackStyle ?: return null
            if (!enabled) return null
            if (!warnedSkillSelected && !alwaysShowStyle) return null
            if (context?.client()?.gameState() != GameState.LOGGED_IN) return null
            panelComponent.addTitle(style.displayName, if (warnedSkillSelected) RED else WHITE)
            panelComponent.preferredWidth = g.textWidth(style.displayName) + 10
            return super.render(g, view)
        }
    }

    override fun start(context: PluginContext) {
        this.context = context
        context.settings().apply {
            toggle("enabled", "Attack styles", false)
            toggle("alwaysShowStyle", "Always show style", true)
            toggle("warnForDefensive", "Warn for defence", false)
            toggle("warnForAttack", "Warn for attack", false)
            toggle("warnForStrength", "Warn for strength", false)
            toggle("warnForRanged", "Warn for ranged", false)
            toggle("warnForMagic", "Warn for magic", false)
            toggle("hideAutoRetaliate", "Hide auto retaliate", false)
            toggle("removeWarnedStyles", "Remove warned styles", false)
            toggle("showChatWarnings", "Show chat warnings", true)
            toggle("warningNotification", "Warning notification", false)
        }
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.addOverlay(panel)
        context.registerCommand("attackstyles", toggle)
    }

    /**
     * Widgets are restored before context is cleared, because showHidden needs the client that
     * context supplies.
     */
    override fun stop() {
        context?.client()?.let { showHidden(it) }
        context = null
        reset()
    }

    private val tickListener = EventListener<GameTick> { _ -> context?.client()?.let { tick(it) } }

    /**
     * showHidden first un-hides everything, then tick re-hides whatever the new settings require.
     * If the plugin is now disabled or logged out, tick returns early and every widget stays
     * visible.
     */
    private val settingListener = EventListener<SettingChanged> { e ->
        if (e.pluginId == DESCRIPTOR.id) {
            context?.config()?.let { readSettings(it) }
            context?.client()?.let { showHidden(it); tick(it) }
        }
    }

    /**
     * Flips enabled and saves it to config, so a later settings read keeps the new value.
     */
    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        context?.config()?.setBoolean("enabled", enabled)
        context?.config()?.save()
        context?.client()?.let { showHidden(it) } // restore hidden widgets; tick re-applies them when enabled
        context?.client()?.consolePrint(if (enabled) "Attack styles enabled." else "Attack styles disabled.")
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
        alwaysShowStyle = config.getBoolean("alwaysShowStyle", true)
        warnForDefensive = config.getBoolean("warnForDefensive", false)
        warnForAttack = config.getBoolean("warnForAttack", false)
        warnForStrength = config.getBoolean("warnForStrength", false)
        warnForRanged = config.getBoolean("warnForRanged", false)
        warnForMagic = config.getBoolean("warnForMagic", false)
        hideAutoRetaliate = config.getBoolean("hideAutoRetaliate", false)
        removeWarnedStyles = config.getBoolean("removeWarnedStyles", false)
        showChatWarnings = config.getBoolean("showChatWarnings", true)
        warningNotification = config.getBoolean("warningNotification", false)
    }

    @JvmStatic
    fun reset() {
        attackStyle = null
        prevAttackStyle = null
        warnedSkillSelected = false
        hidden.clear()
    }

    // Maps a skill id to its warning setting.
    @JvmStatic
    fun isWarned(skill: Int): Boolean = when (skill) {
        0 -> warnForAttack
        2 -> warnForStrength
        1 -> warnForDefensive
        4 -> warnForRanged
        6 -> warnForMagic
        else -> false
    }

    @JvmStatic
    fun isWarned(style: AttackStyle): Boolean = style.skills.any { isWarned(it) }

    @JvmStatic
    fun tick(client: ClientApi) {
        if (!enabled || client.gameState() != GameState.LOGGED_IN) return
        val weaponType = weaponType(client)
        val style = styleOf(
            weaponType,
            client.varp(STYLE_VARP),
            client.varp(AUTOCAST_VARP),
            client.varbit(DEFENSIVE_CAST_VARBIT),
        )

        attackStyle = style
        warnedSkillSelected = isWarned(style)
        // For example, going from ACCURATE to AGGRESSIVE with warnForStrength on gives true. Going
        // back to ACCURATE with only strength warned gives false. Keeping the same style on later
        // ticks also gives false, so each change warns once.
        val changedTo = prevAttackStyle != null && style != prevAttackStyle && warnedSkillSelected
        prevAttackStyle = style

        if (changedTo) {
            if (showChatWarnings) {
                client.chatMessage("<col=ef1020>Your attack style has been changed to ${style.displayName}</col>")
            }
            if (warningNotification) client.notify("Attack style changed to ${style.displayName}!")
        }
        // Runs every tick, so buttons are hidden again when the combat tab's widgets come back
        // visible.
        processWidgets(client, weaponType)
    }

    @JvmStatic
    fun weaponType(client: ClientApi): Int {
        // Returns 0 when the container is missing or too short, the slot is empty (negative id),
        // or the item has no definition or param.
        val weapon = client.itemContainer(WORN) ?: return 0
        if (weapon.size() <= WEAPON_SLOT) return 0
        val id = weapon.itemId(WEAPON_SLOT)
        if (id < 0) return 0
        val def: ItemDefinition? = client.item(id)
        return def?.intParam(WEAPON_TYPE_PARAM, 0) ?: 0
    }

    @JvmStatic
    fun styleOf(type: Int, index: Int, autocast: Int, defensiveCast: Int): AttackStyle {
        // Autocast overrides the weapon's styles. For example, autocast 5 with defensiveCast 1
        // gives DEFENSIVE_CASTING. An index outside the list gives OTHER, for example index 3 on a
        // three-style list.
        if (autocast > 0) return if (defensiveCast != 0) AttackStyle.DEFENSIVE_CASTING else AttackStyle.CASTING
        val styles = WeaponStyles.styles(type)
        return if (index in styles.indices) styles[index] else AttackStyle.OTHER
    }

    private fun processWidgets(client: ClientApi, weaponType: Int) {
        val styles = WeaponStyles.styles(weaponType)
        // Only the four buttons from FIRST_STYLE to FIRST_STYLE + 3 are handled. Button i is
        // hidden only when the weapon's list has a style at i, that style is warned, and
        // removeWarnedStyles is on.
        for (i in 0 until 4) {
            setHidden(client, FIRST_STYLE + i, removeWarnedStyles && i < styles.size && isWarned(styles[i]))
        }
        setHidden(client, RETALIATE, hideAutoRetaliate)
    }

    /**
     * Hiding always records the id. Un-hiding touches the widget only if the id was recorded, so
     * repeated false calls for a shown button do nothing.
     */
    private fun setHidden(client: ClientApi, component: Int, hide: Boolean) {
        if (hide) {
            client.widget(COMBAT_INTERFACE, component)?.setHidden(true)
            hidden.add(component)
        } else if (hidden.remove(component)) {
            client.widget(COMBAT_INTERFACE, component)?.setHidden(false)
        }
    }

    @JvmStatic
    fun showHidden(client: ClientApi) {
        // The set is cleared afterwards, so a later setHidden(false) does not show these widgets
        // again.
        for (component in hidden) client.widget(COMBAT_INTERFACE, component)?.setHidden(false)
        hidden.clear()
    }

    /**
     * Title colours render picks from, with RED used while a warned style is selected.
     */
    private const val WHITE = -1
    private const val RED = -0x10000
}
