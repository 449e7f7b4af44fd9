/*
 * Runs the quest-related client script opcodes by reading operands off the executor's int stack,
 * looking up the quest definition in TypeLists.QUEST and writing the result back onto the int or
 * string stack. dispatch sends each listed opcode to one handler and throws for any other. Most
 * handlers overwrite the lowest operand slot in place and then drop the rest by moving
 * intStackPtr, so the net effect is a pop of the operands followed by a push of one result.
 * Requirement checks consult the player var provider and, for stats, Client.SKILL_LEVEL_ACTUAL,
 * and push 1 for true or 0 for false. Two-operand opcodes expect the quest id below the
 * requirement index on the stack.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode
import com.allabex.game.runetek5.vardomain.VarProviders

/**
 * Quest scripting opcodes
 *
 *
 * @see ClientScriptOpCode
 */
@Suppress("LocalVariableName")
object QuestOps  {

    /**
     * Dispatch to the correct opcode method
     * @param operation the corresponding opcode
     * @param exec the [CS2Executor] instance that is executing the scripts
     */
    @JvmStatic fun dispatch(operation: ClientScriptOpCode, exec: CS2Executor) {
        // The else branch throws IllegalStateException, so the caller must only route the opcodes
        // listed here to this object.
        when (operation) {
            ClientScriptOpCode.QUEST_GETNAME -> questGetName(exec)
            ClientScriptOpCode.QUEST_GETSORTNAME -> questGetSortname(exec)
            ClientScriptOpCode.QUEST_TYPE -> questType(exec)
            ClientScriptOpCode.QUEST_GETDIFFICULTY -> questGetDifficulty(exec)
            ClientScriptOpCode.QUEST_GETMEMBERS -> questGetMembers(exec)
            ClientScriptOpCode.QUEST_POINTS -> questPoints(exec)
            ClientScriptOpCode.QUEST_QUESTREQ_COUNT -> questQuestReqCount(exec)
            ClientScriptOpCode.QUEST_QUESTREQ -> questQuestReq(exec)
            ClientScriptOpCode.QUEST_QUESTREQ_MET -> questQuestReqMet(exec)
            ClientScriptOpCode.QUEST_POINTSREQ -> questPointsReq(exec)
            ClientScriptOpCode.QUEST_POINTSREQ_MET -> questPointsReqMet(exec)
            ClientScriptOpCode.QUEST_STATREQ_COUNT -> questStatReqCount(exec)
            ClientScriptOpCode.QUEST_STATREQ_STAT -> questStatReqStat(exec)
            ClientScriptOpCode.QUEST_STATREQ_LEVEL -> questStatReqLevel(exec)
            ClientScriptOpCode.QUEST_STATREQ_MET -> questStatReqMet(exec)
            ClientScriptOpCode.QUEST_VARPREQ_COUNT -> questVarpReqCount(exec)
            ClientScriptOpCode.QUEST_VARPREQ_DESC -> questVarpReqDesc(exec)
            ClientScriptOpCode.QUEST_VARPREQ_MET -> questVarpReqMet(exec)
            ClientScriptOpCode.QUEST_VARBITREQ_COUNT -> questVarbitReqCount(exec)
            ClientScriptOpCode.QUEST_VARBITREQ_DESC -> questVarbitReqDesc(exec)
            ClientScriptOpCode.QUEST_VARBITREQ_MET -> questVarbitReqMet(exec)
            ClientScriptOpCode.QUEST_ALLREQMET -> questAllReqMet(exec)
            ClientScriptOpCode.QUEST_STARTED -> questStarted(exec)
            ClientScriptOpCode.QUEST_FINISHED -> questFinished(exec)
            ClientScriptOpCode.QUEST_PARAM -> questParam(exec)
            else -> throw IllegalStateException("opcode $operation is not handled by QuestOps")
        }
    }

    @JvmStatic fun questVarpReqDesc(executor: CS2Executor): Unit = with (executor) {
        // The quest id sits at intStackPtr - 2 and the index at intStackPtr - 1; both are read
        // before the pointer moves. For example, with ints [.., 7, 2] and intStackPtr 5, this
        // pushes name 2 of quest 7 and leaves intStackPtr at 3. A quest with no varp names fails
        // the !! with a NullPointerException.
        stringStack[stringStackPtr++] = TypeLists.QUEST!!.list(intStack[intStackPtr - 2]).varpRequirementNames!![intStack[intStackPtr - 1]]
        intStackPtr -= 2
    }

    @JvmStatic fun questPointsReqMet(executor: CS2Executor): Unit = with (executor) {
        // There is one operand and one result, so the quest id slot is overwritten and intStackPtr
        // does not change.
        intStack[intStackPtr - 1] = if ((TypeLists.QUEST!!.list(intStack[intStackPtr - 1])!!.hasQuestpointRequirement(VarProviders.PLAYER_VAR_PROVIDER))) 1 else 0
    }

    @JvmStatic fun questQuestReq(executor: CS2Executor): Unit = with (executor) {
        // The result replaces the quest id slot and the decrement drops the index. For example,
        // [.., 4, 0] becomes [.., id] with one fewer entry, where id is the first prerequisite of
        // quest 4.
        intStack[intStackPtr - 2] = TypeLists.QUEST!!.list(intStack[intStackPtr - 2]).questPrerequisiteIds!![intStack[intStackPtr - 1]]
        intStackPtr--
    }

    @JvmStatic fun questVarbitReqMet(executor: CS2Executor): Unit = with (executor) {
        // The varbit requirement index is passed through to hasVarbitRequirement, and the boolean
        // result is stored as 1 or 0 where the quest id was.
        intStack[intStackPtr - 2] = if ((TypeLists.QUEST!!.list(intStack[intStackPtr - 2]).hasVarbitRequirement(VarProviders.PLAYER_VAR_PROVIDER, intStack[intStackPtr - 1]))) 1 else 0
        intStackPtr--
    }

    @JvmStatic
    fun questParam(executor: CS2Executor) = with (executor) {
        // Both operands are popped first, so whichever stack receives the result, the int stack
        // has already shrunk by two.
        intStackPtr -= 2
        val questId = intStack[intStackPtr]
        val paramId = intStack[intStackPtr + 1]
        val type = TypeLists.PARAMS!!.list(paramId)!!
        // The param's own type picks the output stack. For a string param nothing is pushed back
        // on the int stack, so the net int change is -2; for an int param it is -1.
        if (type.isString) {
            val defaultString = type.defaultString
            if (questId == -1) {
                // no quest given, push the param default
                stringStack[stringStackPtr++] = defaultString
            } else {
                // getParamstring is given the param default, so a quest without this param still
                // pushes a value.
                stringStack[stringStackPtr++] = TypeLists.QUEST!!.list(questId).getParamstring(paramId, defaultString)
            }
        } else {
            val defaultInt = type.defaultInt
            if (questId == -1) {
                intStack[intStackPtr++] = defaultInt
            } else {
                intStack[intStackPtr++] = TypeLists.QUEST!!.list(questId).getParamint(paramId, defaultInt)
            }
        }
    }

    @JvmStatic fun questGetSortname(executor: CS2Executor): Unit = with (executor) {
        // The pre-decrement pops the quest id before the lookup, and the name goes onto the string
        // stack.
        stringStack[stringStackPtr++] = TypeLists.QUEST!!.list(intStack[--intStackPtr]).sortName
    }

    @JvmStatic fun questVarpReqMet(executor: CS2Executor): Unit = with (executor) {
        intStack[intStackPtr - 2] = if ((TypeLists.QUEST!!.list(intStack[intStackPtr - 2]).hasVarpRequirement(VarProviders.PLAYER_VAR_PROVIDER, intStack[intStackPtr - 1]))) 1 else 0
        intStackPtr--
    }

    @JvmStatic fun questPointsReq(executor: CS2Executor): Unit = with (executor) {
        intStack[intStackPtr - 1] = TypeLists.QUEST!!.list(intStack[intStackPtr - 1]).questpointRequirement
    }

    @JvmStatic fun questGetName(executor: CS2Executor): Unit = with (executor) {
        stringStack[stringStackPtr++] = TypeLists.QUEST!!.list(intStack[--intStackPtr]).name
    }

    @JvmStatic fun questQuestReqCount(executor: CS2Executor): Unit = with (executor) {
        val quest = TypeLists.QUEST!!.list(intStack[--intStackPtr])
        // A null prerequisite array reports 0, so a script that loops index 0 until count never
        // reaches the !! in questQuestReq for such a quest.
        intStack[intStackPtr++] = if (quest!!.questPrerequisiteIds == null) 0 else quest.questPrerequisiteIds!!.size
    }

    @JvmStatic fun questStatReqCount(executor: CS2Executor): Unit = with (executor) {
        val quest = TypeLists.QUEST!!.list(intStack[--intStackPtr])
        intStack[intStackPtr++] = if (quest!!.levelRequirements == null) 0 else quest.levelRequirements!!.size
    }

    @JvmStatic fun questAllReqMet(executor: CS2Executor): Unit = with (executor) {
        // This combines var-based checks with the client's actual skill levels into a single 1 or
        // 0 answer.
        intStack[intStackPtr - 1] = if ((TypeLists.QUEST!!.list(intStack[intStackPtr - 1]).hasAllRequirements(VarProviders.PLAYER_VAR_PROVIDER, Client.SKILL_LEVEL_ACTUAL))) 1 else 0
    }

    @JvmStatic fun questStarted(executor: CS2Executor): Unit = with (executor) {
        intStack[intStackPtr - 1] = if ((TypeLists.QUEST!!.list(intStack[intStackPtr - 1]).isStarted(VarProviders.PLAYER_VAR_PROVIDER))) 1 else 0
    }

    @JvmStatic fun questStatReqStat(executor: CS2Executor): Unit = with (executor) {
        // Each levelRequirements entry is indexed as a pair. This reads element 0, and
        // questStatReqLevel reads element 1 of the same entry.
        intStack[intStackPtr - 2] = TypeLists.QUEST!!.list(intStack[intStackPtr - 2]).levelRequirements!![intStack[intStackPtr - 1]][0]
        intStackPtr--
    }

    @JvmStatic fun questVarbitReqDesc(executor: CS2Executor): Unit = with (executor) {
        stringStack[stringStackPtr++] = TypeLists.QUEST!!.list(intStack[intStackPtr - 2]).varbitRequirementNames!![intStack[intStackPtr - 1]]
        // This uses the same operand layout as questVarpReqDesc: it pushes one string and then
        // drops both ints.
        intStackPtr -= 2
    }

    @JvmStatic fun questVarbitReqCount(executor: CS2Executor): Unit = with (executor) {
        val quest = TypeLists.QUEST!!.list(intStack[--intStackPtr])
        // A missing varbit requirement array counts as 0 rather than throwing.
        intStack[intStackPtr++] = if (quest!!.varbitRequirements == null) 0 else quest.varbitRequirements!!.size
    }

    @JvmStatic fun questGetDifficulty(executor: CS2Executor): Unit = with (executor) {
        intStack[intStackPtr - 1] = TypeLists.QUEST!!.list(intStack[intStackPtr - 1]).difficulty
    }

    @JvmStatic fun questType(executor: CS2Executor): Unit = with (executor) {
        intStack[intStackPtr - 1] = TypeLists.QUEST!!.list(intStack[intStackPtr - 1]).type
    }

    @JvmStatic fun questFinished(executor: CS2Executor): Unit = with (executor) {
        // The result is derived from player vars through isComplete, just as questStarted uses
        // isStarted.
        intStack[intStackPtr - 1] = if ((TypeLists.QUEST!!.list(intStack[intStackPtr - 1]).isComplete(VarProviders.PLAYER_VAR_PROVIDER))) 1 else 0
    }

    @JvmStatic fun questPoints(executor: CS2Executor): Unit = with (executor) {
        intStack[intStackPtr - 1] = TypeLists.QUEST!!.list(intStack[intStackPtr - 1]).questPointReward
    }

    @JvmStatic fun questQuestReqMet(executor: CS2Executor): Unit = with (executor) {
        intStack[intStackPtr - 2] = if ((TypeLists.QUEST!!.list(intStack[intStackPtr - 2]).hasPrerequisiteRequirement(VarProviders.PLAYER_VAR_PROVIDER, intStack[intStackPtr - 1]))) 1 else 0
        intStackPtr--
    }

    @JvmStatic fun questVarpReqCount(executor: CS2Executor): Unit = with (executor) {
        val quest = TypeLists.QUEST!!.list(intStack[--intStackPtr])
        // A null varpRequirements reports 0, which keeps questVarpReqDesc and questVarpReqMet out
        // of reach for that quest in a counted loop.
        intStack[intStackPtr++] = if (quest!!.varpRequirements == null) 0 else quest.varpRequirements!!.size
    }

    @JvmStatic fun questStatReqMet(executor: CS2Executor): Unit = with (executor) {
        // Unlike the var checks, this passes the actual skill levels together with the requirement
        // index rather than a var provider.
        intStack[intStackPtr - 2] = if ((TypeLists.QUEST!!.list(intStack[intStackPtr - 2]).hasLevelRequirement(Client.SKILL_LEVEL_ACTUAL, intStack[intStackPtr - 1]))) 1 else 0
        intStackPtr--
    }

    @JvmStatic fun questGetMembers(executor: CS2Executor): Unit = with (executor) {
        // The members flag is turned into 1 or 0 in place of the quest id.
        intStack[intStackPtr - 1] = if ((TypeLists.QUEST!!.list(intStack[intStackPtr - 1]).members)) 1 else 0
    }

    @JvmStatic fun questStatReqLevel(executor: CS2Executor): Unit = with (executor) {
        // This reads element 1 of the same pair whose element 0 is returned by questStatReqStat,
        // and then drops the index.
        intStack[intStackPtr - 2] = TypeLists.QUEST!!.list(intStack[intStackPtr - 2]).levelRequirements!![intStack[intStackPtr - 1]][1]
        intStackPtr--
    }
}
