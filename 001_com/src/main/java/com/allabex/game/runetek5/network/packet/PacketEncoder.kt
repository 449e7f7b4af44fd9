/*
 * Builds and queues the messages this client sends to its server. Each sender calls createPacket,
 * which picks a buffer from the prot's size, attaches the connection's Isaac cipher and writes the
 * enciphered opcode. The sender then writes its fields in a fixed order using mixed byte orders
 * and transforms, and queues the packet on the game, lobby or current connectionContext. Several
 * senders also change client state, such as the minimap flag, account-creation request status,
 * current song or cutscene data. submitQueuedPackets flushes input-driven packets each time it is
 * called; a few helpers read world counts, save varcs to disk or build the RSA login block.
 */
package com.allabex.game.runetek5.network.packet

import com.obnoria.bot.componentIdFromHash
import com.obnoria.bot.interfaceIdFromHash
import com.obnoria.crash.CrashHandler
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.JFS32
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.client.input.keyboard.KeyDownCommand
import com.allabex.game.runetek5.client.input.mouse.MouseActionServer
import com.allabex.game.runetek5.client.login.AccountCreationStage
import com.allabex.game.runetek5.client.login.CheckEmailRequest
import com.allabex.game.runetek5.client.login.CreateAccountRequest
import com.allabex.game.runetek5.client.menu.USE_OPTIONS_FLAGS
import com.allabex.game.runetek5.client.periodic.PulseEventQueue
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList
import com.allabex.game.runetek5.config.midi.SongReference
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.varc.VarcTypeList
import com.allabex.game.runetek5.encoding.HuffmanList
import com.allabex.game.runetek5.enemy.EnemyNet
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.movement.Stamina
import com.allabex.game.runetek5.movement.combat.FreeCombatNet
import com.allabex.game.runetek5.movement.pathfinding.RouteFinder
import com.allabex.game.runetek5.movement.pathfinding.RouteStrategies
import com.allabex.game.runetek5.network.world.WorldMeta
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.sound.player.song.SongPlayer
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.tools.DebugDisplay
import com.allabex.game.runetek5.tools.Isaac
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.utils.TextUtils
import com.allabex.game.runetek5.utils.Utils
import java.security.SecureRandom

/**
 * Stateless holder; every method works on shared Client, PlayerUpdate and related globals, so
 * callers must ensure those are initialised before use.
 */
object PacketEncoder {

    /**
     * FC_JOIN with an empty channel name.
     */
    @JvmStatic
    fun sendLeaveFriendsChatPacket() {
        // Uses whichever context Client.connectionContext currently points at, not a fixed game or
        // lobby one; a length byte of zero with no string body is what distinguishes leaving from
        // sendJoinFriendchat.
        val connectionContext = Client.connectionContext!!
        val tcpPacket = createPacket(ClientProt.FC_JOIN, connectionContext.isaac)
        tcpPacket.buffer.writeByte(0)
        connectionContext.queuePacket(tcpPacket)
    }

    /**
     * SEND_SIGN_UP_FORM
     */
    @JvmStatic
    fun sendSignUpForm(email: String?, password: String?, age: Int, agreedToTerms: Boolean) {
        // Outside IN_ACCOUNT_CREATION nothing is written and the request status is left unchanged.
        if (Client.gameState == GameState.IN_ACCOUNT_CREATION) {
            val packet = createPacket(ClientProt.SEND_SIGN_UP_FORM, Client.LOBBY_CONNECTION_CONTEXT.isaac)
            // Placeholder short: the encrypted block's length is supplied afterwards through
            // writeShortLength, once the encrypted range is known.
            packet.buffer.writeShort(0)
            val encryptStart = packet.buffer.currentPosition

            // Record details.
            packet.buffer.writeString(email ?: "")
            packet.buffer.writeString(password ?: "")
            packet.buffer.writeByte(age)

            packet.buffer.writeByte(if (agreedToTerms) 1 else 0) // Agree to terms.
            // The 7 skipped bytes are included in the encrypted range; since XTEA works on 8-byte
            // blocks, the written details always end inside a complete block whatever the string
            // lengths are.
            packet.buffer.currentPosition += 7

            // Encrypt the details.
            packet.buffer.encryptXtea(AccountCreationStage.LOGIN_XTEAS!!, encryptStart, packet.buffer.currentPosition)
            // Must run after encryption so the length covers the padded range, e.g. 20 bytes of
            // details plus 7 padding gives 27.
            packet.buffer.writeShortLength(packet.buffer.currentPosition - encryptStart)
            Client.LOBBY_CONNECTION_CONTEXT.queuePacket(packet)

            // Only ages below 13 set this flag; it is not cleared here for older ages.
            if (age < 13) {
                Client.hasJustCreatedAccount = true
            }

            // Marks the request as in flight so the account-creation stage waits for the lobby's
            // reply.
            AccountCreationStage.currentRequest = CreateAccountRequest.AWAITING_RESPONSE
        }
    }

    /**
     * PLAYER_OP1 / PLAYER_OP4..PLAYER_OP7 / PLAYER_OP9
     */
    @JvmStatic
    fun sendPlayerOperation(operationId: Int, playerName: String?) {
        // Linear scan over the out-player index list; the name match ignores case and skips the
        // local player.
        val playerCount = PlayerUpdate.NUM_OUT_PLAYER_INDICES
        val playerIndices = PlayerUpdate.OUT_PLAYER_INDICES
        var found = false
        for (index in 0 until playerCount) {
            val player = PlayerUpdate.players[playerIndices[index]]
            if (player != null && player != PlayerUpdate.MY_PLAYER!! && player.displayName != null && player.displayName.equals(playerName, true)) {
                var clientProt: ClientProt? = null
                // Only ops 1, 4, 5, 6, 7 and 9 map to a prot; any other id still counts as found,
                // so e.g. op 2 on a visible player sends nothing and prints no message.
                when (operationId) {
                    1 -> clientProt = ClientProt.PLAYER_OP1
                    4 -> clientProt = ClientProt.PLAYER_OP4
                    5 -> clientProt = ClientProt.PLAYER_OP5
                    6 -> clientProt = ClientProt.PLAYER_OP6
                    7 -> clientProt = ClientProt.PLAYER_OP7
                    9 -> clientProt = ClientProt.PLAYER_OP9
                }
                if (clientProt != null) {
                    val packet = createPacket(clientProt, Client.GAME_CONNECTION_CONTEXT.isaac)
                    // The player's slot in PlayerUpdate.players is sent, not its name; the
                    // trailing writeByteSubtract(0) is a fixed zero field.
                    packet.buffer.writeShort(playerIndices[index])
                    packet.buffer.writeByteSubtract(0)
                    Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
                }
                found = true
                break
            }
        }
        if (!found) {
            // Shown only when no visible player matched; the name is appended after the localized
            // prefix as given.
            ChatBox.writeGameMessage(LocalizedText.UNABLE_TO_FIND.translate(Client.CURRENT_LANGUAGE!!) + playerName)
        }
    }

    /**
     * IF_DRAG_ONTO_IF
     */
    @JvmStatic
    fun sendInterfaceDragOntoInterface(sourceComponent: Component?, targetComponent: Component?) {
        // Both components must be non-null. Field order and byte transforms must match the
        // server's decoder exactly: target slot, source slot, target item, source item, source
        // hash, target hash.
        val packet = createPacket(ClientProt.IF_DRAG_ONTO_IF, Client.GAME_CONNECTION_CONTEXT.isaac)
        packet.buffer.writeShortAddLittle(targetComponent!!.slotId)
        packet.buffer.writeShortLittle(sourceComponent!!.slotId)
        packet.buffer.writeShort(targetComponent.containerItemId)
        packet.buffer.writeShortAddLittle(sourceComponent.containerItemId)
        packet.buffer.writeIntMiddle(sourceComponent.idHash)
        packet.buffer.writeIntLittle(targetComponent.idHash)
        Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
    }

    /**
     * IF_ON_IF
     */
    @JvmStatic
    fun sendInterfaceOnInterface(targetComponent: Component?) {
        // Nothing is sent unless an item/component selection is active; the selection itself is
        // taken from Client.selectedComponentHash, selectedSlotId and selectedItemId.
        if (Client.interfaceSelectionActive) {
            if (targetComponent!!.onTargetLeave != null) {
                // Looks up the selected component by hash and slot; if it can no longer be found,
                // the hook is skipped but the packet is still sent.
                val selectedComponent = Component.listIcomponent(Client.selectedComponentHash, Client.selectedSlotId)
                if (selectedComponent != null) {
                    val hookRequest = HookRequest()
                    hookRequest.source = targetComponent
                    hookRequest.targetComponent = selectedComponent
                    hookRequest.params = targetComponent.onTargetLeave
                    // The target's onTargetLeave script runs before the packet is queued, with the
                    // target as source and the selected component as its target.
                    CS2Executor.executeHookInner(hookRequest)
                }
            }
            val packet = createPacket(ClientProt.IF_ON_IF, Client.GAME_CONNECTION_CONTEXT.isaac)
            Console.writeLine("IF_ON_IF: [" + interfaceIdFromHash(Client.selectedComponentHash) + ", " + componentIdFromHash(Client.selectedComponentHash) + ", " + Client.selectedSlotId + ", " + Client.selectedItemId + "] -> [" + interfaceIdFromHash(targetComponent.idHash) + ", " + componentIdFromHash(targetComponent.idHash) + ", " + targetComponent.slotId + ", " + targetComponent.containerItemId + "]")
            packet.buffer.writeShortAddLittle(targetComponent.slotId)
            packet.buffer.writeShortLittle(Client.selectedSlotId)
            packet.buffer.writeShortAddLittle(targetComponent.containerItemId)
            packet.buffer.writeIntLittle(targetComponent.idHash)
            // The selected side's hash uses the inverse-middle byte order and its item id goes
            // last, after the target fields.
            packet.buffer.writeIntInverseMiddle(Client.selectedComponentHash)
            packet.buffer.writeShortLittle(Client.selectedItemId)
            Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
        }
    }

    /**
     * SONG_LOADED
     */
    @JvmStatic
    fun checkSongLoaded() {
        // Short-circuit order matters: initialize() is only attempted while the current song
        // exists and is not yet loaded, and the packet goes out only when that call returns true.
        if (SongPlayer.currentSong != null && !SongPlayer.currentSong!!.isLoaded && SongPlayer.currentSong!!.initialize()) {
            val packet = createPacket(ClientProt.SONG_LOADED, Client.GAME_CONNECTION_CONTEXT.isaac)
            packet.buffer.writeInt(SongPlayer.currentSong!!.musicId)
            Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
        }
    }

    /**
     * Chooses the buffer from the prot's declared size: -1 gets 260 bytes, -2 gets 10000, sizes up
     * to 18 get 20, up to 98 get 100, larger ones 260. For example, a size-4 prot gets a 20-byte
     * buffer and a size-150 one gets 260.
     */
    @JvmStatic
    fun createPacket(clientprot: ClientProt?, isaac: Isaac?): TcpPacket {
        val packet = TcpPacket.createPacket()
        packet.packet = clientprot
        // position is set to the prot's size, not a buffer offset; the buffer's own
        // currentPosition tracks writing.
        packet.position = clientprot!!.size
        packet.buffer = if (packet.position == -1) {
            Packet.Bit(260)
        } else if (packet.position == -2) {
            Packet.Bit(10000)
        } else if (packet.position <= 18) {
            Packet.Bit(20)
        } else if (packet.position <= 98) {
            Packet.Bit(100)
        } else {
            Packet.Bit(260)
        }
        // The cipher must be attached before the opcode is written, because writeIsaacByte uses it
        // to encipher the id.
        packet.buffer.setIsaacCipher(isaac)
        packet.buffer.writeIsaacByte(packet.packet!!.id)
        packet.capacity = 0
        return packet
    }

    /**
     * SONG_LOADED with no song.
     */
    @JvmStatic
    fun preloadSong(songId: Int) {
        // Reports -1 first, then stores a SongReference for songId; checkSongLoaded later reports
        // that song's musicId once its initialize() succeeds.
        val packet = createPacket(ClientProt.SONG_LOADED, Client.GAME_CONNECTION_CONTEXT.isaac)
        packet.buffer.writeInt(-1)
        Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
        SongPlayer.currentSong = SongReference(Resource.MUSIC!!, songId)
    }

    /**
     * Writes only the shared hash/item/slot tail of an interface packet; the caller creates the
     * packet and must queue it afterwards.
     */
    @JvmStatic
    fun writeInterfaceComponentData(packet: TcpPacket?, interfaceHash: Int, slotId: Int, itemId: Int) {
        Console.writeLine(packet!!.packet.toString() + ": interfaceId: " + interfaceIdFromHash(interfaceHash) + " componentId: " + componentIdFromHash(interfaceHash) + " slotId: " + slotId + " itemId: " + itemId)
        packet.buffer.writeIntLittle(interfaceHash)
        packet.buffer.writeShort(itemId)
        packet.buffer.writeShortAdd(slotId)
    }

    /**
     * Reads exactly WORLD_LIST_SIZE entries of a smart world id and an unsigned short count; 65535
     * is stored as -1.
     */
    @JvmStatic
    fun decodePlayerCounts(buffer: Packet?) {
        for (worldIndex in 0..<WorldMeta.WORLD_LIST_SIZE) {
            val worldId = buffer!!.readUSmart()
            var playerCount = buffer.readUShort()
            if (playerCount == 65535) {
                playerCount = -1
            }
            // Entries are read even when descriptors are missing so the buffer stays aligned for
            // later reads; unknown world ids are skipped after reading.
            if (WorldMeta.WORLD_LIST_DESCRIPTORS != null) {
                val it = WorldMeta.WORLD_LIST_DESCRIPTORS!![worldId] ?: continue
                it.playerCount = playerCount
            }
        }
    }

    /**
     * UNUSED_CLAN_OP
     */
    @JvmStatic
    fun sendClanOperation(playerIndex: Int) {
        // Index must lie in 0 until numPlayers, and only members whose rank is -1 produce a
        // packet.
        if (Client.CLAN_CHANNEL != null && playerIndex >= 0 && playerIndex < Client.CLAN_CHANNEL!!.numPlayers) {
            val clanPlayer = Client.CLAN_CHANNEL!!.players?.get(playerIndex)
            if (clanPlayer != null && clanPlayer.rank == -1) {
                val connectionContext = Client.connectionContext!!
                val packet = createPacket(ClientProt.UNUSED_CLAN_OP, connectionContext.isaac)
                // Length byte is 2 for the index short plus the encoded name length from
                // TextUtils.getLength.
                packet.buffer.writeByte(2 + TextUtils.getLength(clanPlayer.name ?: ""))
                packet.buffer.writeShort(playerIndex)
                packet.buffer.writeString(clanPlayer.name ?: "")
                connectionContext.queuePacket(packet)
            }
        }
    }

    /**
     * TRANSMITVAR_VERIFYID
     */
    @JvmStatic
    fun sendTransmitVarVerifyid() {
        // Echoes Client.varVerifyId back as a plain int.
        val packet = createPacket(ClientProt.TRANSMITVAR_VERIFYID, Client.GAME_CONNECTION_CONTEXT.isaac)
        packet.buffer.writeInt(Client.varVerifyId)
        Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
    }

    /**
     * CHECK_EMAIL_VALIDITY
     */
    @JvmStatic
    fun sendCheckEmailPacket(email: String?) {
        if (Client.gameState == GameState.IN_ACCOUNT_CREATION) {
            val message = createPacket(ClientProt.CHECK_EMAIL_VALIDITY, Client.LOBBY_CONNECTION_CONTEXT.isaac)
            // Same layout as sendSignUpForm: a placeholder length short, then the email, 7 padding
            // bytes, XTEA over that range and the length written afterwards.
            message.buffer.writeShort(0)
            val start = message.buffer.currentPosition
            message.buffer.writeString(email ?: "")
            message.buffer.currentPosition += 7
            message.buffer.encryptXtea(AccountCreationStage.LOGIN_XTEAS!!, start, message.buffer.currentPosition)
            message.buffer.writeShortLength(message.buffer.currentPosition - start)
            Client.LOBBY_CONNECTION_CONTEXT.queuePacket(message)
            // Marks the check as sent; the response is handled outside this method.
            AccountCreationStage.checkemailRequeststatus = CheckEmailRequest.SENT_REQUEST
        }
    }

    /**
     * LOBBY_HYPERLINK
     */
    @JvmStatic
    fun sendLobbyHyperlink(url: String?, displayText: String?, fallbackUrl: String?, isNewWindow: Boolean, isExternal: Boolean) {
        val connectionContext = Client.connectionContext!!
        // Skipped entirely when the current context has no open connection.
        if (connectionContext.connection != null) {
            val packet = createPacket(ClientProt.LOBBY_HYPERLINK, connectionContext.isaac)
            // Payload length is the three encoded string lengths plus 1 for the trailing flags
            // byte.
            packet.buffer.writeShort(TextUtils.getLength(url ?: "") + TextUtils.getLength(displayText ?: "") + TextUtils.getLength(fallbackUrl ?: "") + 1)
            packet.buffer.writeString(url ?: "")
            packet.buffer.writeString(displayText ?: "")
            packet.buffer.writeString(fallbackUrl ?: "")
            // Bit 1 means new window, bit 2 external; both true gives 3.
            var flags = 0
            if (isNewWindow) {
                flags = flags or 1
            }
            if (isExternal) {
                flags = flags or 2
            }
            packet.buffer.writeByte(flags)
            connectionContext.queuePacket(packet)
        }
    }

    /**
     * FC_JOIN
     */
    @JvmStatic
    fun sendJoinFriendchat(channelName: String?) {
        // Null or empty names send nothing; leaving a channel is done with
        // sendLeaveFriendsChatPacket instead.
        if (!channelName.isNullOrEmpty()) {
            val connectionContext = Client.connectionContext!!
            val packet = createPacket(ClientProt.FC_JOIN, connectionContext.isaac)
            packet.buffer.writeByte(TextUtils.getLength(channelName))
            packet.buffer.writeString(channelName)
            connectionContext.queuePacket(packet)
        }
    }

    /**
     * WALK
     */
    @JvmStatic
    fun walkToTile(x: Int, y: Int, movementType: Int): TcpPacket? {
        // Only movementType 0 (WALK) and 1 (MINI_WALK) select a prot. The packet is returned
        // unqueued so the caller can append more data before queuing it.
        var packet: TcpPacket? = null
        if (movementType == 0) {
            packet = createPacket(ClientProt.WALK, Client.GAME_CONNECTION_CONTEXT.isaac)
        }
        if (movementType == 1) {
            packet = createPacket(ClientProt.MINI_WALK, Client.GAME_CONNECTION_CONTEXT.isaac)
        }
        val base = Resource.mapRegion!!.baseCoordinates
        // First byte is 1 while the run key is held, otherwise 0.
        packet!!.buffer.writeByte(if (KeyDownCommand.runKeyDown()) 1 else 0)
        // x and y are local to the loaded region; adding baseCoordinates sends absolute tiles,
        // e.g. x=10 with base.x=3200 sends 3210.
        packet.buffer.writeShort(x + base.x)
        packet.buffer.writeShortLittle(y + base.y)
        // The minimap flag keeps the local coordinates, not the absolute ones sent.
        ComponentMinimap.minimapFlagX = x
        ComponentMinimap.minimapFlagY = y
        ComponentMinimap.minimapContainsFlag = false
        PulseEventQueue.delayedClearMinimapFlagUpdate()
        return packet
    }

    /**
     * KEYBOARD_WALK
     */
    @JvmStatic
    fun sendKeyboardWalk(x: Int, y: Int, pace: Int) {
        // Coordinates and pace are written as given, with no region base added, unlike walkToTile.
        val packet = createPacket(ClientProt.KEYBOARD_WALK, Client.GAME_CONNECTION_CONTEXT.isaac)
        packet.buffer.writeShort(x)
        packet.buffer.writeShort(y)
        packet.buffer.writeByte(pace)
        Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
        // Stamina is told about the pace only after the packet is queued.
        Stamina.walkSent(pace)
    }

    /**
     * CINEMATIC_ACK
     */
    @JvmStatic
    fun sendCinematicAck(kind: Int, movie: Int) {
        // Byte kind followed by short movie id.
        val packet = createPacket(ClientProt.CINEMATIC_ACK, Client.GAME_CONNECTION_CONTEXT.isaac)
        packet.buffer.writeByte(kind)
        packet.buffer.writeShort(movie)
        Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
    }

    /**
     * KEYBOARD_JUMP
     */
    @JvmStatic
    fun sendKeyboardJump() {
        // Opcode-only packet with no body.
        Client.GAME_CONNECTION_CONTEXT.queuePacket(createPacket(ClientProt.KEYBOARD_JUMP, Client.GAME_CONNECTION_CONTEXT.isaac))
    }

    /**
     * KEYBOARD_POSITION
     */
    @JvmStatic
    fun sendKeyboardPosition(tileX: Int, tileY: Int, dx: Int, dy: Int) {
        // Four shorts in the order tile x, tile y, dx, dy.
        val packet = createPacket(ClientProt.KEYBOARD_POSITION, Client.GAME_CONNECTION_CONTEXT.isaac)
        packet.buffer.writeShort(tileX)
        packet.buffer.writeShort(tileY)
        packet.buffer.writeShort(dx)
        packet.buffer.writeShort(dy)
        Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
    }

    /**
     * KEYBOARD_MOTION
     */
    @JvmStatic
    fun sendKeyboardMotion(tileX: Int, tileY: Int, dx: Int, dy: Int, motion: Int, markDx: Int, markDy: Int) {
        // Same four shorts as KEYBOARD_POSITION, then a motion byte and the two mark offsets.
        val packet = createPacket(ClientProt.KEYBOARD_MOTION, Client.GAME_CONNECTION_CONTEXT.isaac)
        packet.buffer.writeShort(tileX)
        packet.buffer.writeShort(tileY)
        packet.buffer.writeShort(dx)
        packet.buffer.writeShort(dy)
        packet.buffer.writeByte(motion)
        packet.buffer.writeShort(markDx)
        packet.buffer.writeShort(markDy)
        Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
    }

    /**
     * FREE_ACTION
     */
    @JvmStatic
    fun sendFreeAction(action: FreeCombatNet.Outgoing) {
        val packet = createPacket(ClientProt.FREE_ACTION, Client.GAME_CONNECTION_CONTEXT.isaac)
        // The body layout is owned entirely by FreeCombatNet.write; this method only frames and
        // queues it.
        FreeCombatNet.write(packet.buffer, action)
        Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
    }

    /**
     * ENEMY_HELLO
     */
    @JvmStatic
    fun sendEnemyHello(version: Int, capabilities: Int, echo: Int) {
        val packet = createPacket(ClientProt.ENEMY_HELLO, Client.GAME_CONNECTION_CONTEXT.isaac)
        // EnemyNet.writeHello decides the field layout for version, capabilities and echo.
        EnemyNet.writeHello(packet.buffer, version, capabilities, echo)
        Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
    }

    /**
     * CLANCHANNEL_KICKUSER
     */
    @JvmStatic
    fun kickPlayer(mainCC: Boolean, playerIndex: Int) {
        // mainCC chooses between the main and the listened clan channel, and that choice is also
        // sent as a 1/0 byte.
        val cc = if (mainCC) Client.CLAN_CHANNEL else Client.LISTENED_CLAN_CHANNEL
        if (cc != null && playerIndex >= 0 && playerIndex < cc.numPlayers) {
            val ccPlayer = cc.players?.get(playerIndex)
            if (ccPlayer != null && ccPlayer.rank == -1) {
                val ccPlayerName = ccPlayer.name
                val connection = Client.connectionContext!!
                val packet = createPacket(ClientProt.CLANCHANNEL_KICKUSER, connection.isaac)
                // Length byte is 3: one for the channel flag and two for the index short, plus the
                // encoded name length.
                packet.buffer.writeByte(3 + TextUtils.getLength(ccPlayerName ?: ""))
                packet.buffer.writeByte(if (mainCC) 1 else 0)
                packet.buffer.writeShort(playerIndex)
                packet.buffer.writeString(ccPlayerName ?: "")
                connection.queuePacket(packet)
            }
        }
    }

    /**
     * CLOSE_INTERFACE
     */
    @JvmStatic
    fun closeInterface() {
        // The server is told first; local subinterfaces are closed afterwards regardless of any
        // reply.
        val packet = createPacket(ClientProt.CLOSE_INTERFACE, Client.GAME_CONNECTION_CONTEXT.isaac)
        Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
        var iterator = Client.OPEN_INTERFACES!!.first() as SubInterface?
        while (iterator != null) {
            // Closing can unlink the current node; restart from the head when that happens.
            if (!iterator.linked()) {
                iterator = Client.OPEN_INTERFACES!!.first() as SubInterface?
                if (iterator == null) {
                    break
                }
            }
            // Only subinterfaces with overlay 0 are closed; overlays stay open.
            if (iterator.overlay == 0) {
                Interface.closeChildInterface(iterator, true, true)
            }
            // Advances the OPEN_INTERFACES cursor; if the closed node was unlinked, the check at
            // the top of the loop restarts from the head.
            iterator = Client.OPEN_INTERFACES!!.next() as SubInterface?
        }
        if (Client.activeDialogueContinue != null) {
            // Redraws the pending continue component before forgetting it so its old state is not
            // left on screen.
            Component.redrawComponent(Client.activeDialogueContinue!!)
            Client.activeDialogueContinue = null
        }
    }

    /**
     * Writes a smart holding the uncompressed byte count, then the Huffman-compressed bytes.
     * Returns the total bytes written, smart header included; compress returns how many bytes it
     * produced, which advances currentPosition.
     */
    @JvmStatic
    fun chatMessageToBuffer(buffer: Packet?, chatMessage: String?): Int {
        val start = buffer!!.currentPosition
        val chatArray = Utils.characterSequenceToBytearray(chatMessage ?: "")
        buffer.writeSmart(chatArray.size)
        buffer.currentPosition += HuffmanList.HUFFMAN!!.compress(chatArray, 0, chatArray.size, buffer.buffer, buffer.currentPosition)
        return buffer.currentPosition - start
    }

    /**
     * BUG_REPORT
     */
    @JvmStatic
    fun reportBug(bugType: Int, title: String?, description: String?) {
        val packet = createPacket(ClientProt.BUG_REPORT, Client.GAME_CONNECTION_CONTEXT.isaac)
        // Length short is 1 for the bug type byte plus each string's stringLengthPlus2 size; the
        // sum does not depend on the write order below.
        packet.buffer.writeShort(1 + Utils.stringLengthPlus2(title ?: "") + Utils.stringLengthPlus2(description ?: ""))
        packet.buffer.writeByte(bugType)
        // The description is written before the title, the reverse of the parameter order.
        packet.buffer.writeJagString(description ?: "")
        packet.buffer.writeJagString(title ?: "")
        Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
    }

    /**
     * Produces four random session ints, returned to the caller, and writes them into an
     * RSA-encrypted block appended to loginPacket. Each value is a non-negative int below
     * 9.9999999E7.
     */
    @JvmStatic
    fun generateSeed(loginPacket: TcpPacket?): IntArray {
        val random = SecureRandom()
        val rsaBuffer = Packet(518)
        val seeds = IntArray(4)
        for (i in 0..3) {
            seeds[i] = (random.nextDouble() * 9.9999999E7).toInt()
        }
        // Block layout: a leading byte 10, the four seeds, ten more random ints, then a random
        // short, all of which applyRSA encrypts together.
        rsaBuffer.writeByte(10)
        rsaBuffer.writeInt(seeds[0])
        rsaBuffer.writeInt(seeds[1])
        rsaBuffer.writeInt(seeds[2])
        rsaBuffer.writeInt(seeds[3])
        for (i in 0..9) {
            rsaBuffer.writeInt((random.nextDouble() * 9.9999999E7).toInt())
        }
        rsaBuffer.writeShort((random.nextDouble() * 9.9999999E7).toInt())
        rsaBuffer.applyRSA()
        // Only the bytes up to currentPosition after RSA are copied into the login packet.
        loginPacket!!.buffer.writeBytes(rsaBuffer.buffer, 0, rsaBuffer.currentPosition)
        return seeds
    }

    /**
     * SCREEN_SIZE
     */
    @JvmStatic
    fun sendWindowmodePreferenceToServer() {
        val clientServerPacket = createPacket(ClientProt.SCREEN_SIZE, Client.GAME_CONNECTION_CONTEXT.isaac)
        // Sends the window mode byte, the canvas width and height, and the anti-aliasing preview
        // preference value.
        clientServerPacket.buffer.writeByte(WindowMode.getWindowMode())
        clientServerPacket.buffer.writeShort(GameShell.screenCanvasWidth)
        clientServerPacket.buffer.writeShort(GameShell.screenCanvasHeight)
        clientServerPacket.buffer.writeByte(PreferenceManager.preferences!!.antiAliasingPreview!!.value)
        Client.GAME_CONNECTION_CONTEXT.queuePacket(clientServerPacket)
    }

    @JvmStatic
    fun writeVarcPreferences() {
        var preferenceFile: JFS32? = null
        try {
            // Opens preference file "2" for the current game; any failure is printed and the
            // method continues to the close and exit steps.
            preferenceFile = PreferenceManager.loadPreferenceFile("2", Client.CURRENT_GAME!!.name, true)
            // Sized as 3 header bytes (one byte and one short) plus 6 bytes per entry (short index
            // plus int value), using VARCS_BOOLS_LOADED as the entry count.
            val buffer = Packet(Client.VARCS_BOOLS_LOADED * 6 + 3)
            buffer.writeByte(1)
            buffer.writeShort(Client.VARCS_BOOLS_LOADED)
            for (varcIndex in VarcTypeList.VARC_INT!!.indices) {
                // Only varcs flagged persistent are written, each as its index followed by its int
                // value.
                if (VarcTypeList.VARC_PERSISTENT!![varcIndex]) {
                    buffer.writeShort(varcIndex)
                    buffer.writeInt(VarcTypeList.VARC_INT!![varcIndex])
                }
            }
            preferenceFile!!.write(buffer.buffer, 0, buffer.currentPosition)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        // Closing sits in its own try so a failed write still attempts to close the file.
        try {
            if (preferenceFile != null) {
                preferenceFile.close()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        // Runs even if saving failed: records the exit time and marks the client inactive.
        Client.exitTime = Utils.time()
        Client.clientIsActive = false
    }

    /**
     * Per-cycle flush in a fixed order: mouse moves and clicks, held keys, camera angle, focus
     * change, then preferences.
     */
    @JvmStatic
    fun submitQueuedPackets() {
        MouseActionServer.cycle()
        MouseActionServer.MOVE_PACKET.submitAll()
        MouseActionServer.CLICK_PACKET.submitAll()
        var packet: TcpPacket? = null
        // Takes the first maximumHeldKeys records; a carriage-return code is dropped while
        // KeyboardMovement.fieldOwnsEscape() is true.
        val records = (0 until Client.maximumHeldKeys).map { Client.KEY_RECORDS[it]!! }.filterNot { it.getCode() == '\r'.code && KeyboardMovement.fieldOwnsEscape() }
        if (records.isNotEmpty()) {
            packet = createPacket(ClientProt.KEY_PRESS, Client.GAME_CONNECTION_CONTEXT.isaac)
            // Length is 4 bytes per record: one code byte plus a 3-byte medium time delta.
            packet.buffer.writeShort(records.size * 4)
            for (record in records) {
                var timeBetweenClicks = record.getTimeSubmitted() - MouseActionServer.lastSubmitted
                // Each delta is measured from the previous record's time and clamped to 16777215,
                // the largest value 24 bits hold, before writeMedium.
                if (timeBetweenClicks > 16777215L) {
                    timeBetweenClicks = 16777215L
                }
                MouseActionServer.lastSubmitted = record.getTimeSubmitted()
                packet.buffer.writeByte(record.getCode())
                packet.buffer.writeMedium(timeBetweenClicks.toInt())
            }
            Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
        }
        // The cooldown is decremented on every call; once a camera packet is sent and it is reset
        // to 20, the next one can go out at the earliest 20 calls later.
        if (StaticMethods.cameraUpdateCooldown > 0) {
            StaticMethods.cameraUpdateCooldown--
        }
        if (Client.sendCameraAngleToServer && StaticMethods.cameraUpdateCooldown <= 0) {
            StaticMethods.cameraUpdateCooldown = 20
            Client.sendCameraAngleToServer = false
            packet = createPacket(ClientProt.MOVE_CAMERA, Client.GAME_CONNECTION_CONTEXT.isaac)
            // Angles are shifted right by 3 (divided by 8), e.g. camAngleX 2047 sends 255.
            packet.buffer.writeShortAddLittle(Camera.camAngleX.toInt() shr 3)
            packet.buffer.writeShortAdd(Camera.camAngleY.toInt() shr 3)
            Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
        }
        // Sent only when focus changes, with 1 for focused and 0 otherwise.
        if (MouseActionServer.appletHasFocus != GameShell.appletHasFocus) {
            MouseActionServer.appletHasFocus = GameShell.appletHasFocus
            packet = createPacket(ClientProt.CLIENT_FOCUS, Client.GAME_CONNECTION_CONTEXT.isaac)
            packet.buffer.writeByte(if (GameShell.appletHasFocus) 1 else 0)
            Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
        }
        if (!Client.preferencesSavedOnServer) {
            packet = createPacket(ClientProt.SEND_PREFERENCES, Client.GAME_CONNECTION_CONTEXT.isaac)
            // Placeholder byte: writeIndex is then given the encoded preference length measured
            // from the position after it.
            packet.buffer.writeByte(0)
            val position = packet.buffer.currentPosition
            val buffer = PreferenceManager.preferences!!.encode()
            packet.buffer.writeBytes(buffer.buffer, 0, buffer.currentPosition)
            packet.buffer.writeIndex(packet.buffer.currentPosition - position)
            Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
            // Prevents resending on later calls until some other code clears the flag.
            Client.preferencesSavedOnServer = true
        }
    }

    /**
     * IF_CONTINUE
     */
    @JvmStatic
    fun continueInterfacePressed(componentHash: Int, slotId: Int) {
        // Logs the decoded interface and component ids before sending the hash as an int with
        // middle byte order and the slot as a little-endian add short.
        Console.writeLine("IF_CONTINUE interfaceId: " + interfaceIdFromHash(componentHash) + " componentId: " + componentIdFromHash(componentHash) + " slotId: " + slotId)
        val packet = createPacket(ClientProt.IF_CONTINUE, Client.GAME_CONNECTION_CONTEXT.isaac)
        packet.buffer.writeIntMiddle(componentHash)
        packet.buffer.writeShortAddLittle(slotId)
        Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
    }

    /**
     * IF_ON_PLAYER
     */
    @JvmStatic
    fun sendInterfaceOnPlayer(playerName: String?) {
        // Requires an active selection and bit 8 or bit 16 of USE_OPTIONS_FLAGS (24 is both).
        if (Client.interfaceSelectionActive && ((USE_OPTIONS_FLAGS and 24) != 0)) {
            var found = false
            val playerCount = PlayerUpdate.NUM_OUT_PLAYER_INDICES
            val playerIndices = PlayerUpdate.OUT_PLAYER_INDICES
            for (index in 0 until playerCount) {
                val player = PlayerUpdate.players[playerIndices[index]]
                // Bit 16 lets the local player match; bit 8 lets any player match, including the
                // local one.
                if (player != null && player.displayName != null && player.displayName.equals(playerName, true) && (player == PlayerUpdate.MY_PLAYER!! && (USE_OPTIONS_FLAGS and 16) != 0 || (USE_OPTIONS_FLAGS and 8) != 0)) {
                    val size = player.size
                    val packet = createPacket(ClientProt.IF_ON_PLAYER, Client.GAME_CONNECTION_CONTEXT.isaac)
                    packet.buffer.writeShort(Client.selectedSlotId)
                    packet.buffer.writeShortLittle(playerIndices[index])
                    packet.buffer.writeByteSubtract(0)
                    packet.buffer.writeIntInverseMiddle(Client.selectedComponentHash)
                    packet.buffer.writeShortLittle(Client.selectedItemId)
                    Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
                    // After queuing, a route to the player's first movement base tile is computed
                    // using the player's size for both dimensions.
                    val strategy = RouteStrategies.forPlayer(player.movementBaseX[0], player.movementBaseY[0], size, size)
                    RouteFinder.calculateRoute(player.movementBaseX[0], player.movementBaseY[0], true, strategy)
                    found = true
                    break
                }
            }
            if (!found) {
                ChatBox.writeGameMessage(LocalizedText.UNABLE_TO_FIND.translate(Client.CURRENT_LANGUAGE!!) + playerName)
            }
            // The selection is cancelled afterwards whether or not a player was found.
            if (Client.interfaceSelectionActive) {
                InterfaceComponentRenderer.cancelInterfaceSelection()
            }
        }
    }

    /**
     * Queues no packet: it joins the throwable text and the addition with " | " when both are
     * present, passes the result to CS2Executor.logError, and passes the raw parts to
     * CrashHandler.noteError. Any exception is printed and swallowed.
     */
    @JvmStatic
    fun sendErrorToServer(addition: String?, throwable: Throwable?) {
        try {
            var errorString = ""
            if (throwable != null) {
                errorString = DebugDisplay.getStringFromThrowable(throwable)
            }
            if (addition != null) {
                if (throwable != null) {
                    errorString = "$errorString | "
                }
                errorString += addition
            }
            CS2Executor.logError(errorString)
            CrashHandler.noteError(addition, throwable)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * ACCOUNT_CREATION_STAGE
     */
    @JvmStatic
    fun sendAccountCreationStage(stage: Int) {
        // Ignored outside IN_ACCOUNT_CREATION; otherwise sends the stage as one byte on the lobby
        // connection.
        if (Client.gameState == GameState.IN_ACCOUNT_CREATION) {
            val packet = createPacket(ClientProt.ACCOUNT_CREATION_STAGE, Client.LOBBY_CONNECTION_CONTEXT.isaac)
            packet.buffer.writeByte(stage)
            Client.LOBBY_CONNECTION_CONTEXT.queuePacket(packet)
        }
    }

    /**
     * CUTSCENE_FINISHED
     */
    @JvmStatic
    fun queueCutsceneExit(forceExit: Boolean) {
        // Does nothing while MAP_LOADING_STAGE is 1 or 2; setting it to 2 below also blocks repeat
        // calls until the stage changes.
        if (Client.MAP_LOADING_STAGE != 2 && Client.MAP_LOADING_STAGE != 1) {
            // A non-forced exit first stops every non-null misc cutscene action; a forced exit
            // skips this.
            if (!forceExit && CutsceneTypeList.CUTSCENE_MISC_ACTIONS != null) {
                for (action in CutsceneTypeList.CUTSCENE_MISC_ACTIONS!!) {
                    action?.stopAction()
                }
            }
            Client.MAP_LOADING_STAGE = 2
            // Cutscene map keys, buffer, camera flag and configs are cleared before the server is
            // told.
            MapRegion.CUTSCENE_MAP_XTEAS = null
            CutsceneTypeList.CUTSCENE_BUFFER = null
            Client.cutsceneCameraActive = false
            CutsceneTypeList.resetCutsceneConfigs()
            val cutsceneExitPacket = createPacket(ClientProt.CUTSCENE_FINISHED, Client.GAME_CONNECTION_CONTEXT.isaac)
            // The byte tells the server whether the exit was forced (1) or not (0).
            cutsceneExitPacket.buffer.writeByte(if (forceExit) 1 else 0)
            Client.GAME_CONNECTION_CONTEXT.queuePacket(cutsceneExitPacket)
        }
    }
}
