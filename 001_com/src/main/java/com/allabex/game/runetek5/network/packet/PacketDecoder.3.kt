package com.allabex.game.runetek5.network.packet

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.ChatMessageType
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.JSObjectManager
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.client.periodic.PulseEventQueue
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.sequence.MovementType
import com.allabex.game.runetek5.config.sequence.PositionedGfx
import com.allabex.game.runetek5.encoding.HuffmanList
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.entity.spotanimation.SpotAnimation
import com.allabex.game.runetek5.interaction.IgnoreList
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.interaction.chat.ChatFilter
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.sound.VorbisSoundManager
import com.allabex.game.runetek5.systeminfo.SystemInfo
import com.allabex.game.runetek5.tools.Browser
import com.allabex.game.runetek5.utils.TextUtils
import java.io.IOException

/**
 * Each decoder reads its fields in a fixed wire order with per-field byte transforms (Add,
 * Inverse, Subtract, Little, Middle) that must match the sender exactly. Every path clears
 * currentPacket and returns true.
 */
class PacketDecoder {

    @Throws(IOException::class)
    private fun decodeSpotAnimSpecific(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val idk = buffer.readUByteInverse()
        var reqGfxId = buffer.readUShortAdd()
        if (reqGfxId == 65535) {
            reqGfxId = -1
        }

        val settings = buffer.readUByteInverse()
        val speed = buffer.readUShortAdd()
        val targetHash = buffer.readUIntLittle()
        val height = buffer.readUShortLittle()

        // The settings byte holds bits 0-2 rotation (0..7), bits 3-6 setting1 (15 becomes -1) and
        // bit 7 setting2. For example, 250 (11111010) gives rotation 2, setting1 -1 and setting2
        // true.
        val rotation = settings and 0x7
        var setting1 = (settings shr 3) and 0xF
        if (setting1 == 15) {
            setting1 = -1
        }
        val setting2 = ((settings shr 7) and 0x1) == 1

        // The highest set bit of targetHash selects the target: bit 30 a tile, bit 29 an npc, bit 28 a player
        if ((targetHash shr 30) != 0) {
            val base = Resource.mapRegion!!.baseCoordinates
            // A tile hash keeps the plane in bits 28-29, absolute x in bits 14-27 and absolute y
            // in bits 0-13. Subtracting the region base makes x and y scene-local.
            val fromPlane = targetHash shr 28 and 0x3
            val x = (targetHash shr 14 and 0x3FFF) - base.x
            val y = (targetHash and 0x3FFF) - base.y

            // Targets outside the loaded scene are skipped; the packet is still consumed.
            if (x >= 0 && y >= 0 && x < Resource.mapRegion!!.sceneSizeX && y < Resource.mapRegion!!.sceneSizeY) {
                if (reqGfxId == -1) {
                    // ACTIVE_GFX is keyed by (x shl 16) or y, so each scene tile holds at most one
                    // positioned gfx. For x=5, y=7 the key is 327687. A -1 gfx id removes the
                    // entry for that tile.
                    val positionedGfx =
                        Client.ACTIVE_GFX[x.toLong() shl 16 or y.toLong()] as PositionedGfx?
                    if (positionedGfx != null) {
                        positionedGfx.objectGfx.resetCycle()
                        positionedGfx.unlink()
                    }
                } else {
                    val scene: Scene? = Resource.mapRegion!!.scene!!
                    if (scene != null) {
                        // These are the tile centres in scene units: tile x=5 gives 5*512+256 =
                        // 2816.
                        val tileX = x * 512 + 256
                        val tileY = y * 512 + 256
                        var plane = fromPlane
                        // Only the render plane is raised where roofs are hidden below plane 3.
                        // The ground height below still samples fromPlane.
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
                            PositionedGfx(spotAnimation) as Node,
                            (x.toLong() shl 16) or y.toLong()
                        )
                    }
                }
            }
        } else if ((targetHash shr 29) != 0) {
            // The low 16 bits give the npc index. An npc that is not in NPC_MAP is ignored.
            val npcIndex = targetHash and 0xFFFF
            val npcNode = Client.NPC_MAP[npcIndex] as ObjectNode?
            if (npcNode != null) {
                val npcEntity = npcNode.value as NpcEntity
                val spotAnimations = npcEntity.spotAnimations
                // idk selects one slot of the entity's spotAnimations; the other slots keep their
                // state.
                val pathingEntitySpotAnimation = spotAnimations[idk]

                var shouldUpdate = true
                val id = pathingEntitySpotAnimation.spotAnimationId

                // The new id is applied unless both ids are set and one of two things holds.
                // Either it is the same replayable gfx whose sequence loopType is 0 or 2, or it is
                // a different gfx whose sequence priority is lower than the running one. A -1 on
                // either side always applies.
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

                if (shouldUpdate) {
                    pathingEntitySpotAnimation.spotAnimationId = reqGfxId
                    pathingEntitySpotAnimation.height = height
                    pathingEntitySpotAnimation.adjustmentType = setting1

                    if (reqGfxId != -1) {
                        val reqGfx = TypeLists.SPOT_ANIM!!.list(reqGfxId)
                        // The replay mode is 0 for replayable gfx and 2 otherwise, and setting2
                        // forces 1.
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
                        // A -1 id stops the slot's sequence instead of starting one.
                        pathingEntitySpotAnimation.sequence.update(-1)
                    }
                }
            }
        } else if ((targetHash shr 28) != 0) {
            val playerIndex = targetHash and 0xFFFF
            // The local player is taken from MY_PLAYER rather than from the players table.
            val player: PlayerEntity? = if (playerIndex == PlayerUpdate.myPlayerIndex) {
                PlayerUpdate.MY_PLAYER!!
            } else {
                PlayerUpdate.players[playerIndex]
            }

            if (player != null) {
                val spotAnimation = player.spotAnimations[idk]

                var shouldUpdate = true
                val currentGfxId = spotAnimation.spotAnimationId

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
                    // Unlike the npc branch, players also take the rotation bits.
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
        // The wire value is scaled by 4, so 100 becomes 400.
        val viewY = buffer.readUShortAdd() shl 2
        val viewZ = buffer.readUByteAdd()
        val constantSpeed = buffer.readUByteInverse() // constant speed
        val variableSpeed = buffer.readUByteSubtract() // variable speed

        Client.requestVarVerifyid()
        // Camera.lookat takes viewZ before viewY and variableSpeed before constantSpeed, which is
        // not the order they are read in.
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
        VorbisSoundManager.preloadVorbisSound(flags, key, true)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeGameMessage(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val type = ChatMessageType.forId(buffer.readUSmart())

        val effectFlags = buffer.readInt()
        val flags = buffer.readUByte()

        var nameSimple = ""
        var nameFormatted = ""
        // Bit 0 of flags means a name follows. Bit 1 means a separate formatted name follows;
        // otherwise the simple name is reused.
        if ((flags and 0x1) != 0) {
            nameSimple = buffer.readString()
            nameFormatted = if ((flags and 0x2) != 0) {
                buffer.readString()
            } else {
                nameSimple
            }
        }

        val message = buffer.readString()
        // Console message types go to the console and bypass both the ignore list and the chat
        // box.
        if (type == ChatMessageType.DEV_CONSOLE) {
            Console.writeLine(message)
        } else if (type == ChatMessageType.DEV_CONSOLE_CLEAR) {
            Console.setConsoleText(message)
        } else {
            // The ignore list applies only when a name was sent. Every field has already been read
            // before the early return.
            if (nameFormatted.isNotEmpty() && IgnoreList.contains(nameFormatted)) {
                context.currentPacket = null
                return true
            }

            ChatBox.writeMessage(
                type,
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
        // Full-screen mode is left, back to the fixed-screen preference, before any url is opened.
        if (WindowMode.fullScreenSupported && WindowMode.fullScreenFrame != null) {
            WindowMode.requestWindowMode(
                PreferenceManager.preferences!!.fixedScreen!!.value,
                -1,
                -1,
                false
            )
        }

        // The payload after the one flag byte, currentPacketSize - 1 bytes, is copied out and
        // parsed as its own Packet holding one or two strings.
        val bytes = ByteArray(context.currentPacketSize - 1)
        val hasFallback = buffer.readUByte() == 1

        buffer.readBytes(bytes, 0, context.currentPacketSize - 1)

        val urlPacket = Packet(bytes)
        val url = urlPacket.readString()

        if (hasFallback) {
            var fallbackUrl =
                urlPacket.readString()

            // An empty fallback string reuses the primary url.
            if (fallbackUrl.isEmpty()) {
                fallbackUrl = url
            }

            // The fallback opens when not running as an applet, on a mac system, or when
            // openBrowser returns false. Short-circuiting means openBrowser is only tried from an
            // applet on other systems.
            if (!Client.isApplet
                || SystemInfo.operatingSystemLowercase.startsWith("mac")
                || !Browser.openBrowser(
                    url,
                    1,
                    JSObjectManager.SERVER_PACKET_URL.callName
                )
            ) {
                Browser.openOpenjs(fallbackUrl, true, Client.useBrowserAppletMode)
            }
        } else {
            Browser.openOpenjs(url, true, Client.useBrowserAppletMode)
        }

        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeCamShake(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val key = buffer.readUByteSubtract()
        val flags = buffer.readUShort()
        val shakeType = buffer.readUByteInverse()
        val jitter = buffer.readUByteInverse()
        val frequency = buffer.readUByteSubtract()

        Client.requestVarVerifyid()

        // shakeType indexes all five camera shake arrays. key is stored as the lowest yaw and
        // flags as the phase.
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
        val hasDisplayName = buffer.readUByte() == 1
        val username = buffer.readString()
        var displayName = username

        if (hasDisplayName) {
            displayName = buffer.readString()
        }
        val rights = buffer.readUByte()

        var ignore = false
        // Only rights 0 and 1 are filtered. Quickchat-only accounts, and quickchat accounts
        // without a verified email, drop these messages, and otherwise the display name is checked
        // against the ignore list.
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
            // The Huffman-coded body is decoded only for messages that are shown.
            val message = TextUtils.atLtGtTags(HuffmanList.decode(buffer))
            when (rights) {
                // Rights 1 gets crown 0, rights 2 gets crown 1, and any other value shows no
                // crown.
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
        val messageIdFromPlayerGroup = buffer.readUByte() == 1
        val username = buffer.readString()
        var displayName = username
        if (messageIdFromPlayerGroup) {
            displayName = buffer.readString()
        }

        val rights = buffer.readUByte()
        val msgId = buffer.readUShort()
        // Quickchat group messages skip the quickchat-account checks; only the ignore list
        // applies, and only for rights 0 and 1.
        val ignore = rights <= 1 && IgnoreList.contains(displayName)
        if (!ignore) {
            // fillDynamicValues reads the message's dynamic values from the rest of the buffer,
            // after msgId.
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
        ChatBox.PRIVATE_FILTER = ChatFilter.forId(buffer.readUByte())
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeAnimateNpc(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val npcIndex = buffer.readUShortAddLittle()
        // One little-endian int is read per MovementType entry, in entries order, so the entry
        // count fixes the packet length.
        val animationIds = IntArray(MovementType.entries.size)

        for (movementIndex in 0 until MovementType.entries.toTypedArray().size) {
            animationIds[movementIndex] = buffer.readUIntLittle()
        }

        val speed =
            buffer.readUByte()

        // All fields are read before the lookup, so an unknown npc index still consumes the whole
        // packet.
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
        // y is read before the component and x, but it is passed after x.
        val y = buffer.readShortAdd()
        val component =
            buffer.readUIntInverseMiddle()
        val x = buffer.readShortAddLittle()

        Client.requestVarVerifyid()

        PulseEventQueue.priorityIfpositionUpdate(component, x, y)
        context.currentPacket = null
        return true
    }
}
