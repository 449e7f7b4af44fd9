/*
 * Decodes the npc info packet into the client's npc lists: decode runs the bit phase (decodeLocal
 * for the npcs already tracked, then decodeNew for the ones added) and then the byte phase of mask
 * blocks, and finally rebuilds Client.NPC_ARRAY. Both bit passes rewrite Client.NPC_UPDATE_INDICES
 * in place and append to maskIndices each npc whose mask bit is set. The byte phase reads one flag
 * set and block group per entry in that list. The order matters because the mask blocks follow all
 * the bit data, in the same order the npcs were listed.
 */
package com.allabex.game.runetek5.entity.pathingentity.npc

import com.allabex.game.runetek5.buffer.Packet.Bit
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.sequence.MovementType
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.combat.StrikeReveal
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import kotlin.jvm.JvmStatic

/**
 * The npc info packet. Laid out like the player update (PlayerUpdate): a bit phase over the local
 * npcs in [Client.NPC_UPDATE_INDICES] (update bit, mask bit, 2-bit move: 0 stay or, without
 * masks, leave; 1 a walk step and 2 a run of two steps in [NPCDirection] order), then new npcs
 * (15-bit index, 32767 ends the list as the last index of [Client.NPC_ARRAY]; signed deltas from
 * the local player of 5 bits, or 8 in the large packet; 2-bit plane, 15-bit type, 3-bit facing,
 * mask bit), then the masks of the flagged npcs with the [UpdateFlag] bits, each block read as
 * its player counterpart reads it.
 */
object NPCUpdate {
    /**
     * The npcs that carry a mask block, in the order their mask bits were read; only the first
     * maskCount entries belong to the current packet.
     */
    private val maskIndices = IntArray(Client.NPC_UPDATE_INDICES.size)
    private var maskCount = 0

    @JvmStatic
    fun decode(large: Boolean) {
        val context = Client.GAME_CONNECTION_CONTEXT
        val buffer = context.receivedBuffer
        // Reset before the bit phase so that entries from the previous packet are not read again.
        maskCount = 0
        // Both bit passes must run inside one bit access; finishBitAccess moves the reader to the
        // next whole byte, where the first mask block starts.
        buffer.initBitAccess()
        decodeLocal(buffer)
        decodeNew(buffer, large)
        buffer.finishBitAccess()
        for (i in 0 until maskCount) {
            val index = maskIndices[i]
            val npc = (Client.NPC_MAP[index] as ObjectNode).value as NpcEntity
            // As for players, 0x8 announces a second byte; the tree gives no marker for the later
            // bytes, so the last free bit of the second and third (0x4000, 0x800000) is taken.
            var flags = buffer.readUByte()
            // For example, the bytes 0x08 then 0x40 give 0x08 + 0x4000 = 0x4008, and because
            // 0x4000 is set a third byte follows.
            if (flags and 0x8 != 0) flags += buffer.readUByte() shl 8
            if (flags and 0x4000 != 0) flags += buffer.readUByte() shl 16
            if (flags and 0x800000 != 0) flags += buffer.readUByte() shl 24
            decodeMasks(buffer, npc, flags)
        }
        // Any difference means the reader fell out of step with the layout, so the packet is
        // rejected and both positions are shown.
        if (buffer.currentPosition != context.currentPacketSize) {
            throw RuntimeException("${buffer.currentPosition} ${context.currentPacketSize}")
        }
        // NPC_ARRAY is the array copy of NPC_MAP, made each update.
        Client.npcCount = 0
        // The array follows the rebuilt index list, so kept local npcs come first and newly added
        // ones after them.
        for (i in 0 until Client.NPC_UPDATE_INDEX) {
            Client.NPC_ARRAY[Client.npcCount++] = Client.NPC_MAP[Client.NPC_UPDATE_INDICES[i]] as ObjectNode
        }
    }

    private fun decodeLocal(buffer: Bit) {
        // The list is rebuilt in place. Its write index never passes the read index i, so no entry
        // is overwritten before it is read.
        val count = Client.NPC_UPDATE_INDEX
        Client.NPC_UPDATE_INDEX = 0
        for (i in 0 until count) {
            val index = Client.NPC_UPDATE_INDICES[i]
            val npc = (Client.NPC_MAP[index] as ObjectNode).value as NpcEntity
            // Update bit 0 means the npc is unchanged and stays in the list.
            if (buffer.readBits(1) == 0) {
                Client.NPC_UPDATE_INDICES[Client.NPC_UPDATE_INDEX++] = index
                continue
            }
            val hasMask = buffer.readBits(1) == 1
            when (buffer.readBits(2)) {
                // Move 0 with a mask keeps the npc in place and reads its mask later. Move 0
                // without a mask removes it from the map, leaves it out of the list, tells the
                // plugins and unlinks its ambient sound.
                0 -> if (!hasMask) {
                    Client.NPC_MAP.remove(index.toLong())
                    com.allabex.game.runetek5.plugin.PluginRuntime.npcDespawned(npc)
                    if (npc.definitions?.hasSoundEffects() == true) AmbientSound.unlinkEntitySound(npc)
                    continue
                }
                // The enum entries are declared in value order 0 to 7, so the 3-bit value indexes
                // them directly.
                1 -> npc.move(NPCDirection.entries[buffer.readBits(3)], MovementType.WALKING.id.toInt())
                2 -> {
                    npc.move(NPCDirection.entries[buffer.readBits(3)], MovementType.RUNNING.id.toInt())
                    npc.move(NPCDirection.entries[buffer.readBits(3)], MovementType.RUNNING.id.toInt())
                }
                else -> throw RuntimeException()
            }
            // Reached by every npc that was moved or that stays with a mask.
            Client.NPC_UPDATE_INDICES[Client.NPC_UPDATE_INDEX++] = index
            if (hasMask) maskIndices[maskCount++] = index
        }
    }

    private fun decodeNew(buffer: Bit, large: Boolean) {
        // The large packet widens the position deltas from 5 to 8 bits for a wider view range.
        val bits = if (large) 8 else 5
        val me = PlayerUpdate.MY_PLAYER!!
        while (true) {
            val index = buffer.readBits(15)
            // Index 32767 is the end of the new-npc list, so no entry follows it.
            if (index == 32767) return
            // An index already in the map reuses its entity. Only a missing one is created and
            // counts as added for the sound and spawn hooks.
            var node = Client.NPC_MAP[index] as ObjectNode?
            val added = node == null
            if (node == null) {
                node = ObjectNode(NpcEntity(Resource.mapRegion!!.scene))
                Client.NPC_MAP.put(node, index)
            }
            val npc = node.value as NpcEntity
            // The npc index is kept on the entity; the StrikeReveal checks in decodeMasks look
            // npcs up by it.
            npc.playerIndex = index
            var dx = buffer.readBits(bits)
            // Two's-complement sign extension: with 5 bits, a raw 30 is at least 16, so it becomes
            // 30 - 32 = -2.
            if (dx >= 1 shl bits - 1) dx -= 1 shl bits
            var dy = buffer.readBits(bits)
            if (dy >= 1 shl bits - 1) dy -= 1 shl bits
            val plane = buffer.readBits(2)
            // The type is set before the move because the move passes npc.definitions!!.size.
            npc.setNpcType(TypeLists.NPC!!.list(buffer.readBits(15)))
            npc.turn(Client.NPC_TURN_DIRECTIONS[buffer.readBits(3)], true)
            val hasMask = buffer.readBits(1) == 1
            // The deltas are taken from the local player's current tile.
            npc.move(plane, me.movementBaseX[0] + dx, me.movementBaseY[0] + dy, true, npc.definitions!!.size)
            // A new npc with sounds gets its ambient sound, as a player gets its own.
            if (added && npc.definitions!!.hasSoundEffects()) {
                AmbientSound.createAmbientSoundEffect(plane, npc.movementBaseX[0], npc.movementBaseY[0], 0, null, npc, null)
            }
            if (added) com.allabex.game.runetek5.plugin.PluginRuntime.npcSpawned(npc)
            // New npcs are appended after the local ones. decodeNew also appends an index that is
            // already in the map and may already be in the list.
            Client.NPC_UPDATE_INDICES[Client.NPC_UPDATE_INDEX++] = index
            if (hasMask) maskIndices[maskCount++] = index
        }
    }

    private fun decodeMasks(stream: Bit, npc: NpcEntity, flags: Int) {
        // First the hitsplat count and each hit, then a byte count of hitbar entries.
        if (flags and UpdateFlag.ADD_HITSPLAT != 0) {
            val numHits = stream.readUByteSubtract()
            for (hitIndex in 0 until numHits) {
                val hit = PlayerUpdate.readHit(stream)
                // A splat StrikeReveal already showed is not applied twice.
                if (hit.hitCustomText != null || !StrikeReveal.dropSplat(npc.playerIndex, hit.hitsplatId, hit.hitText, hit.soakHitsplatId, hit.soakText)) {
                    npc.applyHit(hit.hitsplatId, hit.hitText, hit.hitCustomText, hit.soakHitsplatId, hit.soakText, hit.soakCustomText, Client.cycles, hit.delay)
                }
            }
            val hitbarCount = stream.readUByte()
            for (index in 0 until hitbarCount) {
                val hitbarId = stream.readUSmart()
                val lifetimeCycles = stream.readUSmart()
                // A lifetime of 32767 hides the bar, and no further fields are sent for it.
                if (lifetimeCycles != 32767) {
                    val delay = stream.readUSmart()
                    val fromPercentage = stream.readUByteSubtract()
                    // The target percentage is only sent when the bar has a lifetime; otherwise
                    // the bar stays at its starting value.
                    val toPercentage = if (lifetimeCycles > 0) stream.readUByteAdd() else fromPercentage
                    if (!StrikeReveal.dropBar(npc.playerIndex, hitbarId, toPercentage)) {
                        npc.displayHitbar(hitbarId, Client.cycles, lifetimeCycles, delay, fromPercentage, toPercentage)
                    }
                } else {
                    npc.hideHitbar(hitbarId)
                }
            }
        }
        if (flags and UpdateFlag.FACE_ENTITY != 0) {
            val faceEntity = stream.readUShortAdd()
            // 65535 means no target and is stored as -1.
            npc.faceEntity = if (faceEntity == 65535) -1 else faceEntity
            com.allabex.game.runetek5.plugin.PluginRuntime.interactingChanged(npc)
        }
        if (flags and UpdateFlag.CUSTOMIZE != 0) {
            // Flags 1, 2 and 4 send the models, recolours and retextures of the type's body in
            // turn (the lengths are the type's); no flag drops the customisation.
            val parts = stream.readUByte()
            val custom = if (parts == 0) null else NPCTypeCustomisation(npc.definitions!!, true)
            if (parts and 1 != 0) custom!!.modelIds?.let { for (i in it.indices) it[i] = stream.readBigSmart() }
            if (parts and 2 != 0) custom!!.recolorDst?.let { for (i in it.indices) it[i] = stream.readUShort().toShort() }
            if (parts and 4 != 0) custom!!.retextureDst?.let { for (i in it.indices) it[i] = stream.readUShort().toShort() }
            // The nanosecond clock gives each edit a new uid, so models cached under the old one
            // are not reused.
            custom?.uid = System.nanoTime()
            npc.customisation = custom
        }
        if (flags and UpdateFlag.FORCE_MOVE != 0) {
            // The offsets are relative to the npc's current tile, and the delays become absolute
            // cycles: a delay of 30 at cycle 1000 gives 1030.
            npc.forceMovementT1XOff = stream.readByteInverse() + npc.movementBaseX[0]
            npc.forceMovementT1YOff = stream.readByteSubtract() + npc.movementBaseY[0]
            npc.forceMovementT2XOff = stream.readByteAdd() + npc.movementBaseX[0]
            npc.forceMovementT2YOff = stream.readByteInverse() + npc.movementBaseY[0]
            npc.forceMovementT1Delay = stream.readUShortAddLittle() + Client.cycles
            npc.forceMovementT2Delay = stream.readUShortLittle() + Client.cycles
            npc.forceMoveDirection = stream.readUShortAdd()
            // One step left, none before, for the forced-movement step.
            npc.movementStepsLeft = 1
            npc.previousMovementStepsLeft = 0
        }
        // The block order here is the wire order and must match the sender. This block uses spot
        // animation slot 1, and PLAY_GFX at the end uses slot 0.
        if (flags and UpdateFlag.GFX_ != 0) spotAnimation(stream, npc, 1)
        if (flags and UpdateFlag.SET_BAS != 0) {
            val bas = stream.readUShort()
            npc.currRenderAnim = if (bas == 65535) -1 else bas
        }
        if (flags and UpdateFlag.ANIMATE != 0) {
            // One sequence id per movement type, read in MovementType order.
            val sequences = IntArray(MovementType.values().size) { stream.readBigSmart() }
            val speed = stream.readUByte()
            // The trace is recorded even when StrikeReveal drops the animation.
            NpcTrace.animation(npc, sequences, speed)
            if (!StrikeReveal.dropAnim(npc.playerIndex, sequences)) {
                PlayerUpdate.animate(npc, sequences, speed, false)
            }
        }
        if (flags and UpdateFlag.UPDATE_CB_LVL != 0) {
            npc.modifiedCbLvl = stream.readUShort()
        }
        if (flags and UpdateFlag.UPDATE_STATS != 0) {
            val count = stream.readUByte()
            for (i in 0 until count) {
                val stat = stream.readUByte()
                val max = stream.readUShort()
                npc.updateStats(stat, max, stream.readUShort())
            }
        }
        if (flags and UpdateFlag.SET_VARN != 0) {
            val count = stream.readUByte()
            for (i in 0 until count) {
                // Each entry is a little-endian key followed by a 4-byte value.
                val key = stream.readUShortLittle()
                npc.varns.setVarn(key, stream.readInt())
            }
        }
        if (flags and UpdateFlag.PLAY_GFX != 0) spotAnimation(stream, npc, 0)
    }

    /** A spot animation block, read as the player update's 0x80 block. */
    private fun spotAnimation(stream: Bit, npc: NpcEntity, slot: Int) {
        // The fields come as id, packed int, then the flags byte. For flags 0x8B (139): bits 0-2
        // give 3, bits 3-6 give 1 (15 would become -1), and bit 7 gives true.
        var spotAnimId = stream.readUShortLittle()
        val packed = stream.readInt()
        if (spotAnimId == 65535) spotAnimId = -1
        val spotFlags = stream.readUByteAdd()
        var adjustmentType = spotFlags shr 3 and 15
        if (adjustmentType == 15) adjustmentType = -1
        NpcTrace.spotAnim(npc, spotAnimId, packed, slot)
        npc.playSpotAnimation(spotAnimId, packed, spotFlags and 7, adjustmentType, (spotFlags shr 7 and 1) == 1, slot)
    }
}
