/*
 * Runs client scripts through the interpreter from a text component's onLoad hook and checks their
 * effect on the component, its hooks or the error log. Each test installs its script archive in
 * Resource.CS2, resets the executor's cache and error list, loads interface 5 from the given
 * component definitions, and then calls Component.runScriptsIfLoaded. The order matters: the
 * archive must be set and the cache reset before the hooks run, or the interpreter may read
 * scripts from an earlier test. Configs, params and varcs a script reads are installed in the
 * shared static lists before loading.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.bytes
import com.allabex.game.runetek5.config.componentBytes
import com.allabex.game.runetek5.config.item.ItemTypeList
import com.allabex.game.runetek5.config.memoryArchive
import com.allabex.game.runetek5.config.param.ParamTypeList
import com.allabex.game.runetek5.config.script
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode.*
import com.allabex.game.runetek5.config.varc.VarcTypeList
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.tools.Language
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Client scripts run in the interpreter from an interface's onLoad hook, as the client starts them. */
class CS2ExecutorTest {
    /**
     * A one-group archive holding a single empty file, passed wherever the interface loader needs
     * a sprite or other archive that these tests never read.
     */
    private val empty = memoryArchive(mapOf(0 to mapOf(0 to bytes(0))))

    /**
     * Each given component becomes file i of interface 5, so component i has id (5 shl 16) + i;
     * the first component is therefore 5 shl 16, which every assertion reads.
     */
    private fun loadInterface(vararg components: ByteArray) {
        Interface.initialize(memoryArchive(mapOf(0 to mapOf(0 to bytes(0)), 5 to components.withIndex().associate { it.index to it.value })), empty, empty)
    }

    /**
     * A type 4 (text) component of 100 by 20 at (0, 0) whose text starts as "old", so an unchanged
     * "old" shows that no script set it; onLoad is the encoded hook, a count followed by typed
     * entries led by the script id.
     */
    private fun text(onLoad: ByteArray) = componentBytes(4, 0, 0, 100, 20, 65535,
        bytes(65535 to 2, "old", 0, 0, 0, 0, 0xffffff to 4, 0, 1), onLoad)

    @Test
    fun `an onLoad hook runs a script with arithmetic, a call, a branch, string ops and a component op`() {
        Resource.CS2 = memoryArchive(mapOf(
            // script 1 (n, prefix): local0 = gosub 2(n, 3); if 20 < local0 skip the reset; settext(prefix + local0)
            1 to mapOf(0 to script(1, 1, 1, 1,
                PUSH_INT_LOCAL to 0, PUSH_CONSTANT_INT to 3, GOSUB_WITH_PARAMS to 2, POP_INT_LOCAL to 0,
                PUSH_CONSTANT_INT to 20, PUSH_INT_LOCAL to 0, BRANCH_LESS_THAN to 2,
                PUSH_CONSTANT_INT to 0, POP_INT_LOCAL to 0,
                PUSH_STRING_LOCAL to 0, PUSH_INT_LOCAL to 0, TOSTRING to 0, JOIN_STRING to 2,
                CC_SETTEXT to 0, RETURN to 0)),
            // script 2 (a, b): return a * b
            2 to mapOf(0 to script(2, 0, 2, 0, PUSH_INT_LOCAL to 0, PUSH_INT_LOCAL to 1, MULTIPLY to 0, RETURN to 0)),
        ))
        // Clears cached scripts so script ids 1 and 2 are read from the archive just installed
        // rather than from an earlier test.
        CS2Executor.resetCs2Cache()
        // ERRORS is shared by all tests; clearing it makes the empty-list assertion cover only
        // this run.
        CS2Executor.ERRORS.clear()
        // The hook holds three entries: script 1, then the int 7 and the string "n=" as its two
        // arguments.
        loadInterface(text(bytes(3, 0, 1 to 4, 0, 7 to 4, 1, "n=")))
        Component.runScriptsIfLoaded(5, null)
        assertEquals(listOf(), CS2Executor.ERRORS.toList())
        // Traced: 7 * 3 = 21 from script 2; 20 < 21 holds, so the branch skips the two
        // instructions that would zero local0, and "n=" joined with "21" gives "n=21".
        assertEquals("n=21", Interface.getComponent(5 shl 16)!!.text)
    }

    @Test
    fun `a switch jumps by its table and an item search lists matches by name`() {
        val empty = memoryArchive(mapOf(0 to mapOf(0 to bytes(0))))
        // Items 1 "bow" and 3 "Crossbow" match; item 2, the noted bow, is left out of searches.
        TypeLists.OBJ = ItemTypeList(Game.RUNESCAPE, Language.ENGLISH, ParamTypeList(empty), memoryArchive(mapOf(0 to mapOf(
            0 to bytes(2, "Sword", 0), 1 to bytes(2, "bow", 0), 2 to bytes(97, 1 to 2, 98, 0 to 2, 0), 3 to bytes(2, "Crossbow", 0),
        ))), empty)
        // The switch on 2 finds case 2 in table 0 and jumps past the "no" text and the first
        // RETURN, so only the item search reaches CC_SETTEXT.
        Resource.CS2 = memoryArchive(mapOf(1 to mapOf(0 to script(0, 0, 0, 0,
            PUSH_CONSTANT_INT to 2, SWITCH to 0, PUSH_CONSTANT_STRING to "no", CC_SETTEXT to 0, RETURN to 0,
            PUSH_CONSTANT_INT to 0, PUSH_CONSTANT_STRING to "BOW", OC_FIND to 0, TOSTRING to 0,
            OC_FINDNEXT to 0, TOSTRING to 0, OC_FINDNEXT to 0, TOSTRING to 0, JOIN_STRING to 3, CC_SETTEXT to 0, RETURN to 0,
            tables = bytes(1, 1 to 2, 2 to 4, 3 to 4)))))  // one table: case 2 jumps 3 ahead
        CS2Executor.resetCs2Cache()
        CS2Executor.ERRORS.clear()
        loadInterface(text(bytes(1, 0, 1 to 4)))
        Component.runScriptsIfLoaded(5, null)
        assertEquals(listOf(), CS2Executor.ERRORS.toList())
        // "BOW" matches the lowercase "bow" and "Crossbow", so the search ignores case; OC_FIND
        // pushes the match count and each OC_FINDNEXT the next item id.
        assertEquals("231", Interface.getComponent(5 shl 16)!!.text) // 2 found: "Crossbow" (3) sorts before "bow" (1)
    }

    @Test
    fun `a transmit hook set by a script keeps its trigger list`() {
        // CC_SETONVARCLANTRANSMIT: script 9 with argument 4, run when clan var 300 changes ("iY": an int, then the list).
        Resource.CS2 = memoryArchive(mapOf(1 to mapOf(0 to script(0, 0, 0, 0,
            PUSH_CONSTANT_INT to 9, PUSH_CONSTANT_INT to 4, PUSH_CONSTANT_INT to 300, PUSH_CONSTANT_INT to 1,
            PUSH_CONSTANT_STRING to "iY", CC_SETONVARCLANTRANSMIT to 0, RETURN to 0))))
        // This test does not clear ERRORS and does not assert on it.
        CS2Executor.resetCs2Cache()
        loadInterface(text(bytes(1, 0, 1 to 4)))
        Component.runScriptsIfLoaded(5, null)
        val component = Interface.getComponent(5 shl 16)!!
        // The hook array holds the script id followed by its arguments, here 9 and 4; the trigger
        // list goes to clanVarFilter instead.
        assertEquals(listOf<Any?>(9, 4), component.onClanVarTransmit!!.toList())
        assertEquals(listOf(300), component.clanVarFilter!!.toList())
    }

    @Test
    fun `a hook set with an empty trigger list keeps its script and arguments`() {
        // CC_SETONCLICK: script 9 with argument 4 and a trigger list of length 0 ("iY").
        Resource.CS2 = memoryArchive(mapOf(1 to mapOf(0 to script(0, 0, 0, 0,
            PUSH_CONSTANT_INT to 9, PUSH_CONSTANT_INT to 4, PUSH_CONSTANT_INT to 0,
            PUSH_CONSTANT_STRING to "iY", CC_SETONCLICK to 0, RETURN to 0))))
        // With a trigger count of 0 the descriptor's list takes no entries from the stack, yet the
        // script and its argument are still stored.
        CS2Executor.resetCs2Cache()
        CS2Executor.ERRORS.clear()
        loadInterface(text(bytes(1, 0, 1 to 4)))
        Component.runScriptsIfLoaded(5, null)
        assertEquals(listOf(), CS2Executor.ERRORS.toList())
        assertEquals(listOf<Any?>(9, 4), Interface.getComponent(5 shl 16)!!.onClick!!.toList())
    }

    @Test
    fun `a component's int param is read under its key`() {
        // Param 100 (an int, default 0) holds 5 on the component: CC_PARAM pushes it, and the text shows it.
        TypeLists.PARAMS = ParamTypeList(memoryArchive(mapOf(SharedConfigsType.PARAMS.id to mapOf(100 to bytes(0)))))
        Resource.CS2 = memoryArchive(mapOf(1 to mapOf(0 to script(0, 0, 0, 0,
            PUSH_CONSTANT_INT to 100, CC_PARAM to 0, TOSTRING to 0, CC_SETTEXT to 0, RETURN to 0))))
        CS2Executor.resetCs2Cache()
        CS2Executor.ERRORS.clear()
        loadInterface(text(bytes(1, 0, 1 to 4)))
        // The param is set after the interface loads but before its hooks run, so CC_PARAM sees 5
        // rather than the type's default.
        Interface.getComponent(5 shl 16)!!.setIntParam(100, 5)
        Component.runScriptsIfLoaded(5, null)
        assertEquals(listOf(), CS2Executor.ERRORS.toList())
        assertEquals("5", Interface.getComponent(5 shl 16)!!.text)
    }

    @Test
    fun `a varc set by a script fires the varc transmit hook that lists it`() {
        // onLoad: CC_SETONVARCTRANSMIT, script 9 on varc 7 ("Y": a list of one), then varc 7 = 3.
        VarcTypeList.VARC_INT = IntArray(10)
        // Both varc arrays are sized 10 so that varc 7 is in range for the write.
        VarcTypeList.VARC_PERSISTENT = BooleanArray(10)
        Resource.CS2 = memoryArchive(mapOf(1 to mapOf(0 to script(0, 0, 0, 0,
            PUSH_CONSTANT_INT to 9, PUSH_CONSTANT_INT to 7, PUSH_CONSTANT_INT to 1,
            PUSH_CONSTANT_STRING to "Y", CC_SETONVARCTRANSMIT to 0,
            PUSH_CONSTANT_INT to 3, POP_VARC_INT to 7, RETURN to 0))))
        CS2Executor.resetCs2Cache()
        CS2Executor.ERRORS.clear()
        loadInterface(text(bytes(1, 0, 1 to 4)))
        Component.runScriptsIfLoaded(5, null)
        assertEquals(listOf(), CS2Executor.ERRORS.toList())
        // The next interface cycle, once the interface is sized, queues the hook.
        InterfaceRenderer.updateInterfaceDimensions(5, 765, 503, false)
        // Cleared after the resize so the assertion counts only the hooks queued by the cycle
        // below.
        Client.PENDING_HOOK_REQUESTS.clear()
        // The interface and its components are taken from the loaded table, so the cycle runs over
        // the same objects the script changed.
        val inter = Interface.INTERFACES!![5]!!
        InterfaceRenderer.processInterfaceCycle(inter, inter.getComponents(), -1, 0, 0, 765, 503, 0, 0, 0, 0)
        // The request's params hold only script 9: the descriptor "Y" carries the trigger list and
        // no script arguments.
        assertEquals(listOf(listOf<Any?>(9)), Client.PENDING_HOOK_REQUESTS.map { (it as HookRequest).params!!.toList() })
    }

    @Test
    fun `a failing script is logged and leaves the client running`() {
        // Script 1 calls a script the archive does not hold; an unknown opcode is refused as well.
        Resource.CS2 = memoryArchive(mapOf(
            1 to mapOf(0 to script(0, 0, 0, 0, GOSUB_WITH_PARAMS to 9, RETURN to 0)),
            2 to mapOf(0 to bytes(0 to 2, 0 to 2, 0 to 2, 0 to 2, 0 to 2, 0 to 2, 1 to 4, 9999 to 2, 0 to 4, 0)),
        ))
        // Each of the two components has its own onLoad hook: the first calls the absent script 9,
        // the second runs script 2 from raw bytes.
        CS2Executor.resetCs2Cache()
        CS2Executor.ERRORS.clear()
        loadInterface(text(bytes(1, 0, 1 to 4)), text(bytes(1, 0, 2 to 4)))
        Component.runScriptsIfLoaded(5, null)
        // One error for each failing script: a failure is logged and the remaining hooks still
        // run.
        assertEquals(2, CS2Executor.ERRORS.size)
        assertTrue(CS2Executor.ERRORS.last().contains("unknown opcode 9999"))
        // Neither script reaches a text op, so the text stays as decoded.
        assertEquals("old", Interface.getComponent(5 shl 16)!!.text)
    }
}
