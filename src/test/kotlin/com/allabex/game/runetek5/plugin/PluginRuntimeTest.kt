/*
 * Builds plugin jars and config files in a temporary home, starts the plugin runtime once for the
 * whole class, and then checks against that one running runtime how plugins are loaded or skipped,
 * which events reach them, how a menu entry and the entity hider act on players, what the overlay
 * layer draws into a software frame, and how images and notifications are handled. The jars,
 * files, home override and system properties must all be in place before PluginRuntime.start runs,
 * since the first test expects them discovered by then. Static state such as FolderPlugin.seen and
 * MiniMenu is shared between tests, so tests that read it reset it first.
 */
package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.ChatLineWriter
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerAppearance
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.tools.Language
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.client.menu.MenuInteraction
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.client.menu.playerHovered
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import com.allabex.game.runetek5.vardomain.PlayerVarDomain
import example.FolderPlugin
import example.ThrowingPlugin
import java.awt.Canvas
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

// The client's start hands `--plugins dir` on as client.plugins; the runtime starts once per run.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PluginRuntimeTest {
    /**
     * Temporary home holding the jars folder and the .634-client settings tree; PER_CLASS creates
     * the instance, and so this folder, once for all tests.
     */
    private val home = Files.createTempDirectory("plugin-home").toFile()

    /**
     * Writes home/jars/name with the manifest text after a version line and copies each class's
     * bytes, read as a resource from its own class loader, under its path-style entry name; with
     * no classes the jar holds only the manifest.
     */
    private fun jar(name: String, manifest: String, vararg classes: Class<*>) {
        val file = File(home, "jars/$name").apply { parentFile.mkdirs() }
        JarOutputStream(file.outputStream(), Manifest(("Manifest-Version: 1.0\n" + manifest).byteInputStream())).use { out ->
            for (type in classes) {
                val entry = type.name.replace('.', '/') + ".class"
                out.putNextEntry(JarEntry(entry))
                out.write(type.classLoader.getResourceAsStream(entry)!!.readBytes())
            }
        }
    }

    @BeforeAll
    fun start() {
        // The missing jar names a class it does not contain, and the thrower is switched off in
        // plugins.properties below.
        jar("a-hello.jar", File("examples/plugin/MANIFEST.MF").readText(), Class.forName("example.HelloPlugin"))
        jar("b-folder.jar", "Plugin-Class: example.FolderPlugin\nPlugin-Id: folder\n", FolderPlugin::class.java)
        jar("c-missing.jar", "Plugin-Class: example.Missing\nPlugin-Id: missing\n")
        jar("d-thrower.jar", "Plugin-Class: example.ThrowingPlugin\nPlugin-Id: thrower\n", ThrowingPlugin::class.java)
        File(home, ".634-client/plugin-config").mkdirs()
        File(home, ".634-client/plugin-config/folder.properties").writeText("greeting=hi there\n")
        File(home, ".634-client/plugins.properties").writeText("thrower=off\n")
        // Enables the entity hider with players hidden, which the hovered-player test relies on.
        File(home, ".634-client/plugin-config/entityhider.properties").writeText("enabled=true\nhidePlayers=true\n")
        PluginPaths.homeOverride = home.path
        // As once the fonts are loaded: the runtime reports failures in the console.
        Console.displayedOutput = Array(500) { "" }
        System.setProperty("client.test", "plugins")
        // client.plugins names the folder to scan for jars.
        System.setProperty("client.plugins", File(home, "jars").path)
        PluginRuntime.start()
    }

    @AfterAll
    fun stop() {
        // Undoes what the tests set: the toolkit from the overlay test, the home override and both
        // properties, client.plugins having been set to none by the first test.
        PluginRuntime.stop()
        ClientState.activeToolkit = null
        PluginPaths.homeOverride = null
        System.clearProperty("client.plugins")
        System.clearProperty("client.test")
    }

    @Test
    fun `plugins in the folder are found, loaded and started with their config, broken and switched-off ones are skipped`() {
        // In these asserts state 1 goes with a started plugin, 2 with a switched-off one and 3
        // with a failed one, which also carries an error text.
        assertEquals(1, PluginRuntime.find("hello")!!.state)
        assertEquals(1, PluginRuntime.find("folder")!!.state)
        assertEquals("hi there", FolderPlugin.greeting)
        assertEquals("loud", PluginRuntime.find("folder")!!.context!!.schema.entries.single().key)
        assertEquals(3, PluginRuntime.find("missing")!!.state)
        assertEquals("the class example.Missing is not in the jar", PluginRuntime.find("missing")!!.error)
        assertEquals(2, PluginRuntime.find("thrower")!!.state)
        // Turned on from the console, it throws and is reported as failed.
        assertTrue(PluginRuntime.consoleCommand("plugin thrower on"))
        assertEquals(3, PluginRuntime.find("thrower")!!.state)
        assertTrue(PluginRuntime.consoleCommand("plugins"))
        val console = Console.displayedOutput!!.toList()
        assertTrue(console.any { it!!.contains("Plugin thrower was disabled: java.lang.IllegalStateException: no start") }, console.toString())
        assertTrue(console.any { it!!.contains("missing: missing 0 [failed: the class example.Missing is not in the jar] c-missing.jar") }, console.toString())
        assertTrue(PluginRuntime.find("xpdrops")!!.builtIn)
        // --no-plugins
        System.setProperty("client.plugins", "none")
        // discoverPlugins reads the property afresh, so none yields an empty list though the jars
        // are still in the folder.
        assertEquals(0, discoverPlugins().size)
    }

    @Test
    fun `a plugin receives ticks, chat, varps, menu clicks and runs its commands`() {
        FolderPlugin.seen.clear()
        PluginRuntime.clientTick()
        PluginRuntime.gameTick()
        PlayerVarDomain().setVarValueFromServer(5, 7)
        ChatLineWriter.writeMessage("bob", "hello", -1, "bob", null, 2, 0, "bob")
        assertTrue(PluginRuntime.consoleCommand("hello a b"))
        MiniMenu.reset()
        PluginRuntime.menuTarget(MenuTarget.TILE, 12, 34, 0, 0, 0L)
        // Walks the menu's linked entries from the head to the one whose base op is Mark; the !!
        // fails the test if the list runs out first.
        var entry = MiniMenu.entryList.getFirst() as MiniMenuEntry?
        while (entry!!.opBase != "Mark") entry = MiniMenu.entryList.next() as MiniMenuEntry?
        MenuInteraction.processMenuclick(entry, 0, 0)
        // The recorded events follow the order of the calls above, one each.
        assertEquals(listOf("client tick", "game tick", "varp 5=7", "command a b", "menu tile 12,34"), FolderPlugin.seen)
        assertEquals("HELLO", ChatBox.CHAT_LINES[0]!!.message)
    }

    @Test
    fun `a hovered player gets Hiscore's Lookup entry, and Entity Hider keeps it out of the scene`() {
        ServedArchive.loadDefaults()
        Client.CURRENT_LANGUAGE = Language.ENGLISH
        PreferenceManager.preferences = GamePreferences(Game.RUNESCAPE)
        Resource.mapRegion = MapRegion(false)
        // Places a player at the centre of tile 48, 48 (48 × 512 + 256 units) and registers it in
        // players and, at index - 1, in the list of indices.
        fun player(index: Int, name: String) = PlayerEntity(null).apply {
            playerIndex = index
            username = name
            playerAppearance = PlayerAppearance()
            setBasePosition(48 * 512 + 256f, 0f, 48 * 512 + 256f)
            PlayerUpdate.players[index] = this
            PlayerUpdate.OUT_PLAYER_INDICES[index - 1] = index
        }
        PlayerUpdate.MY_PLAYER = player(1, "me")
        val bob = player(2, "bob")
        // Two listed indices, so both players are seen by the priority pass below.
        PlayerUpdate.NUM_OUT_PLAYER_INDICES = 2
        MiniMenu.reset()
        playerHovered(bob, false)
        assertTrue(generateSequence(MiniMenu.entryList.first as MiniMenuEntry?) { MiniMenu.entryList.next() as MiniMenuEntry? }.any { it.opBase == "Lookup" })
        PlayerUpdate.calculateEntityPriorities()
        // With the entity hider hiding players, bob gets priority -1 while the local player keeps
        // Int.MAX_VALUE.
        assertEquals(-1, bob.worldPriority)
        assertEquals(Int.MAX_VALUE, PlayerUpdate.MY_PLAYER!!.worldPriority)
    }

    @Test
    fun `overlays, info boxes and tooltips are laid out and drawn into the frame`() {
        val width = 300
        val height = 200
        val pixels = IntArray(width * height)
        val toolkit = SafeModeToolkit(Canvas(), null, width, height)
        // The toolkit draws into pixels, a 300 by 200 frame, with a depth buffer of the same size.
        toolkit.bind(width, height, pixels, FloatArray(width * height))
        ClientState.activeToolkit = toolkit
        ClientState.mainLogicStep = MainLogicStep.STEP_GAME_SCREEN
        ClientApiImpl.addTooltip("tip")
        PluginRuntime.drawViewport(0, 0, width, height)
        PluginRuntime.drawFrame(width, height)
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, width, height, pixels, 0, width)
        // getRGB returns a full alpha byte, so it is masked off and colours compare as plain
        // 0xRRGGBB.
        val rgb = { x: Int, y: Int -> image.getRGB(x, y) and 0xFFFFFF }
        assertEquals(0xFF0000, rgb(41, 31))
        val panel = FolderPlugin.panel!!
        // Colours are checked at points inside the laid-out bounds: 19, 9 into the panel and the
        // centre of the folder-box cell.
        assertEquals(0x00FF00, rgb(panel.boundsX + 19, panel.boundsY + 9))
        val layer = InfoBoxes.layers[InfoBoxes.DEFAULT_LAYER]!!
        val cell = layer.drawn.single { it.box.box.name == "folder-box" }
        assertEquals(0x0000FF, rgb(layer.boundsX + cell.x + cell.size / 2, layer.boundsY + cell.y + cell.size / 2))
        assertEquals(listOf("tip"), Tooltips.drawnLastFrame)
    }

    @Test
    fun `a plugin loads a PNG up to 512 pixels on an edge as an image, and not a larger one`() {
        fun png(size: Int) = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        assertEquals(100, ClientApiImpl.loadImage(png(100))?.width())
        // At 513 pixels, one past the limit, loadImage gives null rather than an image.
        assertEquals(null, ClientApiImpl.loadImage(png(513)))
    }

    @Test
    fun `notifications fall back quietly where the desktop has neither notify-send nor a tray`() {
        // Both calls return false without throwing, so a second notification behaves like the
        // first.
        assertFalse(ClientApiImpl.notify("first"))
        assertFalse(ClientApiImpl.notify("second"))
    }
}
