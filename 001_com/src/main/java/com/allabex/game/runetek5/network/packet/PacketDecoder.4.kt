package com.allabex.game.runetek5.network.packet

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.ChatMessageType
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.periodic.PulseEventQueue
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.clanvar.ClanVarTypeList
import com.allabex.game.runetek5.config.quickchat.QuickchatMessageTypeList
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.encoding.HuffmanList
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.interaction.IgnoreList
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.interaction.chat.friendschat.FriendsChat
import com.allabex.game.runetek5.interaction.chat.friendschat.FriendsChatPlayer
import com.allabex.game.runetek5.movement.CoordGrid
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.PingRequester
import com.allabex.game.runetek5.network.WorldConnection
import com.allabex.game.runetek5.scene.GroundItemFetcher
import com.allabex.game.runetek5.scene.RegionLoadRequest
import com.allabex.game.runetek5.scene.RegionLoadingType
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.sound.player.song.SongPlayer
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.trigger.rsinterface.IFSubActiveGroundItem
import com.allabex.game.runetek5.utils.TextUtils
import com.allabex.game.runetek5.utils.Utils
import com.allabex.game.runetek5.vardomain.VarProviders

/**
 * Holds the private handlers that decode individual server packets from the buffered
 * connection and apply their effects.
 */
class PacketDecoder {

    /**
     * Handle DYNAMIC_MAP_REGION.
     */
    private fun decodeDynamicMapRegion(context: BufferedConnectionContext): Boolean {
        // The map loader gets a private copy of exactly currentPacketSize bytes, so later writes
        // to receivedBuffer cannot change the region request. The read position in receivedBuffer
        // is not advanced here.
        val buffer: Packet.Bit = Packet.Bit(context.currentPacketSize)
        System.arraycopy(context.receivedBuffer.buffer, context.receivedBuffer.currentPosition, buffer.buffer, 0, context.currentPacketSize)
        Client.resetCutscenes()
        val regionLoader = Resource.mapRegionLoaderTask!!
        regionLoader.load(RegionLoadRequest(RegionLoadingType.INSTANCE, buffer))
        // Every handler in this class clears currentPacket before it returns. This one returns
        // false, as do the world-hop and lobby-logout handlers, while the rest return true.
        context.currentPacket = null
        return false
    }

    /**
     * Handle DEPRECATED_52_CLIENTPACKET_97.
     */
    private fun decodeDeprecated52Clientpacket97(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        Client.displayNameChangeState = buffer.readByte()
        // Only states 0 and 1 raise the pending flag. Any other state leaves the flag as it was
        // and never clears it.
        if (Client.displayNameChangeState == 0 || Client.displayNameChangeState == 1) {
            Client.hasDisplayNamePending = true
        }
        context.currentPacket = null
        return true
    }

    /**
     * Handle IF_SETNPCHEAD.
     */
    private fun decodeIfSetnpchead(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val uid = buffer.readUIntLittle()
        val npcId = buffer.readUIntMiddle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfcontentUpdate(uid, 2, npcId, -1)
        context.currentPacket = null
        return true
    }

    /**
     * Handle MESSAGE_PUBLIC.
     */
    private fun decodeMessagePublic(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val playerIndex = buffer.readUShort()
        // The local player lives in MY_PLAYER rather than the players array, so its own index is
        // redirected there.
        val player = if (playerIndex == PlayerUpdate.myPlayerIndex) {
            PlayerUpdate.MY_PLAYER!!
        } else {
            PlayerUpdate.players[playerIndex]
        }
        // If the sender is unknown, not fully loaded, or ignored, the rest of the payload is never
        // read. The packet is simply dropped.
        if (player != null) {
            var effects = buffer.readUShort()
            val crownAndIcon = buffer.readUByte()
            // Bit 15 of effects flags a quickchat message. It is masked off before the value is
            // split into two bytes, so 0x8203 becomes quickchat with 2 and 3.
            val isQuickchat = (effects and 0x8000) != 0
            if (player.displayName != null && player.playerAppearance != null) {
                var ignored = false
                // Ignore rules apply only to crown values 0 and 1. Higher values always get
                // through.
                if (crownAndIcon <= 1) {
                    // Quickchat-only accounts drop all free-text public chat, and so do quickchat
                    // accounts without a verified email.
                    if (!isQuickchat && (Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS || Client.IS_QUICKCHAT_ONLY)) {
                        ignored = true
                    } else if (IgnoreList.contains(player.displayName)) {
                        ignored = true
                    }
                }
                if (!ignored) {
                    var qcMessageId = -1
                    val message: String
                    if (isQuickchat) {
                        effects = effects and 0x7fff
                        val qcMessage = QuickchatMessageTypeList.decodeQuickchatMessage(buffer)
                        qcMessageId = qcMessage.id
                        message = qcMessage.message!!.fillDynamicValues(buffer)
                    } else {
                        message = TextUtils.atLtGtTags(HuffmanList.decode(buffer))
                    }
                    // Only the overhead text is trimmed. The chat box receives the untrimmed
                    // message.
                    player.sendChat(message.trim { it <= ' ' }, effects shr 8, effects and 255)
                    val type: ChatMessageType
                    // Crown values 1 and 2 log free text as staff chat. Quickchat stays
                    // PUBLIC_QUICKCHAT whatever the crown.
                    if (crownAndIcon == 1 || crownAndIcon == 2) {
                        type = if (isQuickchat) ChatMessageType.PUBLIC_QUICKCHAT else ChatMessageType.STAFF_CHAT
                    } else {
                        type = if (isQuickchat) ChatMessageType.PUBLIC_QUICKCHAT else ChatMessageType.PUBLIC_CHAT
                    }
                    // The crown shown is crownAndIcon minus one, so value 1 uses crown 0 and value
                    // 2 uses crown 1.
                    when (crownAndIcon) {
                        1 -> ChatBox.writeMessage(
                            type,
                            0,
                            TextUtils.getCrown(0) + player.usernameWithTitle,
                            TextUtils.getCrown(0) + player.getDisplayName(),
                            player.username!!,
                            message,
                            null,
                            qcMessageId,
                        )
                        2 -> ChatBox.writeMessage(
                            type,
                            0,
                            TextUtils.getCrown(1) + player.usernameWithTitle,
                            TextUtils.getCrown(1) + player.getDisplayName(),
                            player.username!!,
                            message,
                            null,
                            qcMessageId,
                        )
                        else -> ChatBox.writeMessage(
                            type,
                            0,
                            player.usernameWithTitle,
                            player.getDisplayName(),
                            player.username!!,
                            message,
                            null,
                            qcMessageId,
                        )
                    }
                }
            }
        }
        context.currentPacket = null
        return true
    }

    /**
     * Handle QUICK_HOP_WORLDS.
     */
    private fun decodeQuickHopWorlds(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val port = buffer.readUShort()
        val host = buffer.readString()
        val isReconnecting = buffer.readUByte() == 1
        // The connection info and host are set before the game state changes, so the state handler
        // sees the new world.
        WorldConnection.connectionInfo = LoginManager.GAME_CONNECTION_INFO
        WorldConnection.reconnectingWorld = isReconnecting
        LoginManager.setGameHost(port, host)
        Client.gameState = GameState.UNK_17
        context.currentPacket = null
        return false
    }

    /**
     * Handle LOGOUT_LOBBY.
     */
    private fun decodeLogoutLobby(context: BufferedConnectionContext): Boolean {
        Client.logout(LoginManager.currentlyInLobby)
        context.currentPacket = null
        return false
    }

    /**
     * Handle CLIENT_SETVARC_LARGE.
     */
    private fun decodeClientSetvarcLarge(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val varpId = buffer.readUShortLittle()
        val value = buffer.readUIntInverseMiddle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityClientvarcUpdate(varpId, value)
        context.currentPacket = null
        return true
    }

    /**
     * Handle IF_OPENSUB_ACTIVE_GROUNDITEM.
     */
    private fun decodeIfOpensubActiveGrounditem(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val uid = buffer.readUIntInverseMiddle()
        // The key parts arrive in wire order 1, 3, 2, 4. They are reordered to 2, 4, 1, 3 for
        // openSub, so reads must keep this exact sequence.
        val keyPart1 = buffer.readUIntLittle()
        val childOrSubInterfaceId = buffer.readUShortLittle()
        val keyPart3 = buffer.readInt()
        val keyPart2 = buffer.readUIntMiddle()
        val mode = buffer.readUByteSubtract()
        val baseCoordination = CoordGrid(buffer.readUIntMiddle())
        val keyPart4 = buffer.readUIntMiddle()
        val itemCode = buffer.readUShortAddLittle()
        Client.requestVarVerifyid()
        Interface.openSub(
            uid,
            IFSubActiveGroundItem(childOrSubInterfaceId, mode, GroundItemFetcher(baseCoordination, itemCode)),
            intArrayOf(keyPart2, keyPart4, keyPart1, keyPart3),
            false,
        )
        context.currentPacket = null
        return true
    }

    /**
     * Handle FRIENDS_CHAT_CHANNEL.
     */
    private fun decodeFriendsChatChannel(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        Client.lastFriendsChatUpdateTick = Client.serverTick
        // An empty packet clears the whole channel state. Only the update tick is kept.
        if (context.currentPacketSize == 0) {
            FriendsChat.FC_NAME = null
            FriendsChat.FC_OWNER_NAME = null
            FriendsChat.FC_PLAYER_COUNT = 0
            FriendsChat.FC_PLAYERS = null
            context.currentPacket = null
            return true
        }
        FriendsChat.FC_OWNER_NAME = buffer.readString()
        val isSpecialMember = buffer.readUByte() == 1
        if (isSpecialMember) {
            // This string is read only to advance past it. Its value is discarded.
            buffer.readString()
        }
        FriendsChat.FC_NAME = Utils.nameForLong(buffer.readLong())
        FriendsChat.FC_MIN_RANK_CAN_KICK = buffer.readByte()
        val playerCount = buffer.readUByte()
        // A count of 255 updates only the header fields and leaves the existing player list and
        // count untouched.
        if (playerCount != 255) {
            FriendsChat.FC_PLAYER_COUNT = playerCount
            // The array has room for at least 100 entries even when fewer players are sent.
            val array = arrayOfNulls<FriendsChatPlayer>(maxOf(100, playerCount))
            var i = 0
            while (i < FriendsChat.FC_PLAYER_COUNT) {
                array[i] = FriendsChatPlayer()
                array[i]!!.displayName = buffer.readString()
                val changedName = buffer.readUByte() == 1
                if (changedName) {
                    array[i]!!.username = buffer.readString()
                } else {
                    array[i]!!.username = array[i]!!.displayName
                }
                array[i]!!.textName = TextUtils.formatDisplayname(array[i]!!.username!!)
                array[i]!!.worldId = buffer.readUShort()
                array[i]!!.rank = buffer.readByte()
                array[i]!!.worldName = buffer.readString()
                // The local rank is taken from the entry whose username matches the local display
                // name.
                if (array[i]!!.username == PlayerUpdate.MY_PLAYER!!.displayName) {
                    FriendsChat.MY_PLAYER_FC_RANK = array[i]!!.rank
                }
                i++
            }
            // This is a bubble sort by formatted name. It stops early on the first pass that makes
            // no swap.
            var sortedPlayers = false
            var n = FriendsChat.FC_PLAYER_COUNT
            while (n > 0) {
                sortedPlayers = true
                var m = 0
                --n
                while (m < n) {
                    if (array[m]!!.textName!!.compareTo(array[m + 1]!!.textName!!) > 0) {
                        val temp = array[m]
                        array[m] = array[m + 1]
                        array[m + 1] = temp
                        sortedPlayers = false
                    }
                    ++m
                }
                if (sortedPlayers) {
                    break
                }
            }
            FriendsChat.FC_PLAYERS = array
        }
        context.currentPacket = null
        return true
    }

    /**
     * Handle CAM_RESET.
     */
    private fun decodeCamReset(context: BufferedConnectionContext): Boolean {
        Client.requestVarVerifyid()
        Camera.startSmoothTransition()
        context.currentPacket = null
        return true
    }

    /**
     * Handle SET_CLAN_STRING.
     */
    private fun decodeSetClanString(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val id = buffer.readUShort()
        val value = buffer.readString()
        if (ClanVarTypeList.CLAN_VARS == null) {
            // The storage is created on first use, sized to the clan var type list.
            ClanVarTypeList.CLAN_VARS = arrayOfNulls(TypeLists.CLAN_VAR!!.size)
        }
        val clanVars = ClanVarTypeList.CLAN_VARS!!
        // Ids outside the storage are silently dropped and do not touch the key ring.
        if (id < clanVars.size) {
            clanVars[id] = value
            // CLAN_VAR_KEYS acts as a 32-slot ring. Counter 33 writes slot 1, and the mask keeps
            // the index in range even after the counter overflows.
            Client.CLAN_VAR_KEYS[Client.CLAN_VAR_COUNTER++ and 31] = id
        }
        context.currentPacket = null
        return true
    }

    /**
     * Handle MUSIC_TRACK.
     */
    private fun decodeMusicTrack(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val volume = buffer.readUByteAdd()
        val fadeRate = buffer.readUByteAdd()
        var trackId = buffer.readUShortAdd()
        // The unsigned value 65535 is turned into -1 before it reaches the song player.
        if (trackId == 65535) {
            trackId = -1
        }
        SongPlayer.playSong(trackId, fadeRate, volume)
        context.currentPacket = null
        return true
    }

    /**
     * Handle IF_SETCLICKMASK.
     */
    private fun decodeIfSetclickmask(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val flag = buffer.readUByteSubtract() == 1
        val uid = buffer.readUIntLittle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfclickmaskUpdate(uid, flag)
        context.currentPacket = null
        return true
    }

    /**
     * Handle MUSIC_EFFECT.
     */
    private fun decodeMusicEffect(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // This 3-byte field is read only to keep the read position aligned. Its value is unused.
        buffer.readUMediumAlternateOrder()
        val volume = buffer.readUByteSubtract()
        var jingleId = buffer.readUShortLittle()
        if (jingleId == 65535) {
            jingleId = -1
        }
        SoundEffectPlayer.playSoundJingle(jingleId, volume)
        context.currentPacket = null
        return true
    }

    /**
     * Handle CHATFILTER_SETTINGS.
     */
    private fun decodeChatFilterSettings(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        ChatBox.TRADE_FILTER = buffer.readUByteInverse()
        ChatBox.PUBLIC_FILTER = buffer.readUByteAdd()
        context.currentPacket = null
        return true
    }

    /**
     * Handle CLEAR_VARPS.
     */
    private fun decodeClearVarps(context: BufferedConnectionContext): Boolean {
        VarProviders.PLAYER_VAR_PROVIDER.reset()
        Client.pulseEventConfigsPtr += 32
        context.currentPacket = null
        return true
    }

    /**
     * Handle TILE_MESSAGE.
     */
    private fun decodeTileMessage(context: BufferedConnectionContext): Boolean {
        UpdateZonePacket.TILE_MESSAGE.decode()
        context.currentPacket = null
        return true
    }

    /**
     * Handle PLAYER_WEIGHT.
     */
    private fun decodePlayerWeight(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // The weight is read as a signed short, so negative values pass through.
        Client.RUN_WEIGHT = buffer.readShort()
        Client.lastMiscUpdateTick = Client.serverTick
        context.currentPacket = null
        return true
    }

    /**
     * Handle SET_CAMERA_TARGET.
     */
    private fun decodeSetCameraTarget(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val coord3 = buffer.readUIntLittle()
        Client.requestVarVerifyid()
        // A value of -1 clears both camera target axes.
        if (coord3 == -1) {
            PingRequester.cameraTargetAbsX = -1
            StaticMethods.cameraTargetAbsY = -1
        } else {
            val south = Resource.mapRegion!!.baseCoordinates
            // Bits 14 to 27 hold the absolute X and bits 0 to 13 the absolute Y, 14 bits each.
            var column = (coord3 shr 14 and 16383) and 0x3fff
            var row = coord3 and 16383 and 0x3fff
            // The absolute tile is made scene-relative and then clamped to 0..sceneSize inclusive.
            column -= south.x
            column = if (column < 0) {
                0
            } else if (column >= Resource.mapRegion!!.sceneSizeX) {
                Resource.mapRegion!!.sceneSizeX
            } else {
                column
            }
            row -= south.y
            row = if (row < 0) {
                0
            } else if (row >= Resource.mapRegion!!.sceneSizeY) {
                Resource.mapRegion!!.sceneSizeY
            } else {
                row
            }
            // Tiles are 512 units wide, and adding 256 aims at the tile centre. An absolute X of
            // 3222 on base 3200 gives column 22 and 22*512+256 = 11520.
            PingRequester.cameraTargetAbsX = (column shl 9) + 256
            StaticMethods.cameraTargetAbsY = (row shl 9) + 256
        }
        context.currentPacket = null
        return true
    }
}
