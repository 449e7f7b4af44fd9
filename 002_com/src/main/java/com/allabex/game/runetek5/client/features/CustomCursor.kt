package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.PluginPaths
import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Image
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.ItemContainerChanged
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import java.io.File

import lang.readResource

/**
 * Replaces the mouse cursor with a RuneScape-style gold or silver cursor, a
 * dagger, a trout, a scimitar, the player's equipped weapon, or an image file
 * placed in the plugin directory.
 */
object CustomCursor : Plugin {

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        id = "customcursor",
        name = "Custom Cursor",
        version = "1",
        apiVersion = 40,
        description = "Replaces the mouse cursor with a gold or silver cursor, a dagger, a trout, a scimitar, your weapon or a picture of your own.",
        author = "Quillfeather",
    )

    /**
     * A style's number is its index here. The built-in styles are positions in the decoded
     * pictures, and EQUIPPED_WEAPON and CUSTOM_IMAGE must stay at indexes 6 and 7.
     */
    @JvmField val STYLES = arrayOf(
        "RS3 Gold", "RS3 Silver", "Dragon Dagger", "Dragon Dagger (p)",
        "Trout", "Dragon Scimitar", "Equipped weapon", "Custom image",
    )

    const val EQUIPPED_WEAPON = 6
    const val CUSTOM_IMAGE = 7
    const val RESOURCE = "/customcursor/cursors.rgba"
    const val CUSTOM_FILE = "cursor.png"

    const val WORN = 94
    const val WEAPON_SLOT = 3

    @JvmField var enabled = false
    @JvmField var cursorStyle = 0

    // -2 = the next tick applies the cursor again, -1 = default cursor.
    @JvmField var shownStyle = -1
    // The weapon currently shown, meaningful only while EQUIPPED_WEAPON applies.
    private var shownWeapon = -1

    private var pictures: Array<Image?>? = null
    private var context: PluginContext? = null

    override fun start(context: PluginContext) {
        this.context = context
        context.settings().toggle("enabled", "Custom cursor", false)
        context.settings().choice("cursorStyle", "Cursor", STYLES[0], STYLES)
        readSettings(context.config())
        // -2 never equals a wanted style, so the first tick always applies the cursor.
        shownStyle = -2

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.ITEM_CONTAINER_CHANGED, containerListener)
        context.registerCommand("customcursor", toggle)
    }

    override fun stop() {
        // Restores the default cursor while the client is still reachable, because no tick runs
        // after the context is dropped.
        context?.client()?.resetCursor()
        context = null
        shownStyle = -1
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
        // A stored name that is not in STYLES falls back to the first style instead of index -1.
        val style = STYLES.indexOf(config.get("cursorStyle", STYLES[0]))
        cursorStyle = if (style < 0) 0 else style
    }

    /**
     * Applies the cursor the settings call for. Also reverts when disabled, so
     * switching the feature off puts the default cursor back.
     */
    @JvmStatic
    fun update(client: ClientApi) {
        val wanted = if (enabled) cursorStyle else -1
        // The weapon is only looked up for the equipped-weapon style.
        val equipped = if (wanted == EQUIPPED_WEAPON) weapon(client) else -1

        // Skips the work when nothing changed since the last cursor was applied, so the cursor is
        // not set again on every tick.
        if (wanted == shownStyle && equipped == shownWeapon) return

        if (wanted == -1) {
            client.resetCursor()
            shownStyle = -1
            return
        }

        val image = picture(client, wanted, equipped)
        if (image == null) {
            client.resetCursor()
            // Remember the failed style so the next tick does not repeat the
            // look-up, except for a wielded weapon whose image may load later.
            if (wanted != EQUIPPED_WEAPON || equipped < 0) {
                shownStyle = wanted
                shownWeapon = equipped
            }
            return
        }

        client.setCursor(image, 0, 0)
        shownStyle = wanted
        shownWeapon = equipped
    }

    private fun picture(client: ClientApi, style: Int, weapon: Int): Image? = when (style) {
        // A weapon image needs an item in the slot and a logged-in client; otherwise there is no
        // picture.
        EQUIPPED_WEAPON -> if (weapon >= 0 && client.gameState() == GameState.LOGGED_IN) {
            client.itemImage(weapon, 1)
        } else null
        CUSTOM_IMAGE -> customImage(client)
        else -> pictures(client)?.getOrNull(style)
    }

    /** The item in the weapon slot, or -1 when the container or slot is missing. */
    private fun weapon(client: ClientApi): Int {
        val worn = client.itemContainer(WORN) ?: return -1
        // Guards against a worn container too short to have a weapon slot.
        if (worn.size() <= WEAPON_SLOT) return -1
        return worn.itemId(WEAPON_SLOT)
    }

    /** Reads cursor.png out of the plugin directory, every time it is looked up. */
    private fun customImage(client: ClientApi): Image? {
        val dir = PluginPaths.root() ?: return null
        val bytes = PluginPaths.readBytes(File("$dir/$CUSTOM_FILE")) ?: return null
        return client.loadImage(bytes)
    }

    /** Every built-in picture, decoded once and kept. */
    @JvmStatic
    fun pictures(client: ClientApi): Array<Image?>? {
        // Kept after the first complete decode. A failed decode stores nothing, so a later call
        // tries again.
        pictures?.let { return it }

        val data = readResource(RESOURCE) ?: return null
        // Layout: an image count, then for each image its width, height and width*height ARGB
        // ints, all most significant byte first.
        val count = readInt(data, 0)
        var at = 4

        val images = arrayOfNulls<Image>(count)
        for (i in 0 until count) {
            if (at + 8 > data.size) return null
            val width = readInt(data, at)
            val height = readInt(data, at + 4)
            at += 8

            // Stops on a non-positive size or truncated pixels instead of reading past the end.
            // For example, a 16x16 image needs 16*16*4 = 1024 bytes after its 8-byte header.
            if (width <= 0 || height <= 0 || at + width * height * 4 > data.size) return null
            val argb = IntArray(width * height)
            for (j in argb.indices) {
                argb[j] = readInt(data, at + j * 4)
            }
            at += width * height * 4

            // Gives up when an image cannot be created.
            images[i] = client.createImage(width, height, argb) ?: return null
        }

        pictures = images
        return images
    }

    /** 32-bit values were written most significant byte first. */
    private fun readInt(bytes: ByteArray, at: Int): Int {
        // Reads past the end give 0, so a resource too short for the count decodes as zero images.
        if (at + 4 > bytes.size) return 0
        return ((bytes[at].toInt() and 0xff) shl 24) or
            ((bytes[at + 1].toInt() and 0xff) shl 16) or
            ((bytes[at + 2].toInt() and 0xff) shl 8) or
            (bytes[at + 3].toInt() and 0xff)
    }

    /**
     * The cursor is only changed on ticks; the other listeners just set shownStyle to -2.
     */
    private val tickListener = EventListener<GameTick> { context?.client()?.let(::update) }

    private val containerListener = EventListener<ItemContainerChanged> { event ->
        // A change to worn items makes the next tick apply the weapon cursor again.
        if (event.containerId == WORN && cursorStyle == EQUIPPED_WEAPON) shownStyle = -2
    }

    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) {
            context?.config()?.let(::readSettings)
            // Let the next tick apply whatever was just picked.
            shownStyle = -2
        }
    }

    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        context?.config()?.setBoolean("enabled", enabled)
        context?.config()?.save()
        // Makes the next tick apply the cursor or revert to the default, matching the new enabled
        // value.
        shownStyle = -2
        context?.client()?.consolePrint(if (enabled) "Custom cursor enabled." else "Custom cursor disabled.")
    }
}
