package com.allabex.game.runetek5.network.packet

import com.obnoria.security.ProtectedContentSession
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.HostNameIdentifier
import com.allabex.game.runetek5.network.WorldConnection
import java.io.IOException

/**
 * Reads server packets off the connection and dispatches them to their packet decoders.
 */
object PacketDecoder {
    
    @JvmField
    var HOSTNAME_IDENTIFIER: HostNameIdentifier? = null

    /**
     * Read once when the object initializes, so changing the property afterwards has no effect.
     * Only "false", ignoring case and surrounding spaces, turns the split path off. Any other
     * value, or no property at all, keeps it on.
     */
    @JvmField
    val DECODE_SPLIT: Boolean = !(System.getProperty("net.decodesplit", "true").trim().lowercase() == "false")
    
    /**
     * Decodes the next packet. On an I/O error the connection is reset (returning false) in game state UNK_7 and
     * dropped otherwise; on any other error the failure is reported to the server and the client logs out.
     */
    @JvmStatic
    fun decodePacketFromStream(connectionContext: BufferedConnectionContext): Boolean {
        try {
            // False only when no complete frame was ready or the legacy path returned false.
            return decode(connectionContext)
        } catch (e: IOException) {
            System.err.println("Dropped connection on ${connectionContext.currentPacket} (${connectionContext.currentPacketSize} bytes)")
            e.printStackTrace()
            // In this state a failed read only resets the context, and false tells the caller no
            // packet was handled.
            if (Client.gameState == GameState.UNK_7) {
                connectionContext.reset()
                return false
            }
            // After dropping, control falls through to return true.
            WorldConnection.dropClient()
        } catch (e: Exception) {
            e.printStackTrace()
            val mapRegion = Resource.mapRegion!!
            val basePos = mapRegion.baseCoordinates
            val player = PlayerUpdate.MY_PLAYER!!
            val prots = arrayOf(
                connectionContext.currentPacket,
                connectionContext.secondLastPacket,
                connectionContext.thirdLastPacket
            )
            // The three most recent opcodes, joined with commas and the newest first.
            val opcodes = prots.joinToString(",") { it.toString() }
            // At most the first 50 payload bytes are sampled. A 300-byte frame sends 50, and a
            // 0-byte frame sends none.
            val bufferSample = connectionContext.receivedBuffer.buffer.take(minOf(connectionContext.currentPacketSize, 50)).joinToString(",")
            // Local movement coordinates plus the region base give absolute tile coordinates. For
            // example, base x 3200 plus local 22 gives 3222.
            val debug = "$opcodes ${connectionContext.currentPacketSize}," + "${player.movementBaseX[0] + basePos.x},${player.movementBaseY[0] + basePos.y} $bufferSample"
            // The report goes out before logout, while the connection is still in use.
            PacketEncoder.sendErrorToServer(debug, e)
            Client.logout(false)
            // True here means the failure was handled, not that the packet decoded.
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
        // With the split path off, framing and dispatch are both left to decodeLegacy.
        if (!DECODE_SPLIT) {
            return decodeLegacy(context)
        }
        // False means the frame is not complete yet. Its partial state stays on the context for
        // the next call.
        if (!readFrame(context)) {
            return false
        }
        // The handler's result is returned unchanged.
        return dispatch(context)
    }

    /**
     * Reads the next frame's opcode, size and payload off the stream.
     *
     * Returns true once the full payload has been read and is ready to dispatch, false when the connection is
     * unavailable or the frame is not yet fully buffered.
     */
    @Throws(IOException::class)
    private fun readFrame(connectionContext: BufferedConnectionContext): Boolean {
        // No byte is consumed while waiting, so the next call resumes the frame cleanly.
        if (ProtectedContentSession.shouldWaitForInterfaces()) {
            return false
        }

        val connection = connectionContext.connection
        val buffer = connectionContext.receivedBuffer

        if (connection == null) {
            return false
        }

        // A null currentPacket means a new frame starts here. A non-null one means an earlier call
        // read the opcode and returned early while waiting for the length or payload. The frame
        // state lives on the context, so a partial frame resumes where it stopped rather than
        // being re-read.
        if (connectionContext.currentPacket == null) {
            // readPadding is true only while the first opcode byte is still unread. It is cleared
            // once that byte sits in buffer[0]. If the second smart byte is not yet available, the
            // next call then skips straight to it, so the first byte is never consumed twice.
            if (connectionContext.readPadding) {
                if (!connection.available(1)) {
                    return false
                }

                connection.read(connectionContext.receivedBuffer.buffer, 0, 1)
                connectionContext.read += 1
                // Any byte read resets the idle counter.
                connectionContext.idleReadPulses = 0
                connectionContext.readPadding = false
            }

            // nextIsSmart and readEncryptedSmart both look at buffer[0], so the position must be
            // at 0 first.
            buffer.currentPosition = 0

            // A two-byte opcode puts its second byte at buffer[1]. readEncryptedSmart then decodes
            // both bytes from position 0.
            if (buffer.nextIsSmart()) {
                if (!connection.available(1)) {
                    return false
                }

                connection.read(connectionContext.receivedBuffer.buffer, 1, 1)
                connectionContext.read += 1
                connectionContext.idleReadPulses = 0
            }

            // Re-armed only once every opcode byte is in, so the following frame starts by reading
            // its first byte again.
            connectionContext.readPadding = true

            val opcode = buffer.readEncryptedSmart()
            connectionContext.currentPacket =
                ServerProt.forId(opcode) ?: throw IOException("${opcode} ${buffer.currentPosition}")
            // A non-negative size is fixed. -1 means a one-byte length follows, and -2 means a
            // two-byte unsigned length follows.
            connectionContext.currentPacketSize = connectionContext.currentPacket!!.size
        }
        // Once the length is read, the size is 0..255. A later call for the same frame therefore
        // skips this branch, and a call that finds no byte yet keeps -1 and tries again.
        if (connectionContext.currentPacketSize == -1) {
            if (!connection.available(1)) {
                return false
            }
            connection.read(buffer.buffer, 0, 1)
            // Masking with 0xFF keeps a byte like 0xC8 as 200 rather than -56.
            connectionContext.currentPacketSize = buffer.buffer[0].toInt() and 0xFF

            connectionContext.read += 1
            connectionContext.idleReadPulses = 0
        }

        // The length bytes overwrite buffer[0..1]. The opcode bytes there are no longer needed
        // once currentPacket is set.
        if (connectionContext.currentPacketSize == -2) {
            if (!connection.available(2)) {
                return false
            }
            connection.read(buffer.buffer, 0, 2)
            buffer.currentPosition = 0
            // The result is in 0..65535, so after this the frame follows the fixed-size path
            // below.
            connectionContext.currentPacketSize = buffer.readUShort()

            connectionContext.read += 2
            connectionContext.idleReadPulses = 0
        }

        // Zero-length frames skip this. Otherwise the frame waits until the whole payload is
        // buffered, so a handler never sees a partial frame.
        if (connectionContext.currentPacketSize > 0) {
            if (!connection.available(connectionContext.currentPacketSize)) {
                return false
            }

            buffer.currentPosition = 0

            // The payload lands at index 0 over the length bytes, with the position at 0, so
            // handlers read it from the start.
            connection.read(buffer.buffer, 0, connectionContext.currentPacketSize)

            connectionContext.read += connectionContext.currentPacketSize
            connectionContext.idleReadPulses = 0
        }

        // Packet history, reported when decoding fails.
        connectionContext.thirdLastPacket = connectionContext.secondLastPacket
        // The history must shift oldest first. Assigning lastPacket before moving it down would
        // lose the earlier opcode.
        connectionContext.secondLastPacket = connectionContext.lastPacket
        connectionContext.lastPacket = connectionContext.currentPacket

        // currentPacket and currentPacketSize stay set for dispatch to read.
        return true
    }

    /**
     * Dispatches a fully-read frame (already on connectionContext) to the matching packet decoder; any other packet
     * goes to decodeUnhandled.
     */
    @Throws(IOException::class)
    private fun dispatch(connectionContext: BufferedConnectionContext): Boolean {
        // Each listed opcode has exactly one handler. Anything not listed, including a null
        // currentPacket, goes to decodeUnhandled.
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
            ServerProt.REBUILD_NORMAL -> decodeDynamicMapRegion(connectionContext)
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
            ServerProt.REBUILD_REGION -> decodeRegion(connectionContext)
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

}
