// Plugins that PluginRuntimeTest packs into jars. They sit outside com/allabex/, which the loader refuses in a jar.
package example

import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.InfoBox
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.PanelOverlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.Events

/** Records what the client hands it in [seen]. */
class FolderPlugin : Plugin {
    /**
     * Each handler adds a line to the shared seen list, so a test can compare that list with the
     * events it raised.
     */
    override fun start(context: PluginContext) {
        // "?" is what a test sees when the plugin's config has no greeting.
        greeting = context.config().get("greeting", "?")
        context.settings().toggle("loud", "Loud", true)
        val events = context.events()
        events.subscribe(Events.CLIENT_TICK) { seen += "client tick" }
        events.subscribe(Events.GAME_TICK) { seen += "game tick" }
        events.subscribe(Events.VARP_CHANGED) { seen += "varp ${it.id}=${it.value}" }
        // Rewrites the event's message in place; a null message stays null.
        events.subscribe(Events.CHAT_MESSAGE) { it.message = it.message?.uppercase() }
        val mark = context.registerMenuAction { target, x, y, _ -> seen += "menu $target $x,$y" }
        // The handle from registerMenuAction is reused for a "Mark" entry each time any menu entry
        // is added.
        events.subscribe(Events.MENU_ENTRY_ADDED) { context.client().addMenuEntry("Mark", mark) }
        context.registerCommand("hello") { _, args -> seen += "command " + args.joinToString(" ") }
        // Draws a 4 by 4 red square 40 right and 30 down from the viewport's corner.
        context.addOverlay(Overlay { g, view -> g.fillRect(view.x + 40, view.y + 30, 4, 4, RED) })
        // Kept in the companion so a test can reach the panel after start; it always reports a 20
        // by 10 size.
        panel = object : PanelOverlay("folder") {
            override fun render(g: Graphics, view: Viewport): Size {
                g.fillRect(0, 0, 20, 10, GREEN)
                return Size(20, 10)
            }
        }
        context.addOverlay(panel!!)
        val box = object : InfoBox("folder-box") {
            override fun text() = "7"
            override fun textColour() = -1
        }
        // 8 by 8 is 64 pixels, every one of them opaque blue.
        box.image = context.client().createImage(8, 8, IntArray(64) { BLUE })
        context.addInfoBox(box)
    }

    companion object {
        /**
         * The hex literals are Longs because they exceed Int's range, so toInt keeps the ARGB bits
         * as negative Ints.
         */
        const val RED = 0xFFFF0000.toInt()
        const val GREEN = 0xFF00FF00.toInt()
        const val BLUE = 0xFF0000FF.toInt()

        @JvmField
        var greeting: String? = null

        @JvmField
        var panel: PanelOverlay? = null

        /**
         * Shared by every instance and never cleared in this class.
         */
        @JvmField
        val seen = ArrayList<String>()
    }
}

/** Throws when started. */
class ThrowingPlugin : Plugin {
    /**
     * Throws before registering anything with the context.
     */
    override fun start(context: PluginContext) = throw IllegalStateException("no start")
}
