package com.allabex.game.runetek5.network.packet

import com.allabex.game.runetek5.botdetection.ReflectionCheckManager
import com.allabex.game.runetek5.client.ChatMessageType
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.login.LoginStateUpdate
import com.allabex.game.runetek5.client.periodic.PulseEventQueue
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.encoding.HuffmanList
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.interaction.Friend
import com.allabex.game.runetek5.interaction.FriendList
import com.allabex.game.runetek5.interaction.IgnoreList
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.tools.DebugDisplay
import com.allabex.game.runetek5.trigger.ClientTriggerType
import com.allabex.game.runetek5.utils.TextUtils
import com.allabex.game.runetek5.utils.Utils
import com.allabex.game.runetek5.vardomain.VarProviders

// Handlers that read individual incoming server packets from the connection buffer
// and apply them to the interface, chat, friends, camera and variable state.
internal object PacketDecoder {

    /**
     * Serverprot: [ServerProt.IF_SETITEM].
     *
     * Sets an item with an amount onto an interface component.
     */
    @Suppress("unused")
    private fun decodeIfSetitem(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        // 65535 in the unsigned short stands for no item and is mapped to -1.
        val item = buffer.readUShort().let { v -> if (v == 65535) -1 else v }
        val component = buffer.readInt()
        val amount = buffer.readUIntInverseMiddle()

        Client.requestVarVerifyid()

        // Set the item on the interface.
        PulseEventQueue.priorityIfitemUpdate(component, item, amount)

        // Set the initial item look, and view settings.
        val objType = TypeLists.OBJ!!.list(item)
        // The component's angle and offset are taken from the item's definition, so these two
        // updates must follow the item update for the same component.
        PulseEventQueue.priorityIfangleUpdate(component, objType.modelRotationX, objType.modelRotationY, objType.modelZoom)
        PulseEventQueue.priorityIfoffsetUpdate(component, objType.modelOffsetX, objType.modelOffsetY, objType.modelRotationZ)

        // Every handler here clears currentPacket before returning true, on all paths, including
        // when a message is dropped.
        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.IF_SETPLAYERHEAD_IGNOREWORN].
     *
     * Handles an interface component being set to a local player's head, while ignoring their worn items.
     */
    @Suppress("unused")
    private fun decodeIfSetplayerheadIgnoreworn(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        val idKitHigh = buffer.readUShortLittle()
        val unknown = buffer.readUShortAdd()
        val idKitLow = buffer.readUShortAdd()
        val component = buffer.readUIntInverseMiddle()

        Client.requestVarVerifyid()

        // Set the player head onto the interface component.
        PulseEventQueue.priorityIfcontentUpdate(component, 7, idKitHigh shl 16 or idKitLow, unknown)

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.GROUND_ITEM_COUNT].
     *
     * Handles obj counts being added to the ground.
     */
    @Suppress("unused")
    private fun decodeGroundItemCount(context: BufferedConnectionContext): Boolean {
        UpdateZonePacket.GROUND_ITEM_COUNT.decode()

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.IF_SETPLAYERMODEL].
     *
     * Sets an interface component to the model of the current player.
     */
    @Suppress("unused")
    private fun decodeIfSetplayermodel(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        val component = buffer.readUIntMiddle()

        Client.requestVarVerifyid()

        // Set the current player onto the interface component.
        PulseEventQueue.priorityIfcontentUpdate(component, 5, PlayerUpdate.myPlayerIndex, 0)

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.PRELOAD_SONG].
     *
     * Preloads a song with the [songIdentifier] as the identifier of the song to preload.
     */
    @Suppress("unused")
    private fun decodePreloadSong(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // 65535 stands for no song and is mapped to -1 before the request is sent.
        val songIdentifier = buffer.readUShortAddLittle().let { v -> if (v == 65535) -1 else v }

        PacketEncoder.preloadSong(songIdentifier)

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.APPLY_DEBUG].
     *
     * Applies an opcode to the [DebugDisplay].
     */
    @Suppress("unused")
    private fun decodeApplyDebug(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        val opcode = buffer.readUShort()
        DebugDisplay.applyDebugOpcode(opcode)

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.CREATE_OBJECT].
     *
     * Handles an object being created.
     */
    @Suppress("unused")
    private fun decodeCreateObject(context: BufferedConnectionContext): Boolean {
        UpdateZonePacket.CREATE_OBJECT.decode()

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.MESSAGE_PRIVATE_ECHO].
     *
     * Writes an echo of a private message to the chat box.
     */
    @Suppress("unused")
    private fun decodeMessagePrivateEcho(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        // Get the recipient name and the message.
        val username = buffer.readString()
        val message = TextUtils.atLtGtTags(HuffmanList.decode(buffer))

        // Write the message to the chatbox.
        ChatBox.writeMessage(
            type = ChatMessageType.PRIVATE_MESSAGE_ECHO,
            tab = 0,
            prefix = username,
            senderModifiedName = username,
            senderName = username,
            message = message,
        )

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.CREATE_GROUND_ITEM].
     */
    @Suppress("unused")
    private fun decodeCreateGroundItem(context: BufferedConnectionContext): Boolean {
        UpdateZonePacket.CREATE_GROUND_ITEM.decode()

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.FRIENDLIST_LOADED].
     *
     * Handles the response from the request to load the client friend list.
     */
    @Suppress("unused")
    private fun decodeFriendlistLoaded(context: BufferedConnectionContext): Boolean {
        // Mark the friends list as successfully loaded.
        FriendList.LOADED = 1

        // Mark that we have updated the friend/ignore lists.
        Client.lastFriendIgnoreUpdateTick = Client.serverTick

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.IF_SETPLAYERHEAD].
     *
     * Sets an interface component to the head of the local player.
     */
    @Suppress("unused")
    private fun decodeIfSetplayerhead(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        val component = buffer.readUIntLittle()

        Client.requestVarVerifyid()

        // Set the current player onto the interface component.
        PulseEventQueue.priorityIfcontentUpdate(component, 3, PlayerUpdate.myPlayerIndex, 0)

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.JCOINS_UPDATE].
     *
     * Updates the local players jcoin balance, and fires the [ClientTriggerType.JCOINS_CHANGED] trigger.
     */
    @Suppress("unused")
    private fun decodeJcoinsUpdate(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        val jcoins = buffer.readUIntLittle()

        // If the jcoin balance is the same there is no update required.
        // The [ClientTriggerType.JCOINS_CHANGED] trigger can only be applied if there is a different amount.
        if (jcoins != Client.JCOINS) {
            Client.JCOINS = jcoins
            CS2Executor.executeTrigger(ClientTriggerType.JCOINS_CHANGED, -1, -1);
        }

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.REFLECTION_CHECK].
     *
     * Processes a reflection check packet from the server to be verified by the client.
     */
    @Suppress("unused")
    private fun decodeReflectionCheck(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        ReflectionCheckManager.requestReflectionCheck(buffer)

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.VARBIT_SMALL].
     *
     * Sets the value of a player varbit.
     */
    @Suppress("unused")
    private fun decodeVarbitSmall(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        val varbitId = buffer.readUShort()
        // The value comes from a single unsigned byte, so it is limited to 0 to 255.
        val value = buffer.readUByteAdd()

        VarProviders.PLAYER_VAR_PROVIDER.setVarBitValueFromServer(varbitId, value)

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.MESSAGE_PRIVATE].
     *
     * Handles a private message sent to the current player by another player.
     */
    @Suppress("unused")
    private fun decodeMessagePrivate(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        // Get the message data.
        val friendsChatRights = buffer.readUByte() == 1

        // Get the details of the message.
        val modifiedSenderName = buffer.readString()
        // The second name is present only when the leading byte is 1; otherwise both names are the
        // same string, and the ignore check uses senderName.
        val senderName = if (friendsChatRights) {
            buffer.readString()
        } else {
            modifiedSenderName
        }
        // The 16-bit value fills bits 32 to 47 and the 24-bit medium bits 0 to 23, so the sum
        // never carries between them and acts as a bitwise or; for example 1 and 5 give
        // 4294967301.
        val hash: Long = (buffer.readUShort().toLong() shl 32) + buffer.readUMedium()
        val rights = buffer.readUByte()

        // Check that we aren't getting spammed.
        var unique = true
        // All 100 slots are scanned whether or not they have been filled, so a repeat of any of
        // the last 100 shown messages is dropped.
        for (index in 0 until 100) {
            if (Client.CHAT_MESSAGE_UNIQUE_HASHES[index] == hash) {
                unique = false // We have seen this exact message before.
                break
            }
        }

        // Ignoring checks, we must have rights and not be a quick chat.
        if (rights <= 1) {
            // The && binds tighter than ||, so this reads as (USERDETAIL_QUICKCHAT and not
            // VERIFIED_EMAIL_ADDRESS) or IS_QUICKCHAT_ONLY.
            if (Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS || Client.IS_QUICKCHAT_ONLY) {
                unique = false // We are restricted to quick chat.
            } else if (IgnoreList.contains(senderName)) {
                unique = false // We have added this player to our ignore list.
            }
        }

        // A hash is recorded only for a message that is shown, and the Huffman body is only
        // decoded in that case, so dropped or ignored messages never take a ring slot.
        if (unique) {
            // Push back the previous messages as a ring buffer.
            Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = hash
            // The write index wraps from 99 back to 0, overwriting the oldest recorded hash.
            Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100

            // Decode the message.
            val message = TextUtils.atLtGtTags(HuffmanList.decode(buffer))

            // Write the message to the chatbox.
            when (rights) {
                // Rights 1 gets crown 0 and rights 2 gets crown 1; every other value, including 3,
                // is written as a regular private message.
                1 -> {
                    // Staff mod.
                    ChatBox.writeMessage(
                        type = ChatMessageType.PRIVATE_STAFF,
                        tab = 0,
                        prefix = TextUtils.getCrown(0) + modifiedSenderName,
                        senderModifiedName = TextUtils.getCrown(0) + senderName,
                        senderName = modifiedSenderName,
                        message = message,
                        modWindowValue1 = null,
                        modWindowValue2 = -1,
                    )
                }

                2 -> {
                    // Admin.
                    ChatBox.writeMessage(
                        type = ChatMessageType.PRIVATE_STAFF,
                        tab = 0,
                        prefix = TextUtils.getCrown(1) + modifiedSenderName,
                        senderModifiedName = TextUtils.getCrown(1) + senderName,
                        senderName = modifiedSenderName,
                        message = message,
                        modWindowValue1 = null,
                        modWindowValue2 = -1,
                    )
                }

                else -> {
                    // Regular player.
                    ChatBox.writeMessage(
                        type = ChatMessageType.PRIVATE_MESSAGE,
                        tab = 0,
                        prefix = modifiedSenderName,
                        senderModifiedName = senderName,
                        senderName = modifiedSenderName,
                        message = message,
                        modWindowValue1 = null,
                        modWindowValue2 = -1,
                    )
                }
            }
        }

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.CLIENT_SETVARC_SMALL].
     *
     * Sets a client varc to the specified value.
     */
    @Suppress("unused")
    private fun decodeClientSetvarcSmall(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        // Get the value and varc id.
        val value = buffer.readByteSubtract()
        val varc = buffer.readUShortLittle()

        Client.requestVarVerifyid()

        // Queue the varc update.
        PulseEventQueue.priorityClientvarcUpdate(varc, value)

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.IF_SETTEXTFONT].
     *
     * Sets the text font of an interface component.
     */
    @Suppress("unused")
    private fun decodeIfSettextfont(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        val font = buffer.readInt()
        val component = buffer.readUIntMiddle()

        Client.requestVarVerifyid()

        PulseEventQueue.priorityIffontUpdate(component, font)

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.IF_SETGRAPHIC].
     *
     * Sets the graphic on the target interface component with a graphic ID.
     */
    @Suppress("unused")
    private fun decodeIfSetgraphic(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        val graphic = buffer.readUIntInverseMiddle()
        val component = buffer.readUIntInverseMiddle()

        Client.requestVarVerifyid()

        // Update the component so it can set the graphic.
        PulseEventQueue.priorityIfgraphicUpdate(component, graphic)

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.DEBUG_SERVER_TRIGGERS].
     *
     * Sets the server triggers of a range of components of an interface.
     */
    private fun decodeDebugServerTriggers(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        val component = buffer.readUShort()
        val firstChild = buffer.readUShort()
        val lastChild = buffer.readUShort()

        Client.requestVarVerifyid()

        // One trigger value is read for each child in the range.
        var trigger = 0
        // No values are read from the buffer when the interface itself is null.
        if (Interface.INTERFACES!![component] != null) {
            // The range excludes lastChild: first 2 and last 5 read three mediums, for children 2,
            // 3 and 4.
            for (child in firstChild until lastChild) {
                // The value is read before the child is checked, so a missing or out-of-range
                // child still consumes its three bytes and later values stay aligned.
                trigger = buffer.readUMedium()
                if (child < Interface.INTERFACES!![component]!!.components.size && Interface.INTERFACES!![component]!!.components[child] != null) {
                    val comp = Interface.INTERFACES!![component]!!.components[child]!!
                    comp.serverTriggers = trigger
                }
            }
        }

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.CUSTOMIZE_OBJECT].
     *
     * Handles customisation of an object.
     */
    @Suppress("unused")
    private fun decodeCustomizeObject(context: BufferedConnectionContext): Boolean {
        UpdateZonePacket.CUSTOMIZE_OBJECT.decode()

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.PLAYER_UPDATE].
     *
     * Handles the updating of the players.
     */
    @Suppress("unused")
    private fun decodePlayerUpdate(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        PlayerUpdate.decode(buffer, context.currentPacketSize)

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.CAM_MOVETO].
     *
     * Moves the camera to the target location.
     */
    @Suppress("unused")
    private fun decodeCamMoveto(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        // The first byte is passed to the camera as z and the shifted short as y, so the field
        // names here do not match the camera's axes.
        val y = buffer.readUByte()
        val x = buffer.readUByte()
        val speed = buffer.readUByteSubtract()
        // The 16-bit field is scaled by 4: a value of 100 becomes 400.
        val z = buffer.readUShortLittle() shl 2
        val variableSpeed = buffer.readUByteAdd()

        Client.requestVarVerifyid()

        Camera.moveCamera(
            x = x,
            z = y,
            y = z,
            speed = speed,
            acceleration = variableSpeed,
            checkSoundLocation = true,
        )

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.MESSAGE_CLANCHANNEL].
     *
     * Updates the guest or game chat so that one or many players can see a message.
     */
    @Suppress("unused")
    private fun decodeMessageClanchannel(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        // Get the message data.
        val friendsChatRights = buffer.readUByte() == 1
        val senderName = buffer.readString()
        val hash: Long = (buffer.readUShort().toLong() shl 32) + buffer.readUMedium()
        val rights = buffer.readUByte()

        // Check that we aren't getting spammed.
        var unique = true

        // The leading byte picks the channel: 1 uses CLAN_CHANNEL, anything else
        // LISTENED_CLAN_CHANNEL, and it also picks CLAN_CHAT or GUEST_CLAN_CHAT below.
        val channel = if (friendsChatRights) {
            Client.CLAN_CHANNEL
        } else {
            Client.LISTENED_CLAN_CHANNEL
        }
        if (channel != null) {
            // Check that we aren't getting spammed.
            for (index in 0 until 100) {
                if (Client.CHAT_MESSAGE_UNIQUE_HASHES[index] == hash) {
                    unique = false // We have seen this exact message before.
                    break
                }
            }

            // Ignoring checks, we must have rights and not be a quick chat.
            if (rights <= 1) {
                if (Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS || Client.IS_QUICKCHAT_ONLY) {
                    unique = false // We are restricted to quick chat.
                } else if (IgnoreList.contains(senderName)) {
                    unique = false
                }
            }
        } else {
            // With no channel of the chosen kind the message is dropped and its hash is not
            // recorded.
            unique = false
        }

        if (unique) {
            // Push back the previous messages as a ring buffer.
            Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = hash
            Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100

            // Decode the message.
            val message = TextUtils.atLtGtTags(HuffmanList.decode(buffer))

            // Write the message to the chatbox.
            val type = if (friendsChatRights) ChatMessageType.CLAN_CHAT else ChatMessageType.GUEST_CLAN_CHAT

            when (rights) {
                // Unlike private messages, rights 3 is shown with the same crown as rights 2 here.
                2, 3 -> {
                    // Admin.
                    ChatBox.writeMessage(
                        type = type,
                        tab = 0,
                        prefix = TextUtils.getCrown(1) + senderName,
                        senderModifiedName = TextUtils.getCrown(1) + senderName,
                        senderName = senderName,
                        message = message,
                        modWindowValue1 = channel!!.clanName,
                        modWindowValue2 = -1,
                    )
                }

                1 -> {
                    // Staff mod.
                    ChatBox.writeMessage(
                        type = type,
                        tab = 0,
                        prefix = TextUtils.getCrown(0) + senderName,
                        senderModifiedName = TextUtils.getCrown(0) + senderName,
                        senderName = senderName,
                        message = message,
                        modWindowValue1 = channel!!.clanName,
                        modWindowValue2 = -1,
                    )
                }

                else -> {
                    // Regular player.
                    ChatBox.writeMessage(
                        type = type,
                        tab = 0,
                        prefix = senderName,
                        senderModifiedName = senderName,
                        senderName = senderName,
                        message = message,
                        modWindowValue1 = channel!!.clanName,
                        modWindowValue2 = -1,
                    )
                }
            }
        }

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.WINDOW_CALL_WITH_ARGS].
     *
     * Reads the call arguments from the packet.
     */
    @Suppress("unused")
    private fun decodeWindowCallWithArgs(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        // The whole payload, currentPacketSize bytes, is read so the buffer ends at the packet
        // boundary.
        val bytes = ByteArray(context.currentPacketSize)
        buffer.readBytes(bytes, 0, context.currentPacketSize)

        Utils.readString(bytes, 0, context.currentPacketSize)

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.MAP_PROJANIM].
     *
     * Creates a map projanim at a world location.
     */
    @Suppress("unused")
    private fun decodeMapProjanim(context: BufferedConnectionContext): Boolean {
        UpdateZonePacket.MAP_PROJANIM.decode()

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.UPDATE_SITESETTINGS_COOKIE].
     *
     * The packet is skipped by the client.
     */
    @Suppress("unused")
    private fun decodeUpdateSitesettingsCookie(context: BufferedConnectionContext): Boolean {
        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.REDUCE_ATTACK_PRIORITY].
     */
    @Suppress("unused")
    private fun decodeReduceAttackPriority(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        Client.REDUCE_ATTACK_PRIORITY = (buffer.readUByteAdd() == 1)

        context.currentPacket = null

        return true
    }

    /**
     * Serverprot: [ServerProt.FRIEND_STATUS].
     *
     * Updates the status of the friends in the friends list.
     */
    @Suppress("unused")
    private fun decodeFriendStatus(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        // The payload is a run of friend records read until the buffer position reaches the packet
        // size; an empty payload leaves the list as it was but still sets LOADED and sorts.
        while (buffer.currentPosition < context.currentPacketSize) {
            val nameChanged = (buffer.readUByte() == 1)
            var displayName: String? = buffer.readString()
            val previousName = buffer.readString()

            val world = buffer.readUShort()
            val friendChatRights = buffer.readUByte()
            val referrer = buffer.readUByte() == 1
            var worldName = ""
            var platform = -1
            var worldFlags = 0

            // The world name, platform and flags are only sent for a non-zero world; for world 0
            // they stay as empty, -1 and 0.
            if (world > 0) {
                worldName = buffer.readString()
                platform = buffer.readUByte()
                worldFlags = buffer.readInt()
            }

            // search for the user in the friends list.
            for (index in 0 until FriendList.FRIEND_COUNT) {
                val friend = FriendList.FRIENDS[index]

                // a current friend has changed their name.
                if (nameChanged) {
                    // the friend is matched by its previous name.
                    if (previousName != friend!!.displayName) {
                        continue
                    }

                    friend.displayName = displayName ?: ""
                    friend.previousDisplayName = previousName
                    // already parsed, skip.
                    displayName = null
                    break
                }

                // name matching of display name.
                if (displayName != friend!!.displayName) {
                    continue
                }

                if (world != friend.worldId) {
                    // check if we need to add a update login/logout overlay.
                    var statusUpdate = true
                    // A queued update for the same name with actionType 0 is removed when the new
                    // world is non-zero, and one with a non-zero actionType is removed when the
                    // new world is 0; either removal cancels the pair and no new update is queued.
                    var updateNode = Client.PLAYER_LOGINSTATE_UPDATES.first as LoginStateUpdate?
                    while (updateNode != null) {
                        if (updateNode.username == displayName) {
                            if (world != 0 && updateNode.actionType == 0) {
                                updateNode.unlinkNode()
                                statusUpdate = false
                            } else if (world == 0 && updateNode.actionType != 0) {
                                updateNode.unlinkNode()
                                statusUpdate = false
                            }
                        }

                        updateNode = Client.PLAYER_LOGINSTATE_UPDATES.next as LoginStateUpdate?
                    }

                    if (statusUpdate) {
                        Client.PLAYER_LOGINSTATE_UPDATES.offer(LoginStateUpdate(displayName, world))
                    }

                    // The world is stored after the queue scan because the scan compares against
                    // the old worldId through the outer check.
                    friend.worldId = world
                }

                // update friend attributes.
                friend.previousDisplayName = previousName
                friend.worldName = worldName
                friend.friendsChatRank = friendChatRights
                friend.platform = platform
                friend.referrer = referrer
                friend.worldFlags = worldFlags

                // already parsed, skip.
                displayName = null
                break
            }

            // this friend was not found in the current list, and there is more room in friends, so create a new object for it.
            if (displayName != null && FriendList.FRIEND_COUNT < 200) {
                val f = Friend()
                FriendList.FRIENDS[FriendList.FRIEND_COUNT] = f

                f.displayName = displayName
                f.previousDisplayName = previousName
                f.worldId = world
                f.worldName = worldName
                f.friendsChatRank = friendChatRights
                f.platform = platform
                f.referrer = referrer
                f.worldFlags = worldFlags

                FriendList.FRIEND_COUNT++
            }
        }

        // mark the friends list has loaded the friends list (ie. we got this packet containing the list).
        FriendList.LOADED = 2

        // mark that a update has occurred to ignore/friend list.
        Client.lastFriendIgnoreUpdateTick = Client.serverTick

        var sorted = false
        // bubble sort the friends list.
        var passEnd = FriendList.FRIEND_COUNT - 1
        // Each pass moves the worst of the unsorted part to passEnd, so at most FRIEND_COUNT - 1
        // passes run; with zero or one friend the loop is skipped.
        while (passEnd > 0) {
            sorted = true
            var friendIndex = 0
            while (friendIndex < passEnd) {
                var shouldSwap = false
                val friend = FriendList.FRIENDS[friendIndex]!!
                val nextFriend = FriendList.FRIENDS[friendIndex + 1]

                // bubble friends in the same world as the current player to the top.
                if (friend.worldId != LoginManager.GAME_CONNECTION_INFO!!.worldId && nextFriend!!.worldId == LoginManager.GAME_CONNECTION_INFO!!.worldId) {
                    shouldSwap = true
                }

                // bubble offline friends to the bottom.
                if (!shouldSwap && friend.worldId == 0 && nextFriend!!.worldId != 0) {
                    shouldSwap = true
                }

                // bubble non-referrer friends to the bottom.
                if (!shouldSwap && (!friend.referrer && nextFriend!!.referrer)) {
                    shouldSwap = true
                }

                // swap the list indicies.
                if (shouldSwap) {
                    val temp = FriendList.FRIENDS[friendIndex]
                    FriendList.FRIENDS[friendIndex] = FriendList.FRIENDS[friendIndex + 1]
                    FriendList.FRIENDS[friendIndex + 1] = temp

                    sorted = false
                }
                friendIndex++
            }
            // A pass with no swap means the whole list is in order, so the remaining passes are
            // skipped.
            if (sorted) break
            passEnd--
        }

        context.currentPacket = null

        return true
    }
}
