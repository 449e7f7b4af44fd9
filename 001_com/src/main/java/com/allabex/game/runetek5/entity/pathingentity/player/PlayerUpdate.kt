/*
 * Turns the server's player update packet into the shared player tables, and places players and
 * npcs in the scene each frame. decode calls decodeUpdate, which makes four bit-level passes over
 * the slot lists. Those passes read skip runs, local moves, removals and coarse moves of players
 * out of view, and they queue slots into UPDATE_MASK_PLAYER_INDICES. decodeUpdateMasks then reads
 * one update-mask block for each queued slot, in that order. decodeOwnPlayer must run first,
 * because it creates the local player and fills the slot lists and PLAYER_UPDATES that decode
 * depends on. For drawing, positionAllEntities calls calculateEntityPriorities, then
 * updateDrawPriority and positionEntitiesOnPlane for each level, then positionMisalignedEntities.
 */
package com.allabex.game.runetek5.entity.pathingentity.player

import com.obnoria.bot.Bot
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.buffer.Packet.Bit
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.cinematic.CinematicDirector
import com.allabex.game.runetek5.client.ChatMessageType
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.Identifiable
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList
import com.allabex.game.runetek5.config.sequence.MovementType
import com.allabex.game.runetek5.config.sequence.PathingEntitySequence
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.config.varp.VarpType
import com.allabex.game.runetek5.enemy.EnemyNet
import com.allabex.game.runetek5.enemy.EnemySplats
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.pathingentity.EntityUpdating
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.graphics.hint.HintArrow
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.movement.combat.FreeCombatNet
import com.allabex.game.runetek5.movement.pathfinding.RouteFinder
import com.allabex.game.runetek5.movement.pathfinding.RouteStrategies
import com.allabex.game.runetek5.movement.pathfinding.RouteStrategy
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.impl.IdleAnimationsPreference
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import com.allabex.game.runetek5.vardomain.VarProviders

object PlayerUpdate {
    /**
     * Bit 0x400 of the update mask, which carries the fine position block. The other FINE_ values
     * are the bits of that block's own flag byte, as decodePlayerUpdateMask tests them: 0x1
     * offset, 0x2 relay, 0x4 motion, 0x8 free combat and 0x10 enemy.
     */
    private const val FINE_POSITION = 1 shl 10

    private const val FINE_OFFSET_PRESENT = 1 shl 0

    private const val FINE_MOTION_RELAY = 1 shl 1

    private const val FINE_MOTION_PRESENT = 1 shl 2

    private const val FINE_ENEMY_COMBAT = 1 shl 4

    private const val FINE_FREE_COMBAT = 1 shl 3

    /**
     * A movement type byte of 127 in the 0x1000 block makes decodePlayerUpdateMask place the
     * player on its new tile directly, with no walk animation.
     */
    private const val TELEPORT_MOVE_TYPE = 127.toByte()

    /**
     * Up to eight hint arrows. calculateEntityPriorities adds 2048 to the priority of an arrow's
     * npc (target type 1) or other player (target type 10), so that the target wins its tiles.
     */
    @JvmField
    val HINT_ARROWS: Array<HintArrow?> = arrayOfNulls(8)

    /**
     * Slots that hold a player entity, rebuilt from players at the end of each decodeUpdate. Only
     * the first NUM_OUT_PLAYER_INDICES entries are valid, and every slot table here is indexed by
     * player index 0..2047.
     */
    @JvmField
    val OUT_PLAYER_INDICES = IntArray(2048)

    /**
     * Per-slot flags. Bit 0 records that the slot was skipped in the previous packet, and
     * decodeUpdate uses it to split slots into the server's groups. Bit 1 is set for slots skipped
     * (or newly added) in the current packet; the final shift of decodeUpdate moves it into bit 0.
     */
    @JvmField
    val OUT_PLAYER_UPDATE_STATE = ByteArray(2048)

    /**
     * The lasting movement type of each slot, set by the 0x4 block. It is used whenever a move
     * comes with no movement type of its own, and reset sets it back to WALKING.
     */
    @JvmField
    val PLAYER_MOVEMENT_TYPES = ByteArray(2048)

    /**
     * The last appearance block received for each slot. It outlives the entity, so that
     * decodeMovementUpdate and decodeOwnPlayer can apply it to a new entity in the same slot.
     */
    @JvmField
    val APPEARANCE_BUFFERS: Array<Packet?> = arrayOfNulls(2048)

    /**
     * Slots with no entity. decodeOwnPlayer fills it first, and decodeUpdate rebuilds it;
     * numInactivePlayerIndices holds the count.
     */
    @JvmField
    val INACTIVE_PLAYER_INDICES = IntArray(2048)

    /**
     * Slots whose update-mask block follows the bit passes, in the order the blocks appear in the
     * packet. decode resets the count to zero before each packet.
     */
    @JvmField
    val UPDATE_MASK_PLAYER_INDICES = IntArray(2048)

    /**
     * For slots with no entity, the coarse state needed to recreate the player: packed coordinates
     * (plane in bits 28 and up, 64-tile region x from bit 14, region y in the low bits), rotation,
     * face target and two flags. An entry is created on removal or login and cleared when the
     * player is re-added.
     */
    @JvmField
    val PLAYER_UPDATES: Array<PlayerUpdateEntry?> = arrayOfNulls(2048)

    @JvmField
    var NUM_OUT_PLAYER_INDICES: Int = 0

    /**
     * Slot of the local player. decodePositionUpdate throws if the server tries to remove this
     * slot, and hits on this slot can be skipped when EnemySplats already drew them.
     */
    @JvmField
    var myPlayerIndex: Int = 0

    @JvmField
    var MY_PLAYER_USERNAME: String? = null

    @JvmField
    var numInactivePlayerIndices: Int = 0

    @JvmField
    var numUpdateMaskPlayers: Int = 0

    /**
     * Player entities by slot, null while a slot is out of view. decodeUpdate rebuilds both slot
     * lists from this array, so an entry must never be set without going through the update paths.
     */
    @JvmField
    var players: Array<PlayerEntity?> = arrayOfNulls(2048)

    @JvmField
    var MY_PLAYER: PlayerEntity? = null

    /** [MY_PLAYER] under the name the map and scene code reads. */
    @JvmStatic
    val localPlayer: PlayerEntity?
        get() = MY_PLAYER

    /**
     * Level of the local player. positionAllEntities draws only this level unless the background
     * override is on.
     */
    @JvmField
    var MY_PLAYER_PLANE: Int = 0

    /**
     * Decodes one whole player update packet of size bytes. The count of update-mask players is
     * reset first, because the bit passes only append to it.
     */
    @JvmStatic
    fun decode(buffer: Bit, size: Int) {
        this.numUpdateMaskPlayers = 0
        this.decodeUpdate(buffer)
        this.decodeUpdateMasks(buffer)
        EnemyNet.greet()

        // A mismatch means some block was read with the wrong layout, and every later read would
        // be misaligned. The exception reports the reached position and the expected size.
        if (buffer.currentPosition != size) {
            throw RuntimeException("${buffer.currentPosition} $size")
        }
    }

    /**
     * Runs four skip-coded passes: active slots not skipped last packet, active slots skipped last
     * packet, inactive slots skipped last packet, then the other inactive slots. In each pass a
     * slot first uses up any pending skip count. Otherwise one bit is read: 0 reads a new skip
     * count and marks this slot skipped, and 1 decodes it. For example, bit 0 followed by a count
     * of 3 skips this slot and the next three slots of the same pass without reading any bits.
     */
    @JvmStatic
    fun decodeUpdate(bitBuffer: Bit) {
        var skipCount = 0
        bitBuffer.initBitAccess()

        run {

            // The skip count must end at zero after every pass, so the server's grouping by bit 0
            // of the state has to match this client's state exactly.
            for (index in 0 until this.NUM_OUT_PLAYER_INDICES) {
                val playerPtr = OUT_PLAYER_INDICES[index]
                if (OUT_PLAYER_UPDATE_STATE[playerPtr].toInt() and 0x1 == 0) {
                    if (skipCount > 0) {
                        skipCount--
                        OUT_PLAYER_UPDATE_STATE[playerPtr] =
                            (OUT_PLAYER_UPDATE_STATE[playerPtr].toInt() or 0x2).toByte()
                        continue
                    }
                    val hasUpdate = bitBuffer.readBits(1)
                    if (hasUpdate == 0) {
                        skipCount = this.decodeSkipcount(bitBuffer)
                        OUT_PLAYER_UPDATE_STATE[playerPtr] =
                            (OUT_PLAYER_UPDATE_STATE[playerPtr].toInt() or 0x2).toByte()
                        continue
                    }
                    // Active slots get local moves, mask queuing or removal, all through
                    // decodePositionUpdate.
                    this.decodePositionUpdate(bitBuffer, playerPtr)
                }
            }
        }

        bitBuffer.finishBitAccess()
        // A skip run that runs past the end of its pass means the packet and the client's slot
        // groups disagree, and the packet is rejected.
        if (skipCount != 0) {
            throw RuntimeException()
        }

        bitBuffer.initBitAccess()

        run {

            for (index in 0 until this.NUM_OUT_PLAYER_INDICES) {
                val playerPtr = OUT_PLAYER_INDICES[index]
                // Same list, now the active slots that were skipped in the previous packet.
                if (OUT_PLAYER_UPDATE_STATE[playerPtr].toInt() and 0x1 != 0) {
                    if (skipCount > 0) {
                        skipCount--
                        OUT_PLAYER_UPDATE_STATE[playerPtr] =
                            (OUT_PLAYER_UPDATE_STATE[playerPtr].toInt() or 0x2).toByte()
                        continue
                    }
                    val hasUpdate = bitBuffer.readBits(1)
                    if (hasUpdate == 0) {
                        skipCount = this.decodeSkipcount(bitBuffer)
                        OUT_PLAYER_UPDATE_STATE[playerPtr] =
                            (OUT_PLAYER_UPDATE_STATE[playerPtr].toInt() or 0x2).toByte()
                        continue
                    }
                    this.decodePositionUpdate(bitBuffer, playerPtr)
                }
            }
        }

        bitBuffer.finishBitAccess()
        if (skipCount != 0) {
            throw RuntimeException()
        }

        bitBuffer.initBitAccess()

        run {

            // Inactive slots skipped last packet. They carry coarse moves or re-adds, and a slot
            // that decodeMovementUpdate re-adds is flagged like a skipped one.
            for (index in 0 until numInactivePlayerIndices) {
                val playerPtr = INACTIVE_PLAYER_INDICES[index]
                if (OUT_PLAYER_UPDATE_STATE[playerPtr].toInt() and 0x1 != 0) {
                    if (skipCount > 0) {
                        skipCount--
                        OUT_PLAYER_UPDATE_STATE[playerPtr] =
                            (OUT_PLAYER_UPDATE_STATE[playerPtr].toInt() or 0x2).toByte()
                        continue
                    }
                    val hasUpdate = bitBuffer.readBits(1)
                    if (hasUpdate == 0) {
                        skipCount = this.decodeSkipcount(bitBuffer)
                        OUT_PLAYER_UPDATE_STATE[playerPtr] =
                            (OUT_PLAYER_UPDATE_STATE[playerPtr].toInt() or 0x2).toByte()
                        continue
                    }
                    if (this.decodeMovementUpdate(bitBuffer, playerPtr)) {
                        OUT_PLAYER_UPDATE_STATE[playerPtr] =
                            (OUT_PLAYER_UPDATE_STATE[playerPtr].toInt() or 0x2).toByte()
                    }
                }
            }
        }

        bitBuffer.finishBitAccess()
        if (skipCount != 0) {
            throw RuntimeException()
        }

        bitBuffer.initBitAccess()

        // Last pass: the inactive slots that were not skipped last packet, decoded the same way.
        for (index in 0 until numInactivePlayerIndices) {
            val playerPtr = INACTIVE_PLAYER_INDICES[index]

            if (OUT_PLAYER_UPDATE_STATE[playerPtr].toInt() and 0x1 == 0) {

                if (skipCount > 0) {
                    skipCount--
                    OUT_PLAYER_UPDATE_STATE[playerPtr] =
                        (OUT_PLAYER_UPDATE_STATE[playerPtr].toInt() or 0x2).toByte()
                    continue
                }
                val hasUpdate = bitBuffer.readBits(1)
                if (hasUpdate == 0) {
                    skipCount = this.decodeSkipcount(bitBuffer)
                    OUT_PLAYER_UPDATE_STATE[playerPtr] =
                        (OUT_PLAYER_UPDATE_STATE[playerPtr].toInt() or 0x2).toByte()
                } else if (this.decodeMovementUpdate(bitBuffer, playerPtr)) {
                    OUT_PLAYER_UPDATE_STATE[playerPtr] =
                        (OUT_PLAYER_UPDATE_STATE[playerPtr].toInt() or 0x2).toByte()
                }
            }
        }

        bitBuffer.finishBitAccess()
        if (skipCount != 0) {
            throw RuntimeException()
        }
        // Both lists are rebuilt from players, so slots that gained or lost an entity during the
        // passes move to the right list before the next packet.
        this.NUM_OUT_PLAYER_INDICES = 0
        this.numInactivePlayerIndices = 0

        // Slot 0 is never listed. The shift moves this packet's bit 1 into bit 0: 0x2 or 0x3
        // becomes 0x1, and 0x1 becomes 0x0 once a slot has not been skipped.
        for (index in 1 until 2048) {
            OUT_PLAYER_UPDATE_STATE[index] =
                (OUT_PLAYER_UPDATE_STATE[index].toInt() shr 1).toByte()
            val player = players[index]
            if (player != null) {
                OUT_PLAYER_INDICES[NUM_OUT_PLAYER_INDICES++] = index
            } else {
                INACTIVE_PLAYER_INDICES[numInactivePlayerIndices++] = index
            }
        }
    }

    /**
     * Reads each queued slot's mask and block in queue order. The entity must exist, which holds
     * because queuing happens only for present players or for players created in the same pass.
     */
    @JvmStatic
    fun decodeUpdateMasks(buffer: Bit) {
        for (index in 0 until this.numUpdateMaskPlayers) {
            val playerPtr = UPDATE_MASK_PLAYER_INDICES[index]
            val player = players[playerPtr]

            var updateMasks = buffer.readUByte()
            // Bit 0x8 of the first byte means a second byte follows, and 0x100 of the combined
            // value means a third follows. For example, 0x28 then 0x01 gives 0x128, which then
            // pulls in a third byte. Neither bit selects a block of its own.
            if (updateMasks and 0x8 != 0) {
                updateMasks += buffer.readUByte() shl 8
            }

            if (updateMasks and 0x100 != 0) {
                updateMasks += buffer.readUByte() shl 16
            }

            this.decodePlayerUpdateMask(buffer, playerPtr, player!!, updateMasks)
        }
    }

    /**
     * Adds the message to the chat box only when title, display name and username are all set;
     * otherwise it does nothing.
     */
    @JvmStatic
    private fun writePublicChat(
        player: PlayerEntity,
        chatFlags: Int,
        message: String?,
    ) {
        val title = player.usernameWithTitle ?: return
        val displayName1 = player.displayName ?: return
        val username1 = player.username ?: return
        ChatBox.writeMessage(
            ChatMessageType.PUBLIC_CHAT,
            chatFlags,
            title,
            displayName1,
            username1,
            message,
        )
    }

    /**
     * Reads the blocks selected by flags in a fixed order that must match the server's. Each field
     * uses its own byte transform (add, subtract, inverse, little-endian), so changing one read
     * shifts every later block. The position work is deferred to the end, because the movement
     * type and fine offset blocks decide how a pending position is applied.
     */
    fun decodePlayerUpdateMask(
        stream: Bit,
        slot: Int,
        player: PlayerEntity,
        flags: Int,
    ) {
        var defaultMovespeed: Byte = MovementType.STATIONARY.id
        // Tint: hue, saturation, lightness and opacity, plus start and end given as cycle offsets
        // from the current Client.cycles.
        if (flags and 0x20000 != 0) {
            player.hue = stream.readByte()
            player.saturation = stream.readByteInverse()
            player.lightness = stream.readByteSubtract()
            player.opacity = stream.readUByteSubtract().toByte()
            player.tintStartCycle = Client.cycles + stream.readUShortAdd()
            player.tintEndCycle = Client.cycles + stream.readUShort()
        }

        // Adds or overwrites config entries without clearing them, unlike 0x800000. The count is
        // the raw unsigned byte at the read position.
        if (flags and 0x400000 != 0) {
            val buffer = stream.buffer
            stream.currentPosition++
            val count = buffer[stream.currentPosition - 1].toInt() and 0xFF
            for (index in 0 until count) {
                val key = stream.readUShortLittle()
                val value = stream.readInt()
                player.playerConfigs.put(key, value)
            }
        }

        // Spot animation for slot 1. The id 65535 means none (-1). Of the flag byte, bits 0-2 are
        // the rotation, bits 3-6 the adjustment type (15 means -1) and bit 7 replay. For example,
        // 0x9A gives rotation 2, adjustment 3 and replay true.
        if (flags and 0x200 != 0) {
            var gfxId = stream.readUShort()
            val bitpackedSpeedHeight = stream.readUIntInverseMiddle()
            if (gfxId == 65535) {
                gfxId = -1
            }
            val spotAnimFlags = stream.readUByteSubtract()
            val spotAnimRotation = spotAnimFlags and 7
            var adjustmentType = spotAnimFlags shr 3 and 15
            if (adjustmentType == 15) {
                adjustmentType = -1
            }
            val adjustReplaymode = (spotAnimFlags shr 7 and 1) == 1
            player.playSpotAnimation(gfxId, bitpackedSpeedHeight, spotAnimRotation, adjustmentType, adjustReplaymode, 1)
        }

        // A standing player turns at once and the request is cleared; a moving player keeps it in
        // faceDirection.
        if (flags and 0x20 != 0) {
            player.faceDirection = stream.readUShortAdd()
            if (player.movementStepsLeft == 0) {
                player.turn(player.faceDirection)
                player.faceDirection = -1
            }
        }

        // Replaces all config entries: the map is cleared before the new pairs are read.
        if (flags and 0x800000 != 0) {
            player.playerConfigs.clear()
            val buffer = stream.buffer
            stream.currentPosition++
            val configCount = buffer[stream.currentPosition - 1].toInt() and 0xFF
            for (configIndex in 0 until configCount) {
                val configKey = stream.readUShortLittle()
                val configValue = stream.readInt()
                player.playerConfigs.put(configKey, configValue)
            }
        }

        if (flags and 0x10000 != 0) {
            player.reduceAttackPriority = stream.readUByteSubtract() == 1
        }

        // A target whose top two bits are both set (0xC000) is followed by a second short and
        // combined into one int. For example, 0xC001 and 0x0005 give 0xC0010005. Each target is
        // paired with a slot mask short.
        if (flags and 0x100000 != 0) {
            val size = stream.readUByteSubtract()
            val equipTargets = IntArray(size)
            val equipSlotMasks = IntArray(size)
            for (index in 0 until size) {
                val targetValue = stream.readUShortAdd()
                if (targetValue and 0xC000 == 49152) {
                    val extendedTarget = stream.readUShortAdd()
                    equipTargets[index] = targetValue shl 16 or extendedTarget
                } else {
                    equipTargets[index] = targetValue
                }

                equipSlotMasks[index] = stream.readUShort()
            }

            player.setEquipmentOverrides(equipTargets, equipSlotMasks)
        }

        // Only the local player's own message goes to the chat box here, while the overhead text
        // is set for everyone.
        if (flags and 0x4000 != 0) {
            val message = stream.readString()
            if (player == MY_PLAYER) {
                writePublicChat(player, 0, message)
            }

            player.sendChat(message, 0, 0)
        }

        // Bit 0 of the chat flags sends the message to the chat box, and the overhead text is
        // always set.
        if (flags and 0x80000 != 0) {
            val message = stream.readString()
            val chatFlags = stream.readUByteAdd()
            if (chatFlags and 1 != 0) {
                writePublicChat(player, chatFlags, message)
            }

            player.sendChat(message, 0, 0)
        }

        // Second spot animation layout, the same flag byte decoded for slot 2 with different byte
        // transforms.
        if (flags and 0x40000 != 0) {
            var gfxId = stream.readUShortAddLittle()
            val bitpackedSpeedHeight = stream.readUIntInverseMiddle()
            if (gfxId == 65535) {
                gfxId = -1
            }
            val spotAnimFlags = stream.readUByteAdd()
            val spotAnimRotation = spotAnimFlags and 7
            var adjustmentType = spotAnimFlags shr 3 and 15
            if (adjustmentType == 15) {
                adjustmentType = -1
            }
            val adjustReplaymode = (spotAnimFlags shr 7 and 1) == 1
            player.playSpotAnimation(gfxId, bitpackedSpeedHeight, spotAnimRotation, adjustmentType, adjustReplaymode, 2)
        }

        if (flags and 0x8000 != 0) {
            player.pMapdot = stream.readUByteSubtract() == 1
        }

        // Hits come first, then hitbars. A hit on the local player is skipped when
        // EnemySplats.drawnEarly reports it already shown, but one with custom text is always
        // applied.
        if (flags and 0x40 != 0) {
            val numHits = stream.readUByteSubtract()
            if (numHits > 0) {

                for (hitIndex in 0 until numHits) {
                    val hit = readHit(stream)

                    if (slot != myPlayerIndex || hit.hitCustomText != null
                        || !EnemySplats.drawnEarly(hit.hitsplatId, hit.hitText, hit.soakHitsplatId, hit.soakText)
                    ) {
                        player.applyHit(
                            hit.hitsplatId,
                            hit.hitText,
                            hit.hitCustomText,
                            hit.soakHitsplatId,
                            hit.soakText,
                            hit.soakCustomText,
                            Client.cycles,
                            hit.delay,
                        )
                    }
                }
            }
            // A lifetime of 32767 hides the hitbar. A lifetime of 0 sends no end percentage, so
            // the bar starts and ends at the same value.
            val hitbarCount = stream.readUByte()

            if (hitbarCount > 0) {
                for (index in 0 until hitbarCount) {
                    val hitbarId = stream.readUSmart()
                    val lifetimeCycles = stream.readUSmart()
                    if (lifetimeCycles != 32767) {
                        val delay = stream.readUSmart()
                        val fromPercentage = stream.readUByteSubtract()
                        val toPercentage = if (lifetimeCycles > 0) stream.readUByteAdd() else fromPercentage
                        player.displayHitbar(hitbarId, Client.cycles, lifetimeCycles, delay, fromPercentage, toPercentage)
                    } else {
                        player.hideHitbar(hitbarId)
                    }
                }
            }
        }
        // The raw appearance bytes are copied into their own Packet and kept per slot, so the same
        // appearance can be decoded again when the player later re-enters view.
        if (flags and 0x1 != 0) {
            val appearanceByteCount = stream.readUByteInverse()

            val appearanceData = ByteArray(appearanceByteCount)
            val appearanceBuffer = Packet(appearanceData)
            stream.readBytes(appearanceData, 0, appearanceByteCount)
            APPEARANCE_BUFFERS[slot] = appearanceBuffer
            player.decodeAppearance(appearanceBuffer)
        }

        // One animation id per MovementType, in declaration order, then a shared speed.
        // Bot.refreshLastAnimated is called only for the local slot.
        if (flags and 0x10 != 0) {
            val movementAnimations = IntArray(MovementType.values().size)
            for (moveType in 0 until MovementType.values().size) {
                movementAnimations[moveType] = stream.readBigSmart()
            }
            if (slot == myPlayerIndex) Bot.refreshLastAnimated()
            val speed = stream.readUByte()

            animate(player, movementAnimations, speed, false)
        }

        // 65535 means no face target (-1), and the plugin runtime is told about every change.
        if (flags and 0x2 != 0) {
            var faceEntity = stream.readUShortAdd()
            if (faceEntity == 65535) {
                faceEntity = -1
            }

            player.faceEntity = faceEntity
            com.allabex.game.runetek5.plugin.PluginRuntime.interactingChanged(player)
        }

        // The movement type for this update only. It overrides the slot's lasting type, and 127
        // means teleport.
        if (flags and 0x1000 != 0) {
            defaultMovespeed = stream.readByteInverse()
        }

        if (flags and 0x2000 != 0) {
            val numAnimations = stream.readUByteSubtract()
            val animationIds = IntArray(numAnimations)
            val speeds = IntArray(numAnimations)
            val slotMasks = IntArray(numAnimations)
            for (animIndex in 0 until numAnimations) {
                animationIds[animIndex] = stream.readBigSmart()
                speeds[animIndex] = stream.readUByteInverse()
                slotMasks[animIndex] = stream.readUShortAddLittle()
            }
            animate(player, animationIds, speeds, slotMasks)
        }

        // Lasting movement type, used by later moves that have no type of their own.
        if (flags and 0x4 != 0) {
            PLAYER_MOVEMENT_TYPES[slot] = stream.readByteSubtract()
        }

        if (flags and 0x200000 != 0) {
            var spotAnimId = stream.readUShortLittle()
            val bitpackedSpeedHeight = stream.readUIntLittle()
            if (spotAnimId == 65535) {
                spotAnimId = -1
            }
            val spotAnimFlags = stream.readUByteSubtract()
            val spotAnimRotation = spotAnimFlags and 7
            var adjustmentType = spotAnimFlags shr 3 and 15
            if (adjustmentType == 15) {
                adjustmentType = -1
            }
            val adjustReplaymode = (spotAnimFlags shr 7 and 1) == 1
            player.playSpotAnimation(spotAnimId, bitpackedSpeedHeight, spotAnimRotation, adjustmentType, adjustReplaymode, 3)
        }

        // Forced movement. Steps and fine steps are dropped, and the four offsets are made
        // absolute: against the pending position when there is one (no steps left), or else
        // against the current tile (one step left). Both delays become absolute cycles.
        if (flags and 0x800 != 0) {
            KeyboardMovement.forcedMovement(player)
            player.dropFineSteps()

            player.forceMovementT1XOff = stream.readByteInverse().toInt()
            player.forceMovementT1YOff = stream.readByteSubtract().toInt()
            player.forceMovementT2XOff = stream.readByteAdd().toInt()
            player.forceMovementT2YOff = stream.readByteInverse().toInt()
            player.forceMovementT1Delay = stream.readUShortAddLittle() + Client.cycles
            player.forceMovementT2Delay = stream.readUShortLittle() + Client.cycles
            player.forceMoveDirection = stream.readUShortAdd()

            if (player.hasPendingPositionUpdate) {
                player.forceMovementT1XOff += player.basePositionX

                player.forceMovementT1YOff += player.basePositionY

                player.forceMovementT2XOff += player.basePositionX

                player.forceMovementT2YOff += player.basePositionY
                player.movementStepsLeft = 0
            } else {
                player.forceMovementT1XOff += player.movementBaseX[0]

                player.forceMovementT1YOff += player.movementBaseY[0]

                player.forceMovementT2XOff += player.movementBaseX[0]

                player.forceMovementT2YOff += player.movementBaseY[0]
                player.movementStepsLeft = 1
            }

            player.previousMovementStepsLeft = 0
        }

        // Spot animation for slot 0, whose speed and height word is read as a plain int.
        if (flags and 0x80 != 0) {
            var spotAnimId = stream.readUShortLittle()
            val flags1 = stream.readInt()
            if (spotAnimId == 65535) {
                spotAnimId = -1
            }
            val flags2 = stream.readUByteAdd()
            val rotation = flags2 and 7
            var adjustmentType = flags2 shr 3 and 15
            if (adjustmentType == 15) {
                adjustmentType = -1
            }

            val adjustReplaymode = (flags2 shr 7 and 1) == 1
            player.playSpotAnimation(spotAnimId, flags1, rotation, adjustmentType, adjustReplaymode, 0)
        }

        // Fine position block: optional x and y offset, optional motion with mark, plus relay and
        // combat announcements raised by their flag bits.
        var finePosition = false
        var fineOffsetPresent = false
        var fineOffsetX = 0
        var fineOffsetY = 0
        var fineMotion = 0
        var fineMarkX = 0
        var fineMarkY = 0

        if (flags and 0x400 != 0) {
            finePosition = true
            val fineFlags = stream.readUByte()
            fineOffsetPresent = fineFlags and 0x1 != 0
            if (fineOffsetPresent) {
                fineOffsetX = stream.readShort()
                fineOffsetY = stream.readShort()
            }

            if (fineFlags and 0x4 != 0) {
                fineMotion = stream.readUByte()
                fineMarkX = stream.readShort()
                fineMarkY = stream.readShort()
            }

            if (fineFlags and 0x2 != 0) {
                KeyboardMovement.serverRelaysMotion()
            }

            if (fineFlags and 0x10 != 0) {
                EnemyNet.serverAnnounces()
            }

            if (fineFlags and 0x8 != 0) {
                FreeCombatNet.serverAnnounces()
            }
        }

        // The movement type is reported for every masked player, before any position change is
        // applied.
        KeyboardMovement.serverMoveType(player, defaultMovespeed.toInt())
        // Holds only when a fine block arrived and receiveFineOffset accepted it as the first one.
        val firstFinePosition = finePosition
                && player.receiveFineOffset(fineOffsetPresent, fineOffsetX, fineOffsetY, fineMotion, fineMarkX, fineMarkY)

        // A pending tile from the bit pass is applied now. It is placed directly for type 127, or
        // when the player was placed this update and has a fine offset. Otherwise it walks, using
        // this update's type if one was sent, else the slot's lasting type.
        if (player.hasPendingPositionUpdate) {
            if (defaultMovespeed == 127.toByte() || player.placedThisUpdate() && fineOffsetPresent) {
                player.move(player.basePositionX, player.basePositionY)
                player.standAtFineOffset()
            } else {
                var speed: Byte = 0
                speed =
                    if (defaultMovespeed != MovementType.STATIONARY.id) defaultMovespeed else PLAYER_MOVEMENT_TYPES[slot]
                animateMovement(player, speed)
                player.move(player.basePositionX, player.basePositionY, speed)
            }
        } else if (finePosition) {
            if (!player.placedThisUpdate() && (!firstFinePosition || player.movementStepsLeft != 0)) {
                player.retargetFineOffset()
            } else {
                player.standAtFineOffset()
            }
        }
    }

    /**
     * Decodes an active slot. A mask bit queues the slot for decodeUpdateMasks. Two bits then give
     * the size: 0 is no move (with a mask) or removal (without one), 1 is a one-tile step, 2 is a
     * two-tile step, and 3 is a jump.
     */
    @JvmStatic
    fun decodePositionUpdate(bitBuffer: Bit, updateIndex: Int) {
        val mapRegion = Resource.mapRegion!!
        val baseCoordinates = mapRegion.baseCoordinates
        val hasUpdateMask = bitBuffer.readBits(1) == 1
        if (hasUpdateMask) {
            numUpdateMaskPlayers++
            UPDATE_MASK_PLAYER_INDICES[numUpdateMaskPlayers - 1] = updateIndex
        }
        val size = bitBuffer.readBits(2)
        val player = players[updateIndex]!!
        // With a mask and size 0, any stale pending position is dropped, so the mask decode will
        // not move the player.
        if (size == 0) {
            if (hasUpdateMask) {
                player.hasPendingPositionUpdate = false
            } else {
                if (myPlayerIndex == updateIndex) {
                    throw RuntimeException()
                }

                // Removal saves coarse state for a later re-add: the region from the absolute tile
                // shifted right by 6, the plane, and the rotation (facing target if set, else
                // yaw).
                val entry = PlayerUpdateEntry()
                PLAYER_UPDATES[updateIndex] = entry
                val update = entry
                update.packedCoordinates = (player.plane.toInt() shl 28) + (baseCoordinates.y + player.movementBaseY[0] shr 6) + (baseCoordinates.x + player.movementBaseX[0] shr 6 shl 14)
                if (player.faceDirection != -1) {
                    update.rotation = player.faceDirection
                } else {
                    update.rotation = player.yaw.rotation
                }

                update.faceEntity = player.faceEntity
                update.pMapdot = player.pMapdot
                update.reduceAttackPriority = player.reduceAttackPriority
                // Sounds are unlinked only for a player with isNpc above 0, and plugins are told
                // before the slot is cleared.
                if (player.isNpc > 0) {
                    AmbientSound.unlinkPlayerSound(player)
                }

                com.allabex.game.runetek5.plugin.PluginRuntime.playerDespawned(player)
                players[updateIndex] = null
                // A removed player's coarse entry may move straight away. The result is ignored,
                // since the slot stays out of the active list this pass.
                if (bitBuffer.readBits(1) != 0) {
                    this.decodeMovementUpdate(bitBuffer, updateIndex)
                }
            }
        } else {

            when (size) {
                1 -> {
                    // Eight directions as (dx, dy) from the origin: 0 (-1,-1), 1 (0,-1), 2 (1,-1),
                    // 3 (-1,0), 4 (1,0), 5 (-1,1), 6 (0,1), 7 (1,1). The origin comes from
                    // KeyboardMovement rather than the stored tile.
                    val direction = bitBuffer.readBits(3)
                    var x = KeyboardMovement.originX(player)
                    var y = KeyboardMovement.originY(player)
                    when (direction) {
                        0 -> {
                            x--
                            y--
                        }

                        1 -> y--
                        2 -> {
                            x++
                            y--
                        }

                        3 -> x--
                        4 -> x++
                        5 -> {
                            x--
                            y++
                        }

                        6 -> y++
                        7 -> {
                            x++
                            y++
                        }
                    }

                    applyPositionUpdate(player, updateIndex, x, y, hasUpdateMask, false)
                }

                2 -> {
                    // Sixteen tiles on the ring two steps out, row by row from dy -2 to dy +2.
                    // Codes 0-4 are dy -2 with dx -2..2, 5-6 are dy -1 with dx ±2, 7-8 are dy 0,
                    // 9-10 are dy +1, and 11-15 are dy +2 with dx -2..2.
                    val direction = bitBuffer.readBits(4)
                    var x = KeyboardMovement.originX(player)
                    var y = KeyboardMovement.originY(player)
                    when (direction) {
                        0 -> {
                            x -= 2
                            y -= 2
                        }

                        1 -> {
                            x--
                            y -= 2
                        }

                        2 -> y -= 2
                        3 -> {
                            x++
                            y -= 2
                        }

                        4 -> {
                            x += 2
                            y -= 2
                        }

                        5 -> {
                            x -= 2
                            y--
                        }

                        6 -> {
                            x += 2
                            y--
                        }

                        7 -> x -= 2
                        8 -> x += 2
                        9 -> {
                            x -= 2
                            y++
                        }

                        10 -> {
                            x += 2
                            y++
                        }

                        11 -> {
                            x -= 2
                            y += 2
                        }

                        12 -> {
                            x--
                            y += 2
                        }

                        13 -> y += 2
                        14 -> {
                            x++
                            y += 2
                        }

                        15 -> {
                            x += 2
                            y += 2
                        }
                    }

                    applyPositionUpdate(player, updateIndex, x, y, hasUpdateMask, false)
                }

                else -> {
                    // Bit 0 reads a short jump of 12 bits: plane offset in the top two bits, then
                    // signed 5-bit dx and dy. For example, 1150 gives plane +1, dx 3 and dy 30-32
                    // = -2.
                    val direction = bitBuffer.readBits(1)
                    if (direction == 0) {
                        val positionData = bitBuffer.readBits(12)
                        val planeOffset = positionData shr 10
                        var deltaX = positionData shr 5 and 31
                        if (deltaX > 15) {
                            deltaX -= 32
                        }

                        var deltaY = positionData and 31
                        if (deltaY > 15) {
                            deltaY -= 32
                        }

                        val baseX = deltaX + KeyboardMovement.originX(player)

                        val baseY = deltaY + KeyboardMovement.originY(player)

                        // The plane offset is passed before player.plane changes, so serverMoved
                        // sees the old plane plus the offset.
                        applyPositionUpdate(player, updateIndex, baseX, baseY, hasUpdateMask, true, planeOffset)
                        player.plane = ((planeOffset + player.plane) and 3).toByte()
                        player.collisionPlane = player.plane
                        // collisionPlane goes one level up where
                        // mapRegion.settingsBits.areRoofsHidden holds for the new tile.
                        if (mapRegion.settingsBits.areRoofsHidden(baseX, baseY)) {
                            player.collisionPlane++
                        }

                        if (myPlayerIndex == updateIndex && player.plane != MY_PLAYER_PLANE.toByte()) {
                            MY_PLAYER_PLANE = player.plane.toInt()
                        }
                    } else {
                        // A long jump of 30 bits: plane offset, then 14-bit x and y deltas added
                        // to the absolute tile with wrap at 16384, then made relative to the scene
                        // base again. For example, with base x 3200, origin 10 and delta 5 the
                        // result is (3215 and 16383) - 3200 = 15.
                        val coordinates = bitBuffer.readBits(30)
                        val playerPlane = coordinates shr 28
                        val playerX = coordinates shr 14 and 16383
                        val playerY = coordinates and 16383
                        val baseX = (playerX + baseCoordinates.x + KeyboardMovement.originX(player) and 16383) - baseCoordinates.x

                        val baseY = (playerY + baseCoordinates.y + KeyboardMovement.originY(player) and 16383) - baseCoordinates.y

                        applyPositionUpdate(player, updateIndex, baseX, baseY, hasUpdateMask, true, playerPlane)
                        player.plane = ((playerPlane + player.plane) and 3).toByte()
                        player.collisionPlane = player.plane
                        if (mapRegion.settingsBits.areRoofsHidden(baseX, baseY)) {
                            player.collisionPlane++
                        }

                        if (myPlayerIndex == updateIndex) {
                            MY_PLAYER_PLANE = player.plane.toInt()
                        }
                    }
                }
            }
        }
    }

    /**
     * KeyboardMovement.serverMoved decides whether the server's tile is taken. With a mask the
     * tile is only stored and flagged, so decodePlayerUpdateMask can move it with the right type.
     * Without one the player moves now, using the slot's lasting type.
     */
    private fun applyPositionUpdate(
        player: PlayerEntity,
        updateIndex: Int,
        x: Int,
        y: Int,
        hasUpdateMask: Boolean,
        jump: Boolean,
        planeOffset: Int = 0,
    ) {
        val applies = KeyboardMovement.serverMoved(player, x, y, jump, planeOffset)
        if (hasUpdateMask) {
            player.basePositionX = x
            player.basePositionY = y
            player.hasPendingPositionUpdate = applies
        } else if (applies) {
            player.move(x, y, PLAYER_MOVEMENT_TYPES[updateIndex])
        }
    }

    /**
     * Two bits choose the width of the run length: 0 means none, and 1, 2 and 3 read 5, 8 or 11
     * bits, up to 31, 255 or 2047 further slots. The current slot is not counted in the run.
     */
    @JvmStatic
    fun decodeSkipcount(bitBuffer: Bit): Int {
        val skipType = bitBuffer.readBits(2)
        return when (skipType) {
            0 -> 0
            1 -> bitBuffer.readBits(5)
            2 -> bitBuffer.readBits(8)
            else -> bitBuffer.readBits(11)
        }
    }

    /**
     * Decodes a slot with no entity against its PLAYER_UPDATES entry. Returns true only when type
     * 0 creates the player, so the caller marks the slot as handled.
     */
    @JvmStatic
    fun decodeMovementUpdate(
        bitBuffer: Bit,
        playerPtr: Int,
    ): Boolean {
        when (val type = bitBuffer.readBits(2)) {
            // Re-add: an optional nested coarse move first, then the tile within its 64-tile
            // region. A set mask bit queues the slot for decodeUpdateMasks. The slot must be
            // empty, or the packet is rejected.
            0 -> {
                if (bitBuffer.readBits(1) != 0) {
                    this.decodeMovementUpdate(bitBuffer, playerPtr)
                }
                val xInRegion = bitBuffer.readBits(6)
                val yInRegion = bitBuffer.readBits(6)
                val hasFurtherUpdates = bitBuffer.readBits(1) == 1
                if (hasFurtherUpdates) {
                    numUpdateMaskPlayers++
                    UPDATE_MASK_PLAYER_INDICES[numUpdateMaskPlayers - 1] = playerPtr
                }
                if (players[playerPtr] != null) {
                    throw RuntimeException()
                }

                val update = PLAYER_UPDATES[playerPtr]!!
                val mapRegion = Resource.mapRegion!!
                val player = PlayerEntity(mapRegion.scene)
                players[playerPtr] = player
                player.playerIndex = playerPtr
                if (APPEARANCE_BUFFERS[playerPtr] != null) {
                    val packet = APPEARANCE_BUFFERS[playerPtr]!!
                    player.decodeAppearance(packet)
                }
                player.turn(update.rotation, true)
                player.faceEntity = update.faceEntity
                // The region is taken back from the entry. For example, region x 50 with xInRegion
                // 10 gives 50*64+10 = 3210, and minus a base x of 3168 that is scene tile 42.
                val coordinates = update.packedCoordinates
                val playerHeight = (coordinates shr 28)
                val playerX = coordinates shr 14 and 255
                val playerY = coordinates and 255
                val basePosition = mapRegion.baseCoordinates
                val baseX = xInRegion + (playerX shl 6) - basePosition.x

                val baseY = yInRegion + (playerY shl 6) - basePosition.y
                player.pMapdot = update.pMapdot
                player.reduceAttackPriority = update.reduceAttackPriority
                player.movementTypes[0] = PLAYER_MOVEMENT_TYPES[playerPtr]
                player.plane = (playerHeight.toByte())
                player.collisionPlane = (playerHeight.toByte())
                if (mapRegion.settingsBits.areRoofsHidden(baseX, baseY)) {
                    player.collisionPlane++
                }

                // The saved entry is used up and dropped, and plugins see the spawn only after
                // position, plane and appearance are set.
                player.move(baseX, baseY)
                player.hasPendingPositionUpdate = false
                PLAYER_UPDATES[playerPtr] = null
                com.allabex.game.runetek5.plugin.PluginRuntime.playerSpawned(player)
                return true
            }

            1 -> {
                // Plane change only: the low 28 bits of the packed value are kept, and the plane
                // becomes (old + offset) modulo 4.
                val playerHeight = bitBuffer.readBits(2)
                val entry = PLAYER_UPDATES[playerPtr]!!
                val coordinates = entry.packedCoordinates
                entry.packedCoordinates = (coordinates and 268435455) + (((coordinates shr 28) + playerHeight) and 3 shl 28)
                return false
            }

            2 -> {
                // Region step: the top two bits are the plane offset and the low three a
                // direction, with the same table as a one-tile step. Region x and y are not
                // wrapped here.
                val bitpacked = bitBuffer.readBits(5)
                val heightOffset = bitpacked shr 3
                val direction = bitpacked and 7
                val entry = PLAYER_UPDATES[playerPtr]!!
                val coordinates = entry.packedCoordinates
                val playerHeight = ((coordinates shr 28) + heightOffset) and 3
                var playerX = coordinates shr 14 and 255
                var playerY = coordinates and 255
                when (direction) {
                    0 -> {
                        playerX--
                        playerY--
                    }

                    1 -> playerY--
                    2 -> {
                        playerX++
                        playerY--
                    }

                    3 -> playerX--
                    4 -> playerX++
                    5 -> {
                        playerX--
                        playerY++
                    }

                    6 -> playerY++
                    7 -> {
                        playerX++
                        playerY++
                    }
                }

                entry.packedCoordinates = (playerX shl 14) + playerY + (playerHeight shl 28)
            }

            else -> {
                // Region jump of 18 bits: plane offset, then 8-bit x and y offsets added with wrap
                // at 256. For example, region x 250 plus 10 gives 4.
                val bitpackedPositionOffset = bitBuffer.readBits(18)
                val heightOffset = bitpackedPositionOffset shr 16
                val offsetX = bitpackedPositionOffset shr 8 and 255
                val offsetY = bitpackedPositionOffset and 255
                val entry = PLAYER_UPDATES[playerPtr]!!
                val coordinates = entry.packedCoordinates
                val playerHeight = ((coordinates shr 28) + heightOffset) and 3
                val playerX = (offsetX + (coordinates shr 14)) and 255
                val playerY = (offsetY + coordinates) and 255
                entry.packedCoordinates = (playerX shl 14) + playerY + (playerHeight shl 28)
            }
        }
        return false
    }

    /**
     * Applies a movement animation set, with one id per MovementType index; animationIds must be
     * at least as long as the current set. When the set matches the current one, the current
     * sequence is restarted for loop type 1 or has its loops reset for loop type 2. The plugin
     * runtime is always told the result.
     */
    @JvmStatic
    fun animate(
        animable: PathingEntity,
        animationIds: IntArray,
        speed: Int,
        storeSteps: Boolean,
    ) {
        val currentAnimations = animable.currentAnimations
        if (currentAnimations != null) {
            var sameSequence = true
            val length = currentAnimations.size
            for (index in 0 until length) {
                if (currentAnimations[index] != animationIds[index]) {
                    sameSequence = false
                    break
                }
            }

            val currSeq: Sequence = animable.currentSequence
            if (sameSequence && currSeq.hasType()) {
                val currSeqType = animable.currentSequence.type!!
                val speedType = currSeqType.loopType
                if (speedType == 1) {
                    currSeq.reset()
                    currSeq.speed = speed
                }

                if (speedType == 2) {
                    currSeq.resetLoops()
                }
            }
        }

        var isDefault = true
        val length = animationIds.size
        // The whole array is stored as soon as one index passes: either the current id there is
        // -1, or the new id's priority is not lower. An all -1 set (isDefault) is always stored
        // after the loop.
        for (index in 0 until length) {
            if (animationIds[index] != -1) {
                isDefault = false
            }

            val currentAnimations = animable.currentAnimations
            if (currentAnimations != null) {
                if (currentAnimations[index] != -1) {
                    val type = TypeLists.SEQ!!.list(animationIds[index])!!
                    val priority = type.priority
                    val type1 = TypeLists.SEQ!!.list(currentAnimations[index])!!
                    if (priority < type1.priority) {
                        continue
                    }
                }
            }
            animable.currentAnimations = animationIds
            animable.currentSequence.speed = speed
            if (storeSteps) {
                animable.previousMovementStepsLeft = animable.movementStepsLeft
            }
        }

        if (isDefault) {
            animable.currentAnimations = animationIds
            animable.currentSequence.speed = speed
            if (storeSteps) {
                animable.previousMovementStepsLeft = animable.movementStepsLeft
            }
        }
        com.allabex.game.runetek5.plugin.PluginRuntime.animationChanged(animable, animable.currentAnimations)
    }

    /**
     * Starts the animation for a movement type, which sits at index value + 1 of the current set.
     * It does so only when that id differs from the playing one, keeps the current speed, and
     * records the steps left.
     */
    @JvmStatic
    fun animateMovement(
        entity: PathingEntity,
        movementType: Byte,
    ) {
        if (entity.currentAnimations != null) {
            val moveSpeed: MovementType? =
                Identifiable.identify<MovementType>(
                    MovementType.values(),
                    movementType.toInt(),
                ) as MovementType?
            assert(moveSpeed != null)
            val currentAnimations = entity.currentAnimations!!
            val sequence = currentAnimations[moveSpeed!!.value + 1]
            if (sequence != entity.currentSequence.id) {
                entity.currentSequence.animateSequence(sequence, entity.currentSequence.speed)
                entity.previousMovementStepsLeft = entity.movementStepsLeft
            }
        }
    }

    /**
     * Layered sequences: each entry's mask selects slots by bit, with bit i for sequences[i]; bits
     * past the array's end are ignored. For example, mask 0b101 targets slots 0 and 2. The id -1
     * clears the slot.
     */
    @JvmStatic
    fun animate(
        animable: PathingEntity,
        animations: IntArray,
        speeds: IntArray,
        animationFlags: IntArray,
    ) {
        val length = animations.size

        for (index in 0 until length) {
            val seqId = animations[index]
            var flags = animationFlags[index]
            val delayTicks = speeds[index]
            var seq = 0
            while (flags != 0) {
                if (seq >= animable.sequences.size) {
                    break
                }
                if (flags and 0x1 != 0) {
                    if (seqId == -1) {
                        animable.sequences[seq] = null
                    } else {
                        val seqtype = TypeLists.SEQ!!.list(seqId)!!
                        val loopType = seqtype.loopType

                        var entitySequence: PathingEntitySequence? = animable.sequences[seq]
                        // Same id: loop type 0 drops the old sequence so a fresh one is created
                        // below, 1 restarts it with the new delay, and 2 resets its loops. A
                        // different id replaces it only at equal or higher priority.
                        if (entitySequence != null && entitySequence.hasType()) {
                            if (seqId == entitySequence.id) {
                                when (loopType) {
                                    0 -> {
                                        animable.sequences[seq] = null
                                        entitySequence = null
                                    }

                                    1 -> {
                                        entitySequence.reset()
                                        entitySequence.delayTicks = delayTicks
                                    }

                                    2 -> entitySequence.resetLoops()
                                }
                            } else {
                                val priority = seqtype.priority
                                val type1 = entitySequence.type!!
                                if (priority >= type1.priority) {
                                    animable.sequences[seq] = null
                                    entitySequence = null
                                }
                            }
                        }

                        if (entitySequence == null || !entitySequence.hasType()) {
                            val sequence = PathingEntitySequence(animable)
                            animable.sequences[seq] = sequence
                            entitySequence = sequence
                            entitySequence.update(seqId)
                            entitySequence.delayTicks = delayTicks
                        }
                    }
                }

                seq++
                flags = flags ushr 1
            }
        }
    }

    /** One hit of a hit mask, as [readHit] reads it. */
    class Hit(
        @JvmField val hitsplatId: Int,
        @JvmField val hitText: Int,
        @JvmField val hitCustomText: String?,
        @JvmField val soakHitsplatId: Int,
        @JvmField val soakText: Int,
        @JvmField val soakCustomText: String?,
        @JvmField val delay: Int,
    )

    /**
     * Reads one hit of a player's or an npc's hit mask, then its delay. 32764 to 32767 are escape
     * codes that pick a longer hit layout; any other value is the hitsplat id itself, followed by
     * its amount.
     */
    @JvmStatic
    fun readHit(stream: Packet): Hit {
        var soakHitsplatId = -1
        var soakText = -1
        var hitText = -1
        var hitCustomText: String? = null
        var soakCustomText: String? = null
        var hitsplatId = stream.readUSmart()
        /**
         * 32766 has no hitsplat and a one-byte amount; 32767 has a numeric hit and soak; 32765 is
         * a hit with custom text; 32764 is a hit and soak, both with custom text. Parts that are
         * not sent stay -1 or null, and the delay is always read last.
         */
        when (hitsplatId) {
            32766 -> {
                hitsplatId = -1
                hitText = stream.readUByteInverse()
            }
            32767 -> {
                hitsplatId = stream.readUSmart()
                hitText = stream.readUSmart()
                soakHitsplatId = stream.readUSmart()
                soakText = stream.readUSmart()
            }
            32765 -> {
                hitsplatId = stream.readUSmart()
                hitCustomText = stream.readString()
            }
            32764 -> {
                hitsplatId = stream.readUSmart()
                hitCustomText = stream.readString()
                soakHitsplatId = stream.readUSmart()
                soakCustomText = stream.readString()
            }
            else -> hitText = stream.readUSmart()
        }
        return Hit(hitsplatId, hitText, hitCustomText, soakHitsplatId, soakText, soakCustomText, stream.readUSmart())
    }

    /**
     * Steps every listed player through EntityUpdating.move, skipping slots whose entity is null.
     */
    @JvmStatic
    fun movePlayers() {
        val numPlayers = NUM_OUT_PLAYER_INDICES
        val playerIndices = OUT_PLAYER_INDICES
        for (i in 0 until numPlayers) {
            val player = players[playerIndices[i]]
            if (player != null) {
                EntityUpdating.move(player, false)
            }
        }
    }

    /**
     * The scene's base moved by (dx, dy) tiles (a new map region): the players and npcs keep
     * their world tiles, so their scene tiles and positions move back by as much.
     */
    @JvmStatic
    fun shiftScene(dx: Int, dy: Int) {
        if (dx == 0 && dy == 0) return
        // Npcs come from NPC_ARRAY up to npcCount. The set and the separate MY_PLAYER entry make
        // sure each entity is shifted only once. For example, dx 8 moves every step back 8 tiles
        // and x back 8*512 units, while y (height) stays.
        val entities = players.filterNotNull() + (0 until Client.npcCount).mapNotNull { Client.NPC_ARRAY[it]?.value as? NpcEntity }
        for (entity in entities.toSet() + listOfNotNull(MY_PLAYER)) {
            for (i in entity.movementBaseX.indices) {
                entity.movementBaseX[i] -= dx
                entity.movementBaseY[i] -= dy
            }
            val coords = entity.basePosition.coords
            entity.setBasePosition(coords.x - dx * 512, coords.y, coords.z - dy * 512)
        }
    }

    /**
     * Clears the per-slot caches and sets each lasting movement type back to WALKING; players and
     * the slot lists are left as they are.
     */
    @JvmStatic
    fun reset() {
        this.NUM_OUT_PLAYER_INDICES = 0

        for (index in 0 until 2048) {
            APPEARANCE_BUFFERS[index] = null
            PLAYER_MOVEMENT_TYPES[index] = MovementType.WALKING.id
            PLAYER_UPDATES[index] = null
        }
    }

    /**
     * Login: creates the local player from a 30-bit absolute coordinate, then reads an 18-bit
     * coarse position (plane, region x, region y) for every other slot from 1 to 2047. Every other
     * slot starts inactive with an empty state, and the local slot is the only active one.
     */
    @JvmStatic
    fun decodeOwnPlayer(packet: Bit) {
        KeyboardMovement.reset()
        CinematicDirector.onLogin()
        packet.initBitAccess()
        val myPlayer = this.myPlayerIndex
        val mapRegion = Resource.mapRegion!!
        val player = PlayerEntity(mapRegion.scene)
        MY_PLAYER = player
        players[myPlayer] = player
        player.playerIndex = myPlayer
        val coordinates = packet.readBits(30)
        val playerPlane = (coordinates shr 28).toByte()
        val playerX = coordinates shr 14 and 16383
        val playerY = coordinates and 16383
        val baseCoordinates = mapRegion.baseCoordinates
        player.movementBaseX[0] = playerX - baseCoordinates.x
        player.movementBaseY[0] = playerY - baseCoordinates.y
        // Scene units are 512 per tile, and size shl 8 centres the entity. For example, tile 42
        // with size 1 gives 42*512+256 = 21760.
        player.setBasePosition(
            ((player.movementBaseX[0] shl 9) + (player.size shl 8)).toFloat(),
            player.basePosition.coords.y,
            ((player.movementBaseY[0] shl 9) + (player.size shl 8)).toFloat(),
        )
        player.plane = (playerPlane)
        player.collisionPlane = (playerPlane)
        MY_PLAYER_PLANE = playerPlane.toInt()
        if (mapRegion.settingsBits.areRoofsHidden(player.movementBaseX[0], player.movementBaseY[0])) {
            player.collisionPlane++
        }
        if (APPEARANCE_BUFFERS[myPlayer] != null) {
            val packet1 = APPEARANCE_BUFFERS[myPlayer]!!
            player.decodeAppearance(packet1)
        }
        this.NUM_OUT_PLAYER_INDICES = 0
        OUT_PLAYER_INDICES[NUM_OUT_PLAYER_INDICES++] = myPlayer
        OUT_PLAYER_UPDATE_STATE[myPlayer] = (0).toByte()
        this.numInactivePlayerIndices = 0

        for (updateIndex in 1 until 2048) {

            if (myPlayer == updateIndex) {
                continue
            }

            val otherCoordinates = packet.readBits(18)
            val otherPlane = otherCoordinates shr 16
            val otherX = otherCoordinates shr 8 and 255
            val otherY = otherCoordinates and 255
            val entry = PlayerUpdateEntry()
            PLAYER_UPDATES[updateIndex] = entry
            val update = entry
            update.packedCoordinates = (otherX shl 14) + otherY + (otherPlane shl 28)
            update.rotation = 0
            update.faceEntity = -1
            update.pMapdot = false
            update.reduceAttackPriority = false
            INACTIVE_PLAYER_INDICES[++numInactivePlayerIndices - 1] = updateIndex
            OUT_PLAYER_UPDATE_STATE[updateIndex] = 0
        }

        packet.finishBitAccess()
    }

    /**
     * Runs the per-tick hint update for listed players and npcs, and for initialized cutscene
     * entities while MAP_LOADING_STAGE is 4.
     */
    @JvmStatic
    fun updateHintDetailsOnTick() {
        val playerIndices = OUT_PLAYER_INDICES

        for (index in 0 until NUM_OUT_PLAYER_INDICES) {
            val player = players[playerIndices[index]]
            player?.updateHintdetailsOntick()
        }

        for (index in 0 until Client.NPC_UPDATE_INDEX) {
            val npcKey = Client.NPC_UPDATE_INDICES[index]
            val npcNode = Client.NPC_MAP.get(npcKey) as ObjectNode?

            if (npcNode != null) {
                (npcNode.value as PathingEntity).updateHintdetailsOntick()
            }
        }

        if (Client.MAP_LOADING_STAGE == 4) {
            val entitys = CutsceneTypeList.CUTSCENE_ENTITIES!!

            for (index in entitys.indices) {
                val cutsceneEntity = entitys[index]
                if (cutsceneEntity.initialized) {
                    cutsceneEntity.getEntity().updateHintdetailsOntick()
                }
            }
        }
    }

    /**
     * The ambient sound update runs on every var change. A non-zero client code then copies the
     * value into a client setting: 5 for the menu open mode and 6 for the overhead chat filter.
     */
    @JvmStatic
    fun onVarChange(varId: Int) {
        AmbientSound.update()
        val type: VarpType = TypeLists.VAR!!.list(varId)!!
        val clientCode = type.clientCode
        if (clientCode != 0) {
            val varValue = VarProviders.PLAYER_VAR_PROVIDER.activeVars[varId]
            if (clientCode == 5) {
                Client.menuOpenMode = varValue
            }

            if (clientCode == 6) {
                Client.overheadChatFilter = varValue
            }
        }
    }

    /**
     * Routes only when both the start and the destination lie inside the scene. RouteFinder fills
     * Client.WALKING_STEPS_X and Y. Only routes of 1 to 3 steps are queued, and only the first
     * stepsFound - 1 of them; for example, 3 steps queue indices 0 and 1.
     */
    @JvmStatic
    fun findRoute(
        player: PlayerEntity,
        destX: Int,
        destY: Int,
        moveType: Byte,
    ) {
        val rbx = player.movementBaseX[0]

        val rby = player.movementBaseY[0]

        if (rbx >= 0) {
            val mapRegion = Resource.mapRegion!!

            if (rbx < mapRegion.sceneSizeX && rby >= 0 && rby < mapRegion.sceneSizeY && destX >= 0
                && destX < mapRegion.sceneSizeX && destY >= 0 && destY < mapRegion.sceneSizeY
            ) {
                val size = player.size
                val strategy: RouteStrategy = RouteStrategies.forFixedTile(destX, destY)

                val stepsFound =
                    RouteFinder.findRoute(
                        rbx,
                        rby,
                        size,
                        strategy,
                        mapRegion.getCollisionMap(player.plane.toInt()),
                        true,
                        Client.WALKING_STEPS_X,
                        Client.WALKING_STEPS_Y,
                    )
                if (stepsFound in 1..3) {
                    val i = stepsFound - 1

                    for (index in 0 until i) {
                        player.addMovementStep(
                            Client.WALKING_STEPS_X[index],
                            Client.WALKING_STEPS_Y[index],
                            moveType,
                        )
                    }
                }
            }
        }
    }

    /**
     * Fills every movement-type entry with the value passed as size and applies it through
     * animate, without storing steps.
     */
    @JvmStatic
    fun animateZero(
        player: PlayerEntity,
        size: Int,
        speed: Int,
    ) {
        val animations = IntArray(MovementType.values().size)
        animations.fill(size, 0, animations.size)
        animate(player, animations, speed, false)
    }

    /**
     * Places every player and npc in the scene for this frame: the previous frame's overheads are
     * released, priorities settled once, then each built level (all four with the background
     * override, else the player's level) claims tiles and places its entities; misaligned ones last.
     */
    @JvmStatic
    fun positionAllEntities() {
        Client.ENTITY_OVERHEADS.unlink()
        // A background override value of 1 draws levels 0 to 3; any other value draws only
        // MY_PLAYER_PLANE.
        val allLevels = PreferenceManager.preferences!!.animateBackgroundOverride!!.getValue() == 1
        val startLevel = if (allLevels) 0 else MY_PLAYER_PLANE
        val endLevel = if (allLevels) 3 else MY_PLAYER_PLANE
        calculateEntityPriorities()
        val mapRegion = Resource.mapRegion!!
        for (level in startLevel..endLevel) {
            // The grid is shared by all levels, so it is reset before each level claims tiles.
            for (column in mapRegion.drawPriority) column.fill(0)
            updateDrawPriority(level)
            positionEntitiesOnPlane(level)
        }
        positionMisalignedEntities()
    }

    /**
     * Gives every player and npc a worldPriority; -1 means not drawn, and a higher value wins a
     * tile in updateDrawPriority. The local player gets Int.MAX_VALUE. Hint arrow targets get
     * +2048, and plugins can still veto at the end.
     */
    @JvmStatic
    fun calculateEntityPriorities() {
        val count = NUM_OUT_PLAYER_INDICES
        val playerIndices = OUT_PLAYER_INDICES
        val preferences: GamePreferences = PreferenceManager.preferences!!
        val idleAnimations: IdleAnimationsPreference = preferences.idleAnimations!!
        val idleAnimationsSetting = idleAnimations.value
        // Crowd threshold: setting 1 counts as crowded above 200 players, and setting 0 above 50.
        // In a crowd, moving animations are suppressed for players whose moving sequence has a
        // type.
        val animate =
            (idleAnimationsSetting == 1 && count > 200) || (idleAnimationsSetting == 0 && count > 50)

        for (index in 0 until count) {
            val player = players[playerIndices[index]]!!

            // Players without an appearance, players marked hidden, and (while a cinematic hides
            // others) every player but the local one are excluded.
            if (!player.hasAppearance() || player.hidden || (player != MY_PLAYER && CinematicDirector.hidesOtherPlayers())) {

                player.worldPriority = -1
            } else {
                player.calculatePosition()

                if (player.startX >= 0 && player.startZ >= 0 && player.endX < Resource.mapRegion!!.sceneSizeX && player.endZ < Resource.mapRegion!!.sceneSizeY) {
                    player.shouldSuppressMovingAnimation = player.movingSequence.hasType && animate
                    if (player == MY_PLAYER) {
                        player.worldPriority = Int.MAX_VALUE

                        continue
                    }
                    // +1 if shown last frame (isHidden is false), +2 with hitbars, (5 - size) * 4,
                    // then 512 for map-dot or reduced priority players, else 256 plus 128 or 32.
                    // For example, a visible size 1 player with no hitbars and no draw preference
                    // gets 1+16+32+256+1 = 306.
                    var priority = 0
                    priority += if (player.isHidden) 0 else 1
                    priority += if (player.entityHitbars.isEmpty()) 0 else 2
                    priority += (5 - player.size) shl 2
                    if (player.pMapdot || player.reduceAttackPriority) {
                        priority += 512
                    } else {
                        priority += if (Client.prioritizePlayerDraw) 128 else 32
                        priority += 256
                    }
                    player.worldPriority = (priority + 1)
                } else {
                    player.worldPriority = -1
                }
            }
        }

        val npcCount = Client.NPC_UPDATE_INDEX

        for (npcIndex in 0 until npcCount) {
            val node: Node<*> = Client.NPC_MAP.get(Client.NPC_UPDATE_INDICES[npcIndex])!!

            val npc = (node as ObjectNode).value as NpcEntity
            // Only npcs with a definition whose hasTransformations check passes are ranked; the
            // rest get -1.
            if (npc.hasDefinition() && npc.definitions!!.hasTransformations(VarProviders.PLAYER_VAR_PROVIDER)) {
                npc.calculatePosition()
                if (npc.startX >= 0 && npc.startZ >= 0 && npc.endX < Resource.mapRegion!!.sceneSizeX && npc.endZ < Resource.mapRegion!!.sceneSizeY) {

                    var drawPriority = 0

                    if (!npc.isHidden) {
                        drawPriority++
                    }

                    // npcs showing hitbars get a higher priority
                    if (!npc.entityHitbars.isEmpty()) {
                        drawPriority += 2
                    }

                    // smaller entities get a higher priority
                    drawPriority += (5 - npc.size) shl 2
                    // Npc base weight is the reverse of the players': 128, or 64 when
                    // prioritizePlayerDraw is set, halved for low priority. High priority adds
                    // 1024, and any npc not marked medium adds 256. For example, a visible size 2
                    // npc with no flags gets 1+12+128+256+1 = 398.
                    var baseValue: Int = if (Client.prioritizePlayerDraw) 64 else 128
                    if (npc.definitions!!.lowPriority) {
                        baseValue /= 2
                    }

                    drawPriority += baseValue
                    if (npc.definitions!!.highPriority) {
                        drawPriority += 1024
                    } else if (!npc.definitions!!.mediumPriority) {
                        drawPriority += 256
                    }

                    npc.worldPriority = (drawPriority + 1)
                } else {
                    npc.worldPriority = -1
                }
            } else {
                npc.worldPriority = -1
            }
        }

        val length = HINT_ARROWS.size

        for (arrowIndex in 0 until length) {
            val arrow = HINT_ARROWS[arrowIndex]
            if (arrow == null) {
                continue
            }

            if (arrow.targetType == 1) {
                val npcObject = Client.NPC_MAP.get(arrow.targetIndex) as ObjectNode?
                if (npcObject != null) {
                    val npc = npcObject.value as NpcEntity
                    if (npc.worldPriority >= 0) {
                        npc.worldPriority += 2048
                    }
                }
            } else if (arrow.targetType == 10) {
                val player = players[arrow.targetIndex]
                if (player != null && player != MY_PLAYER && player.worldPriority >= 0) {
                    player.worldPriority += 2048
                }
            }
        }

        // The plugin check runs last, so a plugin sees only entities that passed every other test.
        for (index in 0 until count) hideFiltered(players[playerIndices[index]]!!)
        for (npcIndex in 0 until npcCount) hideFiltered((Client.NPC_MAP.get(Client.NPC_UPDATE_INDICES[npcIndex]) as ObjectNode).value as NpcEntity)
    }

    /** The plugins are asked only about entities still in the running; one they hide is not drawn. */
    private fun hideFiltered(entity: PathingEntity) {
        if (entity.worldPriority >= 0 && !com.allabex.game.runetek5.plugin.PluginRuntime.drawActor(entity, false)) entity.worldPriority = -1
    }

    /**
     * Fills the shared grid with the highest priority per tile and the number of entities tied at
     * it. Only grid-aligned entities on this level with a priority of 0 or more take part. In
     * cutscene stage 4, every initialized cutscene entity takes part regardless of level.
     */
    @JvmStatic
    fun updateDrawPriority(plane: Int) {
        val numPlayerIndices = NUM_OUT_PLAYER_INDICES
        val playerIndices = OUT_PLAYER_INDICES
        val mapRegion = Resource.mapRegion!!
        val drawPriority = mapRegion.drawPriority
        val drawPrioritySharedby = mapRegion.drawPrioritySharedby
        val totalIndices = if (Client.MAP_LOADING_STAGE == 4) {
            CutsceneTypeList.CUTSCENE_ENTITIES!!.size
        } else {
            numPlayerIndices + Client.NPC_UPDATE_INDEX
        }

        for (index in 0 until totalIndices) {
            val entity: PathingEntity
            if (Client.MAP_LOADING_STAGE == 4) {
                val entitys = CutsceneTypeList.CUTSCENE_ENTITIES!!
                val cutsceneEntity = entitys[index]
                if (!cutsceneEntity.initialized) {
                    continue
                }
                entity = cutsceneEntity.getEntity()
            } else {
                if (index < numPlayerIndices) {
                    entity = players[playerIndices[index]]!!
                } else {
                    val node =
                        Client.NPC_MAP.get(Client.NPC_UPDATE_INDICES[index - numPlayerIndices])!!
                    entity = (node as ObjectNode).value as PathingEntity
                }
                if (plane != entity.plane.toInt()) {
                    continue
                }

                if (entity.worldPriority < 0) {
                    continue
                }
            }
            val size = entity.size

            val abs: Vector3 = entity.absolutePosition.coords

            // only entities aligned to the tile grid claim tiles
            val aligned = if (size and 1 == 0) {
                abs.x.toInt() and 511 == 0 && (abs.z.toInt() and 511 == 0)
            } else {
                abs.x.toInt() and 511 == 256 && (abs.z.toInt() and 511 == 256)
            }
            if (!aligned) {
                continue
            }

            if (size == 1) {
                val x = abs.x.toInt() shr 9

                val z = abs.z.toInt() shr 9

                if (entity.worldPriority > drawPriority[x][z]) {
                    drawPriority[x][z] = entity.worldPriority
                    drawPrioritySharedby[x][z] = 1
                } else if (drawPriority[x][z] == entity.worldPriority) {
                    drawPrioritySharedby[x][z]++
                }
                continue
            }
            // Larger entities claim every tile within (size - 1) * 256 + 60 units of their centre.
            // For example, size 2 at x 10240 covers tiles 9924 shr 9 = 19 to 10556 shr 9 = 20.
            val absSize = (size - 1) * 256 + 60

            val startX = (abs.x.toInt() - absSize) shr 9

            val startZ = (abs.z.toInt() - absSize) shr 9

            val endX = (absSize + abs.x.toInt()) shr 9

            val endZ = (absSize + abs.z.toInt()) shr 9

            for (x in startX..endX) {
                for (z in startZ..endZ) {
                    if (entity.worldPriority > drawPriority[x][z]) {
                        drawPriority[x][z] = entity.worldPriority
                        drawPrioritySharedby[x][z] = 1
                    } else if (drawPriority[x][z] == entity.worldPriority) {
                        drawPrioritySharedby[x][z]++
                    }
                }
            }
        }
    }

    /**
     * Places the entities that win their tiles and sets isHidden on the losers. It depends on the
     * grid from updateDrawPriority for the same level. Misaligned and unranked entities get
     * isHidden false here and are handled elsewhere. With hideNpcs set, npcs are not visited at
     * all.
     */
    @JvmStatic
    fun positionEntitiesOnPlane(plane: Int) {
        val numPlayerIndices = NUM_OUT_PLAYER_INDICES
        val playerIndices = OUT_PLAYER_INDICES
        val mapRegion = Resource.mapRegion!!
        val drawPriority = mapRegion.drawPriority
        val drawPrioritySharedby = mapRegion.drawPrioritySharedby
        val totalIndices = if (Client.MAP_LOADING_STAGE == 4) {
            CutsceneTypeList.CUTSCENE_ENTITIES!!.size
        } else {
            if (Client.hideNpcs) numPlayerIndices else numPlayerIndices + Client.NPC_UPDATE_INDEX
        }

        for (index in 0 until totalIndices) {
            val entity: PathingEntity
            if (Client.MAP_LOADING_STAGE == 4) {
                val entitys = CutsceneTypeList.CUTSCENE_ENTITIES!!
                val cutsceneEntity = entitys[index]
                if (!cutsceneEntity.initialized) {
                    continue
                }

                entity = cutsceneEntity.getEntity()
            } else {
                if (index < numPlayerIndices) {
                    entity = players[playerIndices[index]]!!
                } else {
                    val node =
                        Client.NPC_MAP.get(Client.NPC_UPDATE_INDICES[index - numPlayerIndices])!!
                    entity = (node as ObjectNode).value as PathingEntity
                }
                if (plane != entity.plane.toInt()) {
                    continue
                }

                if (entity.worldPriority < 0) {
                    entity.isHidden = false
                    continue
                }
            }
            // The overhead count restarts for every entity that reaches placement this frame.
            entity.overheadSpriteCount = 0
            val size = entity.size

            val abs: Vector3 = entity.absolutePosition.coords
            if (size and 1 == 0) {
                if (abs.x.toInt() and 511 != 0 || (abs.z.toInt() and 511 != 0)) {
                    entity.isHidden = false
                    continue
                }
            } else if (abs.x.toInt() and 511 != 256 || (abs.z.toInt() and 511 != 256)) {
                entity.isHidden = false
                continue
            }

            if (Client.MAP_LOADING_STAGE != 4) {
                if (size == 1) {
                    val x = abs.x.toInt() shr 9

                    val z = abs.z.toInt() shr 9
                    // On a tie each entity uses up one share, so only the last tied entity that
                    // reaches the tile is drawn. For example, a count of 3 hides the first two and
                    // draws the third.
                    if (drawPriority[x][z] != entity.worldPriority) {
                        entity.isHidden = true
                        continue
                    }

                    if (drawPrioritySharedby[x][z] > 1) {
                        drawPrioritySharedby[x][z]--
                        entity.isHidden = true
                        continue
                    }
                } else {
                    // The margin here is (size - 1) * 256 + 252. For example, size 3 at x 10496
                    // spans 9732 shr 9 = 19 to 11260 shr 9 = 21.
                    val absSize = (size - 1) * 256 + 252

                    val startX = (abs.x.toInt() - absSize) shr 9

                    val startZ = (abs.z.toInt() - absSize) shr 9

                    val endX = (absSize + abs.x.toInt()) shr 9

                    val endZ = (absSize + abs.z.toInt()) shr 9

                    if (!entityOnTop(
                            drawPriority,
                            drawPrioritySharedby,
                            entity.worldPriority,
                            startX,
                            startZ,
                            endX,
                            endZ,
                        )
                    ) {
                        // A losing large entity gives up its share on every tile where it tied, so
                        // a later tied entity can still win there.
                        for (x in startX..endX) {
                            for (z in startZ..endZ) {
                                if (drawPriority[x][z] == entity.worldPriority) {
                                    drawPrioritySharedby[x][z]--
                                }
                            }
                        }

                        entity.isHidden = true
                        continue
                    }
                }
            }
            entity.isHidden = false
            // The height is taken again from the tile under the entity before it is added to the
            // scene.
            entity.setBasePosition(
                abs.x,
                MapRegion.tileheightForAbsolutePosition(abs.x.toInt(), abs.z.toInt(), entity.plane.toInt()).toFloat(),
                abs.z,
            )

            val scene: Scene = Resource.mapRegion!!.scene!!
            scene.addInteractive((entity as AbstractInteractiveEntity), true)
        }
    }

    /**
     * Returns true at the first tile in the box where the entity holds the top priority without a
     * remaining tie.
     */
    @JvmStatic
    fun entityOnTop(
        maxDrawPriority: Array<IntArray>,
        maxDrawPrioritySharedby: Array<IntArray>,
        entityDrawPriority: Int,
        startX: Int,
        startZ: Int,
        endX: Int,
        endZ: Int,
    ): Boolean {
        for (x in startX..endX) {
            for (z in startZ..endZ) {
                if (entityDrawPriority == maxDrawPriority[x][z] && maxDrawPrioritySharedby[x][z] <= 1) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Places the entities that are not on the tile grid with no tile contest and on any level,
     * once per frame, after the aligned ones. Each gets the height of its tile and is added to the
     * scene.
     */
    @JvmStatic
    fun positionMisalignedEntities() {
        val numIndices = NUM_OUT_PLAYER_INDICES
        val indices = OUT_PLAYER_INDICES
        val entities =
            if (Client.MAP_LOADING_STAGE == 4) {
                CutsceneTypeList.CUTSCENE_ENTITIES!!.size
            } else {
                if (Client.hideNpcs) numIndices else numIndices + Client.NPC_UPDATE_INDEX
            }

        for (entityIndex in 0 until entities) {
            val entity: PathingEntity
            if (Client.MAP_LOADING_STAGE == 4) {
                val entitys = CutsceneTypeList.CUTSCENE_ENTITIES!!
                val cutsceneEntity = entitys[entityIndex]
                if (!cutsceneEntity.initialized) {
                    continue
                }

                entity = cutsceneEntity.getEntity()
            } else {
                if (entityIndex < numIndices) {
                    entity = players[indices[entityIndex]]!!
                } else {
                    val node = Client.NPC_MAP.get(Client.NPC_UPDATE_INDICES[entityIndex - numIndices])!!
                    entity = (node as ObjectNode).value as PathingEntity
                }
                if (entity.worldPriority < 0) {
                    continue
                }
            }
            val size = entity.size

            val abs: Vector3 = entity.absolutePosition.coords
            val misaligned = if (size and 1 == 0) {
                abs.x.toInt() and 511 != 0 || (abs.z.toInt() and 511 != 0)
            } else {
                abs.x.toInt() and 511 != 256 || (abs.z.toInt() and 511 != 256)
            }
            if (misaligned) {
                entity.setBasePosition(
                    abs.x,
                    MapRegion.tileheightForAbsolutePosition(
                        abs.x.toInt(),
                        abs.z.toInt(),
                        entity.plane.toInt(),
                    ).toFloat(),
                    abs.z,
                )
                val scene: Scene = Resource.mapRegion!!.scene!!
                scene.addInteractive((entity as AbstractInteractiveEntity), true)
            }
        }
    }
}
