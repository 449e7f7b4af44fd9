package com.allabex.game.runetek5.config.quest

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.vardomain.VarDomain

import kotlin.jvm.JvmField

/**
 * A quest: its names, kind, difficulty and reward, what a player needs to start it (levels,
 * quest points, earlier quests, var values) and the vars that track its progress.
 *
 * Progress entries are (var, start value, end value): a quest is started when some progress var
 * has left its start value and complete when every one has reached its end value. Var
 * requirements are (var, minimum, maximum). Level requirements are (skill, level).
 *
 * Opcodes: 1 name, 2 sort name (strings); 3 progress varps and 4 progress varbits (count byte, then
 * an unsigned short var and two ints each); 5 type, 6 difficulty (unsigned bytes); 7 members;
 * 8 quest point reward and 9 quest point requirement (unsigned byte); 10 prerequisite quests (count
 * byte, unsigned shorts); 11 level requirements (count byte, skill and level bytes); 12 varp and
 * 13 varbit requirements (count byte, then an unsigned short var, two ints and a name each);
 * 249 params.
 */
class QuestType {
    @JvmField
    var name: String? = null

    @JvmField
    var sortName: String? = null

    @JvmField
    var progressVarpEntries: Array<IntArray?>? = null

    @JvmField
    var progressVarbitEntries: Array<IntArray?>? = null

    @JvmField
    var type: Int = 0

    @JvmField
    var difficulty: Int = 0

    @JvmField
    var members: Boolean = false

    @JvmField
    var questPointReward: Int = 0

    @JvmField
    var questpointRequirement: Int = 0

    @JvmField
    var questPrerequisiteIds: IntArray? = null

    @JvmField
    var levelRequirements: Array<IntArray>? = null

    @JvmField
    var varpRequirements: Array<IntArray>? = null

    @JvmField
    var varpRequirementNames: Array<String?>? = null

    @JvmField
    var varbitRequirements: Array<IntArray>? = null

    @JvmField
    var varbitRequirementNames: Array<String?>? = null

    @JvmField
    var params: HashMap<Int, Any>? = null

    @JvmField
    var questTypeList: QuestTypeList? = null

    fun decode(packet: Packet) {
        while (true) {
            // Opcode 0 ends the definition.
            val opcode = packet.readUByte()
            if (opcode == 0) {
                return
            }
            decode(packet, opcode)
        }
    }

    /**
     * The count is an unsigned byte, so at most 255 entries. Each entry holds the var, its start
     * value and its end value.
     */
    private fun progress(packet: Packet): Array<IntArray?> = Array(packet.readUByte()) {
        intArrayOf(packet.readUShort(), packet.readInt(), packet.readInt())
    }

    fun decode(packet: Packet, opcode: Int) {
        when (opcode) {
            1 -> name = packet.readString()
            2 -> sortName = packet.readString()
            3 -> progressVarpEntries = progress(packet)
            4 -> progressVarbitEntries = progress(packet)
            5 -> type = packet.readUByte()
            6 -> difficulty = packet.readUByte()
            // A presence flag: the opcode carries no payload.
            7 -> members = true
            8 -> questPointReward = packet.readUByte()
            9 -> questpointRequirement = packet.readUByte()
            10 -> questPrerequisiteIds = IntArray(packet.readUByte()) { packet.readUShort() }
            11 -> levelRequirements = Array(packet.readUByte()) { intArrayOf(packet.readUByte(), packet.readUByte()) }
            12, 13 -> {
                val count = packet.readUByte()
                // Each row holds the var, then the inclusive minimum and maximum.
                val requirements = Array(count) { IntArray(3) }
                val names = arrayOfNulls<String>(count)
                for (i in 0 until count) {
                    requirements[i][0] = packet.readUShort()
                    requirements[i][1] = packet.readInt()
                    requirements[i][2] = packet.readInt()
                    names[i] = packet.readString()
                }
                // Both opcodes share one layout; only the destination fields differ.
                if (opcode == 12) {
                    varpRequirements = requirements
                    varpRequirementNames = names
                } else {
                    varbitRequirements = requirements
                    varbitRequirementNames = names
                }
            }
            249 -> {
                val count = packet.readUByte()
                // Sized so that count entries fit under the default load factor without rehashing.
                val map = HashMap<Int, Any>(count * 2 + 1)
                for (i in 0 until count) {
                    // A type byte of 1 means a string value; anything else reads an int. The key
                    // is a 24-bit unsigned value, and a repeated key keeps the last value read.
                    val isString = packet.readUByte() == 1
                    val key = packet.readUMedium()
                    map[key] = if (isString) packet.readString() else packet.readInt()
                }
                params = map
            }
        }
    }

    fun displayName(): String? = name

    fun progressVarps(): Array<IntArray?>? = progressVarpEntries

    fun progressVarbits(): Array<IntArray?>? = progressVarbitEntries

    /**
     * A value of the other type counts as absent: a string param read as an int gives
     * defaultValue.
     */
    fun getParamint(paramId: Int, defaultValue: Int): Int = params?.get(paramId) as? Int ?: defaultValue

    fun getParamstring(paramId: Int, defaultValue: String?): String? = params?.get(paramId) as? String ?: defaultValue

    /**
     * Whether any progress var has left its start value.
     */
    fun isStarted(vars: VarDomain): Boolean {
        // Null entries are skipped. A quest with no progress vars is never started.
        progressVarpEntries?.forEach { entry -> if (entry != null && vars.getVarValue(entry[0]) != entry[1]) return true }
        progressVarbitEntries?.forEach { entry -> if (entry != null && vars.getVarBitValue(entry[0]) != entry[1]) return true }
        return false
    }

    /**
     * Whether every progress var has reached its end value.
     */
    fun isComplete(vars: VarDomain): Boolean {
        // Any value at or above the end value counts as reached. A quest with no progress vars
        // counts as complete.
        progressVarpEntries?.forEach { entry -> if (entry != null && vars.getVarValue(entry[0]) < entry[2]) return false }
        progressVarbitEntries?.forEach { entry -> if (entry != null && vars.getVarBitValue(entry[0]) < entry[2]) return false }
        return true
    }

    fun hasQuestpointRequirement(vars: VarDomain): Boolean {
        // A zero requirement passes even when no list is attached. A non-zero requirement without
        // a list always fails.
        if (questpointRequirement == 0) {
            return true
        }
        val list = questTypeList ?: return false
        // questPoints looks up every quest in the list on each call.
        return list.questPoints(vars) >= questpointRequirement
    }

    fun hasPrerequisiteRequirement(vars: VarDomain, index: Int): Boolean {
        // Throws when there are no prerequisites or when [index] is outside them.
        val id = questPrerequisiteIds!![index]
        return questTypeList!!.list(id).isComplete(vars)
    }

    fun hasLevelRequirement(levels: IntArray, index: Int): Boolean {
        val requirement = levelRequirements!![index]
        // [levels] is indexed by skill id, so it must be longer than every required skill id.
        return levels[requirement[0]] >= requirement[1]
    }

    fun hasVarpRequirement(vars: VarDomain, index: Int): Boolean {
        val requirement = varpRequirements!![index]
        val value = vars.getVarValue(requirement[0])
        // Both bounds are inclusive.
        return value >= requirement[1] && value <= requirement[2]
    }

    fun hasVarbitRequirement(vars: VarDomain, index: Int): Boolean {
        val requirement = varbitRequirements!![index]
        val value = vars.getVarBitValue(requirement[0])
        return value >= requirement[1] && value <= requirement[2]
    }

    fun hasAllRequirements(vars: VarDomain, levels: IntArray): Boolean {
        // The first failing requirement ends the check. A requirement list that is absent passes.
        if (!hasQuestpointRequirement(vars)) {
            return false
        }
        questPrerequisiteIds?.indices?.forEach { if (!hasPrerequisiteRequirement(vars, it)) return false }
        levelRequirements?.indices?.forEach { if (!hasLevelRequirement(levels, it)) return false }
        varpRequirements?.indices?.forEach { if (!hasVarpRequirement(vars, it)) return false }
        varbitRequirements?.indices?.forEach { if (!hasVarbitRequirement(vars, it)) return false }
        return true
    }
}
