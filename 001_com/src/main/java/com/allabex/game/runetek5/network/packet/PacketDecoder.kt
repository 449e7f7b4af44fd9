/*
 * Reads server frames from a BufferedConnectionContext and applies each one to the client's global
 * state. decodePacketFromStream wraps decode with error handling. decode either runs decodeLegacy,
 * which frames and handles packets in one if-chain, or, when DECODE_SPLIT is on, calls readFrame
 * to fill receivedBuffer, currentPacket and currentPacketSize and then dispatch to pick a private
 * handler. Every handler reads its fields in wire order, updates shared singletons such as Client,
 * PulseEventQueue or ChatBox, and sets currentPacket to null so the next call starts a new frame.
 * True means a frame was handled; false means no complete frame was available or the handler ended
 * with false.
 */
package com.allabex.game.runetek5.network.packet

import com.allabex.game.runetek5.botdetection.ReflectionCheckManager
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.QueueIterator
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.cache.node.impl.ProjectileSpawnRequest
import com.allabex.game.runetek5.cinematic.CinematicDirector
import com.allabex.game.runetek5.client.ChatMessageType
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.JSObjectManager
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.SkillConstants
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.console.CommandExecutor
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.login.AccountCreationStage
import com.allabex.game.runetek5.client.login.CheckEmailRequest
import com.allabex.game.runetek5.client.login.CreateAccountRequest
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.login.LoginStateUpdate
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.SHOW_FACE_HERE
import com.allabex.game.runetek5.client.periodic.PulseEventQueue
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.config.Identifiable
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.clanvar.ClanVarTypeList
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList
import com.allabex.game.runetek5.config.item.ItemType
import com.allabex.game.runetek5.config.quickchat.QuickchatMessageTypeList
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.IFEvents
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.invSlotFromHeader
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.readInvSlotTooltip
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.readInvTooltips
import com.allabex.game.runetek5.config.sequence.MovementType
import com.allabex.game.runetek5.config.sequence.PositionedGfx
import com.allabex.game.runetek5.encoding.HuffmanList
import com.allabex.game.runetek5.enemy.EnemyNet
import com.allabex.game.runetek5.entity.grounditem.GroundItemUpdating
import com.allabex.game.runetek5.entity.grounditem.GroundItemWrapper
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NPCUpdate
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.entity.spotanimation.SpotAnimation
import com.allabex.game.runetek5.graphics.hint.HintArrow
import com.allabex.game.runetek5.graphics.hint.HintTrail
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapTrace
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.interaction.Friend
import com.allabex.game.runetek5.interaction.FriendList
import com.allabex.game.runetek5.interaction.Ignore
import com.allabex.game.runetek5.interaction.IgnoreList
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.interaction.chat.ChatFilter
import com.allabex.game.runetek5.interaction.chat.clanchat.channel.ClanChannel
import com.allabex.game.runetek5.interaction.chat.clanchat.channel.ClanChannelDelta
import com.allabex.game.runetek5.interaction.chat.clanchat.settings.ClanSettings
import com.allabex.game.runetek5.interaction.chat.clanchat.settings.ClanSettingsDelta
import com.allabex.game.runetek5.interaction.chat.friendschat.FriendsChat
import com.allabex.game.runetek5.interaction.chat.friendschat.FriendsChatPlayer
import com.allabex.game.runetek5.movement.CoordGrid
import com.allabex.game.runetek5.movement.Jump
import com.allabex.game.runetek5.movement.combat.FreeCombatNet
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.ConnectionInfo
import com.allabex.game.runetek5.network.HostNameIdentifier
import com.allabex.game.runetek5.network.PingRequester
import com.allabex.game.runetek5.network.WorldConnection
import com.allabex.game.runetek5.network.world.WorldList
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.GroundItemFetcher
import com.allabex.game.runetek5.scene.LocAction
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.RegionLoadRequest
import com.allabex.game.runetek5.scene.RegionLoadingType
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.SceneGraph
import com.allabex.game.runetek5.sound.VorbisSoundManager
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.sound.player.song.SongPlayer
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.systeminfo.SystemInfo
import com.allabex.game.runetek5.tools.Browser
import com.allabex.game.runetek5.tools.DebugDisplay
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.trigger.ClientTriggerType
import com.allabex.game.runetek5.trigger.rsinterface.IFSubActiveGroundItem
import com.allabex.game.runetek5.trigger.rsinterface.IFSubActiveNpc
import com.allabex.game.runetek5.trigger.rsinterface.IFSubActiveObject
import com.allabex.game.runetek5.trigger.rsinterface.IFSubActivePlayer
import com.allabex.game.runetek5.trigger.rsinterface.IFSubObjectPosition
import com.allabex.game.runetek5.utils.TextUtils
import com.allabex.game.runetek5.utils.Utils
import com.allabex.game.runetek5.vardomain.VarProviders
import com.obnoria.bot.Bot
import com.obnoria.bot.UI
import com.obnoria.bot.getUI
import com.obnoria.bot.scripts.ScriptExecutor
import com.obnoria.bot.scripts.event.XPDrop
import com.obnoria.bot.utils.Skill
import com.obnoria.pregame.NewSchool99
import com.obnoria.security.ProtectedContentSession
import java.io.IOException
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Reads server packets off the connection and dispatches them to their packet decoders.
 */
object PacketDecoder {
    
    /**
     * Replaced by every IDENTIFY_HOSTNAME packet in both decode paths. Each replacement is handed
     * to a freshly started thread, so an earlier lookup keeps running on its own thread after the
     * field has moved on.
     */
    @JvmField
    var HOSTNAME_IDENTIFIER: HostNameIdentifier? = null

    /**
     * Read once when the object is initialised. Only the text false, after trimming and
     * lower-casing, selects the legacy path. An absent property defaults to true, and any other
     * text such as "no" also enables the split path. Example: " False " becomes "false" and turns
     * splitting off.
     */
    @JvmField
    val DECODE_SPLIT: Boolean = !(System.getProperty("net.decodesplit", "true").trim().lowercase() == "false")
    
    /**
     * Decodes the next packet. On an I/O error the connection is reset (returning false) in game state UNK_7 and
     * dropped otherwise; on any other error the failure is reported to the server and the client logs out.
     */
    @JvmStatic
    fun decodePacketFromStream(connectionContext: BufferedConnectionContext): Boolean {
        // Both paths report failures by throwing. An IOException covers stream problems and
        // unknown opcodes from the framing code. Any other Exception is treated as a payload that
        // could not be decoded.
        try {
            return decode(connectionContext)
        } catch (e: IOException) {
            // currentPacket and currentPacketSize still describe the failing frame here, because
            // handlers clear currentPacket only after they finish reading.
            System.err.println("Dropped connection on ${connectionContext.currentPacket} (${connectionContext.currentPacketSize} bytes)")
            e.printStackTrace()
            // In GameState.UNK_7 the context is reset and false returned without dropping the
            // client. In every other state the world connection is dropped and execution falls
            // through to the final return true.
            if (Client.gameState == GameState.UNK_7) {
                connectionContext.reset()
                return false
            }
            WorldConnection.dropClient()
        } catch (e: Exception) {
            // A failure that is not an I/O error is reported to the server with the recent
            // opcodes, the player position and a byte sample, and then the client logs out; the
            // method still returns true.
            e.printStackTrace()
            val mapRegion = Resource.mapRegion!!
            val basePos = mapRegion.baseCoordinates
            val player = PlayerUpdate.MY_PLAYER!!
            // After the history shift done during framing, currentPacket is the failing frame and
            // secondLastPacket and thirdLastPacket are the two frames before it. lastPacket equals
            // currentPacket at this point, so it is left out.
            val prots = arrayOf(
                connectionContext.currentPacket,
                connectionContext.secondLastPacket,
                connectionContext.thirdLastPacket
            )
            // Each entry prints through toString; an empty history slot prints as the text null.
            val opcodes = prots.joinToString(",") { it.toString() }
            // Up to the first 50 payload bytes, taken from index 0 because both framing paths read
            // the payload to the start of the buffer. Bytes print as signed values, so 0xFF
            // appears as -1. A size of 12 gives 12 values and a size of 300 gives 50.
            val bufferSample = connectionContext.receivedBuffer.buffer.take(minOf(connectionContext.currentPacketSize, 50)).joinToString(",")
            // Layout: the three opcodes, a space, the payload size, the local player's absolute
            // tile (first movement-base entry plus the region's base coordinates), a space and the
            // byte sample. Example: size 8, movement base (10, 20) and base (3200, 3264) give
            // "A,B,C 8,3210,3284 1,2,…".
            val debug = "$opcodes ${connectionContext.currentPacketSize}," + "${player.movementBaseX[0] + basePos.x},${player.movementBaseY[0] + basePos.y} $bufferSample"
            PacketEncoder.sendErrorToServer(debug, e)
            // The failure ends the session through Client.logout(false), and true is returned to
            // the caller either way.
            Client.logout(false)
            return true
        }

        return true
    }

    /**
     * Decodes a server packet, either through the legacy path or, when [DECODE_SPLIT] is on, by reading the frame
     * and then dispatching it.
     *
     * @param context The buffered connection of the client.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun decode(context: BufferedConnectionContext): Boolean {
        // The flag is fixed at start-up, so a running client stays on one path for its whole life.
        if (!DECODE_SPLIT) {
            return decodeLegacy(context)
        }
        // A false result leaves partial progress (opcode, size, readPadding) on the context, so
        // the next call continues the same frame instead of starting over.
        if (!readFrame(context)) {
            return false
        }
        // dispatch is reached only with a complete frame. Whenever the frame has a payload, it
        // sits at index 0 with the position at 0.
        return dispatch(context)
    }

    /** [decode] on the client's current connection. */
    @JvmStatic
    @Throws(IOException::class)
    fun decode(): Boolean {
        // Uses the client's shared connection. Client.connectionContext must already be set, or
        // the !! throws a NullPointerException that the caller sees as a non-I/O failure.
        return decode(Client.connectionContext!!)
    }

    /** In game a new region is built by the map build step, which swaps it in once built. */
    private fun buildRegionInGame() {
        // Only the STEP_GAME_SCREEN step is switched, to STEP_GAME_SCREEN_MAP_BUILD. During login
        // or any other step the main logic step is left as it is. Both region handlers call this
        // before they queue their RegionLoadRequest.
        if (com.allabex.game.runetek5.client.ClientState.mainLogicStep === com.allabex.game.runetek5.core.constants.MainLogicStep.STEP_GAME_SCREEN) unnamed.MainLogicStepTransition.setMainLogicStep(com.allabex.game.runetek5.core.constants.MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD)
    }

    /**
     * Reads the next frame's opcode, size and payload off the stream.
     *
     * Returns true once the full payload has been read and is ready to dispatch, false when the connection is
     * unavailable or the frame is not yet fully buffered.
     */
    @Throws(IOException::class)
    private fun readFrame(connectionContext: BufferedConnectionContext): Boolean {
        // Returns before touching the socket, so any waiting bytes stay in the connection until
        // ProtectedContentSession allows reading again.
        if (ProtectedContentSession.shouldWaitForInterfaces()) {
            return false
        }

        val connection = connectionContext.connection
        val buffer = connectionContext.receivedBuffer

        // Without a connection nothing can be read; the frame state on the context is left
        // unchanged.
        if (connection == null) {
            return false
        }

        // A null currentPacket marks the start of a frame, so the opcode is read here. Otherwise
        // an opcode from an earlier call is kept, and only the size and payload steps below are
        // retried.
        if (connectionContext.currentPacket == null) {
            // readPadding is true while the first opcode byte has not been pulled yet. It is
            // cleared as soon as that byte lands at index 0. If the second opcode byte is then
            // missing and the method returns, the next call does not read the first byte a second
            // time.
            if (connectionContext.readPadding) {
                if (!connection.available(1)) {
                    return false
                }

                // read counts every byte taken from the socket, and idleReadPulses is zeroed on
                // each read; every read below updates the same pair.
                connection.read(connectionContext.receivedBuffer.buffer, 0, 1)
                connectionContext.read += 1
                connectionContext.idleReadPulses = 0
                connectionContext.readPadding = false
            }

            // Rewind so that nextIsSmart and readEncryptedSmart look at the opcode byte stored at
            // index 0, whether it was read in this call or in an earlier one.
            buffer.currentPosition = 0

            // When the first byte says the opcode spans two bytes, the second byte is read into
            // index 1 before decoding. If it is not available yet, the method returns and later
            // retries with readPadding already false.
            if (buffer.nextIsSmart()) {
                if (!connection.available(1)) {
                    return false
                }

                connection.read(connectionContext.receivedBuffer.buffer, 1, 1)
                connectionContext.read += 1
                connectionContext.idleReadPulses = 0
            }

            // Set once the opcode bytes are complete, so the next frame begins by reading a fresh
            // first byte.
            connectionContext.readPadding = true

            // An opcode with no ServerProt entry throws an IOException that carries the opcode and
            // the position. decodePacketFromStream handles it as a connection failure rather than
            // a decoding error.
            val opcode = buffer.readEncryptedSmart()
            connectionContext.currentPacket =
                ServerProt.forId(opcode) ?: throw IOException("${opcode} ${buffer.currentPosition}")
            // ClientFeatures.serverPacketSize may replace the entry's declared size. A value of -1
            // means a one-byte length follows, -2 means a two-byte length follows, and any other
            // value is the fixed payload size.
            connectionContext.currentPacketSize = ClientFeatures.serverPacketSize(opcode, connectionContext.currentPacket!!.size)
        }
        // Variable frame with an 8-bit length. The byte is masked to 0..255, so a raw 0xC8 gives
        // 200. Once the size is non-negative, a later retry skips this step.
        if (connectionContext.currentPacketSize == -1) {
            if (!connection.available(1)) {
                return false
            }
            connection.read(buffer.buffer, 0, 1)
            connectionContext.currentPacketSize = buffer.buffer[0].toInt() and 0xFF

            connectionContext.read += 1
            connectionContext.idleReadPulses = 0
        }

        // Variable frame with a 16-bit length read big-endian by readUShort; bytes 0x01 0x2C give
        // 300. Both length forms overwrite the start of the buffer, and the payload read below
        // replaces those bytes anyway.
        if (connectionContext.currentPacketSize == -2) {
            if (!connection.available(2)) {
                return false
            }
            connection.read(buffer.buffer, 0, 2)
            buffer.currentPosition = 0
            connectionContext.currentPacketSize = buffer.readUShort()

            connectionContext.read += 2
            connectionContext.idleReadPulses = 0
        }

        // The payload is read only once all of it is available, so handlers never see a partial
        // frame. It lands at index 0 and the position is reset, so handlers start at the first
        // payload byte. Zero-size frames skip this step.
        if (connectionContext.currentPacketSize > 0) {
            if (!connection.available(connectionContext.currentPacketSize)) {
                return false
            }

            buffer.currentPosition = 0

            connection.read(buffer.buffer, 0, connectionContext.currentPacketSize)

            connectionContext.read += connectionContext.currentPacketSize
            connectionContext.idleReadPulses = 0
        }

        // Packet history, reported when decoding fails.
        connectionContext.thirdLastPacket = connectionContext.secondLastPacket
        connectionContext.secondLastPacket = connectionContext.lastPacket
        // After the shift, lastPacket is the frame just read, secondLastPacket is the one before
        // it and thirdLastPacket the one before that. Example: frames A, B and C read in that
        // order leave C, B and A in those three fields.
        connectionContext.lastPacket = connectionContext.currentPacket

        // Reached only with a complete frame. currentPacket stays set until the handler clears it,
        // and only then does the next call start reading a new opcode.
        return true
    }

    /**
     * Dispatches a fully-read frame (already on connectionContext) to the matching packet decoder; any other packet
     * goes to decodeUnhandled.
     */
    @Throws(IOException::class)
    private fun dispatch(connectionContext: BufferedConnectionContext): Boolean {
        // Each arm fixes which private handler reads a given ServerProt entry; entries and handler
        // names are paired only through these arms. Seven handlers return false: those for
        // LOGOUT_FULL, REBUILD_REGION, QUICK_HOP_WORLDS, LOGOUT_LOBBY, PING, REBUILD_NORMAL and
        // USE_DOMAIN_FOR_HTTP. All others return true. An entry without an arm goes to
        // decodeUnhandled, which reports the recent opcodes and logs out.
        return when (connectionContext.currentPacket) {
            ServerProt.LEGACY_TRIGGER_IFSETONDIALOG -> decodeIfSetmodel(connectionContext)
            ServerProt.DEBUG_PROCESSDEVCONSOLE -> decodeProcessDevConsoleCommand(connectionContext)
            ServerProt.UPDATE_INV_FULL -> decodeUpdateInvFull(connectionContext)
            ServerProt.IF_SETDRAWORDER -> decodeSetDrawOrder(connectionContext)
            ServerProt.TRIGGER_ONMOUSEREPEAT -> decodeSetCursor(connectionContext)
            ServerProt.CAM_FORCEANGLE -> decodeCamForceangle(connectionContext)
            ServerProt.LOGOUT_FULL -> decodeLogoutFull(connectionContext)
            ServerProt.MAP_PROJANIM_HALFSQ -> decodeMapProjanimHalfsq(connectionContext)
            ServerProt.CLANCHANNEL_FULL -> decodeClanchannelFull(connectionContext)
            ServerProt.TRIGGER_ONTIMER -> decodeUpdateGeSlot(connectionContext)
            ServerProt.IF_SETANGLE -> decodeIfSetangle(connectionContext)
            ServerProt.IF_SETTEXT -> decodeIfSettext(connectionContext)
            ServerProt.IF_OPENTOP -> decodeIfOpentop(connectionContext)
            ServerProt.IF_SETPLAYERMODEL_OTHER -> decodeIfSetplayermodelOther(connectionContext)
            ServerProt.CAM_SMOOTHRESET -> decodeCamSmoothreset(connectionContext)
            ServerProt.TRIGGER_ONINVTRANSMIT -> decodeClientSetvarcstrSmall(connectionContext)
            ServerProt.IF_SETSCROLLPOS -> decodeIfSetscrollpos(connectionContext)
            ServerProt.MESSAGE_QUICKCHAT_PUBLIC -> decodeMessageQuickchatPrivate(connectionContext)
            ServerProt.IF_SETCOLOUR -> decodeIfSetcolor(connectionContext)
            ServerProt.VORBIS_SOUND -> decodeVorbisSound(connectionContext)
            ServerProt.UPDATE_RUNENERGY -> decodeRunEnergy(connectionContext)
            ServerProt.IF_SETPLAYERHEAD_OTHER -> decodeIfSetplayerheadOther(connectionContext)
            ServerProt.SPOTANIM_SPECIFIC -> decodeSpotAnimSpecific(connectionContext)
            ServerProt.CAM_LOOKAT -> decodeCamLookat(connectionContext)
            ServerProt.SOUND_SONG -> decodeVorbisPreloadSound(connectionContext)
            ServerProt.MESSAGE_GAME -> decodeGameMessage(connectionContext)
            ServerProt.REBUILD_OBJECTPREFETCH -> decodeObjectPrefetch(connectionContext)
            ServerProt.URL_OPEN -> decodeOpenUrl(connectionContext)
            ServerProt.CAM_SHAKE -> decodeCamShake(connectionContext)
            ServerProt.MESSAGE_GROUP -> decodeMessagePlayerGroup(connectionContext)
            ServerProt.MESSAGE_QUICKCHAT_GROUP -> decodeMessageQuickchatPlayerGroup(connectionContext)
            ServerProt.UPDATE_IGNORELIST_ENABLE -> decodeChatFilterSettingsPrivatechat(connectionContext)
            ServerProt.NPC_ANIM -> decodeAnimateNpc(connectionContext)
            ServerProt.IF_SETPOSITION -> decodeIfSetposition(connectionContext)
            ServerProt.REBUILD_REGION -> decodeDynamicMapRegion(connectionContext)
            ServerProt.TRIGGER_ONBUTTONPRESSED -> decodeDeprecated52Clientpacket97(connectionContext)
            ServerProt.IF_SETNPCHEAD -> decodeIfSetnpchead(connectionContext)
            ServerProt.MESSAGE_PUBLIC -> decodeMessagePublic(connectionContext)
            ServerProt.QUICK_HOP_WORLDS -> decodeQuickHopWorlds(connectionContext)
            ServerProt.LOGOUT_LOBBY -> decodeLogoutLobby(connectionContext)
            ServerProt.TRIGGER_ONVARPTRANSMIT -> decodeClientSetvarcLarge(connectionContext)
            ServerProt.IF_OPENSIDE_GROUNDITEM -> decodeIfOpensubActiveGrounditem(connectionContext)
            ServerProt.FRIENDSCHAT_CHANNEL_FULL -> decodeFriendsChatChannel(connectionContext)
            ServerProt.CAM_RESET -> decodeCamReset(connectionContext)
            ServerProt.IF_SETCLANNAME -> decodeSetClanString(connectionContext)
            ServerProt.SOUND_JINGLE -> decodeMusicTrack(connectionContext)
            ServerProt.IF_SETCLICKMASK -> decodeIfSetclickmask(connectionContext)
            ServerProt.SOUND_MUSICEFFECT -> decodeMusicEffect(connectionContext)
            ServerProt.UPDATE_IGNORELIST_FILTER -> decodeChatFilterSettings(connectionContext)
            ServerProt.VARP_RESET -> decodeClearVarps(connectionContext)
            ServerProt.TILE_MESSAGE -> decodeTileMessage(connectionContext)
            ServerProt.UPDATE_PLAYERWEIGHT -> decodePlayerWeight(connectionContext)
            ServerProt.SET_CAMERA_TARGET -> decodeSetCameraTarget(connectionContext)
            ServerProt.RESET_ANIMS -> decodeResetAllAnimations(connectionContext)
            ServerProt.MESSAGE_QUICKCHAT_CLAN -> decodeMessageQuickchatClanchannel(connectionContext)
            ServerProt.VARCLAN_SETLONG -> decodeVarclanSetLong(connectionContext)
            ServerProt.MESSAGE_QUICKCHAT_FRIENDSCHAT -> decodeMessageQuickchatFriendsChat(connectionContext)
            ServerProt.MESSAGE_QUICKCHAT_PRIVATE_ECHO -> decodeMessageQuickchatPrivateEcho(connectionContext)
            ServerProt.VARCLAN_SETINT -> decodeVarclanSetInt(connectionContext)
            ServerProt.IF_SETTARGETPARAM -> decodeIfSettargetparam(connectionContext)
            ServerProt.IF_RESETTARGETPARAM -> decodeIfResettargetparam(connectionContext)
            ServerProt.HINT_TRAIL -> decodeHintTrail(connectionContext)
            ServerProt.SOUND_RESETEFFECTS -> decodeResetSounds(connectionContext)
            ServerProt.CAM_SETFOV -> decodeRequestFps(connectionContext)
            ServerProt.OBJ_ANIM -> decodeObjAnim(connectionContext)
            ServerProt.VARCLAN_SETBYTE -> decodeVarclanSetByte(connectionContext)
            ServerProt.UPDATE_GROUNDITEM_REVEAL -> decodeGroundItemReveal(connectionContext)
            ServerProt.CAM_SETFOVSPEED -> decodeUpdateInvStopTransmit(connectionContext)
            ServerProt.UPDATE_REBOOT_TIMER -> decodeUpdateRebootTimer(connectionContext)
            ServerProt.SOUND_MUSIC_STEMS -> decodeMidiSongLocation(connectionContext)
            ServerProt.UPDATE_ZONE_PARTIAL_FOLLOWS -> decodeUpdateZonePartialFollows(connectionContext)
            ServerProt.UPDATE_ZONE_PARTIAL_ENCLOSED -> decodeUpdateZonePartialEnclosed(connectionContext)
            ServerProt.UPDATE_ZONE_FULL_FOLLOWS -> decodeUpdateZoneFullFollows(connectionContext)
            ServerProt.SOUND_SYNTH -> decodeSoundSynth(connectionContext)
            ServerProt.PLAYER_JUMP -> decodePlayerJump(connectionContext)
            ServerProt.PLAYER_FREEACTION -> decodePlayerFreeAction(connectionContext)
            ServerProt.NPC_FREEACTION -> decodeNpcFreeAction(connectionContext)
            ServerProt.ENEMY_REACTION -> decodeEnemyReaction(connectionContext)
            ServerProt.CINEMATIC -> decodeCinematic(connectionContext)
            ServerProt.TRIGGER_ONTARGETLEAVE -> decodeShowFaceHere(connectionContext)
            ServerProt.UPDATE_UID192 -> decodeUpdateUid192(connectionContext)
            ServerProt.HINT_ARROW -> decodeHintArrow(connectionContext)
            ServerProt.MAP_PROJANIM_SPECIFIC -> decodeProjanimSpecific(connectionContext)
            ServerProt.WORLDLIST_FETCH_REPLY -> decodeWorldList(connectionContext)
            ServerProt.VARBIT_LARGE -> decodeVarbitLarge(connectionContext)
            ServerProt.VORBIS_STOP -> decodeStopVorbisStream(connectionContext)
            ServerProt.CLANSETTINGS_FULL -> decodeClansettingsFull(connectionContext)
            ServerProt.VORBIS_PRELOAD_SOUND -> decodeSetVorbisSound(connectionContext)
            ServerProt.UPDATE_INV_PARTIAL -> decodeUpdateInvPartial(connectionContext)
            ServerProt.PING -> decodePing(connectionContext)
            ServerProt.VARP_SMALL -> decodeVarpSmall(connectionContext)
            ServerProt.SOUND_AREA -> decodePlaySongAtPosition(connectionContext)
            ServerProt.IF_SETTRANS -> decodeTriggerOndialogabort(connectionContext)
            ServerProt.UPDATE_FRIENDCHAT_CHANNEL_SINGLEUSER -> decodeUpdateFriendchatChannelSingleuser(connectionContext)
            ServerProt.IF_SETHIDE -> decodeIfSethide(connectionContext)
            ServerProt.CLANCHANNEL_DELTA -> decodeClanchannelDelta(connectionContext)
            ServerProt.REBUILD_NORMAL -> decodeRegion(connectionContext)
            ServerProt.UPDATE_GROUNDITEM_DEL -> decodeRemoveGroundItem(connectionContext)
            ServerProt.IF_SETANIM -> decodeIfSetanim(connectionContext)
            ServerProt.SPOTANIM_SPECIFIC_DISTANCE -> decodeSpotAnim(connectionContext)
            ServerProt.VARP_LARGE -> decodeVarpLarge(connectionContext)
            ServerProt.IF_CLOSESUB -> decodeIfClosesub(connectionContext)
            ServerProt.UPDATE_STAT -> decodeUpdateStat(connectionContext)
            ServerProt.SOUND_REVERBCURVE -> decodeSetSongVolume(connectionContext)
            ServerProt.VARCLAN_ENABLE -> decodeVarclanEnable(connectionContext)
            ServerProt.IF_SETRECOL -> decodeIfSetrecol(connectionContext)
            ServerProt.IF_SETTEXTANIM -> decodeIfSettextantimacro(connectionContext)
            ServerProt.CREATE_CHECKEMAIL_REPLY -> decodeCreateCheckEmailReply(connectionContext)
            ServerProt.UPDATE_DOB -> decodeUpdateDob(connectionContext)
            ServerProt.IF_OPENSIDE_PLAYER -> decodeIfOpensubActivePlayer(connectionContext)
            ServerProt.CLANSETTINGS_DELTA -> decodeClansettingsDelta(connectionContext)
            ServerProt.UPDATE_MAPFLAG -> decodeMinimapFlag(connectionContext)
            ServerProt.BLOCK_MINIMAP_STATE -> decodeBlockMinimapState(connectionContext)
            ServerProt.VORBIS_SERVER_READY -> decodeOutdatedSetTheoraStringSomething(connectionContext)
            ServerProt.IF_OPENSUB -> decodeIfOpensub(connectionContext)
            ServerProt.CREATE_ACCOUNT_REPLY -> decodeCreateAccountReply(connectionContext)
            ServerProt.SET_PLAYER_OP -> decodePlayerOption(connectionContext)
            ServerProt.IF_SETOBJECT -> decodeIfSetitem(connectionContext)
            ServerProt.IF_SETPLAYERHEAD_IGNOREWORN -> decodeIfSetplayerheadIgnoreworn(connectionContext)
            ServerProt.GROUNDITEM_COUNT -> decodeGroundItemCount(connectionContext)
            ServerProt.IF_SETPLAYERMODEL_BASECOLOUR -> decodeIfSetplayermodel(connectionContext)
            ServerProt.PRELOAD_CRITICAL_SONGS -> decodePreloadSong(connectionContext)
            ServerProt.APPLY_DEBUG -> decodeApplyDebug(connectionContext)
            ServerProt.OBJ_ADD -> decodeCreateObject(connectionContext)
            ServerProt.MESSAGE_PRIVATE_ECHO -> decodeMessagePrivateEcho(connectionContext)
            ServerProt.GROUNDITEM_CREATE -> decodeCreateGroundItem(connectionContext)
            ServerProt.FRIENDLIST_LOADED -> decodeFriendlistLoaded(connectionContext)
            ServerProt.IF_SETPLAYERHEAD -> decodeIfSetplayerhead(connectionContext)
            ServerProt.JCOINS_UPDATE -> decodeJcoinsUpdate(connectionContext)
            ServerProt.REFLECTION_CHECK -> decodeReflectionCheck(connectionContext)
            ServerProt.VARBIT_SMALL -> decodeVarbitSmall(connectionContext)
            ServerProt.MESSAGE_PRIVATE -> decodeMessagePrivate(connectionContext)
            ServerProt.LEGACY_TRIGGER_ONINVMOUSEREPEAT -> decodeClientSetvarcSmall(connectionContext)
            ServerProt.LEGACY_TRIGGER_IFSETFONT -> decodeIfSettextfont(connectionContext)
            ServerProt.IF_SETOBJECT_SPINNING -> decodeIfSetgraphic(connectionContext)
            ServerProt.DEBUG_SERVERTRIGGERS -> decodeDebugServerTriggers(connectionContext)
            ServerProt.OBJ_CUSTOMISE -> decodeCustomizeObject(connectionContext)
            ServerProt.PLAYER_UPDATE -> decodePlayerUpdate(connectionContext)
            ServerProt.CAM_MOVETO -> decodeCamMoveto(connectionContext)
            ServerProt.MESSAGE_CLANCHANNEL -> decodeMessageClanchannel(connectionContext)
            ServerProt.WINDOW_CALL_WITH_ARGS -> decodeWindowCallWithArgs(connectionContext)
            ServerProt.MAP_PROJANIM -> decodeMapProjanim(connectionContext)
            ServerProt.UPDATE_SITESETTINGS_COOKIE -> decodeUpdateSitesettingsCookie(connectionContext)
            ServerProt.REDUCE_ATTACK_PRIORITY -> decodeReduceAttackPriority(connectionContext)
            ServerProt.FRIEND_STATUS -> decodeFriendStatus(connectionContext)
            ServerProt.IDENTIFY_HOSTNAME -> decodeIdentifyHostName(connectionContext)
            ServerProt.IF_MOVESUB -> decodeIfMovesub(connectionContext)
            ServerProt.USE_DOMAIN_FOR_HTTP -> decodeCutscene(connectionContext)
            ServerProt.MAP_ANIM -> decodeDestroyObject(connectionContext)
            ServerProt.LOYALTY_UPDATE -> decodeLoyaltyUpdate(connectionContext)
            ServerProt.IF_OPENSIDE_NPC -> decodeIfOpensubActiveNpc(connectionContext)
            ServerProt.FRIENDLIST_ADD -> decodeAddIgnore(connectionContext)
            ServerProt.TRIGGER_ONINVCHANGE -> decodeClientSetvarcstrLarge(connectionContext)
            ServerProt.NPC_UPDATE -> decodeNpcUpdate(connectionContext)
            ServerProt.MESSAGE_FRIENDSCHAT -> decodeMessageFriendsChat(connectionContext)
            ServerProt.OBJ_ANIM_SPECIFIC -> decodeObjAnimSpecific(connectionContext)
            ServerProt.VORBIS_SPEECH_SOUND -> decodeVorbisSpeechSound(connectionContext)
            ServerProt.UPDATE_IGNORELIST -> decodeUpdateIgnoreList(connectionContext)
            ServerProt.IF_SETTEXTURE -> decodeIfSetretex(connectionContext)
            ServerProt.SET_CAMERA_TARGET_ALT -> decodeSetTarget(connectionContext)
            ServerProt.IF_OPENSIDE_OBJ -> decodeIfOpensubActiveObject(connectionContext)
            ServerProt.VARCLAN_DISABLE -> decodeVarclanDisable(connectionContext)
            ServerProt.URL_OPENSOCIALNETWORK -> decodeOpenSocialNetworkUrl(connectionContext)
            ServerProt.TRIGGER_IFPULSE_INDICES -> decodeOutdatedInterfacePulseEvent(connectionContext)
            ServerProt.RUNCLIENTSCRIPT -> decodeRunCs2Script(connectionContext)
            ServerProt.NPC_UPDATE_LARGE -> decodeNpcUpdateLarge(connectionContext)
            else -> decodeUnhandled(connectionContext)
        }
    }

    // Private handlers that read individual server packets from the connection buffer
    // and apply their effects to the client.
    // <ifc>.setmodel -
    private fun decodeIfSetmodel(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        // Despite its name, the leading int is the target component hash. The model id follows in
        // inverse-middle byte order.
        val xteasKeyHash1: Int = buffer.readInt()
        val modelId: Int = buffer.readUIntInverseMiddle()
        Client.requestVarVerifyid()
        // Content updates are queued rather than applied at once. The second argument is a content
        // kind: this file passes 1 from the set-model handlers, 2 from decodeIfSetnpchead, 3 from
        // the player-head handlers, 5 from the player-model handlers and 7 from
        // decodeIfSetplayerheadIgnoreworn.
        PulseEventQueue.priorityIfcontentUpdate(xteasKeyHash1, 1, modelId, -1)
        // Clearing currentPacket marks the frame as consumed. If a handler left it set, the next
        // readFrame would skip the opcode, read another payload of the same size and run this
        // handler on it.
        context.currentPacket = null
        return true
    }

    // processdevconsolecommand -
    private fun decodeProcessDevConsoleCommand(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        val string: String = buffer.readString()
        // The whole payload is one string, executed as a console command with both flags false.
        CommandExecutor.executeCommand(string, false, false)
        context.currentPacket = null
        return true
    }

    // updateinvfull -
    private fun decodeUpdateInvFull(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        // Container id, then a flags byte whose bit 0 selects the negative-key store. The same
        // boolean is passed to every ItemContainer call below, so all writes go to one store.
        val key: Int = buffer.readUShort()
        val flags: Int = buffer.readUByte()
        val IS_NEGATIVE_KEY: Boolean = (flags and 0x1) == 1
        // Clearing first means slots at or beyond the transmitted size end up empty instead of
        // keeping stale items.
        ItemContainer.resetContainer(key, IS_NEGATIVE_KEY)
        val size: Int = buffer.readUShort()
        for (slot in 0 until size) {
            // The quantity comes first as one byte. A decoded 255 is an escape meaning the real
            // count follows as a 4-byte inverse-middle int. Example: a decoded 7 means 7 items,
            // while 255 followed by 1000000 means 1000000.
            var quantity: Int = buffer.readUByteSubtract()
            if (quantity == 255) {
                quantity = buffer.readUIntInverseMiddle()
            }
            // Item ids are sent plus one, so 0 stands for an empty slot and becomes -1 after the
            // subtraction. A raw 996 stores item 995.
            val id: Int = buffer.readUShortAddLittle()
            ItemContainer.setItemInContainer(key, slot, id - 1, quantity, IS_NEGATIVE_KEY)
        }
        // Tooltip data follows the slots, and its reader needs the slot count and the original
        // flags to know what was sent.
        buffer.readInvTooltips(key, size, flags, IS_NEGATIVE_KEY)
        // A 32-entry ring of recently changed container ids. The cursor grows without bound and
        // the mask keeps the index in 0..31, so cursor 33 writes slot 1 and overwrites the entry
        // from cursor 1.
        Client.RECENTLY_USED_ITEM_CONTAINERS[Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS++ and 31] = key
        // Plugins are told only after the container and its tooltips are fully written.
        com.allabex.game.runetek5.plugin.PluginRuntime.containerChanged(key)
        context.currentPacket = null
        return true
    }
    
    // camSetDrawOrder -
    private fun decodeSetDrawOrder(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        Client.requestVarVerifyid()
        // Only a decoded value of exactly 1 gives players draw priority; every other byte turns it
        // off.
        Client.prioritizePlayerDraw = (buffer.readUByteInverse() == 1)
        context.currentPacket = null
        return true
    }

    // updateCursor
    private fun decodeSetCursor(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        // Which fields exist depends on the payload size. Above 2 bytes, a string and then a
        // cursor id are sent. At 1 or 2 bytes, only a cursor id is sent and the text defaults to
        // the translated WALK_HERE. At 0 nothing is read and the cursor becomes -1. Example: size
        // 2 keeps the default text and reads a 2-byte cursor.
        InterfaceRenderer.translatedUptext = if (context.currentPacketSize > 2) buffer.readString() else
                LocalizedText.WALK_HERE.translate(Client.CURRENT_LANGUAGE!!)
        CursorManager.activeCursorId = if (context.currentPacketSize > 0) buffer.readUShort() else -1
        // 65535 on the wire is the no-cursor value and is stored as -1, the same as the
        // empty-payload case.
        if (CursorManager.activeCursorId == 65535) {
            CursorManager.activeCursorId = -1
        }
        context.currentPacket = null
        return true
    }

    // camForceangle
    private fun decodeCamForceangle(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        // The wire order is y then x, while setAngle takes x first; the third argument is always 0
        // here.
        val y: Int = buffer.readUShortAdd()
        val x: Int = buffer.readUShortAddLittle()
        Client.requestVarVerifyid()
        Camera.setAngle(x, y, 0)
        context.currentPacket = null
        return true
    }

    // logout_full -
    private fun decodeLogoutFull(context: BufferedConnectionContext): Boolean {
        // No fields are read. The session ends through logout(false), and the false result tells
        // the caller no further frame was processed.
        Client.logout(false)
        context.currentPacket = null
        return false
    }

    // MAP_PROJANIM_HALFSQ
    private fun decodeMapProjanimHalfsq(context: BufferedConnectionContext): Boolean {
        // No fields are read here. The UpdateZonePacket entry's decode does all reading and
        // applying itself, as it does for every zone sub-packet handler in this file.
        UpdateZonePacket.MAP_PROJANIM_HALFSQ.decode()
        context.currentPacket = null
        return true
    }

    // clanchannel_full
    private fun decodeClanchannelFull(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer

        // Stamped before parsing, so the update tick moves even when the channel is cleared.
        Client.lastClanChannelUpdateTick = Client.serverTick
        // The first byte selects the player's own channel (1) or the listened-to channel (any
        // other value).
        val own: Boolean = buffer.readUByte() == 1
        // A payload holding only the flag byte means the channel is gone, and the slot is nulled.
        // Any longer payload is parsed by ClanChannel from the current position.
        if (context.currentPacketSize == 1) {
            if (own) {
                Client.CLAN_CHANNEL = null
            } else {
                Client.LISTENED_CLAN_CHANNEL = null
            }
        } else {
            if (own) {
                Client.CLAN_CHANNEL = ClanChannel(buffer)
            } else {
                Client.LISTENED_CLAN_CHANNEL = ClanChannel(buffer)
            }
        }
        context.currentPacket = null
        return true
    }

    // updategeslot
    private fun decodeUpdateGeSlot(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        // Slot index into GRAND_EXCHANGE_SLOTS. The byte after it is only peeked at.
        val slot: Int = buffer.readUByte()
        // A zero status means an empty offer. Otherwise the position steps back one byte, so
        // GrandExchangeSlot(buffer) reads the status byte as the start of its own data.
        if (buffer.readUByte() == 0) {
            Client.GRAND_EXCHANGE_SLOTS[slot] = GrandExchangeSlot()
        } else {
            buffer.currentPosition--
            Client.GRAND_EXCHANGE_SLOTS[slot] = GrandExchangeSlot(buffer)
        }
        // Plugins are notified before the update tick is stamped.
        com.allabex.game.runetek5.plugin.PluginRuntime.grandExchangeOfferChanged(slot)
        Client.lastGrandExchangeUpdateTick = Client.serverTick
        context.currentPacket = null
        return true
    }

    // <ifc>.setangle
    private fun decodeIfSetangle(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        // Field order: component hash, two rotations in little-endian order, then the scale.
        val key: Int = buffer.readInt()
        val horizontalRotation: Int = buffer.readUShortLittle()
        val verticalRotation: Int = buffer.readUShortLittle()
        val scale: Int = buffer.readUShortAddLittle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfangleUpdate(key, horizontalRotation, verticalRotation, scale)
        context.currentPacket = null
        return true
    }

    // <ifc>.settext -
    private fun decodeIfSettext(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        // The text comes before the component hash on the wire.
        val text: String = buffer.readString()
        val hash: Int = buffer.readUIntMiddle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIftextUpdate(hash, text)
        context.currentPacket = null
        return true
    }

    // ifOpenTop
    private fun decodeIfOpentop(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer

        // The four key ints are spread across the frame. The first two read are keys 3 and 4, and
        // the last two are keys 2 and 1.
        val xteasKeyHash3: Int = buffer.readUIntMiddle()
        val xteasKeyHash4: Int = buffer.readUIntMiddle()
        val interfaceId: Int = buffer.readUShortAdd()
        // Type 2 also switches the client into world-map loading.
        val type: Int = buffer.readUByteSubtract()
        val xteasKeyHash2: Int = buffer.readInt()
        val xteasKeyHash1: Int = buffer.readInt()
        Client.requestVarVerifyid()
        WorldMapTrace.onOpenTop(interfaceId, type)
        if (type == 2) {
            Client.setLoadingWorldMap()
        }
        // The keys are put back in order 1, 2, 3, 4 whatever the wire order was.
        // resetComponentSequences and runScriptsIfLoaded both receive this order.
        val xteas: IntArray = intArrayOf(xteasKeyHash1, xteasKeyHash2, xteasKeyHash3, xteasKeyHash4)
        // Stored before the calls below read it. Other handlers compare BASE_WINDOW_ID with -1 to
        // decide whether a top window exists, for example decodeTriggerOndialogabort and
        // decodeIfMovesub.
        Client.BASE_WINDOW_ID = interfaceId
        Interface.resetComponentSequences(interfaceId, xteas)
        WindowMode.interfaceResize(false)
        Component.runScriptsIfLoaded(Client.BASE_WINDOW_ID, xteas)
        // Marks the first 107 entries of IS_COMPONENT_ON_TOP.
        for (interfaceIndex in 0 until 107) {
            Client.IS_COMPONENT_ON_TOP[interfaceIndex] = true
        }
        context.currentPacket = null
        return true
    }

    // <ifc>.setplayermodel_other -
    private fun decodeIfSetplayermodelOther(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        // Content kind 5 with two values. The first ushort and the int after the hash are passed
        // in the order they arrive.
        val flags: Int = buffer.readUShortAdd()
        val hash: Int = buffer.readUIntMiddle()
        val data: Int = buffer.readUIntMiddle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfcontentUpdate(hash, 5, flags, data)
        context.currentPacket = null
        return true
    }

    // CAM_SMOOTHRESET
    private fun decodeCamSmoothreset(context: BufferedConnectionContext): Boolean {
        Client.requestVarVerifyid()
        Camera.smoothReset()
        context.currentPacket = null
        return true
    }

    // clientsetvarcstr_small
    private fun decodeClientSetvarcstrSmall(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        // The string comes first, then the varc id. The large variant,
        // decodeClientSetvarcstrLarge, sends the id first.
        val text: String = buffer.readString()
        val key: Int = buffer.readUShortAddLittle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityVarcstringUpdate(key, text)
        context.currentPacket = null
        return true
    }

    // <ifc>.setscrollpos -
    private fun decodeIfSetscrollpos(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        // The ushort is read first but passed second, because priorityIfscrollposUpdate takes the
        // int first.
        val key: Int = buffer.readUShort()
        val flags: Int = buffer.readInt()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfscrollposUpdate(flags, key)
        context.currentPacket = null
        return true
    }

    // messageQuickchatPrivate -
    private fun decodeMessageQuickchatPrivate(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        // A flag of 1 means a second name follows. Without it, both names are the same string.
        val hasPrefix: Boolean = buffer.readUByte() == 1
        val username: String = buffer.readString()
        var pureUsername: String = username
        if (hasPrefix) {
            pureUsername = buffer.readString()
        }
        // The message hash is a 16-bit high part shifted 32 bits left plus a 24-bit low part.
        // Example: high 1 and low 2 give 4294967298.
        val hashIdk1: Long = buffer.readUShort().toLong()
        val hashIdk2: Long = buffer.readUMedium().toLong()
        val accountPrefix: Int = buffer.readUByte()
        val qcMsgId: Int = buffer.readUShort()
        val messageUniqueHash: Long = (hashIdk1 shl 32) + hashIdk2
        var messageHashPresent = false

        // CHAT_MESSAGE_UNIQUE_HASHES holds the hashes of the last 100 shown messages across all
        // chat handlers; a repeat is dropped.
        for (index in 0 until 100) {
            if (Client.CHAT_MESSAGE_UNIQUE_HASHES[index] != messageUniqueHash) continue
            messageHashPresent = true
            break
        }
        // The ignore list is checked only for prefixes 0 and 1, so a sender with prefix 2 or
        // higher cannot be ignored here.
        if (!messageHashPresent && accountPrefix <= 1) {
            if (IgnoreList.contains(pureUsername)) {
                messageHashPresent = true
            }
        }
        if (!messageHashPresent) {
            // Only shown messages are recorded. The write index wraps modulo 100, so index 99 is
            // followed by 0 and the oldest hash is overwritten.
            Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageUniqueHash
            Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
            // The quickchat template is looked up by id, and its dynamic values are read from the
            // rest of the payload. Dropped messages leave those bytes unread, which does no harm
            // because the next frame is read to index 0.
            val qcMessage: String = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(qcMsgId).fillDynamicValues(buffer)
            // Prefix 1 adds crown 0 and prefix 2 adds crown 1 to both shown names. The third name
            // argument stays uncrowned.
            when (accountPrefix) {
                1 -> ChatBox.writeMessage(ChatMessageType.PRIVATE_QUICKCHAT, 0, TextUtils.getCrown(0) + username, TextUtils.getCrown(0) + pureUsername, username, qcMessage, null, qcMsgId)
                2 -> ChatBox.writeMessage(ChatMessageType.PRIVATE_QUICKCHAT, 0, TextUtils.getCrown(1) + username, TextUtils.getCrown(1) + pureUsername, username, qcMessage, null, qcMsgId)
                else -> ChatBox.writeMessage(ChatMessageType.PRIVATE_QUICKCHAT, 0, username, pureUsername, username, qcMessage, null, qcMsgId)
            }
        }
        context.currentPacket = null
        return true
    }

    // <ifc>.setcolor -
    private fun decodeIfSetcolor(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        // Little-endian component hash, then the colour.
        val xteasKeyHash1: Int = buffer.readUIntLittle()
        val color: Int = buffer.readUShortAdd()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfcolorUpdate(xteasKeyHash1, color)
        context.currentPacket = null
        return true
    }

    // VORBIS_SOUND
    private fun decodeVorbisSound(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        // 65535 is the no-sound value and becomes -1.
        var id: Int = buffer.readUShort()
        if (id == 65535) {
            id = -1
        }
        val length: Int = buffer.readUByte()
        val delay: Int = buffer.readUShort()
        val volume: Int = buffer.readUByte()
        val radius: Int = buffer.readUShort()
        // The false flag and the radius argument set this apart from the speech variant, which
        // passes true and a fixed 256.
        AreaSoundPlayer.playSoundVorbis(id, length, delay, volume, false, radius)
        context.currentPacket = null
        return true
    }

    // runenergy -
    private fun decodeRunEnergy(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        // Stored as the raw unsigned byte, 0..255. lastMiscUpdateTick records the server tick of
        // the change.
        Client.RUN_ENERGY = buffer.readUByte()
        Client.lastMiscUpdateTick = Client.serverTick
        context.currentPacket = null
        return true
    }

    // <ifc>.setplayerhead_other -
    private fun decodeIfSetplayerheadOther(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        // Content kind 3: the player id becomes the first value and the leading int the second.
        val xteasKeyHash1: Int = buffer.readInt()
        val playerId: Int = buffer.readUShortAddLittle()
        val hash: Int = buffer.readUIntMiddle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfcontentUpdate(hash, 3, playerId, xteasKeyHash1)
        context.currentPacket = null
        return true
    }

    /**
     * Starts, replaces or clears one spot animation on a tile, an NPC or a player, chosen by the
     * top bits of the target hash. Tile effects live in Client.ACTIVE_GFX under the key local
     * x<<16|y. Entity targets overwrite one slot in the entity's spotAnimations array, subject to
     * replay and priority rules.
     */
    @Throws(IOException::class)
    private fun decodeSpotAnimSpecific(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // Slot index into the target entity's spotAnimations array; tile targets do not use it.
        val idk = buffer.readUByteInverse()
        // 65535 means clear. The tile branch removes the effect, and the entity branches stop the
        // slot's sequence.
        var reqGfxId = buffer.readUShortAdd()
        if (reqGfxId == 65535) {
            reqGfxId = -1
        }

        // Packed settings byte: bits 0..2 are the rotation, bits 3..6 the adjustment type with 15
        // meaning -1, and bit 7 a replay flag. Example: 0x9A gives rotation 2, adjustment 3 and
        // the flag set.
        val settings = buffer.readUByteInverse()
        val speed = buffer.readUShortAdd()
        val targetHash = buffer.readUIntLittle()
        // Height offset. It is subtracted from the tile height for tile effects and stored as it
        // is on entity slots.
        val height = buffer.readUShortLittle()

        val rotation = settings and 0x7
        var setting1 = (settings shr 3) and 0xF
        if (setting1 == 15) {
            setting1 = -1
        }
        val setting2 = ((settings shr 7) and 0x1) == 1

        // The highest set bit of targetHash selects the target: bit 30 a tile, bit 29 an npc, bit 28 a player
        if ((targetHash shr 30) != 0) {
            // Any hash with bit 30 or bit 31 set takes this branch. Tile targets pack the absolute
            // position: plane in bits 28..29, x in bits 14..27 and y in bits 0..13, made
            // scene-local by subtracting the region base. Example: x 3264 with base x 3200 gives
            // local 64.
            val base = Resource.mapRegion!!.baseCoordinates
            val fromPlane = targetHash shr 28 and 0x3
            val x = (targetHash shr 14 and 0x3FFF) - base.x
            val y = (targetHash and 0x3FFF) - base.y

            // Positions outside the loaded scene are ignored without error.
            if (x >= 0 && y >= 0 && x < Resource.mapRegion!!.sceneSizeX && y < Resource.mapRegion!!.sceneSizeY) {
                if (reqGfxId == -1) {
                    // Clearing looks up the effect under key x<<16|y, resets its cycle and unlinks
                    // it from the map. An empty tile is a no-op.
                    val positionedGfx =
                        Client.ACTIVE_GFX[x.toLong() shl 16 or y.toLong()] as PositionedGfx?
                    if (positionedGfx != null) {
                        positionedGfx.objectGfx.resetCycle()
                        positionedGfx.unlink()
                    }
                } else {
                    val scene: Scene? = Resource.mapRegion!!.scene!!
                    if (scene != null) {
                        // Tile centre in fine units, 512 per tile: local 64 becomes 64*512+256 =
                        // 33024.
                        val tileX = x * 512 + 256
                        val tileY = y * 512 + 256
                        var plane = fromPlane
                        // Where roofs are hidden on this tile, the effect moves to the plane above
                        // unless it is already on plane 3. The ground height still comes from the
                        // original plane.
                        if (fromPlane < 3 && Resource.mapRegion!!.settingsBits.areRoofsHidden(x, y)) {
                            plane++
                        }
                        val spotAnimation = SpotAnimation(
                            scene, reqGfxId, speed, fromPlane,
                            plane, tileX,
                            MapRegion.tileheightForAbsolutePosition(
                                tileX,
                                tileY,
                                fromPlane
                            ) - height, tileY,
                            x, x, y, y,
                            rotation, setting2
                        )
                        (Client.ACTIVE_GFX as IterableNodeMap).put(
                            PositionedGfx(spotAnimation) as Node<*>,
                            (x.toLong() shl 16) or y.toLong()
                        )
                        // Plugins hear about the spawn with local coordinates and the original
                        // plane.
                        com.allabex.game.runetek5.plugin.PluginRuntime.spotAnimSpawned(reqGfxId, x, y, fromPlane)
                    }
                }
            }
        } else if ((targetHash shr 29) != 0) {
            // NPC targets use the low 16 bits as the NPC_MAP key. An NPC missing from the map is
            // skipped.
            val npcIndex = targetHash and 0xFFFF
            val npcNode = Client.NPC_MAP[npcIndex] as ObjectNode?
            if (npcNode != null) {
                val npcEntity = npcNode.value as NpcEntity
                val spotAnimations = npcEntity.spotAnimations
                val pathingEntitySpotAnimation = spotAnimations[idk]

                // The keep-or-overwrite decision applies only when both the requested and the
                // current id are real. The same id keeps running if its type replays and its
                // sequence loopType is 0 or 2. A different id yields when its sequence priority is
                // lower, for example a request at priority 3 against a running 5. A -1 on either
                // side always overwrites.
                var shouldUpdate = true
                val id = pathingEntitySpotAnimation.spotAnimationId

                if (reqGfxId != -1 && id != -1) {
                    if (reqGfxId == id) {
                        val reqGfx = TypeLists.SPOT_ANIM!!.list(reqGfxId)
                        if (reqGfx.replay && reqGfx.sequenceId != -1) {
                            val reqGfxSeq = TypeLists.SEQ!!.list(reqGfx.sequenceId)
                            if (reqGfxSeq.loopType == 0 || reqGfxSeq.loopType == 2) {
                                shouldUpdate = false
                            }
                        }
                    } else {
                        val reqGfx = TypeLists.SPOT_ANIM!!.list(reqGfxId)
                        val curGfx = TypeLists.SPOT_ANIM!!.list(id)
                        if (reqGfx.sequenceId != -1 && curGfx.sequenceId != -1) {
                            val reqSeq = TypeLists.SEQ!!.list(reqGfx.sequenceId)
                            val curSeq = TypeLists.SEQ!!.list(curGfx.sequenceId)
                            if (reqSeq.priority < curSeq.priority) {
                                shouldUpdate = false
                            }
                        }
                    }
                }

                // Overwriting stores id, height and adjustment type. This NPC branch does not
                // store the rotation; the player branch below does.
                if (shouldUpdate) {
                    pathingEntitySpotAnimation.spotAnimationId = reqGfxId
                    pathingEntitySpotAnimation.height = height
                    pathingEntitySpotAnimation.adjustmentType = setting1

                    if (reqGfxId != -1) {
                        val reqGfx = TypeLists.SPOT_ANIM!!.list(reqGfxId)
                        // Sequence replay mode: 0 when the type replays, 2 when it does not, and 1
                        // whenever bit 7 of the settings byte was set.
                        var replayMode = if (reqGfx.replay) 0 else 2
                        if (setting2) {
                            replayMode = 1
                        }
                        pathingEntitySpotAnimation.sequence.animateSequence(
                            reqGfx.sequenceId,
                            speed,
                            replayMode,
                            false
                        )
                    } else {
                        // Clearing stops the slot's sequence with -1.
                        pathingEntitySpotAnimation.sequence.update(-1)
                    }
                }
            }
        } else if ((targetHash shr 28) != 0) {
            // Player targets map the local player's own index to MY_PLAYER. Any other index is
            // read from PlayerUpdate.players and may be null.
            val playerIndex = targetHash and 0xFFFF
            val player: PlayerEntity? = if (playerIndex == PlayerUpdate.myPlayerIndex) {
                PlayerUpdate.MY_PLAYER!!
            } else {
                PlayerUpdate.players[playerIndex]
            }

            if (player != null) {
                val spotAnimation = player.spotAnimations[idk]

                var shouldUpdate = true
                val currentGfxId = spotAnimation.spotAnimationId

                // Same keep-or-overwrite rules as the NPC branch above.
                if (reqGfxId != -1 && currentGfxId != -1) {
                    if (currentGfxId == reqGfxId) {
                        val spotAnimType = TypeLists.SPOT_ANIM!!.list(reqGfxId)
                        if (spotAnimType.replay && spotAnimType.sequenceId != -1) {
                            val spotAnimSequence = TypeLists.SEQ!!.list(spotAnimType.sequenceId)
                            if (spotAnimSequence.loopType == 0 || spotAnimSequence.loopType == 2) {
                                shouldUpdate = false
                            }
                        }
                    } else {
                        val newSpotAnimType = TypeLists.SPOT_ANIM!!.list(reqGfxId)
                        val existingSpotAnimType =
                            TypeLists.SPOT_ANIM!!.list(currentGfxId)
                        if (newSpotAnimType.sequenceId != -1 && existingSpotAnimType.sequenceId != -1) {
                            val newSequence =
                                TypeLists.SEQ!!.list(newSpotAnimType.sequenceId)
                            val existingSequence =
                                TypeLists.SEQ!!.list(existingSpotAnimType.sequenceId)
                            if (newSequence.priority < existingSequence.priority) {
                                shouldUpdate = false
                            }
                        }
                    }
                }

                if (shouldUpdate) {
                    spotAnimation.spotAnimationId = reqGfxId
                    spotAnimation.height = height
                    spotAnimation.adjustmentType = setting1
                    // The player branch also stores the rotation from the settings byte.
                    spotAnimation.rotation = rotation

                    if (reqGfxId != -1) {
                        val spotAnimType = TypeLists.SPOT_ANIM!!.list(reqGfxId)
                        var replayMode = if (spotAnimType.replay) 0 else 2
                        if (setting2) {
                            replayMode = 1
                        }
                        spotAnimation.sequence.animateSequence(
                            spotAnimType.sequenceId,
                            speed,
                            replayMode,
                            false
                        )
                    } else {
                        spotAnimation.sequence.update(-1)
                    }
                }
            }
        }

        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeCamLookat(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val viewX = buffer.readUByte()
        // viewY is scaled by 4 with shl 2, so a wire value of 100 becomes 400.
        val viewY = buffer.readUShortAdd() shl 2
        val viewZ = buffer.readUByteAdd()
        val constantSpeed = buffer.readUByteInverse() // constant speed
        val variableSpeed = buffer.readUByteSubtract() // variable speed

        Client.requestVarVerifyid()
        // Camera.lookat receives viewX, viewZ, the scaled viewY, then the variable speed before
        // the constant speed, which is the reverse of their wire order.
        Camera.lookat(viewX, viewZ, viewY, variableSpeed, constantSpeed)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeVorbisPreloadSound(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val key = buffer.readUByte()
        val flags = buffer.readUShortAdd()
        Client.requestVarVerifyid()
        // The byte and the ushort are passed in reverse order, with true as the third argument.
        VorbisSoundManager.preloadVorbisSound(flags, key, true)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeGameMessage(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // forId may give null for an unknown id. Such a value fails both console comparisons and
        // reaches the !! in the chat branch, whose exception decodePacketFromStream turns into an
        // error report and logout.
        val type = ChatMessageType.forId(buffer.readUSmart())

        val effectFlags = buffer.readInt()
        // Bit 0 of this byte says a sender name follows, and bit 1 says a separate formatted name
        // follows as well. With flags 1 both names are the same string; with 0 both stay empty.
        val flags = buffer.readUByte()

        var nameSimple = ""
        var nameFormatted = ""
        if ((flags and 0x1) != 0) {
            nameSimple = buffer.readString()
            nameFormatted = if ((flags and 0x2) != 0) {
                buffer.readString()
            } else {
                nameSimple
            }
        }

        val message = buffer.readString()
        // Console message types go to the console and skip the chat box and the ignore list.
        if (type == ChatMessageType.DEV_CONSOLE) {
            Console.writeLine(message)
        } else if (type == ChatMessageType.DEV_CONSOLE_CLEAR) {
            Console.setConsoleText(message)
        } else {
            // Only messages with a non-empty formatted name can be ignored; messages without a
            // name always pass.
            if (nameFormatted.isNotEmpty() && IgnoreList.contains(nameFormatted)) {
                context.currentPacket = null
                return true
            }

            ChatBox.writeMessage(
                type!!,
                effectFlags,
                nameSimple,
                nameFormatted,
                nameSimple,
                message
            )
        }

        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeObjectPrefetch(context: BufferedConnectionContext): Boolean {
        UpdateZonePacket.OBJECT_PREFETCH.decode()
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeOpenUrl(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // Before any browser is opened, full-screen mode is left for the mode stored in the
        // fixedScreen preference.
        if (WindowMode.fullScreenSupported && WindowMode.fullScreenFrame != null) {
            WindowMode.requestWindowMode(
                PreferenceManager.preferences!!.fixedScreen!!.value,
                -1,
                -1,
                false
            )
        }

        // The payload is a one-byte fallback flag followed by size-1 bytes holding the URL
        // strings. They are copied into a separate Packet so readString can work on them.
        val bytes = ByteArray(context.currentPacketSize - 1)
        val hasFallback = buffer.readUByte() == 1

        buffer.readBytes(bytes, 0, context.currentPacketSize - 1)

        val urlPacket = Packet(bytes)
        val url = urlPacket.readString()

        if (hasFallback) {
            var fallbackUrl =
                urlPacket.readString()

            // An empty fallback string is replaced by the main URL.
            if (fallbackUrl.isEmpty()) {
                fallbackUrl = url
            }

            // The fallback opener runs unless this is an applet on a non-mac system whose
            // openBrowser call succeeds. Because of short-circuiting, openBrowser is only tried in
            // that case.
            if (!Client.isApplet
                || SystemInfo.operatingSystemLowercase.startsWith("mac")
                || !Browser.openBrowser(
                    url,
                    1,
                    JSObjectManager.SERVER_PACKET_URL.getCallName()
                )
            ) {
                Browser.openOpenjs(fallbackUrl, true, Client.useBrowserAppletMode)
            }
        } else {
            // Without the flag, the main URL goes straight to openOpenjs.
            Browser.openOpenjs(url, true, Client.useBrowserAppletMode)
        }

        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeCamShake(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // Wire order: lowest-yaw value, phase, shake type, jitter, then frequency. Each value is
        // stored under the shake type's index.
        val key = buffer.readUByteSubtract()
        val flags = buffer.readUShort()
        val shakeType = buffer.readUByteInverse()
        val jitter = buffer.readUByteInverse()
        val frequency = buffer.readUByteSubtract()

        Client.requestVarVerifyid()

        // shakeType selects the same index in all five shake arrays; setting CAM_SHAKING marks
        // that index as active.
        Client.CAM_SHAKING[shakeType] = true

        // The strength of the shake jitter.
        Client.CAM_SHAKE_JITTER[shakeType] = jitter

        // The lowest yaw of the camera possible while camera is shaking.
        Client.CUSTOM_LOWEST_YAW[shakeType] = key

        // The frequency of the shake.
        Client.CAM_SHAKE_FREQUENCY[shakeType] = frequency

        // The phase of the shake.
        Client.CAM_SHAKE_PHASE[shakeType] = flags
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeMessagePlayerGroup(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // A flag of 1 means a separate display name follows.
        val hasDisplayName = buffer.readUByte() == 1
        val username = buffer.readString()
        var displayName = username

        if (hasDisplayName) {
            displayName = buffer.readString()
        }
        // Rights 1 and 2 add crown 0 or crown 1; other values are shown without a crown.
        val rights = buffer.readUByte()

        var ignore = false
        // Restrictions apply only to rights 0 and 1. A quickchat-only account, or one with
        // USERDETAIL_QUICKCHAT and no verified email, drops all free-text messages; otherwise the
        // display name is checked against the ignore list. No duplicate-hash check is done for
        // this message type.
        if (rights <= 1) {
            if (Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS
                || Client.IS_QUICKCHAT_ONLY
            ) {
                ignore = true
            } else if (IgnoreList.contains(displayName)) {
                ignore = true
            }
        }

        if (!ignore) {
            // The text is Huffman-decoded only when the message will be shown.
            val message = TextUtils.atLtGtTags(HuffmanList.decode(buffer))
            when (rights) {
                1 ->
                    ChatBox.writeMessage(
                        ChatMessageType.GROUP_CHAT,
                        0,
                        TextUtils.getCrown(0) + username,
                        TextUtils.getCrown(0) + displayName,
                        username,
                        message,
                        null,
                        -1,
                    )
                2 ->
                    ChatBox.writeMessage(
                        ChatMessageType.GROUP_CHAT,
                        0,
                        TextUtils.getCrown(1) + username,
                        TextUtils.getCrown(1) + displayName,
                        username,
                        message,
                        null,
                        -1,
                    )
                else ->
                    ChatBox.writeMessage(
                        ChatMessageType.GROUP_CHAT,
                        0,
                        username,
                        displayName,
                        username,
                        message,
                        null,
                        -1,
                    )
            }
        }

        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeMessageQuickchatPlayerGroup(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // Flag for a separate display name, as in the free-text group message.
        val messageIdFromPlayerGroup = buffer.readUByte() == 1
        val username = buffer.readString()
        var displayName = username
        if (messageIdFromPlayerGroup) {
            displayName = buffer.readString()
        }

        val rights = buffer.readUByte()
        val msgId = buffer.readUShort()
        // Quickchat messages skip the quickchat-only restriction. Only the ignore list applies,
        // and only for rights 0 and 1.
        val ignore = rights <= 1 && IgnoreList.contains(displayName)
        if (!ignore) {
            // The template comes from the id in the frame, and its dynamic values from what
            // remains of the payload.
            val message = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(msgId).fillDynamicValues(buffer)
            when (rights) {
                1 ->
                    ChatBox.writeMessage(
                        ChatMessageType.GROUP_QUICKCHAT,
                        0,
                        TextUtils.getCrown(0) + username,
                        TextUtils.getCrown(0) + displayName,
                        username,
                        message,
                        null,
                        msgId,
                    )
                2 ->
                    ChatBox.writeMessage(
                        ChatMessageType.GROUP_QUICKCHAT,
                        0,
                        TextUtils.getCrown(1) + username,
                        TextUtils.getCrown(1) + displayName,
                        username,
                        message,
                        null,
                        msgId,
                    )
                else ->
                    ChatBox.writeMessage(
                        ChatMessageType.GROUP_QUICKCHAT,
                        0,
                        username,
                        displayName,
                        username,
                        message,
                        null,
                        msgId,
                    )
            }
        }

        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeChatFilterSettingsPrivatechat(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // The byte is mapped through ChatFilter.forId and stored as the private-chat filter.
        ChatBox.PRIVATE_FILTER = ChatFilter.forId(buffer.readUByte())
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeAnimateNpc(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // NPC index, then one little-endian int per MovementType entry in declaration order, then
        // a speed byte.
        val npcIndex = buffer.readUShortAddLittle()
        val animationIds = IntArray(MovementType.entries.size)

        for (movementIndex in 0 until MovementType.entries.toTypedArray().size) {
            animationIds[movementIndex] = buffer.readUIntLittle()
        }

        val speed =
            buffer.readUByte()

        // All fields are read before the lookup, so an NPC missing from NPC_MAP leaves the frame
        // consumed with no effect.
        val npcObjectNode = Client.NPC_MAP[npcIndex] as ObjectNode?
        if (npcObjectNode != null) {
            val npcEntity = npcObjectNode.value as PathingEntity?

            PlayerUpdate.animate(npcEntity!!, animationIds, speed, true)
        }

        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeIfSetposition(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // Signed shorts, so offsets can be negative. The wire order is y, component, x.
        val y = buffer.readShortAdd()
        val component =
            buffer.readUIntInverseMiddle()
        val x = buffer.readShortAddLittle()

        Client.requestVarVerifyid()

        PulseEventQueue.priorityIfpositionUpdate(component, x, y)
        context.currentPacket = null
        return true
    }

    /**
     * Holds the private handlers that decode individual server packets from the buffered
     * connection and apply their effects.
     */
    /**
     * Handle DYNAMIC_MAP_REGION.
     */
    private fun decodeDynamicMapRegion(context: BufferedConnectionContext): Boolean {
        // The payload is copied into its own Bit packet, so the region loader holds data that the
        // next frame cannot overwrite in receivedBuffer.
        val buffer: Packet.Bit = Packet.Bit(context.currentPacketSize)
        System.arraycopy(context.receivedBuffer.buffer, context.receivedBuffer.currentPosition, buffer.buffer, 0, context.currentPacketSize)
        // In game the map build step builds the region and swaps it in, as for REBUILD_NORMAL.
        buildRegionInGame()
        // Cutscenes are reset before the load request is queued.
        Client.resetCutscenes()
        val regionLoader = Resource.mapRegionLoaderTask!!
        // INSTANCE loading, as opposed to STANDARD in decodeRegion.
        regionLoader.load(RegionLoadRequest(RegionLoadingType.INSTANCE, buffer))
        context.currentPacket = null
        // Returns false after queueing the load.
        return false
    }

    /**
     * Handle DEPRECATED_52_CLIENTPACKET_97.
     */
    private fun decodeDeprecated52Clientpacket97(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // Signed state byte. States 0 and 1 set the pending flag; other values leave it as it was.
        Client.displayNameChangeState = buffer.readByte().toInt()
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
        // Content kind 2 with the NPC id; the last value is -1.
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
        // Player index, with the local player's own index mapped to MY_PLAYER. If no player is
        // found, the rest of the frame is not read.
        val playerIndex = buffer.readUShort()
        val player = if (playerIndex == PlayerUpdate.myPlayerIndex) {
            PlayerUpdate.MY_PLAYER!!
        } else {
            PlayerUpdate.players[playerIndex]
        }
        if (player != null) {
            // Bit 15 of the effects word marks quickchat. The rest is split for sendChat: the high
            // byte and the low byte become its second and third arguments. Example: 0x8203 is
            // quickchat with 2 and 3.
            var effects = buffer.readUShort()
            val crownAndIcon = buffer.readUByte()
            val isQuickchat = (effects and 0x8000) != 0
            // Players without a display name or appearance yet get neither overhead text nor a
            // chat line.
            if (player.displayName != null && player.playerAppearance != null) {
                var ignored = false
                if (crownAndIcon <= 1) {
                    // For crowns 0 and 1, free text is dropped on quickchat-restricted accounts
                    // while quickchat still passes, and the ignore list applies to both.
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
                        // For quickchat, the template is decoded from the buffer and then its
                        // dynamic values; free text is Huffman-decoded instead.
                        val qcMessage = QuickchatMessageTypeList.decodeQuickchatMessage(buffer)
                        qcMessageId = qcMessage.id
                        message = qcMessage.message!!.fillDynamicValues(buffer)
                    } else {
                        message = TextUtils.atLtGtTags(HuffmanList.decode(buffer))
                    }
                    // The overhead text has leading and trailing characters at or below a space
                    // trimmed.
                    player.sendChat(message.trim { it <= ' ' }, effects shr 8, effects and 255)
                    val type: ChatMessageType
                    // Crowns 1 and 2 turn free text into STAFF_CHAT; quickchat stays
                    // PUBLIC_QUICKCHAT in every case.
                    if (crownAndIcon == 1 || crownAndIcon == 2) {
                        type = if (isQuickchat) ChatMessageType.PUBLIC_QUICKCHAT else ChatMessageType.STAFF_CHAT
                    } else {
                        type = if (isQuickchat) ChatMessageType.PUBLIC_QUICKCHAT else ChatMessageType.PUBLIC_CHAT
                    }
                    when (crownAndIcon) {
                        1 -> ChatBox.writeMessage(
                            type,
                            0,
                            TextUtils.getCrown(0) + player.getUsernameWithTitle(),
                            TextUtils.getCrown(0) + player.getDisplayName(),
                            player.username!!,
                            message,
                            null,
                            qcMessageId,
                        )
                        2 -> ChatBox.writeMessage(
                            type,
                            0,
                            TextUtils.getCrown(1) + player.getUsernameWithTitle(),
                            TextUtils.getCrown(1) + player.getDisplayName(),
                            player.username!!,
                            message,
                            null,
                            qcMessageId,
                        )
                        else -> ChatBox.writeMessage(
                            type,
                            0,
                            player.getUsernameWithTitle(),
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
        // Port, host and a reconnect flag; ConnectionInfo.PORT_OFFSET is added to the port before
        // it is stored.
        val port = buffer.readUShort()
        val host = buffer.readString()
        val isReconnecting = buffer.readUByte() == 1
        // The connection info is taken from the game connection before the host is replaced.
        WorldConnection.connectionInfo = LoginManager.GAME_CONNECTION_INFO
        WorldConnection.reconnectingWorld = isReconnecting
        LoginManager.setGameHost(port + ConnectionInfo.PORT_OFFSET, host)
        // The game state becomes UNK_17 and the handler returns false.
        Client.gameState = GameState.UNK_17
        context.currentPacket = null
        return false
    }

    /**
     * Handle LOGOUT_LOBBY.
     */
    private fun decodeLogoutLobby(context: BufferedConnectionContext): Boolean {
        // logout is told whether the client is currently in the lobby.
        Client.logout(LoginManager.currentlyInLobby)
        context.currentPacket = null
        return false
    }

    /**
     * Handle CLIENT_SETVARC_LARGE.
     */
    private fun decodeClientSetvarcLarge(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // Little-endian varc id first, then the int value.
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
        // Parent component first. The four key parts are scattered through the frame and put
        // together as part2, part4, part1, part3 for openSub.
        val buffer = context.receivedBuffer
        val uid = buffer.readUIntInverseMiddle()
        val keyPart1 = buffer.readUIntLittle()
        val childOrSubInterfaceId = buffer.readUShortLittle()
        val keyPart3 = buffer.readInt()
        val keyPart2 = buffer.readUIntMiddle()
        val mode = buffer.readUByteSubtract()
        // An absolute ground position packed into one int, then the item code; both feed the
        // GroundItemFetcher that the sub-interface keeps.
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
        // Stamped before parsing, so leaving the channel also counts as an update.
        Client.lastFriendsChatUpdateTick = Client.serverTick
        // An empty payload means the player left the channel: name, owner and player list are all
        // cleared.
        if (context.currentPacketSize == 0) {
            FriendsChat.FC_NAME = null
            FriendsChat.FC_OWNER_NAME = null
            FriendsChat.FC_PLAYER_COUNT = 0
            FriendsChat.FC_PLAYERS = null
            context.currentPacket = null
            return true
        }
        FriendsChat.FC_OWNER_NAME = buffer.readString()
        // A flag of 1 means one extra string follows. It is read only to move the buffer past it.
        val isSpecialMember = buffer.readUByte() == 1
        if (isSpecialMember) {
            buffer.readString()
        }
        // The channel name arrives as an encoded long and is converted with Utils.nameForLong.
        FriendsChat.FC_NAME = Utils.nameForLong(buffer.readLong())
        FriendsChat.FC_MIN_RANK_CAN_KICK = buffer.readByte()
        val playerCount = buffer.readUByte()
        // 255 means no player list is sent, and the previous FC_PLAYERS and count stay as they
        // are.
        if (playerCount != 255) {
            FriendsChat.FC_PLAYER_COUNT = playerCount
            // Sized to at least 100 entries, or more for a larger count, so later single-user
            // joins have room to be inserted.
            val array = arrayOfNulls<FriendsChatPlayer>(maxOf(100, playerCount))
            var i = 0
            while (i < FriendsChat.FC_PLAYER_COUNT) {
                array[i] = FriendsChatPlayer()
                array[i]!!.displayName = buffer.readString()
                // Flag 1 means a separate username follows; otherwise the display name doubles as
                // the username. textName is derived from the username and is the sort key.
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
                // The local player's own rank is recorded when an entry's username matches the
                // local display name.
                if (array[i]!!.username == PlayerUpdate.MY_PLAYER!!.displayName) {
                    FriendsChat.MY_PLAYER_FC_RANK = array[i]!!.rank
                }
                i++
            }
            // Bubble sort by textName that stops once a pass makes no swap. Example: al, cy, bo
            // takes one swapping pass to become al, bo, cy and a second pass to confirm the order.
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
            // The list is published only after it is sorted.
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
        // CLAN_VARS is created lazily with one slot per clan-var type, so the first clan-var
        // packet after VARCLAN_DISABLE recreates it empty.
        if (ClanVarTypeList.CLAN_VARS == null) {
            ClanVarTypeList.CLAN_VARS = arrayOfNulls(TypeLists.CLAN_VAR!!.size)
        }
        val clanVars = ClanVarTypeList.CLAN_VARS!!
        // Ids outside the array are skipped, and then no key is recorded either.
        if (id < clanVars.size) {
            clanVars[id] = value
            // A 32-entry ring of changed clan-var ids, indexed the same way as
            // RECENTLY_USED_ITEM_CONTAINERS.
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
        // Volume, fade rate, then the track id with 65535 meaning -1. playSong takes them as
        // track, fade rate, volume.
        val volume = buffer.readUByteAdd()
        val fadeRate = buffer.readUByteAdd()
        var trackId = buffer.readUShortAdd()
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
        // The flag comes first (1 enables), then the component hash.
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
        // A 3-byte value is read and discarded to reach the volume.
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
        // Trade filter, then public filter, both stored as raw byte values.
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
        // Signed 16-bit value, so a negative weight stays negative.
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
        // -1 clears the target. Any other value packs an absolute x in bits 14..27 and y in bits
        // 0..13.
        val coord3 = buffer.readUIntLittle()
        Client.requestVarVerifyid()
        if (coord3 == -1) {
            PingRequester.cameraTargetAbsX = -1
            StaticMethods.cameraTargetAbsY = -1
        } else {
            val south = Resource.mapRegion!!.baseCoordinates
            // Local column = absolute x minus base, clamped so that negatives become 0 and values
            // at or beyond the scene width become the width itself; the row below is clamped the
            // same way.
            var column = (coord3 shr 14 and 16383) and 0x3fff
            var row = coord3 and 16383 and 0x3fff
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
            // Converted to fine units at the tile centre: column 36 gives 36*512+256 = 18688.
            PingRequester.cameraTargetAbsX = (column shl 9) + 256
            StaticMethods.cameraTargetAbsY = (row shl 9) + 256
        }
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeResetAllAnimations(context: BufferedConnectionContext): Boolean {
        // Every player slot and the first npcCount NPC_ARRAY entries lose their current animations
        // and have their sequence stopped with -1. The NPC entries must all be non-null.
        for (key in 0..<PlayerUpdate.players.size) {
            if (PlayerUpdate.players[key] != null) {
                PlayerUpdate.players[key]!!.currentAnimations = null
                PlayerUpdate.players[key]!!.currentSequence.update(-1)
            }
        }
        for (key in 0..<Client.npcCount) {
            (Client.NPC_ARRAY[key]!!.value as PathingEntity).currentAnimations = null
            (Client.NPC_ARRAY[key]!!.value as PathingEntity).currentSequence.update(-1)
        }
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeMessageQuickchatClanchannel(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // 1 selects the own clan channel and anything else the listened channel; the same choice
        // picks the CLAN_QUICKCHAT or GUEST_CLAN_QUICKCHAT type.
        val nonGuest: Boolean = buffer.readUByte() == 1
        val senderName: String = buffer.readString()
        val hashHigh = buffer.readUShort().toLong()
        val hashLow = buffer.readUMedium().toLong()
        val rights = buffer.readUByte()
        val qcMsgId = buffer.readUShort()
        // Low 24 bits plus the 16-bit high part shifted 32 bits, the same hash layout as in the
        // other chat handlers.
        val messageHash: Long = hashLow + ((hashHigh) shl 32)
        var ignore = false
        val clanChannel: ClanChannel? = if (nonGuest) {
            Client.CLAN_CHANNEL
        } else {
            Client.LISTENED_CLAN_CHANNEL
        }
        // Without the selected channel the message is dropped. Otherwise repeats are dropped, and
        // so are ignored senders with rights 0 and 1.
        if (clanChannel != null) {
            for (hashIndex in 0..<100) {
                if (messageHash == Client.CHAT_MESSAGE_UNIQUE_HASHES[hashIndex]) {
                    ignore = true
                    break
                }
            }
            if (rights <= 1 && IgnoreList.contains(senderName)) {
                ignore = true
            }
        } else {
            ignore = true
        }
        if (!ignore) {
            Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageHash
            Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
            val qcMessage = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(qcMsgId).fillDynamicValues(buffer)
            val messageType: ChatMessageType = if (nonGuest) {
                ChatMessageType.CLAN_QUICKCHAT
            } else {
                ChatMessageType.GUEST_CLAN_QUICKCHAT
            }
            // Rights 2 and 3 show crown 1, rights 1 shows crown 0, and the channel's clanName goes
            // with every line.
            if (rights == 2 || rights == 3) {
                ChatBox.writeMessage(messageType, 0, TextUtils.getCrown(1) + senderName, TextUtils.getCrown(1) + senderName, senderName, qcMessage, clanChannel!!.clanName, qcMsgId)
            } else if (rights == 1) {
                ChatBox.writeMessage(messageType, 0, TextUtils.getCrown(0) + senderName, TextUtils.getCrown(0) + senderName, senderName, qcMessage, clanChannel!!.clanName, qcMsgId)
            } else {
                ChatBox.writeMessage(messageType, 0, senderName, senderName, senderName, qcMessage, clanChannel!!.clanName, qcMsgId)
            }
        }
        context.currentPacket = null
        return true

    }

    @Throws(IOException::class)
    private fun decodeVarclanSetLong(context: BufferedConnectionContext): Boolean {
        val buffer: Packet = context.receivedBuffer
        // Key, then a signed 64-bit value, stored boxed in the same CLAN_VARS array that holds
        // ints and strings.
        val key = buffer.readUShort()
        val value = buffer.readLong()
        if (ClanVarTypeList.CLAN_VARS == null) {
            ClanVarTypeList.CLAN_VARS = arrayOfNulls(TypeLists.CLAN_VAR!!.size)
        }
        ClanVarTypeList.CLAN_VARS!!.set(key, value)
        // The key also enters the 32-entry ring of changed clan-var ids.
        Client.CLAN_VAR_KEYS[Client.CLAN_VAR_COUNTER++ and 0x1F] = key
        context.currentPacket = null
        return true

    }

    @Throws(IOException::class)
    private fun decodeMessageQuickchatFriendsChat(context: BufferedConnectionContext): Boolean {
        val buffer: Packet = context.receivedBuffer
        val hasDisplayName: Boolean = buffer.readUByte() == 1
        val username: String = buffer.readString()
        var displayName: String = username
        if (hasDisplayName) {
            displayName = buffer.readString()
        }
        // The friends-chat owner arrives as an encoded long and is turned into a name with
        // decodeUidName for the line.
        val fcOwnerEncoded: Long = buffer.readLong()
        val hashHigh = buffer.readUShort().toLong()
        val hashLow = buffer.readUMedium().toLong()
        val rights = buffer.readUByte()
        val qcMsgId = buffer.readUShort()
        val messageHash: Long = ((hashHigh) shl 32) + hashLow
        var ignore = false
        var hashIndex = 0
        while (hashIndex < 100) {
            if (Client.CHAT_MESSAGE_UNIQUE_HASHES[hashIndex] == messageHash) {
                ignore = true
                break
            }
            hashIndex++
        }
        // The ignore check runs only for rights 0 and 1, and only if the hash is new.
        if (!ignore && rights <= 1 && IgnoreList.contains(displayName)) {
            ignore = true
        }
        if (!ignore) {
            Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageHash
            Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
            val qcMessage = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(qcMsgId).fillDynamicValues(buffer)
            // Only rights 2 shows crown 1 here; rights 3 falls to the uncrowned branch.
            if (rights == 2) {
                ChatBox.writeMessage(ChatMessageType.FC_QUICKCHAT, 0, TextUtils.getCrown(1) + username, TextUtils.getCrown(1) + displayName, username, qcMessage, TextUtils.decodeUidName(fcOwnerEncoded), qcMsgId)
            } else if (rights == 1) {
                ChatBox.writeMessage(ChatMessageType.FC_QUICKCHAT, 0, TextUtils.getCrown(0) + username, TextUtils.getCrown(0) + displayName, username, qcMessage, TextUtils.decodeUidName(fcOwnerEncoded), qcMsgId)
            } else {
                ChatBox.writeMessage(ChatMessageType.FC_QUICKCHAT, 0, username, displayName, username, qcMessage, TextUtils.decodeUidName(fcOwnerEncoded), qcMsgId)
            }
        }
        context.currentPacket = null
        return true

    }

    @Throws(IOException::class)
    private fun decodeMessageQuickchatPrivateEcho(context: BufferedConnectionContext): Boolean {
        val buffer: Packet = context.receivedBuffer
        // Recipient name, then the quickchat id. The id is used both to look up the template and
        // as the line's quickChatId.
        val who: String = buffer.readString()
        val flags = buffer.readUShort()
        val qcMessage = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(flags).fillDynamicValues(buffer)
        ChatBox.writeMessage(ChatMessageType.PRIVATE_QUICKCHAT_ECHO, 0, who, who, who, qcMessage, null, flags)
        context.currentPacket = null
        return true

    }

    @Throws(IOException::class)
    private fun decodeVarclanSetInt(context: BufferedConnectionContext): Boolean {
        val buffer: Packet = context.receivedBuffer
        val key = buffer.readUShort()
        // Signed 32-bit value, stored boxed as an Int.
        val flags = buffer.readInt()
        if (ClanVarTypeList.CLAN_VARS == null) {
            ClanVarTypeList.CLAN_VARS = arrayOfNulls(TypeLists.CLAN_VAR!!.size)
        }
        ClanVarTypeList.CLAN_VARS!!.set(key, flags)
        Client.CLAN_VAR_KEYS[Client.CLAN_VAR_COUNTER++ and 0x1F] = key
        context.currentPacket = null
        return true

    }

    /**
     * Sets an events value for a range of slots of one component in ICOMPONENT_SETTINGS_SLOTS,
     * keeping any interface id already stored for a slot.
     */
    @Throws(IOException::class)
    private fun decodeIfSettargetparam(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // The slots arrive last first and then first; 65535 means -1 for either.
        var toSlot = buffer.readUShortAddLittle()
        if (toSlot == 65535) {
            toSlot = -1
        }
        val interfaceHash = buffer.readUIntInverseMiddle()
        var fromSlot = buffer.readUShort()
        if (fromSlot == 65535) {
            fromSlot = -1
        }
        val settings = buffer.readUIntLittle()
        Client.requestVarVerifyid()
        // Inclusive range from..to; when the first slot is past the last, nothing changes.
        for (slot in fromSlot..toSlot) {
            // Key = slot + (hash << 32). Example: hash 0x00120004 and slot 3 give
            // 0x0012000400000003.
            val slots = (slot).toLong() + ((interfaceHash.toLong()) shl 32)
            var newSettings: IFEvents?
            val currentSettings = Client.ICOMPONENT_SETTINGS_SLOTS[slots] as IFEvents?
            if (currentSettings == null) {
                // A new entry for slot -1 takes its interface id from the component's
                // targetParams, so the component and its targetParams must exist. Other new
                // entries get -1.
                if (slot == -1) {
                    val component = Component.fromHash(interfaceHash)!!
                    newSettings = IFEvents(settings, component.targetParams!!.interfaceId)
                } else {
                    newSettings = IFEvents(settings, -1)
                }
            } else {
                // An existing entry keeps its interface id and is unlinked before the replacement
                // is put under the same key.
                newSettings = IFEvents(settings, currentSettings.interfaceId)
                currentSettings.unlink()
            }
            Client.ICOMPONENT_SETTINGS_SLOTS.put(newSettings, slots)
        }
        context.currentPacket = null
        return true

    }

    /**
     * The mirror of decodeIfSettargetparam: each slot keeps its events value and gets a new
     * interface id.
     */
    @Throws(IOException::class)
    private fun decodeIfResettargetparam(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val interfaceHash = buffer.readUIntMiddle()
        val interfaceId = buffer.readUShortAddLittle()
        var toSlot = buffer.readUShort()
        if (toSlot == 65535) {
            toSlot = -1
        }
        var fromSlot = buffer.readUShortAdd()
        if (fromSlot == 65535) {
            fromSlot = -1
        }
        Client.requestVarVerifyid()
        for (slot in fromSlot..toSlot) {
            val slots = (slot).toLong() + ((interfaceHash.toLong()) shl 32)
            var newSettings: IFEvents
            val currentSettings = Client.ICOMPONENT_SETTINGS_SLOTS[slots] as IFEvents?
            if (currentSettings == null) {
                // A new slot -1 takes the settings hash from the component's targetParams; other
                // new slots start with 0.
                if (slot == -1) {
                    val component = Component.fromHash(interfaceHash)!!
                    newSettings = IFEvents(component.targetParams!!.settingsHash, interfaceId)
                } else {
                    newSettings = IFEvents(0, interfaceId)
                }
            } else {
                // Existing entries keep their settingsHash and are replaced under the same key.
                newSettings = IFEvents(currentSettings.settingsHash, interfaceId)
                currentSettings.unlink()
            }
            Client.ICOMPONENT_SETTINGS_SLOTS.put(newSettings, slots)
        }
        context.currentPacket = null

        return true
    }

    @Throws(IOException::class)
    private fun decodeHintTrail(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
            // Trail slot index, then a big-smart model id, where -1 means remove only.
            val idx: Int = buffer.readUByte()
            val modelId = buffer.readBigSmart()
            val scene = Resource.mapRegion!!.scene
            // Without a scene nothing changes, and the old trail stays in place.
            if (scene != null) {
                if (Client.HINT_TRAILS[idx] != null) {
                    Client.HINT_TRAILS[idx]!!.removeFromScene(scene)
                    Client.HINT_TRAILS[idx] = null
                }

                if (modelId != -1) {
                    // The rest of the frame is handed to HintTrail with the buffer, so the
                    // renderer toolkit must be set by the time this packet is handled.
                    Client.HINT_TRAILS[idx] = HintTrail(Renderers.activeToolkit!!, buffer, modelId)
                    Client.HINT_TRAILS[idx]!!.addTo(scene)
                }
            }



        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeResetSounds(context: BufferedConnectionContext): Boolean {
        AreaSoundPlayer.resetSounds()
        context.currentPacket = null
        return true
    }


    @Throws(IOException::class)
    private fun decodeRequestFps(context: BufferedConnectionContext): Boolean {
        // The two ints are echoed back in a SEND_FPS packet with byte orders different from the
        // ones they arrived in, followed by the current FPS capped at 255 so it fits in one byte.
        // FPS 300 is sent as 255.
        val buffer = context.receivedBuffer
        val key = buffer.readInt()
        val flags = buffer.readInt()
        val fpsResponse = PacketEncoder.createPacket(ClientProt.SEND_FPS, context.isaac)
        fpsResponse.buffer.writeIntInverseMiddle(key)
        fpsResponse.buffer.writeIntMiddle(flags)
        fpsResponse.buffer.writeByteSubtract(GameShell.FPS.coerceAtMost(255))
        // The reply is queued on the same context for sending.
        context.queuePacket(fpsResponse)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeObjAnim(context: BufferedConnectionContext): Boolean {
        UpdateZonePacket.OBJ_ANIM.decode()
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeVarclanSetByte(context: BufferedConnectionContext): Boolean {
            val buffer: Packet = context.receivedBuffer
            val key = buffer.readUShort()
            // The signed byte is widened to Int, so 0xFF is stored as -1.
            val value = buffer.readByte()
            if (ClanVarTypeList.CLAN_VARS == null) {
                ClanVarTypeList.CLAN_VARS = arrayOfNulls(TypeLists.CLAN_VAR!!.size)
            }
            ClanVarTypeList.CLAN_VARS!!.set(key, value.toInt())
            Client.CLAN_VAR_KEYS[Client.CLAN_VAR_COUNTER++ and 0x1F] = key
        context.currentPacket = null
        return true

    }

    @Throws(IOException::class)
    private fun decodeGroundItemReveal(context: BufferedConnectionContext): Boolean {
        UpdateZonePacket.GROUND_ITEM_REVEAL.decode()
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeUpdateInvStopTransmit(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
            // Bit 0 of the first byte selects the negative-key store; the ushort is the container
            // id.
            val key = buffer.readUByteInverse()
            val flags = buffer.readUShortLittle()
            val isNegativeKey = (key and 1) == 1

            ItemContainer.deleteItemContainer(flags, isNegativeKey)
            // The deletion enters the recently-used ring and is reported to plugins like any other
            // change.
            Client.RECENTLY_USED_ITEM_CONTAINERS[Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS++ and 0x1F] = flags
            com.allabex.game.runetek5.plugin.PluginRuntime.containerChanged(flags)

        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeUpdateRebootTimer(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // The ushort is scaled by state: times 2.5, truncated, in the lobby and times 30 in game.
        // Example: 3 gives 7 in the lobby and 90 in game.
        if (GameState.inLobby(Client.gameState)) {
            Client.REBOOT_TIMER = ((buffer.readUShort()) * 2.5f).toInt()
        } else {
            Client.REBOOT_TIMER = (buffer.readUShort()) * 30
        }

        Client.lastMiscUpdateTick = Client.serverTick
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeMidiSongLocation(context: BufferedConnectionContext): Boolean {
        UpdateZonePacket.MIDI_SONG_LOCATION.decode()
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeUpdateZonePartialFollows(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // Zone coordinates arrive as signed bytes in units of 8 tiles, and shl 3 converts them, so
        // 6 becomes 48.
        val zoneY = (buffer.readByteAdd()).toInt() shl 3
        val zonePlane = buffer.readUByteAdd()
        val zoneX = (buffer.readByteAdd()).toInt() shl 3
        // Only the zone is set. No sub-packets are read from this frame, unlike
        // decodeUpdateZonePartialEnclosed.
        UpdateZonePacket.setZone(zoneX, zoneY, zonePlane)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeUpdateZonePartialEnclosed(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        // The same zone header with different byte transforms, in the order y, plane, x.
        val zoneY = (buffer.readByteSubtract()).toInt() shl 3
        val zonePlane = buffer.readUByteAdd()
        val zoneX = (buffer.readByte()).toInt() shl 3
        UpdateZonePacket.setZone(zoneX, zoneY, zonePlane)
        // Decode the enclosed zone sub-packets until the payload is used up.
        while (buffer.currentPosition < context.currentPacketSize) {
            // Each sub-packet starts with a byte indexing UpdateZonePacket.entries. The entry's
            // decode must use exactly its own fields so the next index byte lines up. An index
            // past the entries throws, and decodePacketFromStream then reports the error and logs
            // out.
            val decodingPacket: UpdateZonePacket = UpdateZonePacket.entries[buffer.readUByte()]
                decodingPacket.decode()

        }
        context.currentPacket = null
        return true
    }

    // Private decoders that read individual server packets from the buffered
    // connection and apply their effects to the game state.
    @Throws(IOException::class)
    private fun decodeUpdateZoneFullFollows(context: BufferedConnectionContext): Boolean {
        // Header order x, y, plane; all three go to setZone before the clearing below.
        val packet: Packet.Bit = context.receivedBuffer
        val startXT = packet.readByteSubtract().toInt() shl 3
        val startZT = packet.readByte().toInt() shl 3
        val planeT = packet.readUByte()

        UpdateZonePacket.setZone(startXT, startZT, planeT)

        val mapRegion = Resource.mapRegion!!
        val baseCoordinates = mapRegion.baseCoordinates

        // Every ground pile inside the 8x8 zone on the zone plane is removed from GROUND_ITEMS
        // and, if it lies in the scene, from the scene itself.
        var groundItem = Client.GROUND_ITEMS.first() as GroundItemWrapper?
        while (groundItem != null) {
            // The wrapper's pointer puts the plane in bits 28..29, x in bits 0..13 and y in bits
            // 14..27. x and y are made local by subtracting the region base.
            val plane = (groundItem.pointer shr 28 and 0x3L).toInt()
            val xT = (groundItem.pointer and 0x3fffL).toInt() - baseCoordinates.x
            val zT = (groundItem.pointer shr 14 and 0x3fffL).toInt() - baseCoordinates.y

            // Zone test on local coordinates: x and y must lie in [zone start, zone start + 8).
            // Example: zone x 48 covers local x 48..55.
            if (plane == UpdateZonePacket.UPDATE_ZONE_PLANE
                    && xT >= UpdateZonePacket.UPDATE_ZONE_X && xT < UpdateZonePacket.UPDATE_ZONE_X + 8
                    && zT >= UpdateZonePacket.UPDATE_ZONE_Y && zT < UpdateZonePacket.UPDATE_ZONE_Y + 8) {
                // Plugins hear about the removal before the wrapper is unlinked.
                com.allabex.game.runetek5.plugin.PluginRuntime.groundPileDespawned(groundItem, xT, zT, plane)
                groundItem.unlink()

                // The scene removal is limited to coordinates inside the scene.
                if (xT >= 0 && zT >= 0 &&
                        xT < Resource.mapRegion!!.sceneSizeX &&
                        zT < Resource.mapRegion!!.sceneSizeY
                ) {
                    GroundItemUpdating.removeGroundItem(UpdateZonePacket.UPDATE_ZONE_PLANE, xT, zT)
                }
            }
            groundItem = Client.GROUND_ITEMS.next() as GroundItemWrapper?
        }

        // flag pending loc actions that lie inside the update zone
        var locAction = LocAction.pendingRemovals.first as LocAction?
        while (locAction != null) {
            // Pending removals inside the zone are only flagged, not dropped.
            if (locAction.x >= UpdateZonePacket.UPDATE_ZONE_X && locAction.x < UpdateZonePacket.UPDATE_ZONE_X + 8 && locAction.y >= UpdateZonePacket.UPDATE_ZONE_Y && locAction.y < UpdateZonePacket.UPDATE_ZONE_Y + 8 && locAction.plane == UpdateZonePacket.UPDATE_ZONE_PLANE) {
                locAction.inUpdateZone = true
            }
            locAction = LocAction.pendingRemovals.next() as LocAction?
        }

        locAction = LocAction.pendingCustomizations.first as LocAction?
        while (locAction != null) {
            // The same flagging for pending customisations.
            if (locAction.x >= UpdateZonePacket.UPDATE_ZONE_X && locAction.x < UpdateZonePacket.UPDATE_ZONE_X + 8 && locAction.y >= UpdateZonePacket.UPDATE_ZONE_Y && locAction.y < UpdateZonePacket.UPDATE_ZONE_Y + 8 && locAction.plane == UpdateZonePacket.UPDATE_ZONE_PLANE) {
                locAction.inUpdateZone = true
            }
            locAction = LocAction.pendingCustomizations.next() as LocAction?
        }

        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeSoundSynth(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        // 65535 becomes -1; loops, delay, size and rate follow in that order.
        var id = packet.readUShort()
        if (id == 65535) {
            id = -1
        }

        val loops = packet.readUByte()
        val delay = packet.readUShort()
        val size = packet.readUByte()
        val rate = packet.readUShort()
        AreaSoundPlayer.playSoundSynth(id, loops, delay, size, rate)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodePlayerJump(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        val playerId = packet.readUShort()
        // getOrNull returns null for an index outside the array as well as for an empty slot;
        // either way nothing happens.
        val player = PlayerUpdate.players.getOrNull(playerId)
        if (player != null) {
            Jump.start(player)
        }

        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodePlayerFreeAction(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        // The action is parsed first, and the frame is marked consumed before the listener runs.
        // Exceptions from the listener are printed and swallowed, so they never reach the logout
        // path in decodePacketFromStream.
        val action = FreeCombatNet.read(packet)
        context.currentPacket = null
        try {
            FreeCombatNet.received(action)
        } catch (ex: Exception) {
            System.err.println("Free combat relay failed: $ex")
        }
        return true
    }

    @Throws(IOException::class)
    private fun decodeNpcFreeAction(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        // Same pattern: parse, clear, then call the listener, with its failures printed and
        // swallowed.
        val action = EnemyNet.readAction(packet)
        context.currentPacket = null
        try {
            EnemyNet.action(action)
        } catch (ex: Exception) {
            System.err.println("Enemy action listener failed: $ex")
        }
        return true
    }

    @Throws(IOException::class)
    private fun decodeEnemyReaction(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        // The reaction is parsed relative to the local player's index.
        val reaction = EnemyNet.readReaction(packet, PlayerUpdate.myPlayerIndex)
        context.currentPacket = null
        try {
            EnemyNet.received(reaction)
        } catch (ex: Exception) {
            System.err.println("Enemy reaction listener failed: $ex")
        }
        return true
    }

    @Throws(IOException::class)
    private fun decodeCinematic(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        // Six fields: kind, source, channel, two signed shorts and flags.
        val kind = packet.readUByte()
        val source = packet.readUShort()
        val channel = packet.readUByte()
        val volume = packet.readShort()
        val spread = packet.readShort()
        val flags = packet.readUByte()
        context.currentPacket = null
        // Called after the frame is cleared and outside any try block, so an exception from
        // CinematicDirector reaches decodePacketFromStream's generic handler.
        CinematicDirector.onServer(kind, source, channel, volume, spread, flags)
        return true
    }

    @Throws(IOException::class)
    private fun decodeShowFaceHere(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        // Byte 1 enables and any other value disables.
        val showHere = packet.readUByte() == 1
        Client.requestVarVerifyid()
        SHOW_FACE_HERE = showHere
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeUpdateUid192(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        // The first 28 bytes are skipped so checkCrc can verify them. Only when the check passes
        // is the data stored, from the offset 28 bytes before the position left by the check.
        packet.currentPosition += 28
        if (packet.checkCrc()) {
            GameShell.updateRandomDatUID192(packet, packet.currentPosition - 28)
        }
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeHintArrow(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        // The top 3 bits pick one of 8 hint-arrow slots and the low 5 bits are the target type,
        // where 0 clears the slot.
        val flags = packet.readUByte()
        val iconIndex = flags shr 5
        val targetType = flags and 31
        if (targetType == 0) {
            PlayerUpdate.HINT_ARROWS[iconIndex] = null
        } else {
            val arrow = HintArrow()
            arrow.targetType = targetType
            arrow.arrowSprite = packet.readUByte()
            // An arrow sprite outside hintHeadiconSprites discards the arrow without reading the
            // remaining fields.
            if (arrow.arrowSprite >= 0 && arrow.arrowSprite < StaticMedia.hintHeadiconSprites!!.size) {
                // Types 1 and 10 target an entity: an index, a second ushort and 4 skipped bytes.
                // Types 2..6 target a tile. Other types read no position at all and go straight to
                // the model id.
                if (arrow.targetType != 1 && arrow.targetType != 10) {
                    if (arrow.targetType <= 6) {
                        // Types 2..6 choose the offset inside the tile in fine units: the centre
                        // for 2, x 0 or 512 for 3 and 4, y 0 or 512 for 5 and 6.
                        if (arrow.targetType == 2) {
                            arrow.x = 256
                            arrow.y = 256
                        }
                        if (arrow.targetType == 3) {
                            arrow.x = 0
                            arrow.y = 256
                        }
                        if (arrow.targetType == 4) {
                            arrow.x = 512
                            arrow.y = 256
                        }
                        if (arrow.targetType == 5) {
                            arrow.x = 256
                            arrow.y = 0
                        }
                        if (arrow.targetType == 6) {
                            arrow.x = 256
                            arrow.y = 512
                        }
                        arrow.targetType = 2 // from here on the arrow targets a tile position

                        arrow.plane = packet.readUByte()
                        val grid = Resource.mapRegion!!.baseCoordinates
                        // The subtraction binds tighter than shl, so this adds (absolute - base) *
                        // 512 to the in-tile offset. Example: type 3 at absolute x 3205 with base
                        // 3200 gives 0 + 5*512 = 2560.
                        arrow.x += packet.readUShort() - grid.x shl 9
                        arrow.y += packet.readUShort() - grid.y shl 9
                        // A height byte times 4, then a ushort distance.
                        arrow.height = packet.readUByte() shl 2
                        arrow.distance = packet.readUShort()
                    }
                } else {
                    arrow.targetIndex = packet.readUShort()
                    arrow.denominator = packet.readUShort()
                    packet.currentPosition += 4
                }
                // Every kept arrow ends with a model id int and replaces whatever was in the slot.
                arrow.modelId = packet.readInt()
                PlayerUpdate.HINT_ARROWS[iconIndex] = arrow
            }
        }

        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeProjanimSpecific(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        // The end height byte is multiplied by 4 here and by 4 again below, so each unit counts as
        // 16 in total.
        val endHeight = packet.readUByteAdd() * 4
        val source = packet.readShortAddLittle()
        val endTime = packet.readUShortLittle()
        val lockOn = packet.readShort()
        val flags = packet.readUByteAdd()
        val y = packet.readUShortAdd()
        val slope = packet.readUShort()
        val startTime = packet.readUShortAddLittle()
        val spotAnimId = packet.readUShortAddLittle()
        // 255 means -1.
        val angle = packet.readUByteAdd().let { if (it == 255) -1 else it }
        val xDist = packet.readByteInverse()
        val yDist = packet.readByteInverse()
        val x = packet.readUShortAdd()
        val startHeight = packet.readUByteInverse()

        // Flag bits: bit 0 asks for floor height, bit 1 says bits 2..7 carry a base offset index.
        // Without bit 1 the index is -1.
        val useFloorHeight = (flags and 0x1) != 0
        val hasBaseOffset = (flags and 0x2) != 0
        val baseOffset = if (hasBaseOffset) flags shr 2 else -1
        // With a base offset index, the start height byte is read as signed and not scaled, so 250
        // becomes -6; otherwise it is multiplied by 4. Both then get shl 2, so a plain 10 ends up
        // as 160.
        val adjustedStartHeight = if (hasBaseOffset) startHeight.toByte().toInt() else startHeight * 4

        val base = Resource.mapRegion!!.baseCoordinates
        // Positions are in half-tile units, so the base is doubled before subtracting. The end
        // point is the start plus the signed deltas.
        val localX = x - base.x * 2
        val localY = y - base.y * 2
        val xOff = xDist + localX
        val yOff = yDist + localY

        // The projectile is created only when start and end both fall within twice the scene size
        // and the spot-anim id is not 65535; otherwise the frame is consumed with no effect.
        if (localX >= 0 && localY >= 0 && localX < Resource.mapRegion!!.sceneSizeX * 2 &&
            localY < Resource.mapRegion!!.sceneSizeX * 2 &&
            xOff >= 0 && yOff >= 0 &&
            xOff < Resource.mapRegion!!.sceneSizeY * 2 &&
            yOff < Resource.mapRegion!!.sceneSizeY * 2 && spotAnimId != 65535) {
            // Half-tile units times 256 give fine units, 512 per tile.
            val fineLocalX = localX * 256
            val fineLocalY = localY * 256
            val fineXOff = xOff * 256
            val fineYOff = yOff * 256
            val scaledStartHeight = adjustedStartHeight shl 2
            val scaledEndHeight = endHeight shl 2
            val scaledSlope = slope shl 2

            ProjectileSpawnRequest.create(
                spotAnimId, source, lockOn, baseOffset, scaledStartHeight,
                scaledEndHeight, fineLocalX, fineLocalY, fineXOff, fineYOff, startTime, endTime, angle, scaledSlope,
                useFloorHeight
            )
            // Plugins get start and end times made absolute by adding Client.cycles, together with
            // the current zone plane.
            com.allabex.game.runetek5.plugin.PluginRuntime.projectileSpawned(
                spotAnimId, UpdateZonePacket.UPDATE_ZONE_PLANE, fineLocalX, fineLocalY, fineXOff, fineYOff,
                startTime + Client.cycles, endTime + Client.cycles, source, lockOn
            )
        }

        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeWorldList(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        // A flag byte, then size-1 bytes copied whole into WorldList.decode.
        val confirm = packet.readUByte() == 1

        val payload = ByteArray(context.currentPacketSize - 1).also {
            packet.readBytes(it, 0, context.currentPacketSize - 1)
        }

        WorldList.decode(confirm, payload)

        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeVarbitLarge(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        // The value comes before the id; the var provider takes the id first.
        val value = packet.readUIntInverseMiddle()
        val varbitId = packet.readUShortAdd()
        VarProviders.PLAYER_VAR_PROVIDER.setVarBitValueFromServer(varbitId, value)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeStopVorbisStream(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        val id = packet.readUShortAddLittle()
        Client.requestVarVerifyid()
        StaticMethods.stopVorbisStream(id)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeClansettingsFull(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        Client.lastClanSettingsUpdateTick = Client.serverTick
        // 1 selects the clan's own settings and anything else the guest settings. A payload of
        // just this byte clears the slot; anything longer is parsed by ClanSettings.
        val isClanMember = packet.readUByte() == 1

        if (context.currentPacketSize == 1) {
            if (isClanMember) {
                Client.CLAN_SETTINGS = null
            } else {
                Client.GUEST_CLAN_SETTINGS = null
            }
        } else if (isClanMember) {
            Client.CLAN_SETTINGS = ClanSettings(packet)
        } else {
            Client.GUEST_CLAN_SETTINGS = ClanSettings(packet)
        }

        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeSetVorbisSound(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        val vorbisId = packet.readUShort()
        Client.requestVarVerifyid()
        StaticMethods.setVorbisSound(vorbisId)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeUpdateInvPartial(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        // Container id and flags byte. Bit 0 selects the negative-key store, and the whole byte
        // goes to invSlotFromHeader and to the tooltip reader.
        val invid = packet.readUShort()
        val flags = packet.readUByte()
        val isNegativeKey = (flags and 0x1) == 1

        var slot = 0
        var amount = 0

        // Slot records repeat until the payload is used up.
        while (packet.currentPosition < context.currentPacketSize) {
            // Read the slot header and derive the slot index from it.
            val n = packet.readUSmart()
            // The slot comes from the smart header through invSlotFromHeader, which also receives
            // the flags.
            slot = invSlotFromHeader(n, flags)

            // Read the item type.
            val rawItem = packet.readUShort()

            // Item ids are sent offset by one.
            val item = rawItem - 1
            amount = 0
            // Only non-empty slots carry an amount: one byte, with 255 meaning a full int follows.
            // Example: 255 followed by 5000 gives 5000.
            if (rawItem != 0) {
                amount = packet.readUByte()
                if (amount == 255) {
                    amount = packet.readInt()
                }
            }
            // Update the item container.
            ItemContainer.setItemInContainer(invid, slot, item, amount, isNegativeKey)
            // Tooltip data for the slot follows each record and uses the same header and flags.
            packet.readInvSlotTooltip(invid, slot, n, flags, isNegativeKey)
        }

        // One ring entry and one plugin notification per frame, however many slots changed.
        Client.RECENTLY_USED_ITEM_CONTAINERS[Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS++ and 31] = invid
        com.allabex.game.runetek5.plugin.PluginRuntime.containerChanged(invid)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodePing(context: BufferedConnectionContext): Boolean {
        // Nothing is read; the only effect is the false result.
        context.currentPacket = null
        return false
    }

    @Throws(IOException::class)
    private fun decodeVarpSmall(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        // Signed byte value, then the var id, so -1 stays -1.
        val value = packet.readByte()
        val type = packet.readUShortAddLittle()
        VarProviders.PLAYER_VAR_PROVIDER.setVarValueFromServer(type, value.toInt())
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodePlaySongAtPosition(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        // Near and far distances, volume, archive id and a packed absolute position: x in bits
        // 14..27 and z in bits 0..13. x and z are passed without subtracting the region base.
        val near = packet.readUByteSubtract()
        val volume = packet.readUByte()
        val far = packet.readUByteInverse()
        val musicArchive = packet.readInt()
        val packedPos = packet.readUIntMiddle()
        val planeT = packedPos shr 28
        val x = packedPos shr 14 and 0x3fff
        val z = packedPos and 0x3fff
        SongPlayer.playSongAtPosition(x, z, near, far, musicArchive, volume)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeTriggerOndialogabort(context: BufferedConnectionContext): Boolean {
        // No payload. open_sub runs on the top window with argument 0, only when a top window is
        // set.
        if (Client.BASE_WINDOW_ID != -1) {
            Interface.open_sub(Client.BASE_WINDOW_ID, 0)
        }
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeUpdateFriendchatChannelSingleuser(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        // Display name, then an optional username (flag 1), the world and a signed rank.
        val displayName = stream.readString()
        val username = if (stream.readUByte() == 1) stream.readString() else displayName
        val worldId = stream.readUShort()
        val rank = stream.readByte()
        // a rank of -128 marks the player as leaving the channel
        if (rank.toInt() == -128) {
            // Removal from an empty list is a no-op.
            if (FriendsChat.FC_PLAYER_COUNT == 0) {
                context.currentPacket = null
                return true
            }

            var index = 0
            // The entry is matched by username and world together.
            while (index < FriendsChat.FC_PLAYER_COUNT) {
                if (FriendsChat.FC_PLAYERS!![index]!!.username == username && worldId == FriendsChat.FC_PLAYERS!![index]!!.worldId) {
                    break
                }
                index++
            }

            if (index < FriendsChat.FC_PLAYER_COUNT) {
                // Later entries shift left by one and the last used slot is nulled. Example:
                // removing b from a, b, c leaves a, c with count 2.
                while (index < FriendsChat.FC_PLAYER_COUNT - 1) {
                    FriendsChat.FC_PLAYERS!![index] = FriendsChat.FC_PLAYERS!![index + 1]
                    index++
                }
                FriendsChat.FC_PLAYERS!![--FriendsChat.FC_PLAYER_COUNT] = null
            }
        } else {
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
            // Scan from the end for the insertion point in textName order. An equal textName
            // updates world, rank and world name in place and ends the handler.
            var index = FriendsChat.FC_PLAYER_COUNT - 1
            run {
                while (index >= 0) {
                    cmp = FriendsChat.FC_PLAYERS!![index]!!.textName!!.compareTo(player.textName!!)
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

            // A full array drops the new player.
            if (FriendsChat.FC_PLAYER_COUNT >= FriendsChat.FC_PLAYERS!!.size) {
                context.currentPacket = null
                return true
            }

            // Moves the entries after index one place to the right to open slot index + 1.
            // Example: inserting bo into al, cy stops at index 0 and moves cy from 1 to 2.
            val copySize = FriendsChat.FC_PLAYER_COUNT - 1 - index
            if (copySize >= 0) {
                System.arraycopy(FriendsChat.FC_PLAYERS, index + 1, FriendsChat.FC_PLAYERS, index + 1 + 1, copySize)
            }

            if (FriendsChat.FC_PLAYER_COUNT == 0) {
                FriendsChat.FC_PLAYERS = arrayOfNulls(100)
            }
            // The new player goes right after the last entry with a smaller textName.
            FriendsChat.FC_PLAYERS!![index + 1] = player
            ++FriendsChat.FC_PLAYER_COUNT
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
        // The raw hide byte is passed on together with the component hash.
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
        // The delta is always parsed, using up its bytes, but it is applied only if the chosen
        // channel exists.
        val isMine = stream.readUByte() == 1
        val delta = ClanChannelDelta(stream)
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
        // The login's region (the local player is not listed yet) starts with the local player's
        // position block; in game the map build step builds the region and swaps it in.
        val start = context.receivedBuffer.currentPosition
        // decodeOwnPlayer moves the position past the own-player block, and start records where
        // the payload began so that block's length can be subtracted.
        if (PlayerUpdate.players[PlayerUpdate.myPlayerIndex] == null) PlayerUpdate.decodeOwnPlayer(context.receivedBuffer)
        buildRegionInGame()
        // The rest is copied into its own Bit packet so the region loader works on a separate
        // buffer.
        val size = context.currentPacketSize - (context.receivedBuffer.currentPosition - start)
        // The size leaves out the own-player block. Example: a 120-byte payload whose block took
        // 30 bytes copies 90 bytes starting at position 30.
        val buffer = Packet.Bit(size)
        System.arraycopy(
            context.receivedBuffer.buffer,
            context.receivedBuffer.currentPosition,
            buffer.buffer,
            0,
            size
        )
        Client.resetCutscenes()
        // STANDARD loading, as opposed to INSTANCE in decodeDynamicMapRegion; false is returned
        // afterwards.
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
        // The int read second is passed first.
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
        // The int named index is the value and the ushort named value is the var id. They are
        // passed id first, as in decodeVarpSmall.
        val index = stream.readUIntInverseMiddle()
        val value = stream.readUShortAddLittle()
        VarProviders.PLAYER_VAR_PROVIDER.setVarValueFromServer(value, index)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeIfClosesub(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        // Int hash of the parent component; OPEN_INTERFACES is keyed by it.
        val interfaceId = stream.readInt()
        Client.requestVarVerifyid()
        val child = Client.OPEN_INTERFACES!![interfaceId] as SubInterface?
        if (child != null) {
            Interface.closeChildInterface(child, true, false)
        }
        // Any active dialogue-continue component is redrawn and cleared, whether or not a sub was
        // closed.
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
        // XP, skill index and visible level, in that order.
        val skillExperience = stream.readInt()
        val skill = stream.readUByte()
        val level = stream.readUByte()
        // Compared before storing. An increase becomes an XPDrop carrying the gained amount, so
        // 1200 to 1350 gives 150. A drop or an equal value produces no event.
        if (skillExperience > Client.SKILL_XP[skill]) {
            val event = XPDrop(Skill.entries[skill], skillExperience - Client.SKILL_XP[skill])
            ScriptExecutor.pushEvent(event)
            if (Bot.ENABLED) {
                UI.updateXpTable(event.skill, event.gainedXp)
            }
        }
        val oldXp = Client.SKILL_XP[skill]
        Client.SKILL_XP[skill] = skillExperience
        Client.SKILL_LEVEL_VISIBLE[skill] = level
        // Actual level from XP. It starts at 1, and every threshold index t with xp at or above
        // SKILL_XP_FOR_LEVEL[t] raises it to t + 2, for t below the skill's max level minus one.
        // XP that reaches index 0 but not index 1 gives level 2.
        Client.SKILL_LEVEL_ACTUAL[skill] = 1
        for (temp in 0 until SkillConstants.SKILL_MAX_LEVEL[skill] - 1) {
            if (skillExperience >= SkillConstants.SKILL_XP_FOR_LEVEL[temp]) {
                Client.SKILL_LEVEL_ACTUAL[skill] = temp + 2
            }
        }
        // Posted once the stat is stored, so listeners reading the client see the new XP.
        com.allabex.game.runetek5.plugin.PluginRuntime.statChanged(skill, oldXp, skillExperience, level)
        // A 32-entry ring of recently updated skill ids.
        Client.recentSkillUpdates[Client.skillUpdateCycle++ and 0x1f] = skill
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeSetSongVolume(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        // Signed volume byte, then a byte id.
        val volume = stream.readByte()
        val track = stream.readUByteInverse()
        Client.requestVarVerifyid()
        StaticMethods.setSongVolume(volume.toInt(), track)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeVarclanEnable(context: BufferedConnectionContext): Boolean {
        // Replaces the array, dropping any values already stored.
        ClanVarTypeList.CLAN_VARS = arrayOfNulls<Any>(TypeLists.CLAN_VAR!!.size)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeIfSetrecol(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        // Component, source colour and target colour, then a byte that is passed second to
        // priorityIfrecol.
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
        // 1 enables; the component hash follows.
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
        // An unknown reply maps to RECEIVED_RESPONSE.
        val response = Identifiable.identify(CheckEmailRequest.getValues(), reply) as CheckEmailRequest? ?: CheckEmailRequest.RECEIVED_RESPONSE
        AccountCreationStage.checkemailRequeststatus = response
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeUpdateDob(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        // A signed 24-bit value, then a flag that sets USERDETAIL_QUICKCHAT, which the chat
        // handlers read in their quickchat restriction.
        LoginManager.PLAYER_DOB = stream.readMedium()
        Client.USERDETAIL_QUICKCHAT = (stream.readUByte() == 1)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeIfOpensubActivePlayer(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        // The player sub-interface is attached to the component read as fromBaseInterfaceId. Four
        // other ints form its key array in the order top child, subType, fromSub, sub.
        val sub = stream.readUIntLittle()
        val linkedTypeModifier = stream.readUByte()
        val topChildInterfaceId = stream.readUIntMiddle()
        val subInterfaceId = stream.readUShort()
        val subType = stream.readInt()
        val fromBaseInterfaceId = stream.readUIntMiddle()
        val fromSubInterfaceId = stream.readUIntMiddle()
        val playerIndex = stream.readUShortLittle()

        Client.requestVarVerifyid()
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
        // Always parsed, but queued on the own or guest settings only if they exist.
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
        // y then x; a y of 255 clears both to -1. An x of 255 with any other y is passed on as
        // 255.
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
        // The ushort and the int are passed in reverse order.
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
        // The parent is the last int, before the final byte. The other four ints form the key
        // array ordered sub, linkedTypeModifier, fromSub, subType. The final byte goes to
        // SubInterface together with the sub id.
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
        // The raw reply is handed to onAccountCreationResponse before it is mapped; an unknown
        // reply maps to UNKNOWN_ERROR.
        val reply = stream.readUByte()
        NewSchool99.onAccountCreationResponse(reply)

        val accountresponse = Identifiable.identify(arrayOf<Identifiable>(*CreateAccountRequest.getAll()), reply) as CreateAccountRequest? ?: CreateAccountRequest.UNKNOWN_ERROR
        AccountCreationStage.currentRequest = accountresponse
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodePlayerOption(context: BufferedConnectionContext): Boolean {
        val stream = context.receivedBuffer
        // Option text, slot, cursor and a priority byte. Slots 1..8 are stored at index slot - 1;
        // any other slot is read and discarded.
        var option: String? = stream.readString()
        val slot = stream.readUByteAdd()
        var cursor = stream.readUShortAddLittle()
        if (cursor == 0xFFFF) {
            cursor = -1
        }

        val onTop = stream.readUByteInverse()

        if (slot in 1..8) {
            // The literal text null, in any letter case, clears the option.
            if (option.equals("null", ignoreCase = true)) {
                option = null
            }
            Client.PLAYER_OPTIONS[slot - 1] = option
            Client.PLAYER_OPTION_CURSORS[slot - 1] = cursor
            // A zero byte marks the option as reduced priority.
            Client.PLAYER_OPTION_REDUCED_PRIORITY[slot - 1] = onTop == 0
        }

        context.currentPacket = null
        return true
    }

    // Handlers that read individual incoming server packets from the connection buffer
    // and apply them to the interface, chat, friends, camera and variable state.
    /**
     * Serverprot: [ServerProt.IF_SETITEM].
     *
     * Sets an item with an amount onto an interface component.
     */
    @Suppress("unused")
    private fun decodeIfSetitem(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer

        // 65535 becomes -1.
        val item = buffer.readUShort().let { v -> if (v == 65535) -1 else v }
        val component = buffer.readInt()
        val amount = buffer.readUIntInverseMiddle()

        Client.requestVarVerifyid()

        // Set the item on the interface.
        PulseEventQueue.priorityIfitemUpdate(component, item, amount)

        // Set the initial item look, and view settings.
        val objType = TypeLists.OBJ!!.list(item)
        // Both view updates are queued after the item update and use the rotation, zoom and offset
        // values of the item's type.
        PulseEventQueue.priorityIfangleUpdate(component, objType.modelRotationX, objType.modelRotationY, objType.modelZoom)
        PulseEventQueue.priorityIfoffsetUpdate(component, objType.modelOffsetX, objType.modelOffsetY, objType.modelRotationZ)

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

        // Two ushorts are packed into one value, high<<16 | low, so 3 and 7 give 196615. The
        // ushort named unknown is passed as the last value.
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
        // 65535 becomes -1 before the id reaches PacketEncoder.preloadSong.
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

        // Little-endian int balance.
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

        // The rest of the payload is passed on whole.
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
        // A flag of 1 makes the second string the sender name used for the ignore check; otherwise
        // both names are the same.
        val senderName = if (friendsChatRights) {
            buffer.readString()
        } else {
            modifiedSenderName
        }
        // Evaluated left to right: the 16-bit high part is read first, then the 24-bit low part,
        // giving high<<32 + low.
        val hash: Long = (buffer.readUShort().toLong() shl 32) + buffer.readUMedium()
        val rights = buffer.readUByte()

        // Check that we aren't getting spammed.
        var unique = true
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
                unique = false // We have added this player to our ignore list.
            }
        }

        if (unique) {
            // Push back the previous messages as a ring buffer.
            Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = hash
            Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100

            // Decode the message.
            val message = TextUtils.atLtGtTags(HuffmanList.decode(buffer))

            // Write the message to the chatbox.
            when (rights) {
                // Rights 1 and 2 use PRIVATE_STAFF with crown 0 or crown 1; every other value is a
                // PRIVATE_MESSAGE without a crown.
                1 -> {
                    // Staff mod.
                    ChatBox.writeMessage(
                        type = ChatMessageType.PRIVATE_STAFF,
                        tab = 0,
                        prefix = TextUtils.getCrown(0) + modifiedSenderName,
                        senderModifiedName = TextUtils.getCrown(0) + senderName,
                        senderName = modifiedSenderName,
                        message = message,
                        clan = null,
                        quickChatId = -1,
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
                        clan = null,
                        quickChatId = -1,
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
                        clan = null,
                        quickChatId = -1,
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
        PulseEventQueue.priorityClientvarcUpdate(varc, value.toInt())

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

        // The font id comes first, then the component hash; the call takes the component first.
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

        // Interface id, then the first child and an exclusive end child.
        val component = buffer.readUShort()
        val firstChild = buffer.readUShort()
        val lastChild = buffer.readUShort()

        Client.requestVarVerifyid()

        // One trigger value is read for each child in the range.
        var trigger = 0
        if (Interface.INTERFACES!![component] != null) {
            // One 3-byte trigger is read per child in [first, last), even for children that do not
            // exist, which keeps the stream aligned; a missing interface skips all reads. Example:
            // children 2 to 5 read three values, for children 2, 3 and 4.
            for (child in firstChild until lastChild) {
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

        // y then x, a speed byte, a ushort z scaled by 4, then a second speed.
        val y = buffer.readUByte()
        val x = buffer.readUByte()
        val speed = buffer.readUByteSubtract()
        val z = buffer.readUShortLittle() shl 2
        val variableSpeed = buffer.readUByteAdd()

        Client.requestVarVerifyid()

        Camera.moveCamera(
            localX = x,
            localY = y,
            moveZ = z,
            constantSpeed = speed,
            variableSpeed = variableSpeed,
            calculatePosition = true,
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

        // The flag chooses the own or the listened channel and the CLAN_CHAT or GUEST_CLAN_CHAT
        // type. Without that channel the message is dropped.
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

            // Rights 2 and 3 show crown 1 and rights 1 shows crown 0.
            when (rights) {
                2, 3 -> {
                    // Admin.
                    ChatBox.writeMessage(
                        type = type,
                        tab = 0,
                        prefix = TextUtils.getCrown(1) + senderName,
                        senderModifiedName = TextUtils.getCrown(1) + senderName,
                        senderName = senderName,
                        message = message,
                        clan = channel!!.clanName,
                        quickChatId = -1,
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
                        clan = channel!!.clanName,
                        quickChatId = -1,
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
                        clan = channel!!.clanName,
                        quickChatId = -1,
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

        // The whole payload is read into a byte array and converted with Utils.readString.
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

        // 1 enables reduced attack priority and any other value disables it.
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

        // Friend records repeat until the payload is used up. Each one updates, renames or appends
        // a friend.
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

            // World name, platform and world flags are sent only for a non-zero world. Otherwise
            // the defaults "", -1 and 0 are kept.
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

                    // A rename sets the new display name and the previous name and ends the
                    // search; other fields of the entry are left unchanged.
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

                // A world change queues a login-state update unless it cancels a pending opposite
                // one.
                if (world != friend.worldId) {
                    // check if we need to add a update login/logout overlay.
                    var statusUpdate = true
                    var updateNode = Client.PLAYER_LOGINSTATE_UPDATES.first as LoginStateUpdate?
                    while (updateNode != null) {
                        if (updateNode.username == displayName) {
                            // A pending update for the same name with actionType 0 while the new
                            // world is non-zero, or with a non-zero actionType while the new world
                            // is 0, is unlinked, and no new update is queued.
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

                // FRIEND_COUNT stops at 200; further new names are dropped.
                FriendList.FRIEND_COUNT++
            }
        }

        // mark the friends list has loaded the friends list (ie. we got this packet containing the list).
        FriendList.LOADED = 2

        // mark that a update has occurred to ignore/friend list.
        Client.lastFriendIgnoreUpdateTick = Client.serverTick

        // Sort order: friends in the local player's world first, then friends with a non-zero
        // world before offline ones, then referrers before non-referrers, applied pairwise.
        // Example: offline A followed by online B swap on the first pass.
        var sorted = false
        // bubble sort the friends list.
        var passEnd = FriendList.FRIEND_COUNT - 1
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
            if (sorted) break
            passEnd--
        }

        context.currentPacket = null

        return true
    }

    // Handlers that read individual server packets from the receive buffer and act on them.
    private fun decodeIdentifyHostName(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        // The int address goes to a HostNameIdentifier run on a new thread named hostname-lookup,
        // so decoding goes on while the lookup runs.
        val ip: Int = buffer.readInt()
        HOSTNAME_IDENTIFIER = HostNameIdentifier(ip)
        val hostnameLookup = Thread(HOSTNAME_IDENTIFIER, "hostname-lookup")
        // Priority 5 is Thread.NORM_PRIORITY.
        hostnameLookup.priority = 5
        hostnameLookup.start()
        connection.currentPacket = null
        return true
    }

    private fun decodeIfMovesub(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        // The from-parent component hash, then the to-parent component hash.
        val fromParentUid: Int = buffer.readUIntInverseMiddle()
        val toParentUid: Int = buffer.readInt()
        Client.requestVarVerifyid()
        val toSub: SubInterface? =
            Client.OPEN_INTERFACES!!.get(toParentUid) as SubInterface?
        val fromSub: SubInterface? =
            Client.OPEN_INTERFACES!!.get(fromParentUid) as SubInterface?
        if (fromSub != null) {
            // The sub under fromParentUid is closed. The second argument is false only when the
            // sub under toParentUid has the same sub-interface id.
            Interface.closeChildInterface(
                fromSub,
                toSub == null || toSub.subInterfaceId != fromSub.subInterfaceId,
                false,
            )
        }
        if (toSub != null) {
            // The sub under toParentUid is unlinked and stored again under fromParentUid.
            toSub.unlink()
            Client.OPEN_INTERFACES!!.put(toSub, fromParentUid)
        }
        var parent2Def: Component? = Component.fromHash(toParentUid)
        if (parent2Def != null) {
            Component.redrawComponent(parent2Def)
        }
        parent2Def = Component.fromHash(fromParentUid)
        if (parent2Def != null) {
            Component.redrawComponent(parent2Def)
            // idHash ushr 16 is the interface part of the component hash, so 0x00BB0005 gives 187.
            val i: Interface = Interface.INTERFACES!![parent2Def.idHash ushr 16]!!
            Component.updateEntityLayout(i, parent2Def, true)
        }
        // open_sub runs on the top window with argument 1 when a top window exists.
        if (Client.BASE_WINDOW_ID != -1) {
            Interface.open_sub(Client.BASE_WINDOW_ID, 1)
        }
        connection.currentPacket = null
        return true
    }

    private fun decodeOutdatedInterfacePulseEvent(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        // The two ushorts combine into one value, key + componentId<<16, so 5 and 187 give
        // 12255237.
        val key: Int = buffer.readUShortAdd()
        val flags: Int = buffer.readUIntInverseMiddle()
        val componentId: Int = buffer.readUShortLittle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityT13Update(flags, key + (componentId shl 16))
        connection.currentPacket = null
        return true
    }

    private fun decodeOpenSocialNetworkUrl(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        if (WindowMode.fullScreenSupported && null != WindowMode.fullScreenFrame) {
            WindowMode.requestWindowMode(
                PreferenceManager.preferences!!.fixedScreen!!.value,
                -1,
                -1,
                false,
            )
        }
        // The whole payload is the URL.
        val urlBytes = ByteArray(connection.currentPacketSize)
        buffer.readBytes(urlBytes, 0, connection.currentPacketSize)
        val url: String = Utils.readString(urlBytes, 0, connection.currentPacketSize)
        val openMethod = "opensn"
        // Inside an applet, openBrowser(url, 1, "opensn") is tried first. Outside an applet, or
        // when that call fails, the other openBrowser overload runs.
        if (!Client.isApplet || !Browser.openBrowser(url, 1, openMethod)) {
            Browser.openBrowser(url, true, openMethod, Client.useBrowserAppletMode)
        }
        connection.currentPacket = null
        return true
    }

    private fun decodeRunCs2Script(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        // A type string with one argument per character, then the script id.
        val paramTypes: String = buffer.readString()
        val scriptArgs = arrayOfNulls<Any>(
            paramTypes.length + 1,
        )
        // Arguments are read last to first: the character at i fills slot i + 1, with 's' reading
        // a string and any other character an int. Example: "is" reads a string for slot 2, then
        // an int for slot 1, then the script id into slot 0.
        for (paramIndex in paramTypes.length - 1 downTo 0) {
            if (paramTypes.get(paramIndex) == 's') {
                scriptArgs[paramIndex + 1] = buffer.readString()
            } else {
                scriptArgs[paramIndex + 1] = buffer.readInt()
            }
        }
        scriptArgs[0] = buffer.readInt()
        Client.requestVarVerifyid()
        val hookRequest = HookRequest()
        hookRequest.params = scriptArgs
        CS2Executor.executeHookInner(hookRequest)
        connection.currentPacket = null
        return true
    }

    private fun decodeAddIgnore(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        // Bit 0 renames an existing entry; bit 1 makes a new entry temporary.
        val flags: Int = buffer.readUByte()
        val editDisplayName: Boolean = (flags and 0x1) == 1
        val username: String = buffer.readString()
        val displayName: String = buffer.readString()
        if (editDisplayName) {
            // A rename finds the entry whose unfilteredUsername equals the second string, then
            // sets unfilteredUsername to the first string and displayName to the second.
            for (i in 0 until IgnoreList.IGNORE_COUNT) {
                val ignore1: Ignore? = IgnoreList.IGNORED[i]
                if (displayName == ignore1!!.unfilteredUsername) {
                    ignore1.unfilteredUsername = username
                    ignore1.displayName = displayName
                    break
                }
            }
        } else if (IgnoreList.IGNORE_COUNT in 0 until IgnoreList.IGNORED.size) {
            val ignore = Ignore()
            IgnoreList.IGNORED[IgnoreList.IGNORE_COUNT++] = ignore
            ignore.unfilteredUsername = username
            ignore.displayName = displayName
            ignore.temporary = (flags and 0x2) == 2
        }
        Client.lastFriendIgnoreUpdateTick = Client.serverTick
        connection.currentPacket = null
        return true
    }

    private fun decodeMessageFriendsChat(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        val hasDisplayName: Boolean = buffer.readUByte() == 1
        val username: String = buffer.readString()
        var displayName = username
        if (hasDisplayName) {
            displayName = buffer.readString()
        }
        val fcOwnerEncoded: Long = buffer.readLong()
        val hashHigh: Long = buffer.readUShort().toLong()
        val hashLow: Long = buffer.readUMedium().toLong()
        val rights: Int = buffer.readUByte()
        val messageHash = (hashHigh shl 32) + hashLow
        var ignore = false
        for (i in 0..99) {
            if (messageHash == Client.CHAT_MESSAGE_UNIQUE_HASHES[i]) {
                ignore = true
                break
            }
        }
        // Rights 0 and 1 are subject to the quickchat restriction and the ignore list.
        if (rights <= 1) {
            if ((Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS) || Client.IS_QUICKCHAT_ONLY) {
                ignore = true
            } else if (IgnoreList.contains(displayName)) {
                ignore = true
            }
        }
        if (!ignore) {
            Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageHash
            Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
            val decodedMessage: String = TextUtils.atLtGtTags(
                HuffmanList.decode(
                    buffer,
                ),
            )
            // Rights 2 and 3 show crown 1 and rights 1 shows crown 0. The owner name decoded from
            // the long labels each line.
            if (rights == 2 || rights == 3) {
                ChatBox.writeMessage(
                    ChatMessageType.FC_CHAT,
                    0,
                    TextUtils.getCrown(1) + username,
                    TextUtils.getCrown(1) + displayName,
                    username,
                    decodedMessage,
                    TextUtils.decodeUidName(fcOwnerEncoded),
                    -1,
                )
            } else if (rights == 1) {
                ChatBox.writeMessage(
                    ChatMessageType.FC_CHAT,
                    0,
                    TextUtils.getCrown(0) + username,
                    TextUtils.getCrown(0) + displayName,
                    username,
                    decodedMessage,
                    TextUtils.decodeUidName(fcOwnerEncoded),
                    -1,
                )
            } else {
                ChatBox.writeMessage(
                    ChatMessageType.FC_CHAT,
                    0,
                    username,
                    displayName,
                    username,
                    decodedMessage,
                    TextUtils.decodeUidName(fcOwnerEncoded),
                    -1,
                )
            }
        }
        connection.currentPacket = null
        return true
    }

    private fun decodeIfOpensubActiveNpc(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        // The four key ints are assembled as xtea1, flags, xtea3, xtea4 for openSub.
        val npcIndex: Int = buffer.readUShortAdd()
        val flags: Int = buffer.readUIntLittle()
        val overlay: Int = buffer.readUByteInverse()
        val interfaceId: Int = buffer.readInt()
        val xtea4: Int = buffer.readUIntLittle()
        val subInterfaceId: Int = buffer.readUShortAddLittle()
        val xtea3: Int = buffer.readInt()
        val xtea1: Int = buffer.readInt()
        Client.requestVarVerifyid()
        val si: SubInterface =
            IFSubActiveNpc(subInterfaceId, overlay, npcIndex)
        val xteas = IntArray(4)
        xteas[0] = xtea1
        xteas[1] = flags
        xteas[2] = xtea3
        xteas[3] = xtea4
        Interface.openSub(interfaceId, si, xteas, false)
        connection.currentPacket = null
        return true
    }

    private fun decodeIfOpensubActiveObject(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        val interfaceId: Int = buffer.readUIntInverseMiddle()
        val xtea3: Int = buffer.readUIntInverseMiddle()
        val overlay: Int = buffer.readUByteAdd()
        val xtea2: Int = buffer.readInt()
        val xtea1: Int = buffer.readUIntMiddle()
        val subInterfaceId: Int = buffer.readUShortAdd()
        // The low two bits are a rotation and the rest a type. The type goes into
        // IFSubObjectPosition together with the position and the object id.
        val bitpacked: Int = buffer.readUByteSubtract()
        val type = bitpacked shr 2
        val rotation = bitpacked and 0x3
        val xtea4: Int = buffer.readInt()
        val absolutePosition: CoordGrid =
            CoordGrid(buffer.readUIntInverseMiddle())
        val objectId: Int = buffer.readInt()
        Client.requestVarVerifyid()
        val si: SubInterface =
            IFSubActiveObject(
                subInterfaceId,
                overlay,
                IFSubObjectPosition(absolutePosition, type, objectId),
            )
        // Key array in order xtea1 to xtea4.
        val xteas = IntArray(4)
        xteas[0] = xtea1
        xteas[1] = xtea2
        xteas[2] = xtea3
        xteas[3] = xtea4
        Interface.openSub(interfaceId, si, xteas, false)
        connection.currentPacket = null
        return true
    }

    private fun decodeSetTarget(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        // A signed little-endian short.
        Client.ENTITY_TARGET = buffer.readShortLittle()
        connection.currentPacket = null
        return true
    }

    private fun decodeVarclanDisable(connection: BufferedConnectionContext): Boolean {
        // Nulling drops every clan var. The next clan-var set or clan-string packet recreates an
        // empty array.
        ClanVarTypeList.CLAN_VARS = null
        connection.currentPacket = null
        return true
    }

    private fun decodeLoyaltyUpdate(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        val key: Int = buffer.readInt()
        val loyaltyEnabled: Boolean = buffer.readUByteInverse() == 1
        // The trigger fires only when the enabled flag or the balance differs from the stored
        // values.
        if (loyaltyEnabled != QueueIterator.LOYALTY_ENABLED || key != LoginManager.LOYALTY_BALANCE) {
            QueueIterator.LOYALTY_ENABLED = loyaltyEnabled
            LoginManager.LOYALTY_BALANCE = key
            CS2Executor.executeTrigger(ClientTriggerType.LOYALTY_UPDATED, -1, -1)
        }
        connection.currentPacket = null
        return true
    }

    private fun decodeDestroyObject(connection: BufferedConnectionContext): Boolean {
        UpdateZonePacket.DESTROY_OBJECT.decode()
        connection.currentPacket = null
        return true
    }

    private fun decodeClientSetvarcstrLarge(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        // The id comes before the string, the reverse of the small variant.
        val key: Int = buffer.readUShortLittle()
        val varcString: String = buffer.readString()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityVarcstringUpdate(key, varcString)
        connection.currentPacket = null
        return true
    }

    private fun decodeNpcUpdate(connection: BufferedConnectionContext): Boolean {
        // NPCUpdate.decode is called with no buffer argument. The flag selects the large form,
        // which decodeNpcUpdateLarge passes as true.
        NPCUpdate.decode(false)
        connection.currentPacket = null
        return true
    }

    private fun decodeNpcUpdateLarge(connection: BufferedConnectionContext): Boolean {
        NPCUpdate.decode(true)
        connection.currentPacket = null
        return true
    }

    private fun decodeIfSetretex(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        // The two ushorts, texture index and component hash are passed component first.
        val key: Int = buffer.readUShortLittle()
        val flags: Int = buffer.readUShort()
        val textureIndex: Int = buffer.readUByteSubtract()
        val componentHash: Int = buffer.readUIntLittle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfretex(componentHash, textureIndex, flags, key)
        connection.currentPacket = null
        return true
    }

    private fun decodeCutscene(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        // Cutscene id, then a count of 4-int key sets, then a byte length followed by that many
        // bytes of cutscene data.
        val key: Int = buffer.readUShort()
        Client.cycleCutsceneLoaded = -1
        Client.CURRENT_CUTSCENE = key
        // MAP_LOADING_STAGE is set to 3 and cycleCutsceneLoaded to -1 before the rest of the frame
        // is read.
        Client.MAP_LOADING_STAGE = 3
        Resource.CUTSCENE!!.isFileCached(Client.CURRENT_CUTSCENE)
        MiniMenu.close()
        MiniMenu.resetEntries()
        val flags: Int = buffer.readUShort()
        // Each key set is four ints, so a count of 2 reads 8 ints, 32 bytes.
        val xteas = Array(flags) { IntArray(4) }
        MapRegion.CUTSCENE_MAP_XTEAS = xteas
        for (i in 0 until flags) {
            for (k in 0..3) {
                MapRegion.CUTSCENE_MAP_XTEAS!![i][k] = buffer.readInt()
            }
        }
        val bufferSize: Int = buffer.readUByte()
        // The trailing bytes are copied into CUTSCENE_BUFFER, and the position is moved past them.
        CutsceneTypeList.CUTSCENE_BUFFER = Packet(bufferSize)
        CutsceneTypeList.CUTSCENE_BUFFER!!.writeBytes(buffer.buffer, buffer.currentPosition, bufferSize)
        buffer.currentPosition += bufferSize
        connection.currentPacket = null
        // Returns false after storing everything.
        return false
    }

    private fun decodeObjAnimSpecific(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        // Packed tile: plane in bits 28..29, x in bits 14..27 and y in bits 0..13, made local by
        // subtracting the base below.
        val tileHash: Int = buffer.readUIntInverseMiddle()
        val plane = tileHash shr 28 and 0x3
        var x = tileHash shr 14 and 0x3fff
        var y = tileHash and 0x3fff
        val animationId: Int = buffer.readUIntLittle()
        // Shape in the upper six bits and rotation in the low two. The object type comes from
        // OBJECT_TYPE_SLOTS by shape.
        val objFlags: Int = buffer.readUByteSubtract()
        val shape = objFlags shr 2
        val rotation = objFlags and 0x3
        val type: Int = Client.OBJECT_TYPE_SLOTS[shape.toInt()]
        val base: CoordGrid =
            Resource.mapRegion!!.baseCoordinates
        x -= base.x
        y -= base.y
        SceneGraph.animateObject(plane, x, y, type, shape, rotation, animationId)
        com.allabex.game.runetek5.plugin.PluginRuntime.locAnimationChanged(x, y, plane, type, shape, rotation, animationId)
        connection.currentPacket = null
        return true
    }

    private fun decodeUnhandled(connection: BufferedConnectionContext): Boolean {
        // Reports the current, second-last and third-last opcodes, with -1 for missing ones, plus
        // the size, e.g. "57,12,-1 8", then logs out.
        PacketEncoder.sendErrorToServer(
            (
                (
                    if (connection.currentPacket != null) connection.currentPacket!!.opcode else -1
                    )
                    .toString() + "," +
                    (
                        if (connection.secondLastPacket != null) connection.secondLastPacket!!.opcode else -1
                        ) +
                    "," +
                    (
                        if (connection.thirdLastPacket != null) connection.thirdLastPacket!!.opcode else -1
                        ) +
                    " " +
                    connection.currentPacketSize
                ),
            RuntimeException(),
        )
        Client.logout(false)
        return true
    }

    private fun decodeVorbisSpeechSound(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        // Like VORBIS_SOUND, but passes true and a fixed 256 where that handler passes a radius
        // field.
        var id: Int = buffer.readUShort()
        if (id == 0xFFFF) {
            id = -1
        }
        val soundType: Int = buffer.readUByte()
        val delay: Int = buffer.readUShort()
        val volume: Int = buffer.readUByte()
        AreaSoundPlayer.playSoundVorbis(id, soundType, delay, volume, true, 256)
        connection.currentPacket = null
        return true
    }

    private fun decodeUpdateIgnoreList(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        // A count byte. IGNORE_COUNT is clamped to the array length, but every record is read so
        // the stream stays aligned. Example: 105 records with room for 100 store 100 and skip the
        // last five.
        val count: Int = buffer.readUByte()
        IgnoreList.IGNORE_COUNT = minOf(count, IgnoreList.IGNORED.size)
        for (key in 0 until count) {
            val unfilteredUsername: String = buffer.readString()
            val displayName: String = buffer.readString()
            if (key >= IgnoreList.IGNORED.size) {
                continue
            }
            val ignore = Ignore()
            IgnoreList.IGNORED[key] = ignore
            ignore.unfilteredUsername = unfilteredUsername
            ignore.displayName = displayName
            ignore.temporary = false
        }
        Client.lastFriendIgnoreUpdateTick = Client.serverTick
        connection.currentPacket = null
        return true
    }

	// Decodes incoming server packets and applies them to the client state.
	@Throws(IOException::class)
	@JvmStatic
	public fun decodeLegacy(context: BufferedConnectionContext): Boolean {
		// Same framing as readFrame, except that the size comes straight from the ServerProt entry
		// without ClientFeatures.serverPacketSize, followed by one if-branch per packet. A frame
		// that matches no branch falls through to the error report at the end. Each branch reads
		// the same fields in the same order as the private handler for the matching packet.
		if (ProtectedContentSession.shouldWaitForInterfaces()) {
			return false
		}
		val connection = context.connection
		val buffer = context.receivedBuffer
		if (connection == null) {
			return false
		}

		// Opcode stage, using the same readPadding handshake as readFrame.
		if (context.currentPacket == null) {
			if (context.readPadding) {
				if (!connection.available(1)) {
					return false
				}
				connection.read(context.receivedBuffer.buffer, 0, 1)
				context.read += 1
				context.idleReadPulses = 0
				context.readPadding = false
			}
			buffer.currentPosition = 0
			if (buffer.nextIsSmart()) {
				if (!connection.available(1)) {
					return false
				}
				connection.read(context.receivedBuffer.buffer, 1, 1)
				context.read += 1
				context.idleReadPulses = 0
			}
			context.readPadding = true
			val opcode = buffer.readEncryptedSmart()
			val packet = ServerProt.forId(opcode) ?: throw IOException("$opcode ${buffer.currentPosition}")
			context.currentPacket = packet
			// Declared size only; -1 and -2 still mean one-byte and two-byte lengths.
			context.currentPacketSize = context.currentPacket!!.size
		}
		if (context.currentPacketSize == -1) {
			if (!connection.available(1)) {
				return false
			}
			connection.read(buffer.buffer, 0, 1)
			context.currentPacketSize = buffer.buffer[0].toInt() and 255
			context.read += 1
			context.idleReadPulses = 0
		}
		if (context.currentPacketSize == -2) {
			if (!connection.available(2)) {
				return false
			}
			connection.read(buffer.buffer, 0, 2)
			buffer.currentPosition = 0
			context.currentPacketSize = buffer.readUShort()
			context.read += 2
			context.idleReadPulses = 0
		}
		if (context.currentPacketSize > 0) {
			if (!connection.available(context.currentPacketSize)) {
				return false
			}
			buffer.currentPosition = 0
			connection.read(buffer.buffer, 0, context.currentPacketSize)
			context.read += context.currentPacketSize
			context.idleReadPulses = 0
		}
		// History shift as in readFrame, done before any branch runs.
		context.thirdLastPacket = context.secondLastPacket
		context.secondLastPacket = context.lastPacket
		context.lastPacket = context.currentPacket

		// Each branch below reads its fields, applies them and clears currentPacket before
		// returning, exactly as the private handlers do.
		if (context.currentPacket == ServerProt.IF_SETMODEL) {
			val componentHash = buffer.readInt()
			val primaryModelId = buffer.readUIntInverseMiddle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfcontentUpdate(componentHash, 1, primaryModelId, -1)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.PROCESS_DEV_CONSOLE_COMMAND) {
			val commandString = buffer.readString()
			CommandExecutor.executeCommand(commandString, false, false)
			context.currentPacket = null
			return true
		}

		// Same layout as decodeUpdateInvFull: amount before id, the 255 escape, and ids offset by
		// one.
		if (context.currentPacket == ServerProt.UPDATE_INV_FULL) {
			val itemContainer = buffer.readUShort()
			val flags = buffer.readUByte()
			val isNegativeKey = flags and 1 == 1
			ItemContainer.resetContainer(itemContainer, isNegativeKey)
			var size = buffer.readUShort()
			for (slot in 0 until size) {
				var amount = buffer.readUByteSubtract()
				if (amount == 255) {
					amount = buffer.readUIntInverseMiddle()
				}
				val itemId = buffer.readUShortAddLittle()
				ItemContainer.setItemInContainer(itemContainer, slot, itemId - 1, amount, isNegativeKey)
			}
			//data from tooltips flags and slot count
			buffer.readInvTooltips(itemContainer, size, flags, isNegativeKey)
			Client.RECENTLY_USED_ITEM_CONTAINERS[Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS++ and 31] = itemContainer
			com.allabex.game.runetek5.plugin.PluginRuntime.containerChanged(itemContainer)

			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.SET_DRAW_ORDER) {
			Client.requestVarVerifyid()
			Client.prioritizePlayerDraw = buffer.readUByteInverse() == 1
			context.currentPacket = null
			return true
		}

		// Size-dependent fields, as in decodeSetCursor.
		if (context.currentPacket == ServerProt.SET_CURSOR) {
			InterfaceRenderer.translatedUptext = if (context.currentPacketSize > 2) buffer.readString() else LocalizedText.WALK_HERE.translate(Client.CURRENT_LANGUAGE!!)
			CursorManager.activeCursorId = if (context.currentPacketSize > 0) buffer.readUShort() else -1
			if (CursorManager.activeCursorId == 0xFFFF) {
				CursorManager.activeCursorId = -1
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CAM_FORCEANGLE) {
			val angleY = buffer.readUShortAdd()
			val angleX = buffer.readUShortAddLittle()
			Client.requestVarVerifyid()
			Camera.setAngle(angleX, angleY, 0)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.LOGOUT_FULL) {
			Client.logout(false)
			context.currentPacket = null
			return false
		}

		if (context.currentPacket == ServerProt.MAP_PROJANIM_HALFSQ) {
			UpdateZonePacket.MAP_PROJANIM_HALFSQ.decode()
			context.currentPacket = null
			return true
		}

		// A payload of just the flag byte clears the channel.
		if (context.currentPacket == ServerProt.CLANCHANNEL_FULL) {
			Client.lastClanChannelUpdateTick = Client.serverTick
			val nonGuest = buffer.readUByte() == 1

			if (context.currentPacketSize == 1) {
				if (nonGuest) {
					Client.CLAN_CHANNEL = null
				} else {
					Client.LISTENED_CLAN_CHANNEL = null
				}
			} else if (nonGuest) {
				Client.CLAN_CHANNEL = ClanChannel(buffer)
			} else {
				Client.LISTENED_CLAN_CHANNEL = ClanChannel(buffer)
			}
			context.currentPacket = null
			return true
		}

		// Peek-and-rewind as in decodeUpdateGeSlot; here the tick is stamped before plugins are
		// told.
		if (context.currentPacket == ServerProt.UPDATE_GE_SLOT) {
			val key = buffer.readUByte()

			if (buffer.readUByte() == 0) {
				Client.GRAND_EXCHANGE_SLOTS[key] = GrandExchangeSlot()
			} else {
				--buffer.currentPosition
				Client.GRAND_EXCHANGE_SLOTS[key] = GrandExchangeSlot(buffer)
			}
			Client.lastGrandExchangeUpdateTick = Client.serverTick
			com.allabex.game.runetek5.plugin.PluginRuntime.grandExchangeOfferChanged(key)

			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETANGLE) {
			val componentHash = buffer.readInt()
			val pitch = buffer.readUShortLittle()
			val roll = buffer.readUShortLittle()
			val scale = buffer.readUShortAddLittle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfangleUpdate(componentHash, pitch, roll, scale)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETTEXT) {
			val text = buffer.readString()
			val componentHash = buffer.readUIntMiddle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIftextUpdate(componentHash, text)

			context.currentPacket = null
			return true
		}

		// Keys are read as 3, 4, then 2, 1, and put back in order 1 to 4.
		if (context.currentPacket == ServerProt.IF_OPENTOP) {
			val key3 = buffer.readUIntMiddle()
			val key4 = buffer.readUIntMiddle()
			val interfaceId = buffer.readUShortAdd()
			val type = buffer.readUByteSubtract()
			val key2 = buffer.readInt()
			val key1 = buffer.readInt()
			Client.requestVarVerifyid()

			WorldMapTrace.onOpenTop(interfaceId, type)
			if (type == 2) {
				Client.setLoadingWorldMap()
			}
			val xteas = intArrayOf(
				key1, key2, key3, key4
			)
			Client.BASE_WINDOW_ID = interfaceId
			Interface.resetComponentSequences(
				interfaceId,
				xteas
			)
			WindowMode.interfaceResize(false)
			Component.runScriptsIfLoaded(Client.BASE_WINDOW_ID, xteas)
			for (index in 0 until 107) {
				Client.IS_COMPONENT_ON_TOP[index] = true
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETPLAYERMODEL_OTHER) {
			val primaryModelId = buffer.readUShortAdd()
			val componentHash = buffer.readUIntMiddle()
			val secondaryModelId = buffer.readUIntMiddle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfcontentUpdate(componentHash, 5, primaryModelId, secondaryModelId)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CAM_SMOOTHRESET) {
			Client.requestVarVerifyid()
			Camera.smoothReset()
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CLIENT_SETVARCSTR_SMALL) {
			val varcString = buffer.readString()
			val flags = buffer.readUShortAddLittle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityVarcstringUpdate(flags, varcString)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETSCROLLPOS) {
			val key = buffer.readUShort()
			val flags = buffer.readInt()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfscrollposUpdate(flags, key)
			context.currentPacket = null
			return true
		}

		// Here the first flag is named noCrown. When it is set, the second name is the one checked
		// against the ignore list.
		if (context.currentPacket == ServerProt.MESSAGE_QUICKCHAT_PRIVATE) {
			val noCrown = buffer.readUByte() == 1
			val crownedName = buffer.readString()
			var name = crownedName
			if (noCrown) {
				name = buffer.readString()
			}
			val hashIdk1 = buffer.readUShort().toLong()
			val hashIdk2 = buffer.readUMedium().toLong()
			val rights = buffer.readUByte()
			val qcMsgId = buffer.readUShort()
			val messageUniqueHash = hashIdk2 + (hashIdk1 shl 32)
			var ignore = false
			for (hashIndex in 0..99) {
				if (Client.CHAT_MESSAGE_UNIQUE_HASHES[hashIndex] == messageUniqueHash) {
					ignore = true
					break
				}
			}
			// The ignore check for rights 0 and 1 runs whatever the hash result was.
			if (rights <= 1 && IgnoreList.contains(name)) {
				ignore = true
			}
			if (!ignore) {
				Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageUniqueHash
				Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
				val message = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(qcMsgId).fillDynamicValues(buffer)
				when (rights) {
					1 -> ChatBox.writeMessage(
						ChatMessageType.PRIVATE_QUICKCHAT,
						0,
						TextUtils.getCrown(0) + crownedName,
						TextUtils.getCrown(0) + name,
						crownedName,
						message,
						null,
						qcMsgId
					)
					2 -> ChatBox.writeMessage(
						ChatMessageType.PRIVATE_QUICKCHAT,
						0,
						TextUtils.getCrown(1) + crownedName,
						TextUtils.getCrown(1) + name,
						crownedName,
						message,
						null,
						qcMsgId
					)
					else -> ChatBox.writeMessage(
						ChatMessageType.PRIVATE_QUICKCHAT,
						0,
						crownedName,
						name,
						crownedName,
						message,
						null,
						qcMsgId
					)
				}
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETCOLOR) {
			val key = buffer.readUIntLittle()
			val flags = buffer.readUShortAdd()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfcolorUpdate(key, flags)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.VORBIS_SOUND) {
			var soundId = buffer.readUShort()
			if (soundId == 65535) {
				soundId = -1
			}
			val repeat = buffer.readUByte()
			val delay = buffer.readUShort()
			val volume = buffer.readUByte()
			val sampleRate = buffer.readUShort()
			AreaSoundPlayer.playSoundVorbis(soundId, repeat, delay, volume, false, sampleRate)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.RUN_ENERGY) {
			Client.RUN_ENERGY = buffer.readUByte()
			Client.lastMiscUpdateTick = Client.serverTick
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETPLAYERHEAD_OTHER) {
			val key = buffer.readInt()
			val flags = buffer.readUShortAddLittle()
			val componentHash = buffer.readUIntMiddle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfcontentUpdate(componentHash, 3, flags, key)
			context.currentPacket = null
			return true
		}

		// Same rules as decodeSpotAnimSpecific; this branch does not notify plugins of tile
		// spawns.
		if (context.currentPacket == ServerProt.SPOT_ANIM_SPECIFIC) {
			val idk = buffer.readUByteInverse()
			var reqGfxId = buffer.readUShortAdd()
			if (reqGfxId == 65535) {
				reqGfxId = -1
			}
			val settings = buffer.readUByteInverse()
			val speed = buffer.readUShortAdd()
			val targetHash = buffer.readUIntLittle()
			val height = buffer.readUShortLittle()

			val rotation = settings and 7
			var adjustmentType = settings shr 3 and 15
			if (adjustmentType == 15) {
				adjustmentType = -1
			}
			val replay = settings shr 7 and 1 == 1
			// Any hash with bit 30 or bit 31 set takes the tile branch.
			if (targetHash shr 30 != 0) {
				val mapRegion = Resource.mapRegion!!
				val base = mapRegion.baseCoordinates
				val fromPlane = targetHash shr 28 and 3
				val x = (targetHash shr 14 and 16383) - base.x
				val y = (targetHash and 16383) - base.y
				if (x >= 0 && y >= 0 && x < Resource.mapRegion!!.sceneSizeX && y < Resource.mapRegion!!.sceneSizeY) {
					if (reqGfxId == -1) {
						val positionedGfx = Client.ACTIVE_GFX.get((x.toLong() shl 16) or y.toLong()) as PositionedGfx?
						if (positionedGfx != null) {
							positionedGfx.objectGfx.resetCycle()
							positionedGfx.unlink()
						}
					} else {
						val scene = Resource.mapRegion!!.scene!!
						if (scene != null) {
							val tileX = 256 + x * 512
							val tileY = 256 + y * 512
							var toPlane = fromPlane
							if (fromPlane < 3 && Resource.mapRegion!!.settingsBits.areRoofsHidden(
									x,
									y
								)
							) {
								toPlane = fromPlane + 1
							}
							val spotAnimation = SpotAnimation(
								scene,
								reqGfxId,
								speed,
								fromPlane,
								toPlane,
								tileX,
								MapRegion.tileheightForAbsolutePosition(
									tileX,
									tileY,
									fromPlane
								) - height,
								tileY,
								x,
								x,
								y,
								y,
								rotation,
								replay
							)
							Client.ACTIVE_GFX.put(
								PositionedGfx(
									spotAnimation
								),
								(x.toLong() shl 16) or y.toLong()
							)
						}
					}
				}
			} else if (targetHash shr 29 != 0) {
				val npcId = targetHash and 65535
				val npcObject =
					Client.NPC_MAP.get(
						npcId
					) as ObjectNode?
				if (npcObject != null) {
					val npc = npcObject.value as NpcEntity
					val npcGfx = npc.spotAnimations[idk]
					// Overwrite unless the same replaying id with loopType 0 or 2 is running, or
					// the new sequence has lower priority.
					var overwriteCurrent = true
					val curGfxId = npcGfx.spotAnimationId
					if (reqGfxId != -1 && curGfxId != -1) {
						if (reqGfxId == curGfxId) {
							val reqGfx =
								TypeLists.SPOT_ANIM!!.list(
									reqGfxId
								)
							if (reqGfx.replay && reqGfx.sequenceId != -1) {
								val reqGfxSeq =
									TypeLists.SEQ!!.list(
										reqGfx.sequenceId
									)
								val reqLoopType = reqGfxSeq.loopType
								if (reqLoopType == 0 || reqLoopType == 2) {
									overwriteCurrent = false
								}
							}
						} else {
							val reqGfx =
								TypeLists.SPOT_ANIM!!.list(
									reqGfxId
								)
							val curGfx =
								TypeLists.SPOT_ANIM!!.list(
									curGfxId
								)
							if (reqGfx.sequenceId != -1 && curGfx.sequenceId != -1) {
								val reqSeq =
									TypeLists.SEQ!!.list(
										reqGfx.sequenceId
									)
								val curSeq =
									TypeLists.SEQ!!.list(
										curGfx.sequenceId
									)
								if (reqSeq.priority < curSeq.priority) {
									overwriteCurrent = false
								}
							}
						}
					}
					if (overwriteCurrent) {
						npcGfx.spotAnimationId = reqGfxId
						npcGfx.height = height
						npcGfx.adjustmentType = adjustmentType
						if (reqGfxId != -1) {
							val reqGfx =
								TypeLists.SPOT_ANIM!!.list(
									reqGfxId
								)
							var replayMode = if (reqGfx.replay) 0 else 2
							if (replay) {
								replayMode = 1
							}
							npcGfx.sequence.animateSequence(
								reqGfx.sequenceId,
								speed,
								replayMode,
								false
							)
						} else {
							npcGfx.sequence.update(-1)
						}
					}
				}
			} else if (targetHash shr 28 != 0) {
				val playerIndex = targetHash and 65535
				var targetPlayer: PlayerEntity? = null
				if (playerIndex == PlayerUpdate.myPlayerIndex) {
					targetPlayer = PlayerUpdate.MY_PLAYER!!
				} else {
					targetPlayer = PlayerUpdate.players[playerIndex]
				}
				if (targetPlayer != null) {
					val spotAnimation = targetPlayer.spotAnimations[idk]
					var shouldOverwrite = true
					val currentGfxId = spotAnimation.spotAnimationId
					if (reqGfxId != -1 && currentGfxId != -1) {
						if (currentGfxId == reqGfxId) {
							val spotAnimType =
								TypeLists.SPOT_ANIM!!.list(
									reqGfxId
								)
							if (spotAnimType.replay && spotAnimType.sequenceId != -1) {
								val spotAnimSequence =
									TypeLists.SEQ!!.list(
										spotAnimType.sequenceId
									)
								val loopType = spotAnimSequence.loopType
								if (loopType == 0 || loopType == 2) {
									shouldOverwrite = false
								}
							}
						} else {
							val spotAnimType =
								TypeLists.SPOT_ANIM!!.list(
									reqGfxId
								)
							val existingSpotAnimType =
								TypeLists.SPOT_ANIM!!.list(
									currentGfxId
								)
							if (spotAnimType.sequenceId != -1 && existingSpotAnimType.sequenceId != -1) {
								val newSequence =
									TypeLists.SEQ!!.list(
										spotAnimType.sequenceId
									)
								val existingSequence =
									TypeLists.SEQ!!.list(
										existingSpotAnimType.sequenceId
									)
								if (newSequence.priority < existingSequence.priority) {
									shouldOverwrite = false
								}
							}
						}
					}
					if (shouldOverwrite) {
						spotAnimation.spotAnimationId = reqGfxId
						spotAnimation.height = height
						spotAnimation.adjustmentType = adjustmentType
						spotAnimation.rotation = rotation
						if (reqGfxId != -1) {
							val spotAnimType =
								TypeLists.SPOT_ANIM!!.list(
									reqGfxId
								)
							var replayMode = if (spotAnimType.replay) 0 else 2
							if (replay) {
								replayMode = 1
							}
							spotAnimation.sequence.animateSequence(
								spotAnimType.sequenceId,
								speed,
								replayMode,
								false
							)
						} else {
							spotAnimation.sequence.update(-1)
						}
					}
				}
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CAM_LOOKAT) {
			val viewX = buffer.readUByte()
			val viewY = buffer.readUShortAdd() shl 2
			val viewZ = buffer.readUByteAdd()
			val constantSpeed = buffer.readUByteInverse()
			val variableSpeed = buffer.readUByteSubtract()
			Client.requestVarVerifyid()
			Camera.lookat(viewX, viewZ, viewY, variableSpeed, constantSpeed)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.SOUND_SONG) {
			val key = buffer.readUByte()
			val flags = buffer.readUShortAdd()
			Client.requestVarVerifyid()
			VorbisSoundManager.preloadVorbisSound(flags, key, true)
			context.currentPacket = null
			return true
		}

		// Same name flags and console handling as decodeGameMessage.
		if (context.currentPacket == ServerProt.GAME_MESSAGE) {
			val type = ChatMessageType.forId(buffer.readUSmart())
			val effectFlags = buffer.readInt()
			val flags = buffer.readUByte()
			var nameSimple = ""
			var nameFormatted = nameSimple
			if (flags and 1 != 0) {
				nameSimple = buffer.readString()
				if (flags and 2 != 0) {
					nameFormatted = buffer.readString()
				} else {
					nameFormatted = nameSimple
				}
			}
			val message = buffer.readString()
			if (type === ChatMessageType.DEV_CONSOLE) {
				Console.writeLine(message)
			} else if (type === ChatMessageType.DEV_CONSOLE_CLEAR) {
				Console.setConsoleText(message)
			} else {
				if (nameFormatted.isNotEmpty() && IgnoreList.contains(
						nameFormatted
					)
				) {
					context.currentPacket = null
					return true
				}

				ChatBox.writeMessage(
					type!!,
					effectFlags,
					nameSimple,
					nameFormatted,
					nameSimple,
					message
				)
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.OBJECT_PREFETCH) {
			UpdateZonePacket.OBJECT_PREFETCH.decode()
			context.currentPacket = null
			return true
		}

		// Same layout and opener choice as decodeOpenUrl.
		if (context.currentPacket == ServerProt.OPEN_URL) {
			if (WindowMode.fullScreenSupported && WindowMode.fullScreenFrame != null) {
				WindowMode.requestWindowMode(
					PreferenceManager.preferences!!.fixedScreen!!.value, -1, -1, false
				)
			}
			val bytes = ByteArray(context.currentPacketSize - 1)
			val hasFallback = buffer.readUByte() == 1
			buffer.readBytes(bytes, 0, context.currentPacketSize - 1)
			val url = Packet(bytes)
			val mainUrl = url.readString()
			if (hasFallback) {
				var fallbackUrl = url.readString()
				if (fallbackUrl.isEmpty()) {
					fallbackUrl = mainUrl
				}
				if (!Client.isApplet || SystemInfo.operatingSystemLowercase.startsWith("mac") || !Browser.openBrowser(
						mainUrl,
						1,
						JSObjectManager.SERVER_PACKET_URL.getCallName()
					)
				) {
					Browser.openOpenjs(
						fallbackUrl,
						true,
						Client.useBrowserAppletMode
					)
				}
			} else {
				Browser.openOpenjs(
					mainUrl,
					true,
					Client.useBrowserAppletMode
				)
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CAM_SHAKE) {
			val key = buffer.readUByteSubtract()
			val flags = buffer.readUShort()
			val shakeType = buffer.readUByteInverse()
			val jitter = buffer.readUByteInverse()
			val frequency = buffer.readUByteSubtract()
			Client.requestVarVerifyid()
			Client.CAM_SHAKING[shakeType] = true
			Client.CAM_SHAKE_JITTER[shakeType] = jitter
			Client.CUSTOM_LOWEST_YAW[shakeType] = key
			Client.CAM_SHAKE_FREQUENCY[shakeType] = frequency
			Client.CAM_SHAKE_PHASE[shakeType] = flags

			context.currentPacket = null
			return true
		}

		// No duplicate-hash check, as in decodeMessagePlayerGroup.
		if (context.currentPacket == ServerProt.MESSAGE_PLAYER_GROUP) {
			val hasDisplayName = buffer.readUByte() == 1
			val username = buffer.readString()
			var displayName = username
			if (hasDisplayName) {
				displayName = buffer.readString()
			}
			val rights = buffer.readUByte()
			var ignore = false
			if (rights <= 1) {
				if (Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS || Client.IS_QUICKCHAT_ONLY) {
					ignore = true
				} else if (IgnoreList.contains(
						displayName
					)
				) {
					ignore = true
				}
			}
			if (!ignore) {
				val message = TextUtils.atLtGtTags(HuffmanList.decode(buffer))
				when (rights) {
					1 -> ChatBox.writeMessage(
						ChatMessageType.GROUP_CHAT,
						0,
						TextUtils.getCrown(0) + username,
						TextUtils.getCrown(0) + displayName,
						username,
						message,
						null,
						-1
					)
					2 -> ChatBox.writeMessage(
						ChatMessageType.GROUP_CHAT,
						0,
						TextUtils.getCrown(1) + username,
						TextUtils.getCrown(1) + displayName,
						username,
						message,
						null,
						-1
					)
					else -> ChatBox.writeMessage(
						ChatMessageType.GROUP_CHAT,
						0,
						username,
						displayName,
						username,
						message,
						null,
						-1
					)
				}
			}
			context.currentPacket = null
			return true
		}

		// hasRights marks a second name, here called crownedUsername, which is the one checked
		// against the ignore list.
		if (context.currentPacket == ServerProt.MESSAGE_QUICKCHAT_PLAYER_GROUP) {
			val hasRights = buffer.readUByte() == 1
			val username = buffer.readString()
			var crownedUsername = username
			if (hasRights) {
				crownedUsername = buffer.readString()
			}
			val rights = buffer.readUByte()
			val msgId = buffer.readUShort()
			val ignore = rights <= 1 && IgnoreList.contains(
				crownedUsername
			)
			if (!ignore) {
				val message = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(msgId).fillDynamicValues(buffer)
				when (rights) {
					1 -> ChatBox.writeMessage(
						ChatMessageType.GROUP_QUICKCHAT,
						0,
						TextUtils.getCrown(0) + username,
						TextUtils.getCrown(0) + crownedUsername,
						username,
						message,
						null,
						msgId
					)
					2 -> ChatBox.writeMessage(
						ChatMessageType.GROUP_QUICKCHAT,
						0,
						TextUtils.getCrown(1) + username,
						TextUtils.getCrown(1) + crownedUsername,
						username,
						message,
						null,
						msgId
					)
					else -> ChatBox.writeMessage(
						ChatMessageType.GROUP_QUICKCHAT,
						0,
						username,
						crownedUsername,
						username,
						message,
						null,
						msgId
					)
				}
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CHAT_FILTER_SETTINGS_PRIVATECHAT) {
			ChatBox.PRIVATE_FILTER = ChatFilter.forId(buffer.readUByte())
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.ANIMATE_NPC) {
			val npcIndex = buffer.readUShortAddLittle()
			val animationIds = IntArray(MovementType.entries.size)
			for (movementIndex in MovementType.entries.indices) {
				animationIds[movementIndex] = buffer.readUIntLittle()
			}
			val speed = buffer.readUByte()

			val npcObjectNode = Client.NPC_MAP.get(npcIndex) as ObjectNode?
			if (npcObjectNode != null) {
				val npc = npcObjectNode.value as PathingEntity
				PlayerUpdate.animate(npc, animationIds, speed, true)
			}

			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETPOSITION) {
			val y = buffer.readShortAdd().toInt()
			val component = buffer.readUIntInverseMiddle()
			val x = buffer.readShortAddLittle().toInt()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfpositionUpdate(component, x, y)
			context.currentPacket = null
			return true
		}

		// Copied to its own buffer, then queued as INSTANCE; returns false.
		if (context.currentPacket == ServerProt.DYNAMIC_MAP_REGION) {
			val bitBuffer = Packet.Bit(context.currentPacketSize)
			System.arraycopy(
				context.receivedBuffer.buffer,
				context.receivedBuffer.currentPosition,
				bitBuffer.buffer,
				0,
				context.currentPacketSize
			)
			buildRegionInGame()
			Client.resetCutscenes()
			Resource.mapRegionLoaderTask!!
				.load(
					RegionLoadRequest(
						RegionLoadingType.INSTANCE,
						bitBuffer
					)
				)
			context.currentPacket = null
			return false
		}

		if (context.currentPacket == ServerProt.DEPRECATED_52_CLIENTPACKET_97) {
			Client.displayNameChangeState = buffer.readByte().toInt()
			if (Client.displayNameChangeState == 0 || Client.displayNameChangeState == 1) {
				Client.hasDisplayNamePending = true
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETNPCHEAD) {
			val key = buffer.readUIntLittle()
			val flags = buffer.readUIntMiddle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfcontentUpdate(key, 2, flags, -1)
			context.currentPacket = null
			return true
		}

		// Same player lookup, restriction and effects split as decodeMessagePublic.
		if (context.currentPacket == ServerProt.MESSAGE_PUBLIC) {
			val playerIndex = buffer.readUShort()
			var player: PlayerEntity? = null
			if (playerIndex == PlayerUpdate.myPlayerIndex) {
				player = PlayerUpdate.MY_PLAYER!!
			} else {
				player = PlayerUpdate.players[playerIndex]
			}
			if (player != null) {
				var chatEffects = buffer.readUShort()
				val icon = buffer.readUByte()
				val isQuickchat = chatEffects and 32768 != 0
				if (player.displayName != null && player.playerAppearance != null) {
					var isIgnored = false
					if (icon <= 1) {
						if (!isQuickchat && (Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS || Client.IS_QUICKCHAT_ONLY)) {
							isIgnored = true
						} else if (IgnoreList.contains(
								player.displayName
							)
						) {
							isIgnored = true
						}
					}
					if (!isIgnored) {
						var qcMessageId = -1
						val message: String
						if (isQuickchat) {
							chatEffects = chatEffects and 32767
							val quickchatMessage = QuickchatMessageTypeList.decodeQuickchatMessage(buffer)
							qcMessageId = quickchatMessage.id
							message = quickchatMessage.message!!.fillDynamicValues(buffer)
						} else {
							message = TextUtils.atLtGtTags(HuffmanList.decode(buffer))
						}
						player.sendChat(
							message.trim { it <= ' ' },
							chatEffects shr 8,
							chatEffects and 255
						)
						// Icons other than 1 and 2 give PUBLIC_CHAT or PUBLIC_QUICKCHAT; icons 1
						// and 2 give STAFF_CHAT for free text.
						val messageType = if (icon != 1 && icon != 2) {
							if (isQuickchat) ChatMessageType.PUBLIC_QUICKCHAT else ChatMessageType.PUBLIC_CHAT
						} else if (isQuickchat) ChatMessageType.PUBLIC_QUICKCHAT else ChatMessageType.STAFF_CHAT
						when (icon) {
							1 -> {
								val s = TextUtils.getCrown(0) + player.getUsernameWithTitle()
								val s1 = TextUtils.getCrown(0) + player.displayName
								val username = player.username!!
								ChatBox.writeMessage(messageType, 0, s, s1, username, message, null, qcMessageId)
							}
							2 -> {
								val s = TextUtils.getCrown(1) + player.getUsernameWithTitle()
								val s1 = TextUtils.getCrown(1) + player.displayName
								val username = player.username!!
								ChatBox.writeMessage(messageType, 0, s, s1, username, message, null, qcMessageId)
							}
							else -> {
								val usernameWithTitle = player.getUsernameWithTitle()
								val displayName = player.displayName
								val username = player.username!!
								ChatBox.writeMessage(
									messageType,
									0,
									usernameWithTitle,
									displayName,
									username,
									message,
									null,
									qcMessageId
								)
							}
						}
					}
				}
			}
			context.currentPacket = null
			return true
		}

		// World hop: port plus PORT_OFFSET, host, reconnect flag, state UNK_17 and a false result.
		if (context.currentPacket == ServerProt.QUICK_HOP_WORLDS) {
			val port = buffer.readUShort()
			val host = buffer.readString()
			val reconnecting = buffer.readUByte() == 1
			WorldConnection.connectionInfo = LoginManager.GAME_CONNECTION_INFO
			WorldConnection.reconnectingWorld = reconnecting
			LoginManager.setGameHost(port + ConnectionInfo.PORT_OFFSET, host)
			Client.gameState = GameState.UNK_17
			context.currentPacket = null
			return false
		}

		if (context.currentPacket == ServerProt.LOGOUT_LOBBY) {
			Client.logout(LoginManager.currentlyInLobby)
			context.currentPacket = null
			return false
		}

		if (context.currentPacket == ServerProt.CLIENT_SETVARC_LARGE) {
			val key = buffer.readUShortLittle()
			val flags = buffer.readUIntInverseMiddle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityClientvarcUpdate(key, flags)
			context.currentPacket = null
			return true
		}

		// The key array is put back together as xtea1 to xtea4 from their scattered positions.
		if (context.currentPacket == ServerProt.IF_OPENSUB_ACTIVE_GROUNDITEM) {
			val interfaceId = buffer.readUIntInverseMiddle()
			val xtea3 = buffer.readUIntLittle()
			val subInterfaceId = buffer.readUShortLittle()
			val xtea4 = buffer.readInt()
			val xtea1 = buffer.readUIntMiddle()
			val overlay = buffer.readUByteSubtract()
			val absolutePosition = CoordGrid(buffer.readUIntMiddle())
			val xtea2 = buffer.readUIntMiddle()
			val itemId = buffer.readUShortAddLittle()
			Client.requestVarVerifyid()
			val si = IFSubActiveGroundItem(
				subInterfaceId,
				overlay,
				GroundItemFetcher(
					absolutePosition,
					itemId
				)
			)
			val xteas = intArrayOf(
				xtea1,
				xtea2,
				xtea3,
				xtea4
			)
			Interface.openSub(interfaceId, si, xteas, false)
			context.currentPacket = null
			return true
		}

		// Same layout as decodeFriendsChatChannel.
		if (context.currentPacket == ServerProt.FRIENDS_CHAT_CHANNEL) {
			Client.lastFriendsChatUpdateTick = Client.serverTick
			if (context.currentPacketSize == 0) {
				FriendsChat.FC_NAME = null
				FriendsChat.FC_OWNER_NAME = null
				FriendsChat.FC_PLAYER_COUNT = 0
				FriendsChat.FC_PLAYERS = null
				context.currentPacket = null
				return true
			}
			FriendsChat.FC_OWNER_NAME = buffer.readString()
			val isOwner = buffer.readUByte() == 1
			if (isOwner) {
				buffer.readString()
			}
			val encodedName = buffer.readLong()
			FriendsChat.FC_NAME = Utils.nameForLong(encodedName)
			FriendsChat.FC_MIN_RANK_CAN_KICK = buffer.readByte()
			val playerCount = buffer.readUByte()
			if (playerCount != 255) {
				FriendsChat.FC_PLAYER_COUNT = playerCount
				val friendsChatPlayers = arrayOfNulls<FriendsChatPlayer>(100)
				for (index in 0 until FriendsChat.FC_PLAYER_COUNT) {
					friendsChatPlayers[index] = FriendsChatPlayer()
					friendsChatPlayers[index]!!.displayName = buffer.readString()
					val changedName = buffer.readUByte() == 1
					if (changedName) {
						friendsChatPlayers[index]!!.username = buffer.readString()
					} else {
                            friendsChatPlayers[index]!!.username = friendsChatPlayers[index]!!.displayName
					}
					friendsChatPlayers[index]!!.textName =
						TextUtils.formatDisplayname(friendsChatPlayers[index]!!.username!!)
					friendsChatPlayers[index]!!.worldId = buffer.readUShort()
					friendsChatPlayers[index]!!.rank = buffer.readByte()
					friendsChatPlayers[index]!!.worldName = buffer.readString()

					if (friendsChatPlayers[index]!!.username == PlayerUpdate.MY_PLAYER!!.displayName) {
						FriendsChat.MY_PLAYER_FC_RANK = friendsChatPlayers[index]!!.rank
					}
				}
				// The same bubble sort by textName, stopping after a pass without swaps.
				var sorted = false
				var total = FriendsChat.FC_PLAYER_COUNT
				while (total > 0) {
					sorted = true
					total--
					for (index in 0 until total) {
						if (friendsChatPlayers[index]!!.textName!!.compareTo(friendsChatPlayers[index + 1]!!.textName!!) > 0) {
							sorted = false
							val tmp = friendsChatPlayers[index]
							friendsChatPlayers[index] = friendsChatPlayers[index + 1]
							friendsChatPlayers[index + 1] = tmp
						}
					}
					if (sorted) {
						break
					}
				}
				FriendsChat.FC_PLAYERS = friendsChatPlayers
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CAM_RESET) {
			Client.requestVarVerifyid()
			Camera.startSmoothTransition()
			context.currentPacket = null
			return true
		}

		// The clan string is stored under the key, with CLAN_VARS created lazily.
		if (context.currentPacket == ServerProt.SET_CLAN_STRING) {
			val key = buffer.readUShort()
			val clanString = buffer.readString()
			if (ClanVarTypeList.CLAN_VARS == null) {
				ClanVarTypeList.CLAN_VARS = arrayOfNulls<Any>(TypeLists.CLAN_VAR!!.size)
			}
			ClanVarTypeList.CLAN_VARS!![key] = clanString
			Client.CLAN_VAR_KEYS[Client.CLAN_VAR_COUNTER++ and 31] = key
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.MUSIC_TRACK) {
			val key = buffer.readUByteAdd()
			val flags = buffer.readUByteAdd()
			var songId = buffer.readUShortAdd()
			if (songId == 65535) {
				songId = -1
			}
			SongPlayer.playSong(songId, flags, key)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETCLICKMASK) {
			val enabled = buffer.readUByteSubtract() == 1
			val flags = buffer.readUIntLittle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfclickmaskUpdate(flags, enabled)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.MUSIC_EFFECT) {
			buffer.readUMediumAlternateOrder()
			val flags = buffer.readUByteSubtract()
			var jingleId = buffer.readUShortLittle()
			if (jingleId == 65535) {
				jingleId = -1
			}
			SoundEffectPlayer.playSoundJingle(jingleId, flags)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CHAT_FILTER_SETTINGS) {
			ChatBox.TRADE_FILTER = buffer.readUByteInverse()
			ChatBox.PUBLIC_FILTER = buffer.readUByteAdd()
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CLEAR_VARPS) {
			VarProviders.PLAYER_VAR_PROVIDER.reset()
			Client.pulseEventConfigsPtr += 32
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.TILE_MESSAGE) {
			UpdateZonePacket.TILE_MESSAGE.decode()
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.PLAYER_WEIGHT) {
			Client.RUN_WEIGHT = buffer.readShort()
			Client.lastMiscUpdateTick = Client.serverTick
			context.currentPacket = null
			return true
		}

		// Clamped and converted as in decodeSetCameraTarget.
		if (context.currentPacket == ServerProt.SET_CAMERA_TARGET) {
			val key = buffer.readUIntLittle()
			Client.requestVarVerifyid()
			if (key == -1) {
				PingRequester.cameraTargetAbsX = -1
				StaticMethods.cameraTargetAbsY = -1
			} else {
				val baseCoords = Resource.mapRegion!!.baseCoordinates
				var localX = key shr 14 and 16383
				var localY = key and 16383
				localX -= baseCoords.x
				if (localX < 0) {
					localX = 0
				} else if (localX >= Resource.mapRegion!!.sceneSizeX) {
					localX = Resource.mapRegion!!.sceneSizeX
				}
				localY -= baseCoords.y
				if (localY < 0) {
					localY = 0
				} else if (localY >= Resource.mapRegion!!.sceneSizeY) {
					localY = Resource.mapRegion!!.sceneSizeY
				}
				PingRequester.cameraTargetAbsX = (localX shl 9) + 256
				StaticMethods.cameraTargetAbsY = (localY shl 9) + 256
			}
			context.currentPacket = null
			return true
		}

		// Stops every player's and every counted NPC's animations, as in decodeResetAllAnimations.
		if (context.currentPacket == ServerProt.RESET_ALL_ANIMATIONS) {
			val length = PlayerUpdate.players.size
			for (key in 0 until length) {
				if (PlayerUpdate.players[key] != null) {
					PlayerUpdate.players[key]!!.currentAnimations = null
					PlayerUpdate.players[key]!!.currentSequence.update(-1)
				}
			}
			val npcCount = Client.npcCount
			for (key in 0 until npcCount) {
				(Client.NPC_ARRAY[key]!!.value as PathingEntity).currentAnimations = null
				(Client.NPC_ARRAY[key]!!.value as PathingEntity).currentSequence.update(-1)
			}
			context.currentPacket = null
			return true
		}

		// Same channel choice, duplicate check and crown mapping as
		// decodeMessageQuickchatClanchannel.
		if (context.currentPacket == ServerProt.MESSAGE_QUICKCHAT_CLANCHANNEL) {
			val nonGuest = buffer.readUByte() == 1
			val senderName = buffer.readString()
			val hashHigh = buffer.readUShort().toLong()
			val hashLow = buffer.readUMedium().toLong()
			val rights = buffer.readUByte()
			val qcMsgId = buffer.readUShort()
			val messageHash = hashLow + (hashHigh shl 32)
			var ignore = false
			val clanChannel = if (nonGuest) Client.CLAN_CHANNEL else Client.LISTENED_CLAN_CHANNEL
			if (clanChannel != null) {
				for (hashIndex in 0..99) {
					if (messageHash == Client.CHAT_MESSAGE_UNIQUE_HASHES[hashIndex]) {
						ignore = true
						break
					}
				}

				if (rights <= 1 && IgnoreList.contains(
						senderName
					)
				) {
					ignore = true
				}
			} else {
				ignore = true
			}
			if (!ignore) {
				Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageHash
				Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
				val message = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(qcMsgId).fillDynamicValues(buffer)
				val messageType =
					if (nonGuest) ChatMessageType.CLAN_QUICKCHAT else ChatMessageType.GUEST_CLAN_QUICKCHAT
				when (rights) {
					2, 3 -> ChatBox.writeMessage(
						messageType,
						0,
						TextUtils.getCrown(1) + senderName,
						TextUtils.getCrown(1) + senderName,
						senderName,
						message,
						clanChannel!!.clanName,
						qcMsgId
					)
					1 -> ChatBox.writeMessage(
						messageType,
						0,
						TextUtils.getCrown(0) + senderName,
						TextUtils.getCrown(0) + senderName,
						senderName,
						message,
						clanChannel!!.clanName,
						qcMsgId
					)
					else -> ChatBox.writeMessage(
						messageType,
						0,
						senderName,
						senderName,
						senderName,
						message,
						clanChannel!!.clanName,
						qcMsgId
					)
				}
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.VARCLAN_SET_LONG) {
			val key = buffer.readUShort()
			val value = buffer.readLong()
			if (ClanVarTypeList.CLAN_VARS == null) {
				ClanVarTypeList.CLAN_VARS = arrayOfNulls<Any>(TypeLists.CLAN_VAR!!.size)
			}
			ClanVarTypeList.CLAN_VARS!![key] = value
			Client.CLAN_VAR_KEYS[Client.CLAN_VAR_COUNTER++ and 31] = key
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.MESSAGE_QUICKCHAT_FRIENDS_CHAT) {
			val hasDisplayName = buffer.readUByte() == 1
			val username = buffer.readString()
			var displayName = username
			if (hasDisplayName) {
				displayName = buffer.readString()
			}
			val fcOwnerEncoded = buffer.readLong()
			val hashHigh = buffer.readUShort().toLong()
			val hashLow = buffer.readUMedium().toLong()
			val rights = buffer.readUByte()
			val qcMsgId = buffer.readUShort()
			val messageHash = (hashHigh shl 32) + hashLow
			var ignore = false
			for (hashIndex in 0..99) {
				if (Client.CHAT_MESSAGE_UNIQUE_HASHES[hashIndex] == messageHash) {
					ignore = true
					break
				}
			}

			if (rights <= 1 && IgnoreList.contains(
					displayName
				)
			) {
				ignore = true
			}
			if (!ignore) {
				Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageHash
				Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
				val message = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(qcMsgId).fillDynamicValues(buffer)
				when (rights) {
					1 -> ChatBox.writeMessage(
						ChatMessageType.FC_QUICKCHAT,
						0,
						TextUtils.getCrown(0) + username,
						TextUtils.getCrown(0) + displayName,
						username,
						message,
						TextUtils.decodeUidName(fcOwnerEncoded),
						qcMsgId
					)
					2 -> ChatBox.writeMessage(
						ChatMessageType.FC_QUICKCHAT,
						0,
						TextUtils.getCrown(1) + username,
						TextUtils.getCrown(1) + displayName,
						username,
						message,
						TextUtils.decodeUidName(fcOwnerEncoded),
						qcMsgId
					)
					else -> ChatBox.writeMessage(
						ChatMessageType.FC_QUICKCHAT,
						0,
						username,
						displayName,
						username,
						message,
						TextUtils.decodeUidName(fcOwnerEncoded),
						qcMsgId
					)
				}
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.MESSAGE_QUICKCHAT_PRIVATE_ECHO) {
			val recipientName = buffer.readString()
			val flags = buffer.readUShort()
			val message = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(flags).fillDynamicValues(buffer)
			ChatBox.writeMessage(
				ChatMessageType.PRIVATE_QUICKCHAT_ECHO,
				0,
				recipientName,
				recipientName,
				recipientName,
				message,
				null,
				flags
			)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.VARCLAN_SET_INT) {
			val key = buffer.readUShort()
			val flags = buffer.readInt()
			if (ClanVarTypeList.CLAN_VARS == null) {
				ClanVarTypeList.CLAN_VARS = arrayOfNulls<Any>(TypeLists.CLAN_VAR!!.size)
			}
			ClanVarTypeList.CLAN_VARS!![key] = flags
			Client.CLAN_VAR_KEYS[Client.CLAN_VAR_COUNTER++ and 31] = key
			context.currentPacket = null
			return true
		}

		// Range update of ICOMPONENT_SETTINGS_SLOTS, as in decodeIfSettargetparam.
		if (context.currentPacket == ServerProt.IF_SETTARGETPARAM) {
			var toSlot = buffer.readUShortAddLittle()
			if (toSlot == 65535) {
				toSlot = -1
			}
			val interfaceHash = buffer.readUIntInverseMiddle()
			var fromSlot = buffer.readUShort()
			if (fromSlot == 65535) {
				fromSlot = -1
			}
			val settings = buffer.readUIntLittle()
			Client.requestVarVerifyid()

			for (slot in fromSlot..toSlot) {
				// slot + hash<<32 as the key.
				val slots = slot + (interfaceHash.toLong() shl 32)
				val currentSettings =
					Client.ICOMPONENT_SETTINGS_SLOTS.get(slots) as IFEvents?
				val newSettings: IFEvents
				if (currentSettings == null) {
					if (slot == -1) {
						newSettings =
							IFEvents(
								settings,
								Component.fromHash(interfaceHash)!!.targetParams!!.interfaceId
							)
					} else {
						newSettings =
							IFEvents(
								settings,
								-1
							)
					}
				} else {
					newSettings = IFEvents(
						settings,
						currentSettings.interfaceId
					)
					currentSettings.unlink()
				}
				(Client.ICOMPONENT_SETTINGS_SLOTS as IterableNodeMap)
					.put(newSettings, slots)
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_RESETTARGETPARAM) {
			val interfaceHash = buffer.readUIntMiddle()
			val interfaceId = buffer.readUShortAddLittle()
			var toSlot = buffer.readUShort()
			if (toSlot == 65535) {
				toSlot = -1
			}
			var fromSlot = buffer.readUShortAdd()
			if (fromSlot == 65535) {
				fromSlot = -1
			}
			Client.requestVarVerifyid()
			for (slot in fromSlot..toSlot) {
				val slots = slot + (interfaceHash.toLong() shl 32)
				val currentSettings =
					Client.ICOMPONENT_SETTINGS_SLOTS.get(slots) as IFEvents?
				val newSettings: IFEvents
				if (currentSettings == null) {
					if (slot == -1) {
						newSettings =
							IFEvents(
								Component.fromHash(interfaceHash)!!.targetParams!!.settingsHash,
								interfaceId
							)
					} else {
						newSettings = IFEvents(
							0,
							interfaceId
						)
					}
				} else {
					newSettings =
						IFEvents(
							currentSettings.settingsHash,
							interfaceId
						)
					currentSettings.unlink()
				}
				(Client.ICOMPONENT_SETTINGS_SLOTS as IterableNodeMap)
					.put(newSettings, slots)
			}
			context.currentPacket = null
			return true
		}

		// Same as decodeHintTrail.
		if (context.currentPacket == ServerProt.HINT_TRAIL) {
			val idx = buffer.readUByte()
			val modelId = buffer.readBigSmart()
			val scene = Resource.mapRegion!!.scene!!
			if (scene != null) {
				if (Client.HINT_TRAILS[idx] != null) {
					Client.HINT_TRAILS[idx]!!.removeFromScene(scene)
					Client.HINT_TRAILS[idx] = null
				}
				if (modelId != -1) {
					Client.HINT_TRAILS[idx] =
						HintTrail(
							Renderers.activeToolkit!!,
							buffer,
							modelId
						)
					Client.HINT_TRAILS[idx]!!.addTo(scene)
				}
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.RESET_SOUNDS) {
			AreaSoundPlayer.resetSounds()
			context.currentPacket = null
			return true
		}

		// Echoes both ints and the capped FPS, as in decodeRequestFps.
		if (context.currentPacket == ServerProt.REQUEST_FPS) {
			val key = buffer.readInt()
			val flags = buffer.readInt()
			val fpsResponse: TcpPacket =
				PacketEncoder.createPacket(ClientProt.SEND_FPS, context.isaac)
			fpsResponse.buffer.writeIntInverseMiddle(key)
			fpsResponse.buffer.writeIntMiddle(flags)
			fpsResponse.buffer.writeByteSubtract(GameShell.FPS.coerceAtMost(255))
			context.queuePacket(fpsResponse)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.OBJ_ANIM) {
			UpdateZonePacket.OBJ_ANIM.decode()
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.VARCLAN_SET_BYTE) {
			val key = buffer.readUShort()
			val value = buffer.readByte()
			if (ClanVarTypeList.CLAN_VARS == null) {
				ClanVarTypeList.CLAN_VARS = arrayOfNulls<Any>(TypeLists.CLAN_VAR!!.size)
			}
			ClanVarTypeList.CLAN_VARS!![key] = value.toInt()
			Client.CLAN_VAR_KEYS[Client.CLAN_VAR_COUNTER++ and 31] = key
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.GROUND_ITEM_REVEAL) {
			UpdateZonePacket.GROUND_ITEM_REVEAL.decode()
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.UPDATE_INV_STOP_TRANSMIT) {
			val key = buffer.readUByteInverse()
			val flags = buffer.readUShortLittle()
			val isNegativeKey = key and 1 == 1
			ItemContainer.deleteItemContainer(flags, isNegativeKey)
			Client.RECENTLY_USED_ITEM_CONTAINERS[Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS++ and 31] = flags
			com.allabex.game.runetek5.plugin.PluginRuntime.containerChanged(flags)
			context.currentPacket = null
			return true
		}

		// Times 2.5 in the lobby, times 30 in game.
		if (context.currentPacket == ServerProt.UPDATE_REBOOT_TIMER) {
			if (GameState.inLobby(Client.gameState)) {
				Client.REBOOT_TIMER = (buffer.readUShort() * 2.5f).toInt()
			} else {
				Client.REBOOT_TIMER = buffer.readUShort() * 30
			}
			Client.lastMiscUpdateTick = Client.serverTick
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.MIDI_SONG_LOCATION) {
			UpdateZonePacket.MIDI_SONG_LOCATION.decode()
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.UPDATE_ZONE_PARTIAL_FOLLOWS) {
			val zoneY = buffer.readByteAdd().toInt() shl 3
			val zonePlane = buffer.readUByteAdd()
			val zoneX = buffer.readByteAdd().toInt() shl 3
			UpdateZonePacket.setZone(zoneX, zoneY, zonePlane)
			context.currentPacket = null
			return true
		}

		// Enclosed zone sub-packets are decoded until the payload is used up.
		if (context.currentPacket == ServerProt.UPDATE_ZONE_PARTIAL_ENCLOSED) {
			val zoneY = buffer.readByteSubtract().toInt() shl 3
			val zonePlane = buffer.readUByteAdd()
			val zoneX = buffer.readByte().toInt() shl 3
			UpdateZonePacket.setZone(zoneX, zoneY, zonePlane)
			while (buffer.currentPosition < context.currentPacketSize) {
				val subPacket = UpdateZonePacket.entries[buffer.readUByte()]
				subPacket.decode()
			}
			context.currentPacket = null
			return true
		}

		// Clears ground items and flags pending loc actions in the zone, as in
		// decodeUpdateZoneFullFollows.
		if (context.currentPacket == ServerProt.UPDATE_ZONE_FULL_FOLLOWS) {
			val zoneX = buffer.readByteSubtract().toInt() shl 3
			val zoneY = buffer.readByte().toInt() shl 3
			val zonePlane = buffer.readUByte()
			UpdateZonePacket.setZone(zoneX, zoneY, zonePlane)
			val base = Resource.mapRegion!!.baseCoordinates
			var groundItems = Client.GROUND_ITEMS.first() as GroundItemWrapper?
			while (groundItems != null) {
				val plane = (groundItems.pointer shr 28 and 3).toInt()
				val x = (groundItems.pointer and 16383L).toInt() - base.x
				val y = (groundItems.pointer shr 14 and 16383L).toInt() - base.y
				if (plane == UpdateZonePacket.UPDATE_ZONE_PLANE && x >= UpdateZonePacket.UPDATE_ZONE_X && x < UpdateZonePacket.UPDATE_ZONE_X + 8 && y >= UpdateZonePacket.UPDATE_ZONE_Y && y < UpdateZonePacket.UPDATE_ZONE_Y + 8) {
					com.allabex.game.runetek5.plugin.PluginRuntime.groundPileDespawned(groundItems, x, y, plane)
					groundItems.unlink()
					if (x >= 0 && y >= 0 && x < Resource.mapRegion!!.sceneSizeX && y < Resource.mapRegion!!.sceneSizeY) {
						GroundItemUpdating.removeGroundItem(
							UpdateZonePacket.UPDATE_ZONE_PLANE,
							x,
							y
						)
					}
				}
				groundItems = Client.GROUND_ITEMS.next() as GroundItemWrapper?
			}
			var locAction = LocAction.pendingRemovals.first as LocAction?
			while (locAction != null) {
				if (locAction.x >= UpdateZonePacket.UPDATE_ZONE_X && locAction.x < UpdateZonePacket.UPDATE_ZONE_X + 8 && locAction.y >= UpdateZonePacket.UPDATE_ZONE_Y && locAction.y < UpdateZonePacket.UPDATE_ZONE_Y + 8 && locAction.plane == UpdateZonePacket.UPDATE_ZONE_PLANE) {
					locAction.inUpdateZone = true
				}
				locAction = LocAction.pendingRemovals.next() as LocAction?
			}
			locAction = LocAction.pendingCustomizations.first as LocAction?
			while (locAction != null) {
				if (locAction.x >= UpdateZonePacket.UPDATE_ZONE_X && locAction.x < UpdateZonePacket.UPDATE_ZONE_X + 8 && locAction.y >= UpdateZonePacket.UPDATE_ZONE_Y && locAction.y < UpdateZonePacket.UPDATE_ZONE_Y + 8 && locAction.plane == UpdateZonePacket.UPDATE_ZONE_PLANE) {
					locAction.inUpdateZone = true
				}
				locAction = LocAction.pendingCustomizations.next() as LocAction?
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.SOUND_SYNTH) {
			var soundId = buffer.readUShort()
			if (soundId == 65535) {
				soundId = -1
			}
			val flags = buffer.readUByte()
			val delay = buffer.readUShort()
			val volume = buffer.readUByte()
			val sampleRate = buffer.readUShort()
			AreaSoundPlayer.playSoundSynth(soundId, flags, delay, volume, sampleRate)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.PLAYER_JUMP) {
			val orNull = PlayerUpdate.players.getOrNull(buffer.readUShort())
			if (orNull != null) {
				Jump.start(orNull)
			}
			context.currentPacket = null
			return true
		}

		// Listener failures are printed and swallowed, as in the private handlers.
		if (context.currentPacket == ServerProt.PLAYER_FREE_ACTION) {
			val action = FreeCombatNet.read(buffer)
			context.currentPacket = null
			try {
				FreeCombatNet.received(action)
			} catch (e: Exception) {
				System.err.println("Free combat relay failed: $e")
			}
			return true
		}

		if (context.currentPacket == ServerProt.NPC_FREE_ACTION) {
			val action = EnemyNet.readAction(buffer)
			context.currentPacket = null
			try {
				EnemyNet.action(action)
			} catch (e: Exception) {
				System.err.println("Enemy action listener failed: $e")
			}
			return true
		}

		if (context.currentPacket == ServerProt.ENEMY_REACTION) {
			val reaction = EnemyNet.readReaction(buffer, PlayerUpdate.myPlayerIndex)
			context.currentPacket = null
			try {
				EnemyNet.received(reaction)
			} catch (e: Exception) {
				System.err.println("Enemy reaction listener failed: $e")
			}
			return true
		}

		if (context.currentPacket == ServerProt.CINEMATIC) {
			val kind = buffer.readUByte()
			val movie = buffer.readUShort()
			val cue = buffer.readUByte()
			val dx = buffer.readShort().toInt()
			val dy = buffer.readShort().toInt()
			val flags = buffer.readUByte()
			context.currentPacket = null
				CinematicDirector.onServer(kind, movie, cue, dx, dy, flags)
			return true
		}

		if (context.currentPacket == ServerProt.SHOW_FACE_HERE) {
			val showFaceHere = buffer.readUByte() == 1
			Client.requestVarVerifyid()
			SHOW_FACE_HERE = showFaceHere
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.UPDATE_UID192) {
			buffer.currentPosition += 28
			if (buffer.checkCrc()) {
				GameShell.updateRandomDatUID192(buffer, buffer.currentPosition - 28)
			}
			context.currentPacket = null
			return true
		}

		// Same slot, type and offset rules as decodeHintArrow.
		if (context.currentPacket == ServerProt.HINT_ARROW) {
			val flags = buffer.readUByte()
			val iconIndex = flags shr 5
			val targetType = flags and 31
			if (targetType == 0) {
				PlayerUpdate.HINT_ARROWS[iconIndex] = null
			} else {
				val arrow =
					HintArrow()
				arrow.targetType = targetType
				arrow.arrowSprite = buffer.readUByte()
				if (arrow.arrowSprite >= 0 && arrow.arrowSprite < StaticMedia.hintHeadiconSprites!!.size) {
					if (arrow.targetType != 1 && arrow.targetType != 10) {
						if (arrow.targetType <= 6) {
							if (arrow.targetType == 2) {
								arrow.x = 256
								arrow.y = 256
							}
							if (arrow.targetType == 3) {
								arrow.x = 0
								arrow.y = 256
							}
							if (arrow.targetType == 4) {
								arrow.x = 512
								arrow.y = 256
							}
							if (arrow.targetType == 5) {
								arrow.x = 256
								arrow.y = 0
							}
							if (arrow.targetType == 6) {
								arrow.x = 256
								arrow.y = 512
							}
							arrow.targetType = 2
							arrow.plane = buffer.readUByte()
							val grid = Resource.mapRegion!!.baseCoordinates
							arrow.x += buffer.readUShort() - grid.x shl 9
							arrow.y += buffer.readUShort() - grid.y shl 9
							arrow.height = buffer.readUByte() shl 2
							arrow.distance = buffer.readUShort()
						}
					} else {
						arrow.targetIndex = buffer.readUShort()
						arrow.denominator = buffer.readUShort()
						buffer.currentPosition += 4
					}
					arrow.modelId = buffer.readInt()
					PlayerUpdate.HINT_ARROWS[iconIndex] = arrow
				}
			}
			context.currentPacket = null
			return true
		}

		// Same scaling as decodeProjanimSpecific; no plugin notification is sent here.
		if (context.currentPacket == ServerProt.PROJANIM_SPECIFIC) {
			var endHeight = buffer.readUByteAdd() * 4
			val source = buffer.readShortAddLittle().toInt()
			var endTime = buffer.readUShortLittle()
			val lockOn = buffer.readShort().toInt()
			val flags = buffer.readUByteAdd()
			var y = buffer.readUShortAdd()
			var slope = buffer.readUShort()
			val startTime = buffer.readUShortAddLittle()
			val spotAnimId = buffer.readUShortAddLittle()
			var angle = buffer.readUByteAdd()
			if (angle == 255) {
				angle = -1
			}
			val xDist = buffer.readByteInverse()
			val yDist = buffer.readByteInverse()
			val x = buffer.readUShortAdd()
			var startHeight = buffer.readUByteInverse()
			val useFloorHeight = flags and 1 != 0
			val hasBASOffIdx = flags and 2 != 0
			val basOffIdx = if (hasBASOffIdx) flags shr 2 else -1
			if (hasBASOffIdx) {
				startHeight = startHeight.toByte().toInt()
			} else {
				startHeight *= 4
			}
			val base = Resource.mapRegion!!.baseCoordinates
			var localX = x - base.x * 2
			var localY = y - base.y * 2
			val xTo = xDist + localX
			val yTo = yDist + localY
			// The bounds checks are split across nested ifs but are equal to the single condition
			// in decodeProjanimSpecific.
			if (localX >= 0 && localY >= 0 && localX < Resource.mapRegion!!.sceneSizeX * 2 && localY < Resource.mapRegion!!.sceneSizeX * 2) {
				if (xTo >= 0 && yTo >= 0 && xTo < Resource.mapRegion!!.sceneSizeY * 2 && yTo < Resource.mapRegion!!.sceneSizeY * 2) {
					if (spotAnimId != 65535) {
						localX *= 256
						localY *= 256
						val xToAbs = xTo * 256
						val yToAbs = yTo * 256
						startHeight = startHeight shl 2
						endHeight = endHeight shl 2
						slope = slope shl 2
						ProjectileSpawnRequest.create(
							spotAnimId,
							source,
							lockOn,
							basOffIdx,
							startHeight,
							endHeight,
							localX,
							localY,
							xToAbs,
							yToAbs,
							startTime,
							endTime,
							angle,
							slope,
							useFloorHeight
						)
					}
				}
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.WORLD_LIST) {
			val refresh = buffer.readUByte() == 1
			val data = ByteArray(context.currentPacketSize - 1)
			buffer.readBytes(data, 0, context.currentPacketSize - 1)
			WorldList.decode(refresh, data)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.VARBIT_LARGE) {
			val variable = buffer.readUIntInverseMiddle()
			val varbitId = buffer.readUShortAdd()
			VarProviders.PLAYER_VAR_PROVIDER.setVarBitValueFromServer(varbitId, variable)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.STOP_VORBIS_STREAM) {
			val key = buffer.readUShortAddLittle()
			Client.requestVarVerifyid()
			StaticMethods.stopVorbisStream(key)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CLANSETTINGS_FULL) {
			Client.lastClanSettingsUpdateTick = Client.serverTick
			val nonGuest = buffer.readUByte() == 1
			if (context.currentPacketSize == 1) {
				if (nonGuest) {
					Client.CLAN_SETTINGS = null
				} else {
					Client.GUEST_CLAN_SETTINGS = null
				}
			} else if (nonGuest) {
				Client.CLAN_SETTINGS = ClanSettings(buffer)
			} else {
				Client.GUEST_CLAN_SETTINGS = ClanSettings(buffer)
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.SET_VORBIS_SOUND) {
			val key = buffer.readUShort()
			Client.requestVarVerifyid()
			StaticMethods.setVorbisSound(key)
			context.currentPacket = null
			return true
		}

		// Same record layout as decodeUpdateInvPartial; itemId here is the raw value, with 0
		// meaning empty.
		if (context.currentPacket == ServerProt.UPDATE_INV_PARTIAL) {
			val key = buffer.readUShort()
			val flags = buffer.readUByte()
			var slot = 0
			var itemId = 0
			var amount = 0
			val isNegativeKey = flags and 1 == 1
			while (buffer.currentPosition < context.currentPacketSize) {
				val slotHeader = buffer.readUSmart()
				slot = invSlotFromHeader(slotHeader, flags)
				itemId = buffer.readUShort()
				amount = 0
				if (itemId != 0) {
					amount = buffer.readUByte()
					if (amount == 255) {
						amount = buffer.readInt()
					}
				}
				ItemContainer.setItemInContainer(key, slot, itemId - 1, amount, isNegativeKey)
				//data from tooltips flags and slot count
				buffer.readInvSlotTooltip(key, slot, slotHeader, flags, isNegativeKey)
			}

			Client.RECENTLY_USED_ITEM_CONTAINERS[Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS++ and 31] = key
			com.allabex.game.runetek5.plugin.PluginRuntime.containerChanged(key)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.PING) {
			context.currentPacket = null
			return false
		}

		if (context.currentPacket == ServerProt.VARP_SMALL) {
			val value = buffer.readByte()
			val configIndex = buffer.readUShortAddLittle()
			VarProviders.PLAYER_VAR_PROVIDER.setVarValueFromServer(configIndex, value.toInt())
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.PLAY_SONG_AT_POSITION) {
			val near = buffer.readUByteSubtract()
			val volume = buffer.readUByte()
			val far = buffer.readUByteInverse()
			val musicArchive = buffer.readInt()
			val coordinateHash = buffer.readUIntMiddle()
			val plane = coordinateHash shr 28
			val x = coordinateHash shr 14 and 16383
			val y = coordinateHash and 16383
			SongPlayer.playSongAtPosition(x, y, near, far, musicArchive, volume)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.TRIGGER_ONDIALOGABORT) {
			if (Client.BASE_WINDOW_ID != -1) {
				Interface.open_sub(Client.BASE_WINDOW_ID, 0)
			}
			context.currentPacket = null
			return true
		}

		// Same remove and insert logic as decodeUpdateFriendchatChannelSingleuser.
		if (context.currentPacket == ServerProt.UPDATE_FRIENDCHAT_CHANNEL_SINGLEUSER) {
			val displayName = buffer.readString()
			val hasPreviousName = buffer.readUByte() == 1
			val username: String = if (hasPreviousName) buffer.readString() else displayName
			val worldId = buffer.readUShort()
			val rank = buffer.readByte()
			val isRemoving = rank.toInt() == -128
			var searchIndex = 0
			if (isRemoving) {
				if (FriendsChat.FC_PLAYER_COUNT == 0) {
					context.currentPacket = null
					return true
				}
				searchIndex = 0
				while (searchIndex < FriendsChat.FC_PLAYER_COUNT) {
					if (FriendsChat.FC_PLAYERS!![searchIndex]!!.username == username && worldId == FriendsChat.FC_PLAYERS!![searchIndex]!!.worldId) {
						break
					}
					searchIndex++
				}
				if (searchIndex < FriendsChat.FC_PLAYER_COUNT) {
					while (searchIndex < FriendsChat.FC_PLAYER_COUNT - 1) {
						FriendsChat.FC_PLAYERS!![searchIndex] = FriendsChat.FC_PLAYERS!![searchIndex + 1]
						++searchIndex
					}
					FriendsChat.FC_PLAYERS!![--FriendsChat.FC_PLAYER_COUNT] = null
				}
			} else {
				val worldName = buffer.readString()
				val fcPlayer = FriendsChatPlayer()
				fcPlayer.displayName = displayName
				fcPlayer.username = username
				fcPlayer.textName = TextUtils.formatDisplayname(fcPlayer.username!!)
				fcPlayer.worldId = worldId
				fcPlayer.rank = rank
				fcPlayer.worldName = worldName
				var insertIndex = FriendsChat.FC_PLAYER_COUNT - 1
				while (insertIndex >= 0) {
					val compareResult = FriendsChat.FC_PLAYERS!![insertIndex]!!.textName!!.compareTo(fcPlayer.textName!!)
					if (compareResult == 0) {
						FriendsChat.FC_PLAYERS!![insertIndex]!!.worldId = worldId
						FriendsChat.FC_PLAYERS!![insertIndex]!!.rank = rank
						FriendsChat.FC_PLAYERS!![insertIndex]!!.worldName = worldName
						if (username == PlayerUpdate.MY_PLAYER!!.displayName) {
							FriendsChat.MY_PLAYER_FC_RANK = rank
						}
						Client.lastFriendsChatUpdateTick = Client.serverTick
						context.currentPacket = null
						return true
					}
					if (compareResult < 0) {
						break
					}
					insertIndex--
				}
				if (FriendsChat.FC_PLAYER_COUNT >= FriendsChat.FC_PLAYERS!!.size) {
					context.currentPacket = null
					return true
				}
				if (FriendsChat.FC_PLAYER_COUNT - 1 - insertIndex >= 0) {
					System.arraycopy(
						FriendsChat.FC_PLAYERS,
						insertIndex + 1,
						FriendsChat.FC_PLAYERS,
						insertIndex + 1 + 1,
						FriendsChat.FC_PLAYER_COUNT - 1 - insertIndex
					)
				}
				if (FriendsChat.FC_PLAYER_COUNT == 0) {
					FriendsChat.FC_PLAYERS = arrayOfNulls<FriendsChatPlayer>(100)
				}
				FriendsChat.FC_PLAYERS!![insertIndex + 1] = fcPlayer
				FriendsChat.FC_PLAYER_COUNT++
				if (username == PlayerUpdate.MY_PLAYER!!.displayName) {
					FriendsChat.MY_PLAYER_FC_RANK = rank
				}
			}
			Client.lastFriendsChatUpdateTick = Client.serverTick
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETHIDE) {
			val key = buffer.readUByteAdd()
			val flags = buffer.readInt()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfhide(flags, key)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CLANCHANNEL_DELTA) {
			Client.lastClanChannelUpdateTick = Client.serverTick
			val nonGuest = buffer.readUByte() == 1
			val delta = ClanChannelDelta(buffer)
			val clanChannel = if (nonGuest) Client.CLAN_CHANNEL else Client.LISTENED_CLAN_CHANNEL
			if (clanChannel != null) {
				delta.apply(clanChannel)
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.REGION) {
			// As decodeRegion: the login's region starts with the local player's position block;
			// in game the map build step builds the region and swaps it in.
			val start = buffer.currentPosition
			// The own-player block is decoded only while the local player's slot is empty.
			if (PlayerUpdate.players[PlayerUpdate.myPlayerIndex] == null) PlayerUpdate.decodeOwnPlayer(buffer)
			buildRegionInGame()
			val size = context.currentPacketSize - (buffer.currentPosition - start)
			val bitBuffer = Packet.Bit(size)
			System.arraycopy(
				context.receivedBuffer.buffer,
				context.receivedBuffer.currentPosition,
				bitBuffer.buffer,
				0,
				size
			)
			Client.resetCutscenes()
			Resource.mapRegionLoaderTask!!
				.load(
					RegionLoadRequest(
						RegionLoadingType.STANDARD,
						bitBuffer
					)
				)
			context.currentPacket = null
			return false
		}

		if (context.currentPacket == ServerProt.REMOVE_GROUND_ITEM) {
			UpdateZonePacket.REMOVE_GROUND_ITEM.decode()
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETANIM) {
			val key = buffer.readUIntInverseMiddle()
			val flags = buffer.readInt()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfanimUpdate(flags, key)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.SPOT_ANIM) {
			UpdateZonePacket.SPOT_ANIM.decode()
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.VARP_LARGE) {
			val key = buffer.readUIntInverseMiddle()
			val flags = buffer.readUShortAddLittle()
			VarProviders.PLAYER_VAR_PROVIDER.setVarValueFromServer(flags, key)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_CLOSESUB) {
			val parentInterface = buffer.readInt()
			Client.requestVarVerifyid()
			val subInterface =
				Client.OPEN_INTERFACES!!.get(parentInterface) as SubInterface?
			if (subInterface != null) {
				Interface.closeChildInterface(subInterface, true, false)
			}
			if (Client.activeDialogueContinue != null) {
				Component.redrawComponent(Client.activeDialogueContinue!!)
				Client.activeDialogueContinue = null
			}
			context.currentPacket = null
			return true
		}

		// Same as decodeUpdateStat; here the table update goes through getUI().
		if (context.currentPacket == ServerProt.UPDATE_STAT) {
			val xp = buffer.readInt()
			val skillId = buffer.readUByte()
			val level = buffer.readUByte()
			if (xp > Client.SKILL_XP[skillId]) {
				val event = XPDrop(Skill.entries[skillId], xp - Client.SKILL_XP[skillId])
				ScriptExecutor.pushEvent(event)
				if (Bot.ENABLED) {
					getUI().updateXpTable(event.skill, event.gainedXp)
				}
			}
			val oldXp = Client.SKILL_XP[skillId]
			Client.SKILL_XP[skillId] = xp
			Client.SKILL_LEVEL_VISIBLE[skillId] = level
			Client.SKILL_LEVEL_ACTUAL[skillId] = 1
			val maxLevel = SkillConstants.SKILL_MAX_LEVEL[skillId] - 1
			for (i in 0 until maxLevel) {
				if (xp >= SkillConstants.SKILL_XP_FOR_LEVEL[i]) {
					Client.SKILL_LEVEL_ACTUAL[skillId] = i + 2
				}
			}
			com.allabex.game.runetek5.plugin.PluginRuntime.statChanged(skillId, oldXp, xp, level)
			Client.recentSkillUpdates[Client.skillUpdateCycle++ and 31] = skillId
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.SET_SONG_VOLUME) {
			val songVolume = buffer.readByte()
			val flags = buffer.readUByteInverse()
			Client.requestVarVerifyid()
			StaticMethods.setSongVolume(songVolume.toInt(), flags)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.VARCLAN_ENABLE) {
			ClanVarTypeList.CLAN_VARS = arrayOfNulls<Any>(TypeLists.CLAN_VAR!!.size)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETRECOL) {
			val key = buffer.readUIntInverseMiddle()
			val flags = buffer.readUShortLittle()
			val destColor = buffer.readUShortLittle()
			val colorIndex = buffer.readUByte()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfrecol(key, colorIndex, flags, destColor)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETTEXTANTIMACRO) {
			val enabled = buffer.readUByteSubtract() == 1
			val componentHash = buffer.readUIntInverseMiddle()
			Client.requestVarVerifyid()
			PulseEventQueue.prioritySetIftextantimacro(componentHash, enabled)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CREATE_CHECK_EMAIL_REPLY) {
			val key = buffer.readUByte()
			var request =
				Identifiable.identify(CheckEmailRequest.getValues(), key) as CheckEmailRequest?
			if (request == null) {
				request = CheckEmailRequest.RECEIVED_RESPONSE
			}
			AccountCreationStage.checkemailRequeststatus = request
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.UPDATE_DOB) {
			LoginManager.PLAYER_DOB = buffer.readMedium()
			Client.USERDETAIL_QUICKCHAT = buffer.readUByte() == 1
			context.currentPacket = null
			return true
		}

		// Key array xtea1, xtea2, xtea3, key.
		if (context.currentPacket == ServerProt.IF_OPENSUB_ACTIVE_PLAYER) {
			val key = buffer.readUIntLittle()
			val overlay = buffer.readUByte()
			val xtea1 = buffer.readUIntMiddle()
			val subInterfaceId = buffer.readUShort()
			val xtea2 = buffer.readInt()
			val interfaceId = buffer.readUIntMiddle()
			val xtea3 = buffer.readUIntMiddle()
			val playerIndex = buffer.readUShortLittle()
			Client.requestVarVerifyid()
			val si = IFSubActivePlayer(subInterfaceId, overlay, playerIndex)
			val xteas = intArrayOf(
				xtea1,
				xtea2,
				xtea3,
				key
			)
			Interface.openSub(interfaceId, si, xteas, false)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CLANSETTINGS_DELTA) {
			Client.lastClanSettingsUpdateTick = Client.serverTick
			val clanSettings = buffer.readUByte() == 1
			val delta = ClanSettingsDelta(buffer)
			val settings =
				if (clanSettings) Client.CLAN_SETTINGS else Client.GUEST_CLAN_SETTINGS
			if (settings != null) {
				delta.queueUpdates(settings)
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.MINIMAP_FLAG) {
			var key = buffer.readUByteSubtract()
			var flags = buffer.readUByteSubtract()
			if (key == 255) {
				key = -1
				flags = -1
			}
			PulseEventQueue.priorityMinimapFlagUpdate(key, flags)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.BLOCK_MINIMAP_STATE) {
			ComponentMinimap.minimapState = buffer.readUByte()
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.OUTDATED_SET_THEORA_STRING_SOMETHING) {
			val key = buffer.readUShortAdd()
			val flags = buffer.readUIntLittle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityT17Update(flags, key)
			context.currentPacket = null
			return true
		}

		// Key array key, xtea2, flags, xtea4; the parent is topUid.
		if (context.currentPacket == ServerProt.IF_OPENSUB) {
			val key = buffer.readInt()
			val flags = buffer.readUIntInverseMiddle()
			val xtea2 = buffer.readUIntInverseMiddle()
			val subId = buffer.readUShortAddLittle()
			val xtea4 = buffer.readUIntLittle()
			val topUid = buffer.readInt()
			val overlay = buffer.readUByteInverse()
			Client.requestVarVerifyid()
			val si = SubInterface(subId, overlay)
			val xteas = intArrayOf(
				key,
				xtea2,
				flags,
				xtea4
			)
			Interface.openSub(topUid, si, xteas, false)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CREATE_ACCOUNT_REPLY) {
			val key = buffer.readUByte()
			NewSchool99.onAccountCreationResponse(key)
			var request =
				Identifiable.identify(arrayOf<Identifiable>(*CreateAccountRequest.getAll()), key) as CreateAccountRequest?
			if (request == null) {
				request = CreateAccountRequest.UNKNOWN_ERROR
			}
			AccountCreationStage.currentRequest = request
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.PLAYER_OPTION) {
			var option: String? = buffer.readString()
			val slot = buffer.readUByteAdd()
			var cursor = buffer.readUShortAddLittle()
			if (cursor == 65535) {
				cursor = -1
			}
			val onTop = buffer.readUByteInverse()
			if (slot in 1..8) {
				if ("null".equals(option, true)) {
					option = null
				}
				Client.PLAYER_OPTIONS[slot - 1] = option
				Client.PLAYER_OPTION_CURSORS[slot - 1] = cursor
				Client.PLAYER_OPTION_REDUCED_PRIORITY[slot - 1] = onTop == 0
			}
			context.currentPacket = null
			return true
		}

		// The item is queued first, then the angle and offset values from its type.
		if (context.currentPacket == ServerProt.IF_SETITEM) {
			var itemId = buffer.readUShort()
			if (itemId == 65535) {
				itemId = -1
			}
			val interfaceHash = buffer.readInt()
			val amount = buffer.readUIntInverseMiddle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfitemUpdate(interfaceHash, itemId, amount)
			val defs: ItemType = TypeLists.OBJ!!.list(itemId)
			PulseEventQueue.priorityIfangleUpdate(
				interfaceHash,
				defs.modelRotationX,
				defs.modelRotationY,
				defs.modelZoom
			)
			PulseEventQueue.priorityIfoffsetUpdate(
				interfaceHash,
				defs.modelOffsetX,
				defs.modelOffsetY,
				defs.modelRotationZ
			)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETPLAYERHEAD_IGNOREWORN) {
			val idKit1 = buffer.readUShortLittle()
			val usernameMeme = buffer.readUShortAdd()
			val idKit2 = buffer.readUShortAdd()
			val interfaceHash = buffer.readUIntInverseMiddle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfcontentUpdate(
				interfaceHash,
				7,
				(idKit1 shl 16) or idKit2,
				usernameMeme
			)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.GROUND_ITEM_COUNT) {
			UpdateZonePacket.GROUND_ITEM_COUNT.decode()
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETPLAYERMODEL) {
			val key = buffer.readUIntMiddle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfcontentUpdate(key, 5, PlayerUpdate.myPlayerIndex, 0)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.PRELOAD_SONG) {
			var songId = buffer.readUShortAddLittle()
			if (songId == 65535) {
				songId = -1
			}
			PacketEncoder.preloadSong(songId)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.APPLY_DEBUG) {
			val key = buffer.readUShort()
			DebugDisplay.applyDebugOpcode(key)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CREATE_OBJECT) {
			UpdateZonePacket.CREATE_OBJECT.decode()
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.MESSAGE_PRIVATE_ECHO) {
			val recipientName = buffer.readString()
			val message = TextUtils.atLtGtTags(HuffmanList.decode(buffer))
			ChatBox.writeMessage(
				ChatMessageType.PRIVATE_MESSAGE_ECHO,
				0,
				recipientName,
				recipientName,
				recipientName,
				message
			)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CREATE_GROUND_ITEM) {
			UpdateZonePacket.CREATE_GROUND_ITEM.decode()
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.FRIENDLIST_LOADED) {
			FriendList.LOADED = 1
			Client.lastFriendIgnoreUpdateTick = Client.serverTick
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETPLAYERHEAD) {
			val key = buffer.readUIntLittle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfcontentUpdate(key, 3, PlayerUpdate.myPlayerIndex, 0)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.JCOINS_UPDATE) {
			val key = buffer.readUIntLittle()
			if (key != Client.JCOINS) {
				Client.JCOINS = key
				CS2Executor.executeTrigger(ClientTriggerType.JCOINS_CHANGED, -1, -1)
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.REFLECTION_CHECK) {
			ReflectionCheckManager.requestReflectionCheck(buffer)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.VARBIT_SMALL) {
			val key = buffer.readUShort()
			val flags = buffer.readUByteAdd()
			VarProviders.PLAYER_VAR_PROVIDER.setVarBitValueFromServer(key, flags)
			context.currentPacket = null
			return true
		}

		// Same checks, hash ring and crown mapping as decodeMessagePrivate.
		if (context.currentPacket == ServerProt.MESSAGE_PRIVATE) {
			val hasDisplayName = buffer.readUByte() == 1
			val username = buffer.readString()
			var displayName = username
			if (hasDisplayName) {
				displayName = buffer.readString()
			}
			val hashHigh = buffer.readUShort().toLong()
			val hashLow = buffer.readUMedium().toLong()
			val rights = buffer.readUByte()
			val messageHash = (hashHigh shl 32) + hashLow
			var ignore = false
			for (hashIndex in 0..99) {
				if (Client.CHAT_MESSAGE_UNIQUE_HASHES[hashIndex] == messageHash) {
					ignore = true
					break
				}
			}
			if (rights <= 1) {
				if (Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS || Client.IS_QUICKCHAT_ONLY) {
					ignore = true
				} else if (IgnoreList.contains(
						displayName
					)
				) {
					ignore = true
				}
			}
			if (!ignore) {
				Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageHash
				Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
				val decodedMessage = TextUtils.atLtGtTags(HuffmanList.decode(buffer))
				when (rights) {
					1 -> ChatBox.writeMessage(
						ChatMessageType.PRIVATE_STAFF,
						0,
						TextUtils.getCrown(0) + username,
						TextUtils.getCrown(0) + displayName,
						username,
						decodedMessage,
						null,
						-1
					)
					2 -> ChatBox.writeMessage(
						ChatMessageType.PRIVATE_STAFF,
						0,
						TextUtils.getCrown(1) + username,
						TextUtils.getCrown(1) + displayName,
						username,
						decodedMessage,
						null,
						-1
					)
					else -> ChatBox.writeMessage(
						ChatMessageType.PRIVATE_MESSAGE,
						0,
						username,
						displayName,
						username,
						decodedMessage,
						null,
						-1
					)
				}
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CLIENT_SETVARC_SMALL) {
			val varcValue = buffer.readByteSubtract()
			val flags = buffer.readUShortLittle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityClientvarcUpdate(flags, varcValue.toInt())
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETTEXTFONT) {
			val key = buffer.readInt()
			val flags = buffer.readUIntMiddle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIffontUpdate(flags, key)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETGRAPHIC) {
			val key = buffer.readUIntInverseMiddle()
			val flags = buffer.readUIntInverseMiddle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfgraphicUpdate(flags, key)
			context.currentPacket = null
			return true
		}

		// One 3-byte trigger per child in the exclusive range, as in decodeDebugServerTriggers.
		if (context.currentPacket == ServerProt.DEBUG_SERVER_TRIGGERS) {
			val key = buffer.readUShort()
			val flags = buffer.readUShort()
			val endComponent = buffer.readUShort()
			Client.requestVarVerifyid()
			var serverTriggerValue = 0
			if (Interface.INTERFACES!![key] != null) {
				for (componentIndex in flags until endComponent) {
					serverTriggerValue = buffer.readUMedium()
					if (componentIndex < Interface.INTERFACES!![key]!!.components.size && Interface.INTERFACES!![key]!!.components[componentIndex] != null) {
						Interface.INTERFACES!![key]!!.components[componentIndex]!!.serverTriggers =
							serverTriggerValue
					}
				}
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CUSTOMIZE_OBJECT) {
			UpdateZonePacket.CUSTOMIZE_OBJECT.decode()
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.PLAYER_UPDATE) {
			PlayerUpdate.decode(buffer, context.currentPacketSize)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CAM_MOVETO) {
			val localY = buffer.readUByte()
			val localX = buffer.readUByte()
			val constantSpeed = buffer.readUByteSubtract()
			val moveZ = buffer.readUShortLittle() shl 2
			val variableSpeed = buffer.readUByteAdd()
			Client.requestVarVerifyid()
			Camera.moveCamera(localX, localY, moveZ, constantSpeed, variableSpeed, true)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.MESSAGE_CLANCHANNEL) {
			val nonGuest = buffer.readUByte() == 1
			val senderName = buffer.readString()
			val hashHigh = buffer.readUShort().toLong()
			val hashLow = buffer.readUMedium().toLong()
			val rights = buffer.readUByte()
			val messageHash = hashLow + (hashHigh shl 32)
			var ignore = false
			val clanChannel = if (nonGuest) Client.CLAN_CHANNEL else Client.LISTENED_CLAN_CHANNEL
			if (clanChannel != null) {
				for (hashIndex in 0..99) {
					if (Client.CHAT_MESSAGE_UNIQUE_HASHES[hashIndex] == messageHash) {
						ignore = true
						break
					}
				}
				if (rights <= 1) {
					if (Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS || Client.IS_QUICKCHAT_ONLY) {
						ignore = true
					} else if (IgnoreList.contains(
							senderName
						)
					) {
						ignore = true
					}
				}
			} else {
				ignore = true
			}
			if (!ignore) {
				Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageHash
				Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
				val decodedMessage = TextUtils.atLtGtTags(HuffmanList.decode(buffer))
				val messageType = if (nonGuest) ChatMessageType.CLAN_CHAT else ChatMessageType.GUEST_CLAN_CHAT
				when (rights) {
					2, 3 -> ChatBox.writeMessage(
						messageType,
						0,
						TextUtils.getCrown(1) + senderName,
						TextUtils.getCrown(1) + senderName,
						senderName,
						decodedMessage,
						clanChannel!!.clanName,
						-1
					)
					1 -> ChatBox.writeMessage(
						messageType,
						0,
						TextUtils.getCrown(0) + senderName,
						TextUtils.getCrown(0) + senderName,
						senderName,
						decodedMessage,
						clanChannel!!.clanName,
						-1
					)
					else -> ChatBox.writeMessage(
						messageType,
						0,
						senderName,
						senderName,
						senderName,
						decodedMessage,
						clanChannel!!.clanName,
						-1
					)
				}
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.WINDOW_CALL_WITH_ARGS) {
			val argsBuffer = ByteArray(context.currentPacketSize)
			buffer.readBytes(argsBuffer, 0, context.currentPacketSize)
			Utils.readString(argsBuffer, 0, context.currentPacketSize)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.MAP_PROJANIM) {
			UpdateZonePacket.MAP_PROJANIM.decode()
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.UPDATE_SITESETTINGS_COOKIE) {
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.REDUCE_ATTACK_PRIORITY) {
			Client.REDUCE_ATTACK_PRIORITY = buffer.readUByteAdd() == 1
			context.currentPacket = null
			return true
		}

		// Same record handling as decodeFriendStatus; here warnMessage is the rename flag.
		if (context.currentPacket == ServerProt.FRIEND_STATUS) {
			while (buffer.currentPosition < context.currentPacketSize) {
				val warnMessage = buffer.readUByte() == 1
				var displayName: String? = buffer.readString()
				val previousDisplayName = buffer.readString()
				val world = buffer.readUShort()
				val friendchatRank = buffer.readUByte()
				val referrer = buffer.readUByte() == 1
				var worldName = ""
				var platform = -1
				var worldFlags = 0
				if (world > 0) {
					worldName = buffer.readString()
					platform = buffer.readUByte()
					worldFlags = buffer.readInt()
				}
				for (index in 0 until FriendList.FRIEND_COUNT) {
					if (!warnMessage) {
						if (displayName == FriendList.FRIENDS[index]!!.displayName) {
							if (world != FriendList.FRIENDS[index]!!.worldId) {
								var announce = true
								var statusUpdate =
									Client.PLAYER_LOGINSTATE_UPDATES.first as LoginStateUpdate?
								while (statusUpdate != null) {
									if (statusUpdate.username == displayName) {
										if (world != 0 && statusUpdate.actionType == 0) {
											statusUpdate.unlinkNode()
											announce = false
										} else if (world == 0 && statusUpdate.actionType != 0) {
											statusUpdate.unlinkNode()
											announce = false
										}
									}
									statusUpdate =
										Client.PLAYER_LOGINSTATE_UPDATES.next as LoginStateUpdate?
								}
								if (announce) {
									Client.PLAYER_LOGINSTATE_UPDATES.offer(
										LoginStateUpdate(
											displayName,
											world
										)
									)
								}
								FriendList.FRIENDS[index]!!.worldId = world
							}
							FriendList.FRIENDS[index]!!.previousDisplayName = previousDisplayName
							FriendList.FRIENDS[index]!!.worldName = worldName
							FriendList.FRIENDS[index]!!.friendsChatRank = friendchatRank
							FriendList.FRIENDS[index]!!.platform = platform
							FriendList.FRIENDS[index]!!.referrer = referrer
							FriendList.FRIENDS[index]!!.worldFlags = worldFlags
							displayName = null
							break
						}
					} else if (previousDisplayName == FriendList.FRIENDS[index]!!.displayName) {
						FriendList.FRIENDS[index]!!.displayName = if (displayName == null) "" else displayName
						FriendList.FRIENDS[index]!!.previousDisplayName = previousDisplayName
						displayName = null
						break
					}
				}
				if (displayName != null && FriendList.FRIEND_COUNT < 200) {
					val friend =
						Friend()
					FriendList.FRIENDS[FriendList.FRIEND_COUNT] = friend
					friend.displayName = displayName
					friend.previousDisplayName = previousDisplayName
					friend.worldId = world
					friend.worldName = worldName
					friend.friendsChatRank = friendchatRank
					friend.platform = platform
					friend.referrer = referrer
					friend.worldFlags = worldFlags
					FriendList.FRIEND_COUNT++
				}
			}
			FriendList.LOADED = 2
			Client.lastFriendIgnoreUpdateTick = Client.serverTick
			// The same three-rule bubble sort as decodeFriendStatus.
			var sorted = false
			var flags = FriendList.FRIEND_COUNT
			while (flags > 0) {
				sorted = true
				flags--
				for (index in 0 until flags) {
					var shouldSwap = false
					if (FriendList.FRIENDS[index]!!.worldId != LoginManager.GAME_CONNECTION_INFO!!.worldId && FriendList.FRIENDS[index + 1]!!.worldId == LoginManager.GAME_CONNECTION_INFO!!.worldId) {
						shouldSwap = true
					}
					if (!shouldSwap && FriendList.FRIENDS[index]!!.worldId == 0 && FriendList.FRIENDS[index + 1]!!.worldId != 0
					) {
						shouldSwap = true
					}
					if (!shouldSwap && !FriendList.FRIENDS[index]!!.referrer && FriendList.FRIENDS[index + 1]!!.referrer
					) {
						shouldSwap = true
					}
					if (shouldSwap) {
						sorted = false
						val swapFriend = FriendList.FRIENDS[index]
						FriendList.FRIENDS[index] = FriendList.FRIENDS[index + 1]
						FriendList.FRIENDS[index + 1] = swapFriend
					}
				}
				if (sorted) {
					break
				}
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IDENTIFY_HOST_NAME) {
			val ip = buffer.readInt()
			HOSTNAME_IDENTIFIER = HostNameIdentifier(ip)
			val thread94 =
				Thread(
					HOSTNAME_IDENTIFIER as HostNameIdentifier,
					"hostname-lookup"
				)
			thread94.priority = 5
			thread94.start()
			context.currentPacket = null
			return true
		}

		// Moves a sub between parents as in decodeIfMovesub.
		if (context.currentPacket == ServerProt.IF_MOVESUB) {
			val fromParentUid = buffer.readUIntInverseMiddle()
			val toParentUid = buffer.readInt()
			Client.requestVarVerifyid()
			val toSub =
				Client.OPEN_INTERFACES!!.get(toParentUid) as SubInterface?
			val fromSub =
				Client.OPEN_INTERFACES!!.get(fromParentUid) as SubInterface?
			if (fromSub != null) {
				Interface.closeChildInterface(
					fromSub,
					toSub == null || toSub.subInterfaceId != fromSub.subInterfaceId,
					false
				)
			}
			if (toSub != null) {
				toSub.unlink()
				Client.OPEN_INTERFACES!!.put(toSub, fromParentUid)
			}
			var parent2Def: Component? = Component.fromHash(toParentUid)
			if (parent2Def != null) {
				Component.redrawComponent(parent2Def)
			}
			parent2Def = Component.fromHash(fromParentUid)
			if (parent2Def != null) {
				Component.redrawComponent(parent2Def)
				Component.updateEntityLayout(Interface.INTERFACES!![parent2Def.idHash ushr 16]!!, parent2Def, true)
			}
			if (Client.BASE_WINDOW_ID != -1) {
				Interface.open_sub(Client.BASE_WINDOW_ID, 1)
			}
			context.currentPacket = null
			return true
		}

		// Cutscene frame as in decodeCutscene; returns false.
		if (context.currentPacket == ServerProt.CUTSCENE) {
			val key = buffer.readUShort()
			Client.cycleCutsceneLoaded = -1
			Client.CURRENT_CUTSCENE = key
			Client.MAP_LOADING_STAGE = 3
			Resource.CUTSCENE!!.isFileCached(Client.CURRENT_CUTSCENE)
			MiniMenu.close()
			MiniMenu.resetEntries()
			val flags = buffer.readUShort()
			MapRegion.CUTSCENE_MAP_XTEAS = Array(flags) { IntArray(4) }
			for (xteaIndex in 0 until flags) {
				for (keyIndex in 0..3) {
					MapRegion.CUTSCENE_MAP_XTEAS!![xteaIndex][keyIndex] = buffer.readInt()
				}
			}
			val bufferSize = buffer.readUByte()
			CutsceneTypeList.CUTSCENE_BUFFER =
				Packet(bufferSize)
			CutsceneTypeList.CUTSCENE_BUFFER!!.writeBytes(
				buffer.buffer,
				buffer.currentPosition, bufferSize
			)
			buffer.currentPosition += bufferSize
			context.currentPacket = null
			return false
		}

		if (context.currentPacket == ServerProt.DESTROY_OBJECT) {
			UpdateZonePacket.DESTROY_OBJECT.decode()
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.LOYALTY_UPDATE) {
			val key = buffer.readInt()
			val loyaltyEnabled = buffer.readUByteInverse() == 1
			if (loyaltyEnabled != QueueIterator.LOYALTY_ENABLED || key != LoginManager.LOYALTY_BALANCE) {
				QueueIterator.LOYALTY_ENABLED = loyaltyEnabled
				LoginManager.LOYALTY_BALANCE = key
				CS2Executor.executeTrigger(ClientTriggerType.LOYALTY_UPDATED, -1, -1)
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_OPENSUB_ACTIVE_NPC) {
			val npcIndex = buffer.readUShortAdd()
			val flags = buffer.readUIntLittle()
			val overlay = buffer.readUByteInverse()
			val interfaceId = buffer.readInt()
			val xtea4 = buffer.readUIntLittle()
			val subInterfaceId = buffer.readUShortAddLittle()
			val xtea3 = buffer.readInt()
			val xtea1 = buffer.readInt()
			Client.requestVarVerifyid()
			val si = IFSubActiveNpc(subInterfaceId, overlay, npcIndex)
			val xteas = intArrayOf(
				xtea1,
				flags,
				xtea3,
				xtea4
			)
			Interface.openSub(interfaceId, si, xteas, false)
			context.currentPacket = null
			return true
		}

		// Rename or add, as in decodeAddIgnore.
		if (context.currentPacket == ServerProt.ADD_IGNORE) {
			val flags = buffer.readUByte()
			val editDisplayName = flags and 1 == 1
			val username = buffer.readString()
			val displayName = buffer.readString()
			if (editDisplayName) {
				for (i in 0 until IgnoreList.IGNORE_COUNT) {
					if (displayName == IgnoreList.IGNORED[i]!!.unfilteredUsername) {
						IgnoreList.IGNORED[i]!!.unfilteredUsername = username
						IgnoreList.IGNORED[i]!!.displayName = displayName
						break
					}
				}
			} else {
				val ignore =
					Ignore()
				IgnoreList.IGNORED[IgnoreList.IGNORE_COUNT++] = ignore
				ignore.unfilteredUsername = username
				ignore.displayName = displayName
				ignore.temporary = flags and 2 == 2
			}
			Client.lastFriendIgnoreUpdateTick = Client.serverTick
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.CLIENT_SETVARCSTR_LARGE) {
			val key = buffer.readUShortLittle()
			val varcString = buffer.readString()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityVarcstringUpdate(key, varcString)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.NPC_UPDATE) {
			NPCUpdate.decode(false)
			context.currentPacket = null
			return true
		}

		// Rights 2 and 3 show crown 1 and rights 1 shows crown 0, as in decodeMessageFriendsChat.
		if (context.currentPacket == ServerProt.MESSAGE_FRIENDS_CHAT) {
			val hasDisplayName = buffer.readUByte() == 1
			val username = buffer.readString()
			var displayName = username
			if (hasDisplayName) {
				displayName = buffer.readString()
			}
			val fcOwnerEncoded = buffer.readLong()
			val hashHigh = buffer.readUShort().toLong()
			val hashLow = buffer.readUMedium().toLong()
			val rights = buffer.readUByte()
			val messageHash = (hashHigh shl 32) + hashLow
			var ignore = false
			for (hashIndex in 0..99) {
				if (messageHash == Client.CHAT_MESSAGE_UNIQUE_HASHES[hashIndex]) {
					ignore = true
					break
				}
			}
			if (rights <= 1) {
				if (Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS || Client.IS_QUICKCHAT_ONLY) {
					ignore = true
				} else if (IgnoreList.contains(
						displayName
					)
				) {
					ignore = true
				}
			}
			if (!ignore) {
				Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageHash
				Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
				val decodedMessage = TextUtils.atLtGtTags(HuffmanList.decode(buffer))
				when (rights) {
					1 -> ChatBox.writeMessage(
						ChatMessageType.FC_CHAT,
						0,
						TextUtils.getCrown(0) + username,
						TextUtils.getCrown(0) + displayName,
						username,
						decodedMessage,
						TextUtils.decodeUidName(fcOwnerEncoded),
						-1
					)
					2, 3 -> ChatBox.writeMessage(
						ChatMessageType.FC_CHAT,
						0,
						TextUtils.getCrown(1) + username,
						TextUtils.getCrown(1) + displayName,
						username,
						decodedMessage,
						TextUtils.decodeUidName(fcOwnerEncoded),
						-1
					)
					else -> ChatBox.writeMessage(
						ChatMessageType.FC_CHAT,
						0,
						username,
						displayName,
						username,
						decodedMessage,
						TextUtils.decodeUidName(fcOwnerEncoded),
						-1
					)
				}
			}
			context.currentPacket = null
			return true
		}

		// Same as decodeObjAnimSpecific, without the plugin notification.
		if (context.currentPacket == ServerProt.OBJ_ANIM_SPECIFIC) {
			val tileHash = buffer.readUIntInverseMiddle()
			val plane = tileHash shr 28 and 3
			var x = tileHash shr 14 and 16383
			var y = tileHash and 16383
			val animationId = buffer.readUIntLittle()
			val objFlags = buffer.readUByteSubtract()
			val shape = objFlags shr 2
			val rotation = objFlags and 3
			val type = Client.OBJECT_TYPE_SLOTS[shape]
			val base = Resource.mapRegion!!.baseCoordinates
			x -= base.x
			y -= base.y
			SceneGraph.animateObject(plane, x, y, type, shape, rotation, animationId)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.VORBIS_SPEECH_SOUND) {
			var id = buffer.readUShort()
			if (id == 65535) {
				id = -1
			}
			val soundType = buffer.readUByte()
			val delay = buffer.readUShort()
			val volume = buffer.readUByte()
			AreaSoundPlayer.playSoundVorbis(id, soundType, delay, volume, true, 256)
			context.currentPacket = null
			return true
		}

		// The count is stored directly, and that many records are read.
		if (context.currentPacket == ServerProt.UPDATE_IGNORE_LIST) {
			IgnoreList.IGNORE_COUNT = buffer.readUByte()
			for (key in 0 until IgnoreList.IGNORE_COUNT) {
				val ignore =
					Ignore()
				IgnoreList.IGNORED[key] = ignore
				ignore.unfilteredUsername = buffer.readString()
				ignore.displayName = buffer.readString()
				ignore.temporary = false
			}
			Client.lastFriendIgnoreUpdateTick = Client.serverTick
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_SETRETEX) {
			val key = buffer.readUShortLittle()
			val flags = buffer.readUShort()
			val textureIndex = buffer.readUByteSubtract()
			val componentHash = buffer.readUIntLittle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityIfretex(componentHash, textureIndex, flags, key)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.SET_TARGET) {
			Client.ENTITY_TARGET = buffer.readShortLittle()
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.IF_OPENSUB_ACTIVE_OBJECT) {
			val interfaceId = buffer.readUIntInverseMiddle()
			val xtea3 = buffer.readUIntInverseMiddle()
			val overlay = buffer.readUByteAdd()
			val xtea2 = buffer.readInt()
			val xtea1 = buffer.readUIntMiddle()
			val subInterfaceId = buffer.readUShortAdd()
			val bitpacked = buffer.readUByteSubtract()
			val type = bitpacked shr 2
			val rotation = bitpacked and 3
			val xtea4 = buffer.readInt()
			val absolutePosition = CoordGrid(buffer.readUIntInverseMiddle())
			val objectId = buffer.readInt()
			Client.requestVarVerifyid()
			val si = IFSubActiveObject(
				subInterfaceId,
				overlay,
				IFSubObjectPosition(
					absolutePosition,
					type,
					objectId
				)
			)
			val xteas = intArrayOf(
				xtea1,
				xtea2,
				xtea3,
				xtea4
			)
			Interface.openSub(interfaceId, si, xteas, false)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.VARCLAN_DISABLE) {
			ClanVarTypeList.CLAN_VARS = null
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.OPEN_SOCIAL_NETWORK_URL) {
			if (WindowMode.fullScreenSupported && WindowMode.fullScreenFrame != null) {
				WindowMode.requestWindowMode(
					PreferenceManager.preferences!!.fixedScreen!!.value, -1, -1, false
				)
			}
			val urlBytes = ByteArray(context.currentPacketSize)
			buffer.readBytes(urlBytes, 0, context.currentPacketSize)
			val url =
				Utils.readString(urlBytes, 0, context.currentPacketSize)
			val openMethod = "opensn"
			if (!Client.isApplet || !Browser.openBrowser(
					url,
					1,
					openMethod
				)
			) {
				Browser.openBrowser(
					url,
					true,
					openMethod,
					Client.useBrowserAppletMode
				)
			}
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.OUTDATED_INTERFACE_PULSE_EVENT) {
			val key = buffer.readUShortAdd()
			val flags = buffer.readUIntInverseMiddle()
			val componentId = buffer.readUShortLittle()
			Client.requestVarVerifyid()
			PulseEventQueue.priorityT13Update(flags, key + (componentId shl 16))
			context.currentPacket = null
			return true
		}

		// Arguments are read last to first, then the script id, as in decodeRunCs2Script.
		if (context.currentPacket == ServerProt.RUN_CS2_SCRIPT) {
			val paramTypes = buffer.readString()
			val scriptArgs = arrayOfNulls<Any>(paramTypes.length + 1)
			for (paramIndex in paramTypes.length - 1 downTo 0) {
				if (paramTypes[paramIndex] == 's') {
					scriptArgs[paramIndex + 1] = buffer.readString()
				} else {
					scriptArgs[paramIndex + 1] = buffer.readInt()
				}
			}
			scriptArgs[0] = buffer.readInt()
			Client.requestVarVerifyid()
			val hookRequest = HookRequest()
			hookRequest.params = scriptArgs
			CS2Executor.executeHookInner(hookRequest)
			context.currentPacket = null
			return true
		}

		if (context.currentPacket == ServerProt.NPC_UPDATE_LARGE) {
			NPCUpdate.decode(true)
			context.currentPacket = null
			return true
		}

		// No branch matched: the same report as decodeUnhandled, then logout, with true returned.
		val opcode = if (context.currentPacket != null) context.currentPacket!!.opcode else -1
		val opcode1 = if (context.secondLastPacket != null) context.secondLastPacket!!.opcode else -1
		val opcode2 = if (context.thirdLastPacket != null) context.thirdLastPacket!!.opcode else -1
		PacketEncoder.sendErrorToServer("$opcode,$opcode1,$opcode2 ${context.currentPacketSize}", RuntimeException())
		Client.logout(false)

		return true
	}
}
