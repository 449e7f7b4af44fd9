package com.allabex.game.runetek5.network.packet

import com.obnoria.bot.Bot
import com.obnoria.bot.UI
import com.obnoria.bot.scripts.ScriptExecutor
import com.obnoria.bot.scripts.event.XPDrop
import com.obnoria.bot.utils.Skill
import com.obnoria.pregame.NewSchool99
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.SkillConstants
import com.allabex.game.runetek5.client.login.AccountCreationStage
import com.allabex.game.runetek5.client.login.CheckEmailRequest
import com.allabex.game.runetek5.client.login.CreateAccountRequest
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.periodic.PulseEventQueue
import com.allabex.game.runetek5.config.Identifiable
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.clanvar.ClanVarTypeList
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.interaction.chat.clanchat.channel.ClanChannelDelta
import com.allabex.game.runetek5.interaction.chat.clanchat.settings.ClanSettingsDelta
import com.allabex.game.runetek5.interaction.chat.friendschat.FriendsChat
import com.allabex.game.runetek5.interaction.chat.friendschat.FriendsChatPlayer
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.scene.RegionLoadRequest
import com.allabex.game.runetek5.scene.RegionLoadingType
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.trigger.rsinterface.IFSubActivePlayer
import com.allabex.game.runetek5.utils.TextUtils
import com.allabex.game.runetek5.vardomain.VarProviders
import java.io.IOException

/**
 * Each decoder reads its fields in the exact wire order, clears currentPacket once it is done, and
 * returns true. decodeRegion is the only one that returns false.
 */
internal object PacketDecoder {
    @Throws(IOException::class)
    private fun decodeUpdateFriendchatChannelSingleuser(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        val displayName = stream.readString()
        // When the flag byte is anything other than 1, no separate username is sent and the
        // display name is used instead.
        val username = if (stream.readUByte() == 1) stream.readString() else displayName
        val worldId = stream.readUShort()
        val rank = stream.readByte()
        // a rank of -128 marks the player as leaving the channel
        if (rank == -128) {
            // An empty list returns early and does not stamp lastFriendsChatUpdateTick.
            if (FriendsChat.FC_PLAYER_COUNT == 0) {
                context.currentPacket = null
                return true
            }

            var index = 0
            while (index < FriendsChat.FC_PLAYER_COUNT) {
                // A leaving player must match on both username and world. An entry with the same
                // name on another world is left in place.
                if (FriendsChat.FC_PLAYERS!![index]!!.username == username && worldId == FriendsChat.FC_PLAYERS!![index]!!.worldId) {
                    break
                }
                index++
            }

            if (index < FriendsChat.FC_PLAYER_COUNT) {
                // Later entries shift left by one and the freed last slot is nulled. If no entry
                // matched, the list is unchanged.
                while (index < FriendsChat.FC_PLAYER_COUNT - 1) {
                    FriendsChat.FC_PLAYERS!![index] = FriendsChat.FC_PLAYERS!![index + 1]
                    index++
                }
                FriendsChat.FC_PLAYERS!![--FriendsChat.FC_PLAYER_COUNT] = null
            }
        } else {
            // The world name is only present on the wire when the player is not leaving.
            val worldName = stream.readString()
            val player = FriendsChatPlayer()
            player.displayName = displayName
            player.username = username
            player.textName = TextUtils.formatDisplayname(player.username!!)
            player.worldId = worldId
            player.rank = rank
            player.worldName = worldName

            // the list is kept sorted by text name; an existing entry is updated in place
            var cmp = 0
            // The scan runs from the end backwards. It stops at the first entry whose text name
            // sorts before the new one, so index ends as that entry's slot, or -1 if none sorts
            // before it.
            var index = FriendsChat.FC_PLAYER_COUNT - 1
            run {
                while (index >= 0) {
                    cmp = FriendsChat.FC_PLAYERS!![index]!!.textName!!.compareTo(player.textName!!)
                    // A match on text name updates world, rank and world name in place. No new
                    // entry is inserted.
                    if (cmp == 0) {
                        FriendsChat.FC_PLAYERS!![index]!!.worldId = worldId
                        FriendsChat.FC_PLAYERS!![index]!!.rank = rank
                        FriendsChat.FC_PLAYERS!![index]!!.worldName = worldName
                        if (username == PlayerUpdate.MY_PLAYER!!.displayName) {
                            FriendsChat.MY_PLAYER_FC_RANK = rank
                        }
                        Client.lastFriendsChatUpdateTick = Client.serverTick
                        context.currentPacket = null
                        return true
                    }
                    if (cmp < 0) {
                        break
                    }
                    --index
                }
            }

            // When the array is full, the new player is dropped and the update tick is not
            // stamped.
            if (FriendsChat.FC_PLAYER_COUNT >= FriendsChat.FC_PLAYERS!!.size) {
                context.currentPacket = null
                return true
            }

            // This shifts every entry after index one slot right to open index + 1. For example,
            // count 3 and index 0 give copySize 2, so slots 1..2 move to 2..3 and the new player
            // goes into slot 1.
            val copySize = FriendsChat.FC_PLAYER_COUNT - 1 - index
            if (copySize >= 0) {
                System.arraycopy(FriendsChat.FC_PLAYERS, index + 1, FriendsChat.FC_PLAYERS, index + 1 + 1, copySize)
            }

            // An empty list starts over with a fresh 100-slot array.
            if (FriendsChat.FC_PLAYER_COUNT == 0) {
                FriendsChat.FC_PLAYERS = arrayOfNulls(100)
            }
            FriendsChat.FC_PLAYERS!![index + 1] = player
            ++FriendsChat.FC_PLAYER_COUNT
            // The player's own rank is tracked by comparing the sender's username against the
            // local display name.
            if (username == PlayerUpdate.MY_PLAYER!!.displayName) {
                FriendsChat.MY_PLAYER_FC_RANK = rank
            }
        }

        Client.lastFriendsChatUpdateTick = Client.serverTick
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeIfSethide(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        val hide = stream.readUByteAdd()
        val interfaceId = stream.readInt()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfhide(interfaceId, hide)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeClanchannelDelta(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        Client.lastClanChannelUpdateTick = Client.serverTick
        val isMine = stream.readUByte() == 1
        val delta = ClanChannelDelta(stream)
        // The delta is built from the stream even when the target channel is null. In that case it
        // is simply not applied.
        var clanChannel = if (isMine) {
            Client.CLAN_CHANNEL
        } else {
            Client.LISTENED_CLAN_CHANNEL
        }
        clanChannel?.let { delta.apply(it) }
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeRegion(context: BufferedConnectionContext): Boolean {
        // The payload is copied into its own Bit packet so the region loader works on a separate
        // buffer. The receive buffer's read position is not advanced here.
        val buffer = Packet.Bit(context.currentPacketSize)
        System.arraycopy(
            context.receivedBuffer.buffer,
            context.receivedBuffer.currentPosition,
            buffer.buffer,
            0,
            context.currentPacketSize
        )
        Client.resetCutscenes()
        Resource.mapRegionLoaderTask!!.load(RegionLoadRequest(RegionLoadingType.STANDARD, buffer))
        context.currentPacket = null
        return false
    }

    @Throws(IOException::class)
    private fun decodeRemoveGroundItem(context: BufferedConnectionContext): Boolean {
        UpdateZonePacket.REMOVE_GROUND_ITEM.decode()
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeIfSetanim(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        val key = stream.readUIntInverseMiddle()
        val requestType = stream.readInt()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfanimUpdate(requestType, key)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeSpotAnim(context: BufferedConnectionContext): Boolean {
        UpdateZonePacket.SPOT_ANIM.decode()
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeVarpLarge(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        val index = stream.readUIntInverseMiddle()
        val value = stream.readUShortAddLittle()
        // The arguments go value first, then index.
        VarProviders.PLAYER_VAR_PROVIDER.setVarValueFromServer(value, index)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeIfClosesub(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        val interfaceId = stream.readInt()
        Client.requestVarVerifyid()
        // The cast yields null when nothing is open under that id, and then only the
        // dialogue-continue cleanup runs.
        val child = Client.OPEN_INTERFACES!![interfaceId] as SubInterface?
        if (child != null) {
            Interface.closeChildInterface(child, true, false)
        }
        if (Client.activeDialogueContinue != null) {
            Component.redrawComponent(Client.activeDialogueContinue!!)
            Client.activeDialogueContinue = null
        }
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeUpdateStat(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        val skillExperience = stream.readInt()
        val skill = stream.readUByte()
        val level = stream.readUByte()
        // An XP drop event is raised only when experience rises. A drop or an unchanged value just
        // overwrites the stored XP.
        if (skillExperience > Client.SKILL_XP[skill]) {
            val event = XPDrop(Skill.entries[skill], skillExperience - Client.SKILL_XP[skill])
            ScriptExecutor.pushEvent(event)
            if (Bot.ENABLED) {
                UI.updateXpTable(event.skill, event.gainedXp)
            }
        }
        Client.SKILL_XP[skill] = skillExperience
        Client.SKILL_LEVEL_VISIBLE[skill] = level
        // The actual level is derived from XP rather than taken from the packet, which only
        // supplies the visible level. SKILL_XP_FOR_LEVEL[temp] is the threshold for level temp +
        // 2. With a max of 99, thresholds 0..97 are checked, giving levels 1..99.
        Client.SKILL_LEVEL_ACTUAL[skill] = 1
        for (temp in 0 until SkillConstants.SKILL_MAX_LEVEL[skill] - 1) {
            if (skillExperience >= SkillConstants.SKILL_XP_FOR_LEVEL[temp]) {
                Client.SKILL_LEVEL_ACTUAL[skill] = temp + 2
            }
        }
        // recentSkillUpdates is a 32-slot ring. The counter keeps growing, and & 0x1f wraps it, so
        // update 33 lands in slot 0.
        Client.recentSkillUpdates[Client.skillUpdateCycle++ and 0x1f] = skill
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeSetSongVolume(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        val volume = stream.readByte()
        val track = stream.readUByteInverse()
        Client.requestVarVerifyid()
        StaticMethods.setSongVolume(volume, track)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeVarclanEnable(context: BufferedConnectionContext): Boolean {
        // This resets every clan var value to null, sized to the clan var type list.
        ClanVarTypeList.CLAN_VARS = arrayOfNulls<Any>(TypeLists.CLAN_VAR!!.size)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeIfSetrecol(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        val interfaceId = stream.readUIntInverseMiddle()
        val colourFrom = stream.readUShortLittle()
        val colourTo = stream.readUShortLittle()
        val delay = stream.readUByte()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfrecol(interfaceId, delay, colourFrom, colourTo)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeIfSettextantimacro(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        val hide = stream.readUByteSubtract() == 1
        val id = stream.readUIntInverseMiddle()
        Client.requestVarVerifyid()
        PulseEventQueue.prioritySetIftextantimacro(id, hide)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeCreateCheckEmailReply(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        val reply = stream.readUByte()
        // An unrecognised reply code falls back to RECEIVED_RESPONSE.
        val response = Identifiable.identify(CheckEmailRequest.getValues(), reply) ?: CheckEmailRequest.RECEIVED_RESPONSE
        AccountCreationStage.checkemailRequeststatus = response
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeUpdateDob(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        // The date of birth is a 3-byte medium.
        LoginManager.PLAYER_DOB = stream.readMedium()
        Client.USERDETAIL_QUICKCHAT = (stream.readUByte() == 1)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeIfOpensubActivePlayer(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        val sub = stream.readUIntLittle()
        val linkedTypeModifier = stream.readUByte()
        val topChildInterfaceId = stream.readUIntMiddle()
        val subInterfaceId = stream.readUShort()
        val subType = stream.readInt()
        val fromBaseInterfaceId = stream.readUIntMiddle()
        val fromSubInterfaceId = stream.readUIntMiddle()
        val playerIndex = stream.readUShortLittle()

        Client.requestVarVerifyid()
        // The int array order differs from the wire order. The receiver depends on the array
        // positions, not on the read order.
        Interface.openSub(
            fromBaseInterfaceId,
            IFSubActivePlayer(subInterfaceId, linkedTypeModifier, playerIndex),
            intArrayOf(topChildInterfaceId, subType, fromSubInterfaceId, sub),
            false
        )
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeClansettingsDelta(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        Client.lastClanSettingsUpdateTick = Client.serverTick
        val isMine = stream.readUByte() == 1
        val delta = ClanSettingsDelta(stream)
        val clanSettings = if (isMine) {
            Client.CLAN_SETTINGS
        } else {
            Client.GUEST_CLAN_SETTINGS
        }
        clanSettings?.let { delta.queueUpdates(it) }
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeMinimapFlag(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        // A y of 255 means clear the flag. Both coordinates become -1 and the x byte read
        // alongside is discarded.
        var y = stream.readUByteSubtract()
        var x = stream.readUByteSubtract()
        if (y == 255) {
            y = -1
            x = -1
        }
        PulseEventQueue.priorityMinimapFlagUpdate(y, x)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeBlockMinimapState(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        ComponentMinimap.minimapState = stream.readUByte()
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeOutdatedSetTheoraStringSomething(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        val key = stream.readUShortAdd()
        val value = stream.readUIntLittle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityT17Update(value, key)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeIfOpensub(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        val sub = stream.readInt()
        val fromSub = stream.readUIntInverseMiddle()
        val linkedTypeModifier = stream.readUIntInverseMiddle()
        val subInterfaceId = stream.readUShortAddLittle()
        val subType = stream.readUIntLittle()
        val interfaceId = stream.readInt()
        val componentId = stream.readUByteInverse()

        Client.requestVarVerifyid()
        Interface.openSub(
            interfaceId,
            SubInterface(subInterfaceId, componentId),
            intArrayOf(sub, linkedTypeModifier, fromSub, subType),
            false
        )
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeCreateAccountReply(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        val reply = stream.readUByte()
        // The raw reply code is passed on before it is mapped. Unknown codes map to UNKNOWN_ERROR.
        NewSchool99.onAccountCreationResponse(reply)

        val accountresponse = Identifiable.identify(CreateAccountRequest.getAll(), reply) ?: CreateAccountRequest.UNKNOWN_ERROR
        AccountCreationStage.currentRequest = accountresponse
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodePlayerOption(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        var option: String? = stream.readString()
        val slot = stream.readUByteAdd()
        var cursor = stream.readUShortAddLittle()
        // 0xFFFF is the no-cursor sentinel and is stored as -1.
        if (cursor == 0xFFFF) {
            cursor = -1
        }

        val onTop = stream.readUByteInverse()

        // Slots 1..8 map to array indices 0..7. Any other slot is ignored, though all of its
        // fields have already been read.
        if (slot in 1..8) {
            // The literal text "null" in any letter case clears the option.
            if (option.equals("null", ignoreCase = true)) {
                option = null
            }
            Client.PLAYER_OPTIONS[slot - 1] = option
            Client.PLAYER_OPTION_CURSORS[slot - 1] = cursor
            // An onTop byte of 0 marks the option as lower priority.
            Client.PLAYER_OPTION_REDUCED_PRIORITY[slot - 1] = onTop == 0
        }

        context.currentPacket = null
        return true
    }

}
