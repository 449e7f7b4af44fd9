package com.allabex.game.runetek5.config.rsinterface.cs2

import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.quickchat.QuickChatMessage
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.grounditem.GroundItem
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.interaction.chat.clanchat.channel.ClanChannel
import com.allabex.game.runetek5.interaction.chat.clanchat.settings.ClanSettings
import com.allabex.game.runetek5.trigger.ClientTriggerType
import com.allabex.game.runetek5.utils.DirectoryPicker

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Runs one client script: the typed stacks and their pointers, the running script with its
 * instructions, operands and locals, the call frames, and the entities and components the op
 * handlers act on. The companion holds the shared state and the entry points that start scripts.
 *
 * Derived from `client!lk`, `client!aba`, and `client!aj`.
 */
class CS2Executor {
    @JvmField
    val intStack: IntArray = IntArray(STACK_SIZE)

    @JvmField
    var intStackPtr = 0

    @JvmField
    val stringStack: Array<Any?> = arrayOfNulls(STACK_SIZE)

    @JvmField
    var stringStackPtr = 0

    @JvmField
    val longStack: LongArray = LongArray(STACK_SIZE)

    @JvmField
    var longStackPtr = 0

    /**
     * The script being run, its opcodes and int operands, and the index of the current instruction.
     */
    @JvmField
    var current: CS2Script? = null

    @JvmField
    var operations: IntArray? = null

    @JvmField
    var intOpValues: IntArray? = null

    @JvmField
    var instrPtr = -1

    @JvmField
    var intLocals: IntArray? = null

    @JvmField
    var objectLocals: Array<Any?>? = null

    @JvmField
    var longLocals: LongArray? = null

    /**
     * The script arrays live across runs, so every executor shares them.
     */
    @JvmField
    val globalArrays: Array<IntArray> = GLOBAL_ARRAYS

    @JvmField
    val globalArrayLengths: IntArray = GLOBAL_ARRAY_LENGTHS

    @JvmField
    val returnValues: Array<CS2CallFrame?> = arrayOfNulls(MAX_CALL_DEPTH)

    @JvmField
    var returnValuesPtr = 0

    /**
     * True when the current instruction's int operand is 1: component ops then act on
     * [hookedInterface2] instead of [hookedInterface1].
     */
    @JvmField
    var hasIntOperand = false

    @JvmField
    var hookedInterface1: CS2Interface? = CS2Interface()

    @JvmField
    var hookedInterface2: CS2Interface? = CS2Interface()

    @JvmField
    var currentClanSettings: ClanSettings? = null

    @JvmField
    var clanChannel: ClanChannel? = null

    @JvmField
    var currentEntity: PathingEntity? = null

    @JvmField
    var currentLocation: GameObject? = null

    @JvmField
    var currentGroundItem: GroundItem? = null

    @JvmField
    var currentQuickChatMessage: QuickChatMessage? = null

    @JvmField
    var filePicker: DirectoryPicker? = null

    /**
     * The nesting level of the hook request being run; requests queued from it get one more.
     */
    @JvmField
    var hookRequestCount = 0

    /**
     * Runs [script] from its first instruction, with [intArgs], [stringArgs] and [longArgs] as
     * its first locals, until it returns from its outermost frame.
     */
    fun run(script: CS2Script, intArgs: IntArray?, stringArgs: Array<Any?>?, longArgs: LongArray?) {
        current = script
        operations = script.operations
        intOpValues = script.intOpValues
        instrPtr = -1
        intLocals = IntArray(script.intLocalsCount)
        objectLocals = arrayOfNulls(script.stringLocalsCount)
        longLocals = LongArray(script.longLocalsCount)
        intArgs?.let { System.arraycopy(it, 0, intLocals!!, 0, minOf(it.size, script.intLocalsCount)) }
        stringArgs?.let { System.arraycopy(it, 0, objectLocals!!, 0, minOf(it.size, script.stringLocalsCount)) }
        longArgs?.let { System.arraycopy(it, 0, longLocals!!, 0, minOf(it.size, script.longLocalsCount)) }
        intStackPtr = 0
        stringStackPtr = 0
        longStackPtr = 0
        returnValuesPtr = 0
        var executed = 0
        while (true) {
            executed++
            instructionCount++
            if (executed > MAX_INSTRUCTIONS) {
                throw RuntimeException("script ran over $MAX_INSTRUCTIONS instructions")
            }
            val opcode = operations!![++instrPtr]
            val operation = ClientScriptOpCode.forId(opcode)
                ?: throw IllegalStateException("unknown opcode $opcode at $instrPtr")
            // A return with no saved frame ends the run.
            if (operation == ClientScriptOpCode.RETURN && returnValuesPtr == 0) {
                return
            }
            hasIntOperand = intOpValues!![instrPtr] == 1
            CS2Interpreter.executeOperation(operation, this)
        }
    }

    companion object {
        private const val STACK_SIZE = 1000

        private const val MAX_CALL_DEPTH = 50

        private const val MAX_INSTRUCTIONS = 500000

        @JvmField
        val GLOBAL_ARRAYS: Array<IntArray> = Array(5) { IntArray(5000) }

        @JvmField
        val GLOBAL_ARRAY_LENGTHS: IntArray = IntArray(5)

        @OriginalMember(owner = "client!lk", name = "D", descriptor = "[I")
        @JvmField
        val projectionBuffer: IntArray = IntArray(3)

        /**
         * Receives the plane, x and z of coordinate conversions made for scripts.
         */
        @JvmField
        val coordConversionBuffer: IntArray = IntArray(3)

        @OriginalMember(owner = "client!aba", name = "C", descriptor = "Lclient!ej;")
        @JvmField
        val FRIENDCHAT_JOIN_LEAVE: ClientProt = ClientProt.FC_JOIN

        /**
         * Decoded scripts by id.
         */
        @JvmField
        val CS2_CACHE: LRUCache = LRUCache(128)

        /**
         * The instructions run since the client started, over all scripts.
         */
        @JvmField
        var instructionCount = 0

        /**
         * The errors reported by [logError], oldest first; at most [MAX_ERRORS] are kept.
         */
        @JvmField
        val ERRORS: ArrayDeque<String> = ArrayDeque()

        private const val MAX_ERRORS = 20

        private var nextUniqueId = 0L

        @JvmStatic
        @OriginalMember(owner = "client!aj", name = "a", descriptor = "(ZLjava/lang/String;Ljava/lang/String;II)V")
        fun queryItemParamString(
            @OriginalArg(0) stockMarketOnly: Boolean,
            @OriginalArg(1) name: String?,
            @OriginalArg(2) value: String?,
            @OriginalArg(3) paramId: Int,
        ) {
            // Always a string-param query: -1 stands for the unused int value.
            CS2Interpreter.queryItem(name, stockMarketOnly, paramId, -1, value, true)
        }

        @JvmStatic
        fun resetCs2Cache() {
            synchronized(CS2_CACHE) {
                CS2_CACHE.reset()
            }
        }

        /**
         * A new id for each call, so customisations changed by scripts never share a cached model.
         */
        @JvmStatic
        @Synchronized
        fun generateUniqueId(): Long = ++nextUniqueId

        @JvmStatic
        fun logError(error: String) {
            synchronized(ERRORS) {
                if (ERRORS.size >= MAX_ERRORS) {
                    ERRORS.removeFirst()
                }
                ERRORS.addLast(error)
            }
            System.err.println(error)
        }

        /**
         * Runs the hook in [hookRequest]: params[0] is the script id and the rest its int, string
         * and long arguments in order. The source component is the one component ops act on.
         */
        @JvmStatic
        fun executeHookInner(hookRequest: HookRequest) {
            val params = hookRequest.params ?: return
            val scriptId = params[0] as Int
            // The client's own screens mark their components' hooks with a sentinel script id.
            when (scriptId) {
                com.allabex.game.runetek5.client.features.HdOptionsScreen.SENTINEL -> return com.allabex.game.runetek5.client.features.HdOptionsScreen.hook(hookRequest)
                com.allabex.game.runetek5.client.features.PluginManagerScreen.SENTINEL -> return com.allabex.game.runetek5.client.features.PluginManagerScreen.hook(hookRequest)
                com.allabex.game.runetek5.client.features.LootTrackerScreen.SENTINEL -> return com.allabex.game.runetek5.client.features.LootTrackerScreen.hook(hookRequest)
                com.allabex.game.runetek5.client.features.XpTrackerScreen.SENTINEL -> return com.allabex.game.runetek5.client.features.XpTrackerScreen.hook(hookRequest)
            }
            val script = CS2Script.getCs2Script(scriptId) ?: return
            val ints = ArrayList<Int>()
            val strings = ArrayList<Any?>()
            val longs = ArrayList<Long>()
            for (i in 1 until params.size) {
                when (val value = params[i]) {
                    is Int -> ints.add(value)
                    is Long -> longs.add(value)
                    else -> strings.add(value)
                }
            }
            val executor = CS2Executor()
            executor.hookRequestCount = hookRequest.requestId
            val source = hookRequest.source
            if (source != null) {
                executor.hookedInterface1!!.load(Interface.INTERFACES!![source.idHash ushr 16], source.idHash)
                if (source.slotId >= 0) {
                    executor.hookedInterface1!!.setChild(source.idHash, source.slotId)
                }
            }
            val target = hookRequest.targetComponent
            if (target != null) {
                executor.hookedInterface2!!.load(Interface.INTERFACES!![target.idHash ushr 16], target.idHash)
            }
            runSafely(executor, script, ints.toIntArray(), strings.toTypedArray(), longs.toLongArray())
        }

        /**
         * Runs the script [trigger] has for [key], passing [key] and [arg] as its int arguments.
         */
        @JvmStatic
        fun executeTrigger(trigger: ClientTriggerType, key: Int, arg: Int) {
            val script = CS2Script.getTriggeredScript(trigger, key) ?: return
            runSafely(CS2Executor(), script, intArrayOf(key, arg), null, null)
        }

        @JvmStatic
        fun executeCutsceneScript(cutsceneId: Int, stringParam: String?, intParam: Int) {
            val script = CS2Script.getTriggeredScript(ClientTriggerType.RUN_CUTSCENE_SCRIPT, cutsceneId) ?: return
            runSafely(CS2Executor(), script, intArrayOf(intParam), arrayOf(stringParam), null)
        }

        /**
         * Runs the script [trigger] has for interface [key] with [entity] as the entity its ops read;
         * the entity's [index] is the script's int argument.
         */
        @JvmStatic
        fun executeIfTrigger(trigger: ClientTriggerType, key: Int, entity: PathingEntity, index: Int) {
            val script = CS2Script.getTriggeredScript(trigger, key) ?: return
            val executor = CS2Executor()
            executor.currentEntity = entity
            runSafely(executor, script, intArrayOf(index), null, null)
        }

        @JvmStatic
        fun ifObjectTrigger(trigger: ClientTriggerType, key: Int, gameObject: GameObject) {
            val script = CS2Script.getTriggeredScript(trigger, key) ?: return
            val executor = CS2Executor()
            executor.currentLocation = gameObject
            runSafely(executor, script, null, null, null)
        }

        @JvmStatic
        fun executeIfOnGitem(trigger: ClientTriggerType, key: Int, groundItem: GroundItem) {
            val script = CS2Script.getTriggeredScript(trigger, key) ?: return
            val executor = CS2Executor()
            executor.currentGroundItem = groundItem
            runSafely(executor, script, null, null, null)
        }

        /**
         * A failing script is logged and abandoned; it never takes the caller down.
         */
        private fun runSafely(executor: CS2Executor, script: CS2Script, ints: IntArray?, strings: Array<Any?>?, longs: LongArray?) {
            try {
                executor.run(script, ints, strings, longs)
            } catch (exception: Exception) {
                logError("CS2 error at ${executor.instrPtr}: $exception")
            }
        }
    }
}
