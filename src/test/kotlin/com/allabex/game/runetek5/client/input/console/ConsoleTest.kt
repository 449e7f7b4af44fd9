package com.allabex.game.runetek5.client.input.console

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientMain
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.keyboard.CanvasKeyRecorder
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.network.AsyncConnection
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.tools.Isaac
import java.awt.Canvas
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import stubs.server.GameConnection
import stubs.server.LoginSettings
import stubs.server.RsaKey

// Keys go the way the client takes them: AWT events into the canvas's key recorder, then one pulse of
// ClientMain's input, which offers each record to the console.
class ConsoleTest {
    /**
     * The recorder is built from this canvas, and every event below names it as its source.
     */
    private val canvas = Canvas()
    private val keys = CanvasKeyRecorder.create(canvas)
    /**
     * takeInput is private, so it is opened by reflection and invoked on the ClientMain object.
     */
    private val takeInput = ClientMain::class.java.getDeclaredMethod("takeInput").apply { isAccessible = true }

    /**
     * JUnit makes a new instance for each test, so each test starts on the login screen step with
     * this instance's recorder installed as the global one.
     */
    init {
        KeyRecorder.keyRecorder = keys
        ClientState.mainLogicStep = MainLogicStep.STEP_LOGIN_SCREEN
        FontMetrics.defaultFontMetrics = FontMetrics(ByteArray(261))
        FontManager.messageboxFont = FontMetrics(ByteArray(261))
    }

    /**
     * A press gives only the key code, with no character; modifiers such as CTRL_DOWN_MASK go on
     * every code in the call.
     */
    private fun press(vararg codes: Int, modifiers: Int = 0) = codes.forEach { keys.keyPressed(KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0L, modifiers, it, KeyEvent.CHAR_UNDEFINED)) }

    /**
     * A typed event carries only the character, with VK_UNDEFINED as its code, which is how AWT
     * reports typed keys.
     */
    private fun type(text: String) = text.forEach { keys.keyTyped(KeyEvent(canvas, KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, it)) }

    private fun pulse() = takeInput.invoke(ClientMain)

    /**
     * The text, the Enter press and the pulse are queued in that order, so one pulse inserts the
     * text, then sends it.
     */
    private fun enter(command: String) {
        type(command)
        press(KeyEvent.VK_ENTER)
        pulse()
    }

    /**
     * The press and its typed backquote are both sent, as a real keyboard gives both; this does
     * nothing when the console is already open, so tests can call it freely.
     */
    private fun openConsole() {
        if (!Console.isOpen()) {
            press(KeyEvent.VK_BACK_QUOTE)
            type("`")
            pulse()
        }
    }

    @Test
    fun `the open key opens the console, and a command typed into it runs and answers there`() {
        openConsole()
        assertTrue(Console.isOpen())
        assertEquals("", Console.commandString, "the open key's own character is not typed")
        type("fsx")
        // After "fsx", Backspace leaves "fs" with the cursor at 2, Left moves it to 1, the typed p
        // goes in there to give "fps" with the cursor at 2, and End moves it to 3.
        press(KeyEvent.VK_BACK_SPACE, KeyEvent.VK_LEFT)
        type("p")
        press(KeyEvent.VK_END)
        pulse()
        assertEquals("fps" to 3, Console.commandString to Console.commandLength)
        press(KeyEvent.VK_ENTER)
        pulse()
        // Entry 0 holds the newest line, the command's reply, and entry 1 holds the echo of the
        // command above it.
        assertTrue(Console.displayedOutput!![0]!!.contains(": Fps: "), Console.displayedOutput!![0])
        assertTrue(Console.displayedOutput!![1]!!.endsWith(": --> fps"), Console.displayedOutput!![1])
        // The movie command is the client's own too (logged out, a server's command is refused).
        enter("cine status")
        assertTrue(Console.displayedOutput!![0]!!.contains(": state=IDLE movie="), Console.displayedOutput!![0])
        assertEquals("", Console.commandString)
        // The console takes the keys before the game, so the game's held-key count stays 0.
        assertEquals(0, Client.maximumHeldKeys, "the game got none of the console's keys")
        // Closing needs only the press; no typed character follows it.
        press(KeyEvent.VK_BACK_QUOTE)
        pulse()
        assertTrue(!Console.isOpen())
    }

    @Test
    fun `up and down recall the sent commands, ctrl moves and deletes by words`() {
        openConsole()
        enter("say hi")
        enter("say hello  world")
        // Each Up steps one command older: the first gives "say hello  world", the second "say
        // hi", with the cursor at its end.
        press(KeyEvent.VK_UP, KeyEvent.VK_UP)
        pulse()
        assertEquals("say hi" to 6, Console.commandString to Console.commandLength)
        press(KeyEvent.VK_DOWN)
        pulse()
        assertEquals("say hello  world", Console.commandString)
        // Ctrl-Backspace removes the last word, "world", and keeps the two spaces before it, which
        // leaves the cursor at 11.
        press(KeyEvent.VK_BACK_SPACE, modifiers = InputEvent.CTRL_DOWN_MASK)
        pulse()
        assertEquals("say hello  " to 11, Console.commandString to Console.commandLength)
        // From 11, the first Ctrl-Left stops at "hello" (4) and the second at the line's start
        // (0).
        press(KeyEvent.VK_LEFT, KeyEvent.VK_LEFT, modifiers = InputEvent.CTRL_DOWN_MASK)
        pulse()
        assertEquals(0, Console.commandLength)
        // At 0, Ctrl-Delete removes "say " (the word and the space after it) and leaves the cursor
        // at 0.
        press(KeyEvent.VK_DELETE, modifiers = InputEvent.CTRL_DOWN_MASK)
        pulse()
        assertEquals("hello  " to 0, Console.commandString to Console.commandLength)
        press(KeyEvent.VK_DOWN, KeyEvent.VK_DOWN)
        pulse()
        assertEquals("" to 0, Console.commandString to Console.commandLength, "down past the newest gives an empty line")
    }

    @Test
    fun `a command for the server goes out as its cheat packet, and the server reads on to the next walk`() {
        // The stand-in's game connection on a localhost socket, its ciphers as after a login.
        val seeds = intArrayOf(11, 22, 33, 44)
        // Port 0 takes any free port; the backlog of 1 is enough for the single client socket.
        val listener = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val socket = Socket(InetAddress.getLoopbackAddress(), listener.localPort)
        val peer = listener.accept()
        // The server thread adds to the log while the test thread reads it, hence the synchronized
        // list.
        val log = Collections.synchronizedList(ArrayList<String>())
        // The client's cipher below uses the same seeds as the server's second cipher, the same
        // state as after a login.
        val server = GameConnection(peer, DataInputStream(peer.getInputStream().buffered()), peer.getOutputStream(),
            stubs.server.Isaac(IntArray(4) { seeds[it] + 50 }), stubs.server.Isaac(seeds),
            LoginSettings("player", "secret", RsaKey(512), 727, 3200, 3200, 0)) { log.add(it) }
        // The thread is a daemon so that a server still blocked on its socket does not keep the
        // JVM alive.
        Thread { server.enterWorld() }.apply { isDaemon = true }.start()
        val context = Client.GAME_CONNECTION_CONTEXT
        context.init(AsyncConnection(socket, 5000), "localhost")
        context.isaac = Isaac(seeds)
        // On the game screen the console sends commands it does not know to the server; logged out
        // it refuses them.
        ClientState.mainLogicStep = MainLogicStep.STEP_GAME_SCREEN
        try {
            openConsole()
            enter("worldmap")
            // The walk goes out after the command, so it shows up in the log only if the server
            // framed the cheat packet at its right length and read on.
            PacketEncoder.sendKeyboardWalk(3201, 3200, 1)
            context.flush()
            // "worldmap" is 8 characters, so the packet is 2 + 8 + 1 = 11 bytes.
            val end = System.currentTimeMillis() + 10000
            while ("walk to 3201, 3200" !in log) {
                assertTrue(System.currentTimeMillis() < end, log.toString())
                Thread.sleep(10)
            }
            // Two flag bytes and the string with its terminator.
            assertTrue("client packet 118 (11 bytes)" in log, log.toString())
        } finally {
            // The step and the shared connection context are global, so they are reset before the
            // sockets close, whether the test passes or fails.
            ClientState.mainLogicStep = MainLogicStep.STEP_LOGIN_SCREEN
            context.closeConnection()
            socket.close()
            peer.close()
            listener.close()
        }
    }

    companion object {
        /**
         * The companion's init runs when the class is first loaded, before the first test
         * instance's fields and init block.
         */
        init {
            // The console feature (--console) keeps the sent commands for up and down.
            System.setProperty("client.console", "true")
        }
    }
}
