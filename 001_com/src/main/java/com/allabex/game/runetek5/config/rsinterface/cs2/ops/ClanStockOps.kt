/*
 * Implements the client-script opcodes that read clan settings, clan channels and Grand Exchange
 * offer slots, plus two that send packets. Every handler works on the CS2Executor's int and string
 * stacks: it pops its arguments from the top, reads client state and pushes the result back. The
 * ACTIVECLANSETTINGS and ACTIVECLANCHANNEL find opcodes store the chosen object in
 * executor.currentClanSettings or executor.clanChannel. The getters read whichever object was
 * stored last, so a script must run a successful find before them. The offer getters instead index
 * Client.GRAND_EXCHANGE_SLOTS directly with a slot number taken from the stack.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.clanvar.ClanVarTypeList
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode
import com.allabex.game.runetek5.network.packet.PacketEncoder

import kotlin.jvm.JvmStatic

/**
 * Holds no fields of its own; the handlers keep their state in the passed executor and in static
 * fields of Client and ClanVarTypeList.
 */
object ClanStockOps {
    /**
     * Routes one opcode to its handler through a single when. Any other opcode reaches error(),
     * which throws IllegalStateException, so callers must send only the opcodes listed here.
     */
    @JvmStatic
    fun dispatch(
        operation: ClientScriptOpCode,
        exec: CS2Executor,
    ) {
        when (operation) {
            ClientScriptOpCode.ACTIVECLANSETTINGS_FIND_LISTENED -> activeClanSettingsFindListened(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_FIND_AFFINED -> activeClanSettingsFindAffined(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_GETCLANNAME -> activeClanSettingsGetClanName(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_GETALLOWUNAFFINED -> activeClanSettingsGetAllowUnaffined(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_GETRANKTALK -> activeClanSettingsGetRankTalk(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_GETRANKKICK -> activeClanSettingsGetRankKick(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_GETRANKLOOTSHARE -> activeClanSettingsGetRankLootShare(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_GETCOINSHARE -> activeClanSettingsGetCoinShare(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_GETAFFINEDCOUNT -> activeClanSettingsGetAffinedCount(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_GETAFFINEDDISPLAYNAME -> activeClanSettingsGetAffinedDisplayName(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_GETAFFINEDRANK -> activeClanSettingsGetAffinedRank(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_GETBANNEDCOUNT -> activeClanSettingsGetBannedCount(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_GETBANNEDDISPLAYNAME -> activeClanSettingsGetBannedDisplayName(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_GETAFFINEDEXTRAINFO -> activeClanSettingsGetAffinedExtraInfo(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_GETCURRENTOWNER_SLOT -> activeClanSettingsGetCurrentOwnerSlot(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_GETREPLACEMENTOWNER_SLOT -> activeClanSettingsGetReplacementOwnerSlot(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_GETAFFINEDSLOT -> activeClanSettingsGetAffinedSlot(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_GETSORTEDAFFINEDSLOT -> activeClanSettingsGetSortedAffinedSlot(exec)
            ClientScriptOpCode.UNUSED_CLAN_OP -> unusedClanOp(exec)
            ClientScriptOpCode.ACTIVECLANSETTINGS_GETAFFINEDJOINRUNEDAY -> activeClanSettingsGetAffinedJoinRuneday(exec)
            ClientScriptOpCode.ACTIVECLANCHANNEL_FIND_LISTENED -> activeClanchannelFindListened(exec)
            ClientScriptOpCode.ACTIVECLANCHANNEL_FIND_AFFINED -> activeClanchannelFindAffined(exec)
            ClientScriptOpCode.ACTIVECLANCHANNEL_GETCLANNAME -> activeClanChannelGetClanName(exec)
            ClientScriptOpCode.ACTIVECLANCHANNEL_GETRANKKICK -> activeClanChannelGetRankKick(exec)
            ClientScriptOpCode.ACTIVECLANCHANNEL_GETRANKTALK -> activeClanChannelGetRankTalk(exec)
            ClientScriptOpCode.ACTIVECLANCHANNEL_GETUSERCOUNT -> activeClanChannelGetUserCount(exec)
            ClientScriptOpCode.ACTIVECLANCHANNEL_GETUSERDISPLAYNAME -> activeClanChannelGetUserDisplayName(exec)
            ClientScriptOpCode.ACTIVECLANCHANNEL_GETUSERRANK -> activeClanChannelGetUserRank(exec)
            ClientScriptOpCode.ACTIVECLANCHANNEL_GETUSERWORLD -> activeClanChannelGetUserWorld(exec)
            ClientScriptOpCode.ACTIVECLANCHANNEL_KICKUSER -> activeClanChannelKickUser(exec)
            ClientScriptOpCode.ACTIVECLANCHANNEL_GETUSERSLOT -> activeClanChannelGetUserSlot(exec)
            ClientScriptOpCode.ACTIVECLANCHANNEL_GETSORTEDUSERSLOT -> activeClanChannelGetSortedUserSlot(exec)
            ClientScriptOpCode.CLANPROFILE_FIND -> clanProfileFind(exec)
            ClientScriptOpCode.STOCKMARKET_GETOFFERTYPE -> stockMarketGetOfferType(exec)
            ClientScriptOpCode.STOCKMARKET_GETOFFERITEM -> getGEOfferItem(exec)
            ClientScriptOpCode.STOCKMARKET_GETOFFERPRICE -> getGEOfferPrice(exec)
            ClientScriptOpCode.STOCKMARKET_GETOFFERCOUNT -> stockMarketGetOfferCount(exec)
            ClientScriptOpCode.STOCKMARKET_GETOFFERCOMPLETEDCOUNT -> stockMarketGetOfferCompletedCount(exec)
            ClientScriptOpCode.STOCKMARKET_GETOFFERCOMPLETEDGOLD -> stockMarketGetOfferCompletedGold(exec)
            ClientScriptOpCode.STOCKMARKET_ISOFFEREMPTY -> stockMarketIsOfferEmpty(exec)
            ClientScriptOpCode.STOCKMARKET_ISOFFERSTABLE -> stockMarketIsOfferStable(exec)
            ClientScriptOpCode.STOCKMARKET_ISOFFERFINISHED -> stockMarketIsOfferFinished(exec)
            ClientScriptOpCode.STOCKMARKET_ISOFFERADDING -> stockMarketIsOfferAdding(exec)
            else -> error("opcode $operation is not handled by ClanStockOps")
        }
    }

    /**
     * Pops an offer slot index and pushes 1 or 0. The index must be in range for
     * GRAND_EXCHANGE_SLOTS, and the entry must be non-null or the !! throws NullPointerException.
     * The other three state tests follow the same pattern and differ only in the state value they
     * compare.
     */
    @JvmStatic
    fun stockMarketIsOfferStable(executor: CS2Executor) {
        // This is a pre-decrement pop: the pointer drops first, so the top value is read and its
        // cell is freed for the push below. Example: with ptr 5 it reads intStack[4], then the
        // push writes intStack[4] and leaves ptr at 5.
        val slot = executor.intStack[--executor.intStackPtr]
        val offer = Client.GRAND_EXCHANGE_SLOTS[slot]
        val state = offer!!.getSlotState()
        // slot state 2: offer is stable
        executor.intStack[executor.intStackPtr++] = (if (state == 2) 1 else 0)
    }

    /**
     * Pops a ban-list index and pushes the name at that index from the selected settings.
     * bannedUserNames must be non-null and the index must be in range.
     */
    @JvmStatic
    fun activeClanSettingsGetBannedDisplayName(executor: CS2Executor) {
        val bannedSlot = executor.intStack[--executor.intStackPtr]
        executor.stringStack[executor.stringStackPtr++] = executor.currentClanSettings!!.bannedUserNames!![bannedSlot]
    }

    /**
     * Replaces the top int in place instead of popping and pushing, so the pointer does not
     * change. The top value is a position in name order, and the result is the channel slot stored
     * there. Example: a top value of 0 becomes playersSortedByName[0].
     */
    @JvmStatic
    fun activeClanChannelGetSortedUserSlot(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr - 1] = executor.clanChannel!!.playersSortedByName[executor.intStack[executor.intStackPtr - 1]]
    }

    @JvmStatic
    fun activeClanChannelGetUserCount(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = executor.clanChannel!!.numPlayers
    }

    @JvmStatic
    fun stockMarketIsOfferEmpty(executor: CS2Executor) {
        val slot = executor.intStack[--executor.intStackPtr]
        val offer = Client.GRAND_EXCHANGE_SLOTS[slot]
        val state = offer!!.getSlotState()
        // slot state 0: no offer in this slot
        executor.intStack[executor.intStackPtr++] = (if (state == 0) 1 else 0)
    }

    /**
     * Getters with no arguments, like this one, only push. They read the settings stored by the
     * last successful find and throw NullPointerException when none has been stored yet.
     */
    @JvmStatic
    fun activeClanSettingsGetRankTalk(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = executor.currentClanSettings!!.talkRank
    }

    @JvmStatic
    fun activeClanSettingsGetReplacementOwnerSlot(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = executor.currentClanSettings!!.replacementOwner
    }

    /**
     * Pops a name from the string stack and pushes the member index that getMemberIndex returns
     * for it. The nullable cast lets a null entry pass through to that call. The two stacks have
     * separate pointers, so popping the string inside the push expression does not disturb the int
     * stack.
     */
    @JvmStatic
    fun activeClanSettingsGetAffinedSlot(executor: CS2Executor) {
        val settings = executor.currentClanSettings
        executor.intStack[executor.intStackPtr++] = settings!!.getMemberIndex(executor.stringStack[--executor.stringStackPtr] as String?)
    }

    /**
     * Uses the same in-place replacement as activeClanChannelGetSortedUserSlot, but over the
     * selected settings' sortedAffinedSlots. The top int is an index, and it is overwritten with
     * the member slot stored there.
     */
    @JvmStatic
    fun activeClanSettingsGetSortedAffinedSlot(executor: CS2Executor) {
        val settings = executor.currentClanSettings
        val idx = executor.intStack[executor.intStackPtr - 1]
        executor.intStack[executor.intStackPtr - 1] = settings!!.sortedAffinedSlots[idx]
    }

    /**
     * Pushes the offer's totalPrice. Like the other offer getters, it pops a slot index and reads
     * GRAND_EXCHANGE_SLOTS directly, without any find op.
     */
    @JvmStatic
    fun stockMarketGetOfferCompletedGold(executor: CS2Executor) {
        val slot = executor.intStack[--executor.intStackPtr]
        val offer = Client.GRAND_EXCHANGE_SLOTS[slot]
        executor.intStack[executor.intStackPtr++] = offer!!.totalPrice
    }

    /**
     * Pops a channel slot and pushes that player's world. The players array and the entry at the
     * slot must both be non-null, so an empty slot throws NullPointerException. The rank and
     * display-name getters below use the same lookup.
     */
    @JvmStatic
    fun activeClanChannelGetUserWorld(executor: CS2Executor) {
        val slot = executor.intStack[--executor.intStackPtr]
        executor.intStack[executor.intStackPtr++] = executor.clanChannel!!.players!![slot]!!.world
    }

    @JvmStatic
    fun activeClanChannelGetRankKick(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = executor.clanChannel!!.minRankToKick
    }

    @JvmStatic
    fun activeClanSettingsGetAffinedRank(executor: CS2Executor) {
        val slot = executor.intStack[--executor.intStackPtr]
        // The memberRanks element is converted with toInt() before it is stored on the int stack.
        executor.intStack[executor.intStackPtr++] = executor.currentClanSettings!!.memberRanks!![slot].toInt()
    }

    @JvmStatic
    fun stockMarketIsOfferAdding(executor: CS2Executor) {
        val slot = executor.intStack[--executor.intStackPtr]
        val offer = Client.GRAND_EXCHANGE_SLOTS[slot]
        val state = offer!!.getSlotState()
        // slot state 1: offer is being added
        executor.intStack[executor.intStackPtr++] = (if (state == 1) 1 else 0)
    }

    @JvmStatic
    fun getGEOfferPrice(executor: CS2Executor) {
        val slot = executor.intStack[--executor.intStackPtr]
        val offer = Client.GRAND_EXCHANGE_SLOTS[slot]
        executor.intStack[executor.intStackPtr++] = offer!!.price
    }

    @JvmStatic
    fun getGEOfferItem(executor: CS2Executor) {
        val slot = executor.intStack[--executor.intStackPtr]
        val offer = Client.GRAND_EXCHANGE_SLOTS[slot]
        executor.intStack[executor.intStackPtr++] = offer!!.itemId
    }

    @JvmStatic
    fun activeClanSettingsGetClanName(executor: CS2Executor) {
        executor.stringStack[executor.stringStackPtr++] = executor.currentClanSettings!!.clanName
    }

    @JvmStatic
    fun activeClanSettingsGetCurrentOwnerSlot(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = executor.currentClanSettings!!.currentOwner
    }

    @JvmStatic
    fun stockMarketGetOfferCount(executor: CS2Executor) {
        val slot = executor.intStack[--executor.intStackPtr]
        val offer = Client.GRAND_EXCHANGE_SLOTS[slot]
        executor.intStack[executor.intStackPtr++] = offer!!.amount
    }

    /**
     * Selects Client.CLAN_CHANNEL. When it is present, pushes 1 and stores it in
     * executor.clanChannel. Otherwise it pushes 0 and leaves the previous selection untouched, so
     * later channel getters still see the earlier channel.
     */
    @JvmStatic
    fun activeClanchannelFindAffined(executor: CS2Executor) {
        if (Client.CLAN_CHANNEL != null) {
            executor.intStack[executor.intStackPtr++] = 1
            executor.clanChannel = Client.CLAN_CHANNEL
        } else {
            executor.intStack[executor.intStackPtr++] = 0
        }
    }

    /**
     * Pops a channel slot, pushes nothing, and passes the slot to PacketEncoder.kickPlayer. The
     * flag is true only when the selected channel equals Client.CLAN_CHANNEL.
     */
    @JvmStatic
    fun activeClanChannelKickUser(executor: CS2Executor) {
        val slot = executor.intStack[--executor.intStackPtr]
        PacketEncoder.kickPlayer(executor.clanChannel == Client.CLAN_CHANNEL, slot)
    }

    @JvmStatic
    fun activeClanSettingsGetAffinedCount(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = executor.currentClanSettings!!.memberCount
    }

    @JvmStatic
    fun activeClanSettingsGetRankLootShare(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = executor.currentClanSettings!!.lootshareRank
    }

    /**
     * Follows the same pattern as the channel find ops, over Client.CLAN_SETTINGS. The settings
     * getters read executor.currentClanSettings, which in this object is set only here and in
     * activeClanSettingsFindListened.
     */
    @JvmStatic
    fun activeClanSettingsFindAffined(executor: CS2Executor) {
        if (Client.CLAN_SETTINGS != null) {
            executor.intStack[executor.intStackPtr++] = 1
            executor.currentClanSettings = Client.CLAN_SETTINGS
        } else {
            executor.intStack[executor.intStackPtr++] = 0
        }
    }

    /**
     * Pushes the offer's currentAmount; stockMarketGetOfferCount reads amount from the same entry
     * instead.
     */
    @JvmStatic
    fun stockMarketGetOfferCompletedCount(executor: CS2Executor) {
        val slot = executor.intStack[--executor.intStackPtr]
        val offer = Client.GRAND_EXCHANGE_SLOTS[slot]
        executor.intStack[executor.intStackPtr++] = offer!!.currentAmount
    }

    @JvmStatic
    fun stockMarketIsOfferFinished(executor: CS2Executor) {
        val slot = executor.intStack[--executor.intStackPtr]
        val offer = Client.GRAND_EXCHANGE_SLOTS[slot]
        val state = offer!!.getSlotState()
        // slot state 5: offer has finished
        executor.intStack[executor.intStackPtr++] = (if (state == 5) 1 else 0)
    }

    /**
     * Works like activeClanchannelFindAffined but reads Client.LISTENED_CLAN_CHANNEL. Both write
     * the same executor.clanChannel field, so whichever succeeded last decides what the channel
     * getters and the kick op see.
     */
    @JvmStatic
    fun activeClanchannelFindListened(executor: CS2Executor) {
        if (Client.LISTENED_CLAN_CHANNEL != null) {
            executor.intStack[executor.intStackPtr++] = 1
            executor.clanChannel = Client.LISTENED_CLAN_CHANNEL
        } else {
            executor.intStack[executor.intStackPtr++] = 0
        }
    }

    /**
     * Pops a member slot and pushes the stored memberJoinDays value unchanged; memberJoinDays must
     * be non-null.
     */
    @JvmStatic
    fun activeClanSettingsGetAffinedJoinRuneday(executor: CS2Executor) {
        val slot = executor.intStack[--executor.intStackPtr]
        executor.intStack[executor.intStackPtr++] = executor.currentClanSettings!!.memberJoinDays!![slot]
    }

    /**
     * Pushes the return of isBuyOffer() as it is, with no 1/0 conversion here.
     */
    @JvmStatic
    fun stockMarketGetOfferType(executor: CS2Executor) {
        val slot = executor.intStack[--executor.intStackPtr]
        val offer = Client.GRAND_EXCHANGE_SLOTS[slot]
        executor.intStack[executor.intStackPtr++] = offer!!.isBuyOffer()
    }

    @JvmStatic
    fun activeClanSettingsGetAffinedDisplayName(executor: CS2Executor) {
        val slot = executor.intStack[--executor.intStackPtr]
        executor.stringStack[executor.stringStackPtr++] = executor.currentClanSettings!!.memberNames!![slot]
    }

    /**
     * Pops a name and pushes the slot that getUserSlot finds for it. The non-null cast throws if
     * the string-stack entry is null.
     */
    @JvmStatic
    fun activeClanChannelGetUserSlot(executor: CS2Executor) {
        val channel = executor.clanChannel
        val name = executor.stringStack[--executor.stringStackPtr] as String
        executor.intStack[executor.intStackPtr++] = channel!!.getUserSlot(name)
    }

    @JvmStatic
    fun activeClanChannelGetRankTalk(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = executor.clanChannel!!.guestsTalk
    }

    @JvmStatic
    fun activeClanChannelGetClanName(executor: CS2Executor) {
        executor.stringStack[executor.stringStackPtr++] = executor.clanChannel!!.clanName
    }

    @JvmStatic
    fun activeClanSettingsGetRankKick(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = executor.currentClanSettings!!.kickRank
    }

    /**
     * Takes three ints, pushed in the order slot, startBit, endBit, and pushes one result from
     * getClanFlagBitfield, so the stack shrinks by two.
     */
    @JvmStatic
    fun activeClanSettingsGetAffinedExtraInfo(executor: CS2Executor) {
        // Lowering the pointer by three at once makes intStack[ptr] the deepest argument, so the
        // reads at +0, +1 and +2 follow push order. Example: with ptr 10 and cells 7 to 9 holding
        // 4, 0, 7, ptr becomes 7, slot is 4, startBit is 0 and endBit is 7.
        executor.intStackPtr -= 3
        val slot = executor.intStack[executor.intStackPtr]
        val startBit = executor.intStack[executor.intStackPtr + 1]
        val endBit = executor.intStack[executor.intStackPtr + 2]
        // The result overwrites the cell where slot was, and the post-increment leaves ptr one
        // past it: 8 in the example above.
        executor.intStack[executor.intStackPtr++] = executor.currentClanSettings!!.getClanFlagBitfield(slot, startBit, endBit)
    }

    /**
     * Pops one int and passes it to PacketEncoder.sendClanOperation. It pushes no result and reads
     * no selected settings or channel.
     */
    @JvmStatic
    fun unusedClanOp(executor: CS2Executor) {
        val op = executor.intStack[--executor.intStackPtr]
        PacketEncoder.sendClanOperation(op)
    }

    @JvmStatic
    fun activeClanChannelGetUserRank(executor: CS2Executor) {
        val slot = executor.intStack[--executor.intStackPtr]
        executor.intStack[executor.intStackPtr++] = executor.clanChannel!!.players!![slot]!!.rank
    }

    @JvmStatic
    fun activeClanSettingsGetBannedCount(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = executor.currentClanSettings!!.banCount
    }

    @JvmStatic
    fun activeClanChannelGetUserDisplayName(executor: CS2Executor) {
        val slot = executor.intStack[--executor.intStackPtr]
        executor.stringStack[executor.stringStackPtr++] = executor.clanChannel!!.players!![slot]!!.name
    }

    /**
     * Counterpart of activeClanSettingsFindAffined for Client.GUEST_CLAN_SETTINGS, storing into
     * the same currentClanSettings field.
     */
    @JvmStatic
    fun activeClanSettingsFindListened(executor: CS2Executor) {
        if (Client.GUEST_CLAN_SETTINGS != null) {
            executor.intStack[executor.intStackPtr++] = 1
            executor.currentClanSettings = Client.GUEST_CLAN_SETTINGS
        } else {
            executor.intStack[executor.intStackPtr++] = 0
        }
    }

    /**
     * Converts the allowGuests Boolean into the 1/0 form the int stack uses.
     */
    @JvmStatic
    fun activeClanSettingsGetAllowUnaffined(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = (if (executor.currentClanSettings!!.allowGuests) 1 else 0)
    }

    /**
     * Only tests whether ClanVarTypeList.CLAN_VARS is non-null; unlike the clan find ops, it
     * stores nothing on the executor.
     */
    @JvmStatic
    fun clanProfileFind(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = (if (ClanVarTypeList.CLAN_VARS != null) 1 else 0)
    }

    @JvmStatic
    fun activeClanSettingsGetCoinShare(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = executor.currentClanSettings!!.coinShare
    }
}
