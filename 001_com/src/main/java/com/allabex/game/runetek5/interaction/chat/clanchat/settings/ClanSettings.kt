package com.allabex.game.runetek5.interaction.chat.clanchat.settings

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.vardomain.PlayerVarDomain
import kotlin.jvm.JvmField

/**
 * A clan's settings (the affined clan's or the listened guest clan's): name, permissions, members,
 * bans and clan variables. Sent whole by CLANSETTINGS_FULL and then changed by
 * [ClanSettingsDelta]s built against the version and update count kept here.
 */
class ClanSettings(buffer: Packet) {

    @JvmField
    var deltaVersion = 0L

    @JvmField
    var updateCount = 0

    @JvmField
    var clanName: String? = null

    @JvmField
    var allowGuests = false

    @JvmField
    var talkRank = 0

    @JvmField
    var kickRank = 0

    @JvmField
    var lootshareRank = 0

    @JvmField
    var coinShare = 0

    @JvmField
    var memberCount = 0

    /**
     * memberHashes through memberFlags are parallel arrays indexed by slot. Only the first
     * memberCount entries are live, because removeMember shifts entries down without shrinking the
     * arrays.
     */
    @JvmField
    var memberHashes: LongArray? = null

    @JvmField
    var memberNames: Array<String?>? = null

    @JvmField
    var memberRanks: ByteArray? = null

    @JvmField
    var memberJoinDays: IntArray? = null

    /** Each member's bit-packed flags (the "extra info" scripts read a bit range of). */
    @JvmField
    var memberFlags: IntArray? = null

    /** The slot of the highest-ranked member, or -1. */
    @JvmField
    var currentOwner = -1

    /** The slot of the member who would own the clan after the current owner, or -1. */
    @JvmField
    var replacementOwner = -1

    @JvmField
    var banCount = 0

    /**
     * The same rule holds for bans: only the first banCount entries are live.
     */
    @JvmField
    var bannedUserHashes: LongArray? = null

    @JvmField
    var bannedUserNames: Array<String?>? = null

    /** Clan variables by key: Int, Long or String values. */
    @JvmField
    val variables = HashMap<Int, Any?>()

    /**
     * Null until sortedAffinedSlots is first read and after membersChanged; a null name sorts as
     * empty.
     */
    private var sortedSlots: IntArray? = null

    /** Member slots in the order of their names. */
    val sortedAffinedSlots: IntArray
        get() = sortedSlots ?: IntArray(memberCount) { it }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { memberNames!![it] ?: "" })
            .toIntArray().also { sortedSlots = it }

    init {
        decode(buffer)
    }

    /**
     * The header (update version and count as the deltas carry them, name, then the permission
     * fields as UpdatePermission reads them), the members (hash and name as AddExistingMember
     * reads them, rank as UpdateRank, join day, flags as UpdateClanFlag), the bans (as BanUser),
     * then the int, long and string variables (key then value, as UpdateInt/Long/StringVariable).
     */
    private fun decode(buffer: Packet) {
        deltaVersion = buffer.readLong()
        updateCount = buffer.readInt()
        clanName = buffer.readString()
        // Only a byte of 1 allows guests; any other value disallows them.
        allowGuests = buffer.readUByte() == 1
        talkRank = buffer.readByte().toInt()
        kickRank = buffer.readByte().toInt()
        lootshareRank = buffer.readByte().toInt()
        coinShare = buffer.readByte().toInt()
        memberCount = buffer.readUShort()
        memberHashes = LongArray(memberCount)
        memberNames = arrayOfNulls(memberCount)
        memberRanks = ByteArray(memberCount)
        memberJoinDays = IntArray(memberCount)
        memberFlags = IntArray(memberCount)
        for (slot in 0 until memberCount) {
            memberHashes!![slot] = readHash(buffer)
            memberNames!![slot] = buffer.readNullString()
            memberRanks!![slot] = buffer.readByte()
            // Unsigned, 0 to 65535.
            memberJoinDays!![slot] = buffer.readUShort()
            memberFlags!![slot] = buffer.readInt()
        }
        banCount = buffer.readUShort()
        bannedUserHashes = LongArray(banCount)
        bannedUserNames = arrayOfNulls(banCount)
        for (slot in 0 until banCount) {
            bannedUserHashes!![slot] = readHash(buffer)
            bannedUserNames!![slot] = buffer.readNullString()
        }
        // Sections run int, then long, then string. A repeated key overwrites the earlier value,
        // across types too, so a key in both the int and long sections ends up a Long.
        repeat(buffer.readUShort()) { variables[buffer.readInt()] = buffer.readInt() }
        repeat(buffer.readUShort()) { variables[buffer.readInt()] = buffer.readLong() }
        repeat(buffer.readUShort()) { variables[buffer.readInt()] = buffer.readString() }
        // The owner and replacement can only be found once all ranks are read.
        membersChanged()
    }

    /** A 0xff marker for no hash (-1), else the hash's first byte. */
    private fun readHash(buffer: Packet): Long {
        if (buffer.readUByte() == 0xff) {
            return -1L
        }
        // Steps back over the peeked byte so readLong rereads it as the hash's first byte. A hash
        // whose first byte is 0xff therefore reads as -1.
        buffer.currentPosition--
        return buffer.readLong()
    }

    fun addMember(hash: Long, name: String?, joinRuneday: Int) {
        // copyOf pads with zero, so a new member starts at rank 0 with no flags.
        memberHashes = memberHashes!!.copyOf(memberCount + 1).also { it[memberCount] = hash }
        memberNames = memberNames!!.copyOf(memberCount + 1).also { it[memberCount] = name }
        memberRanks = memberRanks!!.copyOf(memberCount + 1)
        memberJoinDays = memberJoinDays!!.copyOf(memberCount + 1).also { it[memberCount] = joinRuneday }
        memberFlags = memberFlags!!.copyOf(memberCount + 1)
        memberCount++
        membersChanged()
    }

    fun removeMember(index: Int) {
        // index must be below memberCount. Later slots move down one: with 5 members, removing
        // slot 1 copies slots 2-4 to 1-3, so any slot number above index now names another member.
        memberCount--
        for (array in listOf(memberHashes!!, memberNames!!, memberRanks!!, memberJoinDays!!, memberFlags!!)) {
            System.arraycopy(array, index + 1, array, index, memberCount - index)
        }
        membersChanged()
    }

    /**
     * A rank change can move ownership.
     */
    fun updateRank(index: Int, rank: Byte) {
        memberRanks!![index] = rank
        membersChanged()
    }

    /**
     * Bans do not touch members, so the owners and the name order stay.
     */
    fun banUser(hash: Long, name: String?) {
        bannedUserHashes = bannedUserHashes!!.copyOf(banCount + 1).also { it[banCount] = hash }
        bannedUserNames = bannedUserNames!!.copyOf(banCount + 1).also { it[banCount] = name }
        banCount++
    }

    fun unbanUser(index: Int) {
        // index must be below banCount; as in removeMember, later ban slots move down one.
        banCount--
        System.arraycopy(bannedUserHashes!!, index + 1, bannedUserHashes!!, index, banCount - index)
        System.arraycopy(bannedUserNames!!, index + 1, bannedUserNames!!, index, banCount - index)
    }

    /** Writes [flag] into the [bitmaskSize] bits from [shift] of member [index]'s flags. */
    fun updateClanFlag(index: Int, flag: Int, shift: Int, bitmaskSize: Int) {
        memberFlags!![index] = setBits(memberFlags!![index], flag, shift, bitmaskSize)
    }

    /**
     * Returns what updateClanFlag wrote with shift = startBit and bitmaskSize = endBit - startBit
     * + 1, less any value bits outside the field.
     */
    fun getClanFlagBitfield(slot: Int, startBit: Int, endBit: Int): Int =
        (memberFlags!![slot] ushr startBit) and PlayerVarDomain.mask(startBit, endBit)

    fun putIntVariable(key: Int, value: Int) {
        variables[key] = value
    }

    fun setLongVariable(key: Int, value: Long) {
        variables[key] = value
    }

    fun putStringValue(key: Int, value: String?) {
        variables[key] = value
    }

    /** Writes [value] into the [bitmaskSize] bits from [shift] of int variable [key]. */
    fun updateBitpackedVariable(key: Int, value: Int, shift: Int, bitmaskSize: Int) {
        // A missing or non-Int variable counts as 0 and is replaced by an Int.
        variables[key] = setBits(getIntVar(key) ?: 0, value, shift, bitmaskSize)
    }

    /**
     * Null when the key is missing or holds another type; getLongVar and getStringVar behave the
     * same way.
     */
    fun getIntVar(key: Int): Int? = variables[key] as? Int

    fun getLongVar(key: Int): Long? = variables[key] as? Long

    fun getStringVar(key: Int): String? = variables[key] as? String

    fun getVariableBitfield(key: Int, startBit: Int, endBit: Int): Int =
        ((getIntVar(key) ?: 0) ushr startBit) and PlayerVarDomain.mask(startBit, endBit)

    /** The slot of the member called [name], or -1. */
    fun getMemberIndex(name: String?): Int {
        for (slot in 0 until memberCount) {
            // A null name matches the first member whose name is null.
            if (memberNames!![slot].equals(name, ignoreCase = true)) {
                return slot
            }
        }
        return -1
    }

    private fun setBits(old: Int, value: Int, shift: Int, bitmaskSize: Int): Int {
        // Bits of old outside the field are kept; bits of value beyond bitmaskSize are dropped.
        val mask = PlayerVarDomain.mask(shift, shift + bitmaskSize - 1) shl shift
        return (old and mask.inv()) or ((value shl shift) and mask)
    }

    /** Finds the owner (highest rank) and the replacement owner (next highest), drops the name order. */
    private fun membersChanged() {
        // Ranks compare as signed bytes and ties go to the lower slot: ranks [3, 5, 5, 1] give
        // owner 1 and replacement 2. With one member there is no replacement (-1); with none,
        // neither is set.
        currentOwner = -1
        replacementOwner = -1
        for (slot in 0 until memberCount) {
            val rank = memberRanks!![slot]
            if (currentOwner == -1 || rank > memberRanks!![currentOwner]) {
                replacementOwner = currentOwner
                currentOwner = slot
            } else if (replacementOwner == -1 || rank > memberRanks!![replacementOwner]) {
                replacementOwner = slot
            }
        }
        sortedSlots = null
    }
}
