package com.allabex.game.runetek5.network.packet

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.impl.ProjectileSpawnRequest
import com.allabex.game.runetek5.cinematic.CinematicDirector
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.menu.SHOW_FACE_HERE
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.invSlotFromHeader
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.readInvSlotTooltip
import com.allabex.game.runetek5.enemy.EnemyNet
import com.allabex.game.runetek5.entity.grounditem.GroundItemUpdating
import com.allabex.game.runetek5.entity.grounditem.GroundItemWrapper
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.hint.HintArrow
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.interaction.chat.clanchat.settings.ClanSettings
import com.allabex.game.runetek5.movement.Jump
import com.allabex.game.runetek5.movement.combat.FreeCombatNet
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.world.WorldList
import com.allabex.game.runetek5.scene.LocAction
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.sound.player.song.SongPlayer
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.vardomain.VarProviders
import java.io.IOException

// Private decoders that read individual server packets from the buffered
// connection and apply their effects to the game state.
class PacketDecoder {

    @Throws(IOException::class)
    private fun decodeUpdateZoneFullFollows(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        // Zone coordinates arrive in units of 8 tiles, so the shift turns them into tile offsets;
        // for example, a byte of 5 gives tile 40.
        val startXT = packet.readByteSubtract().toInt() shl 3
        val startZT = packet.readByte().toInt() shl 3
        val planeT = packet.readUByte()

        UpdateZonePacket.setZone(startXT, startZT, planeT)

        val mapRegion = Resource.mapRegion!!
        val baseCoordinates = mapRegion.baseCoordinates

        var groundItem = Client.GROUND_ITEMS.first() as GroundItemWrapper?
        while (groundItem != null) {
            // The pointer packs x in bits 0-13, z in bits 14-27 and plane in bits 28-29.
            // Subtracting the region base makes x and z scene-local.
            val plane = (groundItem.pointer shr 28 and 0x3L).toInt()
            val xT = (groundItem.pointer and 0x3fffL).toInt() - baseCoordinates.x
            val zT = (groundItem.pointer shr 14 and 0x3fffL).toInt() - baseCoordinates.y

            if (plane == UpdateZonePacket.UPDATE_ZONE_PLANE
                    && xT >= UpdateZonePacket.UPDATE_ZONE_X && xT < UpdateZonePacket.UPDATE_ZONE_X + 8
                    && zT >= UpdateZonePacket.UPDATE_ZONE_Y && zT < UpdateZonePacket.UPDATE_ZONE_Y + 8) {
                // The item is unlinked before the scene bounds check, so items in the zone leave
                // the list even when they fall outside the loaded scene.
                groundItem.unlink()

                // removeGroundItem is only called with scene-local indices inside the scene size.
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
            // Loc actions are only flagged here, not removed. The same 8x8 zone test on plane, x
            // and y is repeated for both pending lists.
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

        // Every handler clears currentPacket once its payload is read. Ping is the only one here
        // that returns false.
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeSoundSynth(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        var id = packet.readUShort()
        // 65535 is the "no sound" value and is passed on as -1.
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
        val action = FreeCombatNet.read(packet)
        // currentPacket is cleared before the listener runs. A listener that throws is only
        // logged, so the packet still counts as consumed.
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
        val kind = packet.readUByte()
        val source = packet.readUShort()
        val channel = packet.readUByte()
        val volume = packet.readShort()
        val spread = packet.readShort()
        val flags = packet.readUByte()
        context.currentPacket = null
        CinematicDirector.onServer(kind, source, channel, volume, spread, flags)
        return true
    }

    @Throws(IOException::class)
    private fun decodeShowFaceHere(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        val showHere = packet.readUByte() == 1
        Client.requestVarVerifyid()
        SHOW_FACE_HERE = showHere
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeUpdateUid192(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        // The 28-byte block is skipped first, so the CRC check runs from the current position. The
        // block start is then recovered as currentPosition - 28.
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
        val flags = packet.readUByte()
        // The top 3 bits select the arrow slot (0-7) and the low 5 bits the target type. For
        // example, flags 0x43 gives slot 2 and type 3. Type 0 clears the slot.
        val iconIndex = flags shr 5
        val targetType = flags and 31
        if (targetType == 0) {
            PlayerUpdate.HINT_ARROWS[iconIndex] = null
        } else {
            val arrow = HintArrow()
            arrow.targetType = targetType
            arrow.arrowSprite = packet.readUByte()
            // An arrow whose sprite index is outside hintHeadiconSprites is not stored.
            if (arrow.arrowSprite >= 0 && arrow.arrowSprite < StaticMedia.hintHeadiconSprites!!.size) {
                if (arrow.targetType != 1 && arrow.targetType != 10) {
                    if (arrow.targetType <= 6) {
                        if (arrow.targetType == 2) {
                            // Offsets are in fine units of 512 per tile. Type 2 is the tile centre
                            // (256, 256), types 3 and 4 are the low and high x edges, and types 5
                            // and 6 are the low and high y edges.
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
                        // Additive operators bind tighter than infix shl, so this is (absolute
                        // tile - base) * 512. For example, (3205 - 3200) shl 9 = 2560, plus 256
                        // gives 2816.
                        arrow.x += packet.readUShort() - grid.x shl 9
                        arrow.y += packet.readUShort() - grid.y shl 9
                        // The height byte is stored multiplied by 4.
                        arrow.height = packet.readUByte() shl 2
                        arrow.distance = packet.readUShort()
                    }
                } else {
                    // Types 1 and 10 target an entity by index rather than a tile position.
                    arrow.targetIndex = packet.readUShort()
                    arrow.denominator = packet.readUShort()
                    // Four bytes follow that this handler does not use.
                    packet.currentPosition += 4
                }
                // The model id is read for every stored arrow. Types 7-9 and above 10 read nothing
                // else before it.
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
        // The end height is multiplied by 4 here and again by 4 at the shl 2 below, so a byte of
        // 10 ends as 160.
        val endHeight = packet.readUByteAdd() * 4
        val source = packet.readShortAddLittle()
        val endTime = packet.readUShortLittle()
        val lockOn = packet.readShort()
        val flags = packet.readUByteAdd()
        val y = packet.readUShortAdd()
        val slope = packet.readUShort()
        val startTime = packet.readUShortAddLittle()
        val spotAnimId = packet.readUShortAddLittle()
        // 255 is passed on as -1.
        val angle = packet.readUByteAdd().let { if (it == 255) -1 else it }
        val xDist = packet.readByteInverse()
        val yDist = packet.readByteInverse()
        val x = packet.readUShortAdd()
        val startHeight = packet.readUByteInverse()

        val useFloorHeight = (flags and 0x1) != 0
        val hasBaseOffset = (flags and 0x2) != 0
        // With flag bit 1 set, bits 2 and up carry the base offset, and startHeight is
        // reinterpreted as a signed byte without the x4 scaling. Otherwise baseOffset is -1.
        val baseOffset = if (hasBaseOffset) flags shr 2 else -1
        val adjustedStartHeight = if (hasBaseOffset) startHeight.toByte().toInt() else startHeight * 4

        val base = Resource.mapRegion!!.baseCoordinates
        // Projectile coordinates are in half-tiles, so the base is doubled before subtracting.
        val localX = x - base.x * 2
        val localY = y - base.y * 2
        val xOff = xDist + localX
        val yOff = yDist + localY

        if (localX >= 0 && localY >= 0 && localX < Resource.mapRegion!!.sceneSizeX * 2 &&
            localY < Resource.mapRegion!!.sceneSizeX * 2 &&
            xOff >= 0 && yOff >= 0 &&
            xOff < Resource.mapRegion!!.sceneSizeY * 2 &&
            yOff < Resource.mapRegion!!.sceneSizeY * 2 && spotAnimId != 65535) {
            // Multiplying by 256 turns half-tiles into fine units of 512 per tile. For example, 3
            // half-tiles gives 768.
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
        }

        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeWorldList(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        val confirm = packet.readUByte() == 1

        // The payload is everything after the confirm byte, so a packet of size 1 yields an empty
        // payload.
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
        // The update tick is recorded even when the packet only clears settings.
        Client.lastClanSettingsUpdateTick = Client.serverTick
        val isClanMember = packet.readUByte() == 1

        // A packet holding only the flag byte clears the member or guest settings instead of
        // decoding new ones.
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
        val invid = packet.readUShort()
        val flags = packet.readUByte()
        val isNegativeKey = (flags and 0x1) == 1

        var slot = 0
        var amount = 0

        // Entries repeat until the end of the packet. Each one is a smart slot header, an item id
        // offset by one, and an amount when an item is present.
        while (packet.currentPosition < context.currentPacketSize) {
            // Read the slot header and derive the slot index from it.
            val n = packet.readUSmart()
            slot = invSlotFromHeader(n, flags)

            // Read the item type.
            val rawItem = packet.readUShort()

            // Item ids are sent offset by one.
            val item = rawItem - 1
            // An empty slot (raw id 0, item -1) always gets amount 0 and reads no amount bytes.
            amount = 0
            if (rawItem != 0) {
                amount = packet.readUByte()
                // An amount byte of 255 is an escape for a full 32-bit amount.
                if (amount == 255) {
                    amount = packet.readInt()
                }
            }
            // Update the item container.
            ItemContainer.setItemInContainer(invid, slot, item, amount, isNegativeKey)
            // readInvSlotTooltip gets the same header and flags, so any tooltip bytes are read
            // before the next entry's header.
            readInvSlotTooltip(packet, invid, slot, n, flags, isNegativeKey)
        }

        // This is a ring of 32 recent containers. The and 31 keeps the index in 0..31 even after
        // the cursor overflows to negative values.
        Client.RECENTLY_USED_ITEM_CONTAINERS[Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS++ and 31] = invid
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodePing(context: BufferedConnectionContext): Boolean {
        context.currentPacket = null
        return false
    }

    @Throws(IOException::class)
    private fun decodeVarpSmall(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        // The value is a signed byte, so it ranges from -128 to 127.
        val value = packet.readByte()
        val type = packet.readUShortAddLittle()
        VarProviders.PLAYER_VAR_PROVIDER.setVarValueFromServer(type, value.toInt())
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodePlaySongAtPosition(context: BufferedConnectionContext): Boolean {
        val packet: Packet.Bit = context.receivedBuffer
        val near = packet.readUByteSubtract()
        val volume = packet.readUByte()
        val far = packet.readUByteInverse()
        val musicArchive = packet.readInt()
        val packedPos = packet.readUIntMiddle()
        // This packs plane in bits 28 and up, x in bits 14-27 and z in bits 0-13. The x and z
        // halves sit the other way round from the ground item pointer.
        val planeT = packedPos shr 28
        val x = packedPos shr 14 and 0x3fff
        val z = packedPos and 0x3fff
        SongPlayer.playSongAtPosition(x, z, near, far, musicArchive, volume)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeTriggerOndialogabort(context: BufferedConnectionContext): Boolean {
        // Nothing is opened while no base window is set (-1).
        if (Client.BASE_WINDOW_ID != -1) {
            Interface.open_sub(Client.BASE_WINDOW_ID, 0)
        }
        context.currentPacket = null
        return true
    }
}
