/*
 * Implements the core instructions of the client script virtual machine. Each instruction works on
 * a CS2Executor's int, string and long stacks, its locals, its instruction pointer and its
 * call-frame stack. dispatch routes each opcode to one handler, and every handler reads its inline
 * operand from intOpValues at the current instrPtr. Only branches, switch, call and return rewrite
 * instrPtr. Values move between the stacks and several stores: player varps and varbits, client
 * varcs, clan vars, the current clan settings, global arrays, and the per-call locals that
 * callCS2Script installs and returnInstr restores. Missing clan, clan-setting and varc string
 * values are pushed as defaults (0, -1, -1L or the empty string) instead of failing.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.periodic.PulseEventQueue
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.clanvar.ClanVarType
import com.allabex.game.runetek5.config.clanvar.ClanVarTypeList
import com.allabex.game.runetek5.config.clanvarsettings.ClanVarSettingsType
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2CallFrame
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Script
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode
import com.allabex.game.runetek5.config.varc.VarcTypeList
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.utils.Utils
import com.allabex.game.runetek5.vardomain.PlayerVarDomain
import com.allabex.game.runetek5.vardomain.VarProviders

object CoreVmOps {
    /**
     * Selects the handler for one decoded opcode. Any opcode without a branch here throws
     * IllegalStateException, so every opcode routed to this object needs its own branch.
     */
    @JvmStatic
    fun dispatch(operation: ClientScriptOpCode, exec: CS2Executor) {
      when (operation) {
          ClientScriptOpCode.PUSH_CONSTANT_INT -> pushInt(exec)
          ClientScriptOpCode.PUSH_VAR -> loadVarp(exec)
          ClientScriptOpCode.POP_VAR -> storeVarp(exec)
          ClientScriptOpCode.PUSH_CONSTANT_STRING -> pushString(exec)
          ClientScriptOpCode.BRANCH -> gotoInstr(exec)
          ClientScriptOpCode.BRANCH_NOT -> intNotEqual(exec)
          ClientScriptOpCode.BRANCH_EQUALS -> intEqual(exec)
          ClientScriptOpCode.BRANCH_LESS_THAN -> intLessThan(exec)
          ClientScriptOpCode.BRANCH_GREATER_THAN -> intGreaterThan(exec)
          ClientScriptOpCode.GET_VARP_OLD -> getVarpOld(exec)
          ClientScriptOpCode.GET_VARPBIT_OLD -> getVarpbitOld(exec)
          ClientScriptOpCode.GET_VARN_OLD -> getVarnOld(exec)
          ClientScriptOpCode.GET_VARNBIT_OLD -> getVarnbitOld(exec)
          ClientScriptOpCode.RETURN -> returnInstr(exec)
          ClientScriptOpCode.PUSH_VARBIT -> loadVarpbit(exec)
          ClientScriptOpCode.POP_VARBIT -> storeVarpbit(exec)
          ClientScriptOpCode.BRANCH_LESS_THAN_OR_EQUALS -> intLessOrEqual(exec)
          ClientScriptOpCode.BRANCH_GREATER_THAN_OR_EQUALS -> intGreaterOrEqual(exec)
          ClientScriptOpCode.PUSH_INT_LOCAL -> loadInt(exec)
          ClientScriptOpCode.POP_INT_LOCAL -> storeInt(exec)
          ClientScriptOpCode.PUSH_STRING_LOCAL -> loadString(exec)
          ClientScriptOpCode.POP_STRING_LOCAL -> storeString(exec)
          ClientScriptOpCode.JOIN_STRING -> mergeStrings(exec)
          ClientScriptOpCode.POP_INT_DISCARD -> popInt(exec)
          ClientScriptOpCode.POP_STRING_DISCARD -> popString(exec)
          ClientScriptOpCode.GOSUB_WITH_PARAMS -> callCS2Script(exec)
          ClientScriptOpCode.PUSH_VARC_INT -> pushVarcInt(exec)
          ClientScriptOpCode.POP_VARC_INT -> popVarcInt(exec)
          ClientScriptOpCode.DEFINE_ARRAY -> arrayNew(exec)
          ClientScriptOpCode.PUSH_ARRAY_INT -> arrayLoad(exec)
          ClientScriptOpCode.POP_ARRAY_INT -> arrayStore(exec)
          ClientScriptOpCode.PUSH_VARC_STRING -> pushVarcString(exec)
          ClientScriptOpCode.POP_VARC_STRING -> popVarcString(exec)
          ClientScriptOpCode.SWITCH -> switchInstr(exec)
          ClientScriptOpCode.PUSH_LONG_CONSTANT -> pushLong(exec)
          ClientScriptOpCode.POP_LONG_DISCARD -> popLong(exec)
          ClientScriptOpCode.PUSH_LONG_LOCAL -> loadLong(exec)
          ClientScriptOpCode.POP_LONG_LOCAL -> storeLong(exec)
          ClientScriptOpCode.LONG_BRANCH_NOT -> longNotEqual(exec)
          ClientScriptOpCode.LONG_BRANCH_EQUALS -> longEqual(exec)
          ClientScriptOpCode.LONG_BRANCH_LESS_THAN -> longLessThan(exec)
          ClientScriptOpCode.LONG_BRANCH_GREATER_THAN -> longGreaterThan(exec)
          ClientScriptOpCode.LONG_BRANCH_LESS_THAN_OR_EQUALS -> longLessOrEqual(exec)
          ClientScriptOpCode.LONG_BRANCH_GREATER_THAN_OR_EQUALS -> longGreaterOrEqual(exec)
          ClientScriptOpCode.BRANCH_IF_TRUE -> branchEq1(exec)
          ClientScriptOpCode.BRANCH_IF_FALSE -> branchEq0(exec)
          ClientScriptOpCode.PUSH_VARCLAN -> pushVarClan(exec)
          ClientScriptOpCode.PUSH_VARCLANBIT -> pushVarClanBit(exec)
          ClientScriptOpCode.LOAD_CLAN_VAR_LONG -> loadClanVarLong(exec)
          ClientScriptOpCode.LOAD_CLAN_VAR_STRING -> loadClanVarString(exec)
          ClientScriptOpCode.PUSH_VARCLANSETTING -> pushVarClanSetting(exec)
          ClientScriptOpCode.PUSH_VARCLANSETTINGBIT -> pushVarClanSettingBit(exec)
          ClientScriptOpCode.PUSH_VARCLANSETTING_LONG -> pushVarClanSettingLong(exec)
          ClientScriptOpCode.PUSH_VARCLANSETTING_STRING -> pushVarClanSettingString(exec)
          else -> throw IllegalStateException(("opcode $operation is not handled by CoreVmOps"))
      }
    }

    @JvmStatic
    fun pushVarClanBit(executor: CS2Executor) {
      val op: Int = executor.intOpValues!![executor.instrPtr]
      val varType: ClanVarType = TypeLists.CLAN_VAR!!.list(op)!!
      if (varType.typeChar != '\u0001') {
          executor.intStack[executor.intStackPtr++] = 0
          return
      }
      val baseVar: Int = varType.baseVar
      val value: Int? = ClanVarTypeList.CLAN_VARS!![baseVar] as Int?
      if (value == null) {
          executor.intStack[executor.intStackPtr++] = 0
      } else {
          // keep bits up to and including endBit, then shift down to startBit
          val mask: Int = if (31 == varType.endBit) -1 else (1 shl varType.endBit + 1) - 1
          // Infix and and ushr share precedence and apply left to right, so this is (value and
          // mask) ushr startBit. Example: value 0x1234 with startBit 4 and endBit 7 gives mask (1
          // shl 8) - 1 = 0xFF, then 0x34, then ushr 4 = 3. endBit 31 takes the -1 mask because 1
          // shl 32 on an Int shifts by 0 and would give a mask of 0.
          executor.intStack[executor.intStackPtr++] = value and mask ushr varType.startBit
      }
    }

    /**
     * Pushes a long var from the executor's current clan settings, or -1L when it is absent. The
     * lookup key packs the current game's id into the high 16 bits and the operand into the low
     * 16, so game id 1 with var 5 gives 0x10005. currentClanSettings and Client.CURRENT_GAME must
     * both be set, or the non-null assertions throw.
     */
    @JvmStatic
    fun pushVarClanSettingLong(executor: CS2Executor) {
      val varId: Int = executor.intOpValues!![executor.instrPtr]
      val value: Long? = executor.currentClanSettings!!.getLongVar(Client.CURRENT_GAME!!.id shl 16 or varId)
      if (null == value) {
        executor.longStack[executor.longStackPtr++] = -1L
      } else {
        executor.longStack[executor.longStackPtr++] = value
      }
    }

    /**
     * Uses the same keying as pushVarClanSettingLong, but reads string vars. An absent var pushes
     * the empty string.
     */
    @JvmStatic
    fun pushVarClanSettingString(executor: CS2Executor) {
      val varId: Int = executor.intOpValues!![executor.instrPtr]
      val value: String? = executor.currentClanSettings!!.getStringVar(Client.CURRENT_GAME!!.id shl 16 or varId)
      if (null == value) {
        executor.stringStack[executor.stringStackPtr++] = ""
      } else {
        executor.stringStack[executor.stringStackPtr++] = value
      }
    }

    /**
     * Unconditional jump. The operand is an offset relative to the current instruction and may be
     * negative. Every branch in this object uses the same relative form, so offset 3 at
     * instruction 10 leaves instrPtr at 13.
     */
    @JvmStatic
    fun gotoInstr(executor: CS2Executor) {
      executor.instrPtr += executor.intOpValues!![executor.instrPtr]
    }

    /**
     * Pops an index and pushes that element of the global int array named by the operand. The
     * bound is the length set by arrayNew, not the backing array size, so a read past the declared
     * length throws even when storage exists there.
     */
    @JvmStatic
    fun arrayLoad(executor: CS2Executor) {
      val arrayId: Int = executor.intOpValues!![executor.instrPtr]
      val index: Int = executor.intStack[--executor.intStackPtr]
      if (index < 0 || index >= executor.globalArrayLengths[arrayId]) {
        throw RuntimeException()
      }
      executor.intStack[executor.intStackPtr++] = executor.globalArrays[arrayId][index]
    }

    /**
     * Pops two longs. The deeper slot holds the value pushed first, so this jumps when first <
     * second: pushing 2L then 5L branches. Both values are consumed whether or not the branch is
     * taken.
     */
    @JvmStatic
    fun longLessThan(executor: CS2Executor) {
      executor.longStackPtr -= 2
      if (executor.longStack[executor.longStackPtr] < executor.longStack[executor.longStackPtr + 1]) {
          executor.instrPtr += executor.intOpValues!![executor.instrPtr]
      }
    }

    /**
     * Pops one int and jumps only when it is exactly 1. Any other value, including 2 or -1, falls
     * through.
     */
    @JvmStatic
    fun branchEq1(executor: CS2Executor) {
      if (executor.intStack[--executor.intStackPtr] == 1) {
          executor.instrPtr += executor.intOpValues!![executor.instrPtr]
      }
    }

    /**
     * Counterpart of branchEq1: it jumps only on exactly 0, so any nonzero value falls through.
     */
    @JvmStatic
    fun branchEq0(executor: CS2Executor) {
      if (executor.intStack[--executor.intStackPtr] == 0) {
          executor.instrPtr += executor.intOpValues!![executor.instrPtr]
      }
    }

    /**
     * Pops an int into the client var named by the operand, then records the change in Client's
     * update log and queues a delayed update for it.
     */
    @JvmStatic
    fun popVarcInt(executor: CS2Executor) {
      val op: Int = executor.intOpValues!![executor.instrPtr]
      VarcTypeList.VARC_INT!![op] = executor.intStack[--executor.intStackPtr]
      // The update log is a 32-slot ring. The cycle counter grows without bound and masking with
      // 31 picks the slot, so cycle 33 writes slot 1 and overwrites the entry from cycle 1.
      Client.recentVarcUpdates[Client.varcUpdateCycle++ and 31] = op
      PulseEventQueue.delayedClientvarcUpdate(op)
      // The OR keeps clientIsActive true once any persistent varc is written. Writing a
      // non-persistent varc never clears it.
      Client.clientIsActive = Client.clientIsActive or VarcTypeList.VARC_PERSISTENT!![op]
    }

    /**
     * Jumps when the first-pushed long is greater than the second. Both operands are popped either
     * way.
     */
    @JvmStatic
    fun longGreaterThan(executor: CS2Executor) {
      executor.longStackPtr -= 2
      if (executor.longStack[executor.longStackPtr] > executor.longStack[executor.longStackPtr + 1]) {
          executor.instrPtr += executor.intOpValues!![executor.instrPtr]
      }
    }

    /**
     * Pops a string into the string local named by the operand. String locals are held in
     * objectLocals, the array that callCS2Script fills from string arguments.
     */
    @JvmStatic
    fun storeString(executor: CS2Executor) {
      executor.objectLocals!![executor.intOpValues!![executor.instrPtr]] = executor.stringStack[--executor.stringStackPtr]
    }

    /**
     * String counterpart of popVarcInt. It stores the popped value, logs the var id in its own
     * 32-slot ring and queues a delayed update. Unlike the int version, it does not touch
     * clientIsActive.
     */
    @JvmStatic
    fun popVarcString(executor: CS2Executor) {
      val op: Int = executor.intOpValues!![executor.instrPtr]
      VarcTypeList.VARC_STRING!![op] = executor.stringStack[--executor.stringStackPtr] as String?
      Client.recentVarcStrUpdates[Client.varcStrUpdateCycle++ and 31] = op
      PulseEventQueue.delayedVarcstringUpdate(op)
    }

    /**
     * Jumps when first-pushed >= second-pushed, so equal values branch. Both operands are popped.
     */
    @JvmStatic
    fun longGreaterOrEqual(executor: CS2Executor) {
      executor.longStackPtr -= 2
      if (executor.longStack[executor.longStackPtr] >= executor.longStack[executor.longStackPtr + 1]) {
          executor.instrPtr += executor.intOpValues!![executor.instrPtr]
      }
    }

    /**
     * Pops two ints and jumps if they are equal.
     */
    @JvmStatic
    fun intEqual(executor: CS2Executor) {
      executor.intStackPtr -= 2
      if (executor.intStack[executor.intStackPtr + 1] == executor.intStack[executor.intStackPtr]) {
          executor.instrPtr += executor.intOpValues!![executor.instrPtr]
      }
    }

    /**
     * Pushes the clan var stored under the operand id, read directly without consulting its type.
     * A missing value pushes the empty string.
     */
    @JvmStatic
    fun loadClanVarString(executor: CS2Executor) {
      val op: Int = executor.intOpValues!![executor.instrPtr]
      val value: String? = ClanVarTypeList.CLAN_VARS!![op] as String?
      if (value == null) {
        executor.stringStack[executor.stringStackPtr++] = ""
      } else {
        executor.stringStack[executor.stringStackPtr++] = value
      }
    }

    /**
     * Pushes the int local whose index is the operand, from the locals array that callCS2Script
     * installed for the running script.
     */
    @JvmStatic
    fun loadInt(executor: CS2Executor) {
      executor.intStack[executor.intStackPtr++] = executor.intLocals!![executor.intOpValues!![executor.instrPtr]]
    }

    /**
     * Jumps when first-pushed < second-pushed: pushing 3 then 7 branches, while 7 then 3 falls
     * through.
     */
    @JvmStatic
    fun intLessThan(executor: CS2Executor) {
      executor.intStackPtr -= 2
      if (executor.intStack[executor.intStackPtr] < executor.intStack[executor.intStackPtr + 1]) {
          executor.instrPtr += executor.intOpValues!![executor.instrPtr]
      }
    }

    /**
     * Long constants come from the current script's longOpValues, at the same instrPtr index used
     * for intOpValues.
     */
    @JvmStatic
    fun pushLong(executor: CS2Executor) {
      executor.longStack[executor.longStackPtr++] = executor.current!!.longOpValues!![executor.instrPtr]
    }

    /**
     * Pops an int and writes it to the player varp named by the operand through setVarValue.
     * loadVarp, by contrast, reads activeVars directly.
     */
    @JvmStatic
    fun storeVarp(executor: CS2Executor) {
      val dest: Int = executor.intOpValues!![executor.instrPtr]
      VarProviders.PLAYER_VAR_PROVIDER.setVarValue(dest, executor.intStack[--executor.intStackPtr])
    }

    /**
     * Pushes the client int var named by the operand. VARC_INT must be loaded, or the assertion
     * throws.
     */
    @JvmStatic
    fun pushVarcInt(executor: CS2Executor) {
      executor.intStack[executor.intStackPtr++] = VarcTypeList.VARC_INT!![executor.intOpValues!![executor.instrPtr]]
    }

    /**
     * Jumps when first-pushed >= second-pushed, so pushing 4 then 4 branches.
     */
    @JvmStatic
    fun intGreaterOrEqual(executor: CS2Executor) {
      executor.intStackPtr -= 2
      if (executor.intStack[executor.intStackPtr] >= executor.intStack[executor.intStackPtr + 1]) {
          executor.instrPtr += executor.intOpValues!![executor.instrPtr]
      }
    }

    /**
     * Pops a long into the long local named by the operand.
     */
    @JvmStatic
    fun storeLong(executor: CS2Executor) {
      executor.longLocals!![executor.intOpValues!![executor.instrPtr]] = executor.longStack[--executor.longStackPtr]
    }

    /**
     * Jumps when first-pushed <= second-pushed. Both operands are popped.
     */
    @JvmStatic
    fun longLessOrEqual(executor: CS2Executor) {
      executor.longStackPtr -= 2
      if (executor.longStack[executor.longStackPtr] <= executor.longStack[executor.longStackPtr + 1]) {
          executor.instrPtr += executor.intOpValues!![executor.instrPtr]
      }
    }

    /**
     * Pushes a bit range of a clan setting. Unlike pushVarClanSetting, the key packs the setting
     * type's baseVar rather than the operand, and startBit and endBit are handed to
     * getVariableBitfield. An unknown setting type throws, and an absent value pushes 0.
     */
    @JvmStatic
    fun pushVarClanSettingBit(executor: CS2Executor) {
      val op: Int = executor.intOpValues!![executor.instrPtr]
      val varType: ClanVarSettingsType? = TypeLists.CLAN_VAR_SETTINGS!!.list(op)
      if (varType == null) {
          throw RuntimeException()
      }
      val value: Int = executor.currentClanSettings!!.getVariableBitfield(Client.CURRENT_GAME!!.id shl 16 or varType.baseVar, varType.startBit, varType.endBit)
        ?: 0
      executor.intStack[executor.intStackPtr++] = value
    }

    /**
     * Pushes the client string var named by the operand, replacing null with the empty string.
     */
    @JvmStatic
    fun pushVarcString(executor: CS2Executor) {
      val op: Int = executor.intOpValues!![executor.instrPtr]
      val string: String? = VarcTypeList.VARC_STRING!![op]
      executor.stringStack[executor.stringStackPtr++] = string ?: ""
    }

    /**
     * Discards the top string by moving the pointer only. The next push overwrites the slot.
     */
    @JvmStatic
    fun popString(executor: CS2Executor) {
      --executor.stringStackPtr
    }

    /**
     * Reads a varp from the executor's current entity rather than from the global provider. The
     * cast throws ClassCastException when that entity is not a PlayerEntity.
     */
    @JvmStatic
    fun getVarpOld(executor: CS2Executor) {
      val varIndex: Int = executor.intOpValues!![executor.instrPtr]
      executor.intStack[executor.intStackPtr++] = (executor.currentEntity as PlayerEntity).playerConfigs.getVarp(varIndex)
    }

    /**
     * The operand selects one of the current script's switch maps, and the popped int is the
     * lookup key. A matching node's value is added to instrPtr as a relative jump, and no match
     * falls through. Example: key 7 mapped to 12 at instruction 20 moves instrPtr to 32.
     */
    @JvmStatic
    fun switchInstr(executor: CS2Executor) {
      // the stack value is only consumed when the switch table exists
      val matchNode: IntNode? = executor.current!!.switchMaps!![executor.intOpValues!![executor.instrPtr]]?.get(executor.intStack[--executor.intStackPtr]) as IntNode?
      if (matchNode != null) {
          executor.instrPtr += matchNode.value
      }
    }

    /**
     * Declares a global int array. The operand packs the array id in its high 16 bits and a type
     * char in its low 16 bits. The popped length must be 0 to 5000, or it throws.
     */
    @JvmStatic
    fun arrayNew(executor: CS2Executor) {
      // Example: operand 0x20069 gives array id 2 and type char code 0x69, which is 'i', so the
      // array is zero-filled.
      val arrayId: Int = executor.intOpValues!![executor.instrPtr] shr 16
      val typeChar: Int = executor.intOpValues!![executor.instrPtr] and 0xFFFF
      val length: Int = executor.intStack[--executor.intStackPtr]
      if (length < 0 || length > 5000) {
          throw RuntimeException()
      }
      executor.globalArrayLengths[arrayId] = length
      // int arrays start at 0, every other type at -1
      val defaultValue: Int = if (typeChar == 'i'.code) 0 else -1
      // Only the first length slots are reset. Later slots keep older contents, but arrayLoad and
      // arrayStore reject those indexes through globalArrayLengths.
      for (i in 0 until length) {
          executor.globalArrays[arrayId][i] = defaultValue
      }
    }

    /**
     * Jumps when the two popped longs differ.
     */
    @JvmStatic
    fun longNotEqual(executor: CS2Executor) {
      executor.longStackPtr -= 2
      if (executor.longStack[executor.longStackPtr] != executor.longStack[executor.longStackPtr + 1]) {
          executor.instrPtr += executor.intOpValues!![executor.instrPtr]
      }
    }

    /**
     * Reads a varn bit from the current entity. That entity must be an NpcEntity, or the cast
     * throws.
     */
    @JvmStatic
    fun getVarnbitOld(executor: CS2Executor) {
      val varIndex: Int = executor.intOpValues!![executor.instrPtr]
      executor.intStack[executor.intStackPtr++] = (executor.currentEntity as NpcEntity).varns.getVarnBit(varIndex)
    }

    /**
     * Pops the newest call frame and restores the caller's script, operation arrays, instruction
     * pointer and all three local arrays. instrPtr goes back to the call instruction itself, as
     * callCS2Script saved it. With no saved frame, nothing changes here. The stacks are not
     * touched, so whatever the callee left on them stays for the caller.
     */
    @JvmStatic
    fun returnInstr(executor: CS2Executor) {
      if (executor.returnValuesPtr != 0) {
        val instr = executor.returnValues[--executor.returnValuesPtr]!!
        executor.current = instr.savedScript
        executor.operations = executor.current!!.operations
        executor.intOpValues = executor.current!!.intOpValues
        executor.instrPtr = instr.savedInstrPtr
        executor.intLocals = instr.savedIntLocals
        executor.objectLocals = instr.savedStringLocals
        executor.longLocals = instr.savedLongLocals
      }
    }

    /**
     * Calls another script. Its arguments are taken off the top of each stack, the caller's frame
     * is saved, and execution switches to the callee with fresh locals.
     */
    @JvmStatic
    fun callCS2Script(executor: CS2Executor) {
      val scriptId: Int = executor.intOpValues!![executor.instrPtr]
      val script: CS2Script? = CS2Script.getCs2Script(scriptId)
      if (script == null) {
          throw RuntimeException()
      }
      // Each stack must hold at least the callee's argument count for its type. Otherwise the call
      // throws with both sides' counts in the message.
      if (executor.intStackPtr < script.intArgsCount || executor.stringStackPtr < script.stringArgsCount || executor.longStackPtr < script.longArgsCount) {
          throw RuntimeException("script " + scriptId + " takes " + script.intArgsCount + "i " + script.stringArgsCount + "s " + script.longArgsCount + "l, stack has " + executor.intStackPtr + "i " + executor.stringStackPtr + "s " + executor.longStackPtr + "l at " + executor.instrPtr)
      }
      val intLocals: IntArray = IntArray(script.intLocalsCount)
      val stringLocals: kotlin.Array<Any?> = arrayOfNulls<Any>(script.stringLocalsCount)
      val longLocals: LongArray = LongArray(script.longLocalsCount)
      // Arguments keep push order. With intArgsCount 2 and intStackPtr 5, intLocals[0] =
      // intStack[3] and intLocals[1] = intStack[4], and the pointer then drops to 3. Locals beyond
      // the arguments start at 0, null or 0L.
      for (i in 0 until script.intArgsCount) {
          intLocals[i] = executor.intStack[i + (executor.intStackPtr - script.intArgsCount)]
      }
      for (i in 0 until script.stringArgsCount) {
          stringLocals[i] = executor.stringStack[i + (executor.stringStackPtr - script.stringArgsCount)]
      }
      for (i in 0 until script.longArgsCount) {
          longLocals[i] = executor.longStack[i + (executor.longStackPtr - script.longArgsCount)]
      }
      executor.intStackPtr -= script.intArgsCount
      executor.stringStackPtr -= script.stringArgsCount
      executor.longStackPtr -= script.longArgsCount
      // The frame stores the caller's state with instrPtr still at this call instruction.
      // returnInstr restores exactly these fields.
      val returnInstr = CS2CallFrame()
      returnInstr.savedScript = executor.current
      returnInstr.savedInstrPtr = executor.instrPtr
      returnInstr.savedIntLocals = executor.intLocals
      returnInstr.savedStringLocals = executor.objectLocals
      returnInstr.savedLongLocals = executor.longLocals
      // The frame stack has a fixed capacity, and a call that would exceed it throws.
      if (executor.returnValuesPtr >= executor.returnValues!!.size) {
          throw RuntimeException()
      }
      executor.returnValues[executor.returnValuesPtr++] = returnInstr
      executor.current = script
      executor.operations = executor.current!!.operations
      executor.intOpValues = executor.current!!.intOpValues
      // the executor advances the pointer before the next fetch, so this starts at instruction 0
      executor.instrPtr = -1
      executor.intLocals = intLocals
      executor.objectLocals = stringLocals
      executor.longLocals = longLocals
    }

    /**
     * Pops an int into the int local named by the operand.
     */
    @JvmStatic
    fun storeInt(executor: CS2Executor) {
      executor.intLocals!![executor.intOpValues!![executor.instrPtr]] = executor.intStack[--executor.intStackPtr]
    }

    /**
     * The script pushes the index first and the value second. After the pointer drops by 2, the
     * lower slot is the index and the upper slot is the value. The index is checked against the
     * length declared by arrayNew.
     */
    @JvmStatic
    fun arrayStore(executor: CS2Executor) {
      val arrayId: Int = executor.intOpValues!![executor.instrPtr]
      executor.intStackPtr -= 2
      val index: Int = executor.intStack[executor.intStackPtr]
      if (index < 0 || index >= executor.globalArrayLengths[arrayId]) {
        throw RuntimeException()
      }
      executor.globalArrays[arrayId][index] = executor.intStack[executor.intStackPtr + 1]
    }

    /**
     * Reads a varn from the current entity, which must be an NpcEntity.
     */
    @JvmStatic
    fun getVarnOld(executor: CS2Executor) {
      val varIndex: Int = executor.intOpValues!![executor.instrPtr]
      executor.intStack[executor.intStackPtr++] = (executor.currentEntity as NpcEntity).varns.getVarn(varIndex)
    }

    /**
     * Pushes the long local named by the operand.
     */
    @JvmStatic
    fun loadLong(executor: CS2Executor) {
      executor.longStack[executor.longStackPtr++] = executor.longLocals!![executor.intOpValues!![executor.instrPtr]]
    }

    /**
     * Pushes an int clan setting keyed by game id and the operand. The setting type only chooses
     * the default for an absent value: typeChar 'i' or '1' gives 0, and any other gives -1. An
     * unknown type id throws even when a value is stored.
     */
    @JvmStatic
    fun pushVarClanSetting(executor: CS2Executor) {
      val op: Int = executor.intOpValues!![executor.instrPtr]
      val varType: ClanVarSettingsType? = TypeLists.CLAN_VAR_SETTINGS!!.list(op)
      if (varType == null) {
          throw RuntimeException()
      }
      val value: Int? = executor.currentClanSettings!!.getIntVar(Client.CURRENT_GAME!!.id shl 16 or op)
      if (null == value) {
        if (varType.typeChar != 'i' && varType.typeChar != '1') {
          executor.intStack[executor.intStackPtr++] = -1
        } else {
          executor.intStack[executor.intStackPtr++] = 0
        }
      } else {
        executor.intStack[executor.intStackPtr++] = value
      }
    }

    /**
     * Pushes an int clan var by id. The type list is consulted only when the value is absent,
     * giving 0 for typeChar 'i' or '1' and -1 otherwise, so an unknown type fails only on that
     * path.
     */
    @JvmStatic
    fun pushVarClan(executor: CS2Executor) {
      val id: Int = executor.intOpValues!![executor.instrPtr]
      val value: Int? = ClanVarTypeList.CLAN_VARS!![id] as Int?
      if (value == null) {
        val varType: ClanVarType = TypeLists.CLAN_VAR!!.list(id)!!
        if (varType.typeChar == 'i' || varType.typeChar == '1') {
          executor.intStack[executor.intStackPtr++] = 0
        } else {
          executor.intStack[executor.intStackPtr++] = -1
        }
      } else {
        executor.intStack[executor.intStackPtr++] = value
      }
    }

    /**
     * Pushes the string local named by the operand. objectLocals holds Any?, so whatever was
     * stored there is pushed as is.
     */
    @JvmStatic
    fun loadString(executor: CS2Executor) {
      executor.stringStack[executor.stringStackPtr++] = executor.objectLocals!![executor.intOpValues!![executor.instrPtr]]
    }

    /**
     * The operand is how many strings to join. Example: with stringStackPtr 7 and count 3, the
     * pointer drops to 4 and joinStrings gets start 4 and count 3. The result is written to slot
     * 4, and the pointer ends at 5.
     */
    @JvmStatic
    fun mergeStrings(executor: CS2Executor) {
      val count: Int = executor.intOpValues!![executor.instrPtr]
      executor.stringStackPtr -= count
      val result: String = Utils.joinStrings(executor.stringStack, executor.stringStackPtr, count)
      executor.stringStack[executor.stringStackPtr++] = result
    }

    /**
     * Pushes the player varbit named by the operand, read through the provider's getVarBitValue.
     */
    @JvmStatic
    fun loadVarpbit(executor: CS2Executor) {
      val player_VAR_PROVIDER: PlayerVarDomain = VarProviders.PLAYER_VAR_PROVIDER
      val op: Int = executor.intOpValues!![executor.instrPtr]
      executor.intStack[executor.intStackPtr++] = player_VAR_PROVIDER.getVarBitValue(op)
    }

    /**
     * Jumps when first-pushed <= second-pushed.
     */
    @JvmStatic
    fun intLessOrEqual(executor: CS2Executor) {
      executor.intStackPtr -= 2
      if (executor.intStack[executor.intStackPtr] <= executor.intStack[executor.intStackPtr + 1]) {
          executor.instrPtr += executor.intOpValues!![executor.instrPtr]
      }
    }

    /**
     * Jumps when the two popped longs are equal.
     */
    @JvmStatic
    fun longEqual(executor: CS2Executor) {
      executor.longStackPtr -= 2
      if (executor.longStack[executor.longStackPtr + 1] == executor.longStack[executor.longStackPtr]) {
          executor.instrPtr += executor.intOpValues!![executor.instrPtr]
      }
    }

    /**
     * Reads the provider's activeVars array directly, using the operand as the index.
     */
    @JvmStatic
    fun loadVarp(executor: CS2Executor) {
      executor.intStack[executor.intStackPtr++] = VarProviders.PLAYER_VAR_PROVIDER.activeVars[executor.intOpValues!![executor.instrPtr]]
    }

    /**
     * The constant is the operand itself.
     */
    @JvmStatic
    fun pushInt(executor: CS2Executor) {
      executor.intStack[executor.intStackPtr++] = executor.intOpValues!![executor.instrPtr]
    }

    /**
     * String constants come from the current script's stringOpValues, at the instruction's own
     * index.
     */
    @JvmStatic
    fun pushString(executor: CS2Executor) {
      executor.stringStack[executor.stringStackPtr++] = executor.current!!.stringOpValues!![executor.instrPtr]
    }

    /**
     * Jumps when first-pushed > second-pushed, so pushing 9 then 2 branches.
     */
    @JvmStatic
    fun intGreaterThan(executor: CS2Executor) {
      executor.intStackPtr -= 2
      if (executor.intStack[executor.intStackPtr] > executor.intStack[executor.intStackPtr + 1]) {
          executor.instrPtr += executor.intOpValues!![executor.instrPtr]
      }
    }

    /**
     * Pushes a long clan var read directly by id. An absent value gives -1L, the same default as
     * pushVarClanSettingLong.
     */
    @JvmStatic
    fun loadClanVarLong(executor: CS2Executor) {
      val op: Int = executor.intOpValues!![executor.instrPtr]
      val value: Long? = ClanVarTypeList.CLAN_VARS!![op] as Long?
      if (value == null) {
        executor.longStack[executor.longStackPtr++] = -1L
      } else {
        executor.longStack[executor.longStackPtr++] = value
      }
    }

    /**
     * Discards the top int by moving the pointer only.
     */
    @JvmStatic
    fun popInt(executor: CS2Executor) {
      --executor.intStackPtr
    }

    /**
     * Discards the top long by moving the pointer only.
     */
    @JvmStatic
    fun popLong(executor: CS2Executor) {
      --executor.longStackPtr
    }

    /**
     * Reads a varbit from the current entity's playerConfigs. The entity must be a PlayerEntity.
     */
    @JvmStatic
    fun getVarpbitOld(executor: CS2Executor) {
      val varIndex: Int = executor.intOpValues!![executor.instrPtr]
      executor.intStack[executor.intStackPtr++] = (executor.currentEntity as PlayerEntity).playerConfigs.getVarbit(varIndex)
    }

    /**
     * Pops an int and writes it to the player varbit named by the operand through setVarBitValue.
     */
    @JvmStatic
    fun storeVarpbit(executor: CS2Executor) {
      val player_VAR_PROVIDER: PlayerVarDomain = VarProviders.PLAYER_VAR_PROVIDER
      val op: Int = executor.intOpValues!![executor.instrPtr]
      player_VAR_PROVIDER.setVarBitValue(op, executor.intStack[--executor.intStackPtr])
    }

    /**
     * Jumps when the two popped ints differ. Both are consumed either way.
     */
    @JvmStatic
    fun intNotEqual(executor: CS2Executor) {
      executor.intStackPtr -= 2
      if (executor.intStack[executor.intStackPtr] != executor.intStack[executor.intStackPtr + 1]) {
          executor.instrPtr += executor.intOpValues!![executor.instrPtr]
      }
    }
}
