// A stand-in for the game's server (js5 file server and login server) so that the client can be
// run on this machine. It is not a rebuild of the game's server: it speaks only the handshakes and
// first packets that the client's own code writes and reads.
package stubs.server

import java.io.DataInputStream
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A lobby or game connection after an accepted login. Both directions put the next ISAAC key on
 * each opcode: the client's packets with the seeds, the server's with the seeds plus 50.
 *
 * Server packets are framed as PacketDecoder.readFrame reads them: the opcode as a smart (one byte
 * under 128, else two), then a 1- or 2-byte length for the sizes -1 / -2 of ServerProt, then the
 * payload. Client packets are one opcode byte, the length for ClientProt sizes -1 / -2, then the
 * payload; nothing the client sends needs an answer here, so they are only logged.
 */
class GameConnection(
    private val socket: Socket,
    private val input: DataInputStream,
    private val output: OutputStream,
    private val encoder: Isaac,
    private val decoder: Isaac,
    private val settings: LoginSettings,
    private val log: (String) -> Unit,
) {
    @Volatile
    private var open = true

    /** The opcode of the client's last packet. */
    private var lastOpcode = -1

    /** Counted down when the client's side of the connection ends. */
    private val closed = CountDownLatch(1)

    /** The lobby: the world list, then nothing but a ping now and then; returns when the client goes. */
    fun idle() {
        startReader()
        sendWorldList()
        keepAlive()
    }

    /**
     * WORLDLIST_FETCH_REPLY as PacketDecoder.decodeWorldList and WorldMeta.decodeWorldList read it:
     * 1 (the whole list); one country (its id 0 and no activity); the first and last world numbers
     * and the count of worlds; the one world [WORLD] (its index from the first, country 0, its flags:
     * the custom-cache one with --world-cache, no port: the lobby's; its activity and this server's
     * address); the list's version (0). The
     * smart values, under 128, are one byte; each string is a 0 byte, then the text and its 0 byte.
     */
    private fun sendWorldList() {
        val flags = if (settings.customCache) FLAG_CUSTOM_CACHE else 0
        send(WORLDLIST_FETCH_REPLY, -2, Out().p1(1).p1(1).p1(0).p1(0).str("").p1(WORLD).p1(WORLD).p1(1)
            .p1(0).p1(0).p4(flags).p1(0).str("Stand-in world").p1(0).str(socket.localAddress.hostAddress).p4(0).toByteArray())
        log("sent the world list: world $WORLD, flags $flags")
    }

    /**
     * The game: the map region (with the player's position), sounds, the top window, the world
     * (its npc and ground item only to a client that did not keep them through a [reconnect]),
     * walking, then pings.
     */
    fun enterWorld(reconnect: Boolean = false) {
        startReader()
        send(REBUILD_NORMAL, -2, regionPayload())
        log("sent the map region around ${settings.spawnX}, ${settings.spawnY}, plane ${settings.spawnPlane}")
        sendSounds()
        if (settings.topInterface >= 0) openTop(settings.topInterface)
        sendWorld(reconnect)
        startWalking()
        keepAlive()
    }

    /**
     * One sound effect and one song (Sounds, in the made cache): SOUND_SYNTH as decodeSoundSynth
     * reads it (effect id, loops, delay, volume, rate), and SOUND_JINGLE as decodeMusicTrack reads it
     * (two bytes and the song id, each with 128 added to its last byte), which passes them on to
     * SongPlayer.playSong as the fade steps (0: at once), the volume and the song.
     */
    private fun sendSounds() {
        send(SOUND_SYNTH, 8, Out().p2(Sounds.ID).p1(1).p2(0).p1(255).p2(256).toByteArray())
        send(SOUND_JINGLE, 4, Out().p1(0 + 128).p1(255 + 128).p1(Sounds.ID shr 8).p1(Sounds.ID + 128).toByteArray())
        log("sent sound effect ${Sounds.ID} and song ${Sounds.ID}")
    }

    private fun keepAlive() {
        while (open) {
            try {
                if (closed.await(PING_INTERVAL_MS, TimeUnit.MILLISECONDS)) return
            } catch (e: InterruptedException) {
                return
            }
            send(PING, 0, ByteArray(0))
        }
    }

    private fun startReader() {
        val reader = Thread({
            try {
                while (true) {
                    val opcode = (input.readUnsignedByte() - decoder.nextKey()) and 0xff
                    val size = if (opcode < CLIENT_PROT_SIZES.size) CLIENT_PROT_SIZES[opcode] else -3
                    if (size == -3) {
                        // Without the size the stream can't be followed further: only drain it.
                        log("client packet $opcode is unknown; the rest of the stream is skipped")
                        while (input.read() >= 0) { }
                        break
                    }
                    val length = when (size) {
                        -1 -> input.readUnsignedByte()
                        -2 -> input.readUnsignedShort()
                        else -> size
                    }
                    val payload = input.readNBytes(length)
                    if (opcode != CLIENT_PING) log("client packet $opcode ($length bytes)")
                    // The client's keep-alive, once for each stretch in which it sends nothing else.
                    else if (lastOpcode != CLIENT_PING) log("client keep-alive")
                    lastOpcode = opcode
                    walkRequest(opcode, payload)
                    Cutscene.answer(opcode, payload, log, ::send, ::leaveCutscene)
                    if (opcode == CLIENT_CHEAT) message(In(payload, 2).str())
                    if (opcode == CLIENT_FREE_ACTION) freeAction(In(payload))
                    worldRequest(opcode, payload)
                    interfaceCommand(opcode, payload)
                }
            } catch (e: Exception) {
                // end of stream: the client logged out or closed
            } finally {
                open = false
                closed.countDown()
                try { socket.close() } catch (e: Exception) { }
            }
        }, "client-packets-${socket.port}")
        reader.isDaemon = true
        reader.start()
    }

    /**
     * The map region as PacketDecoder.decodeRegion hands it to the region loader (a standard
     * load) and RegionKeyStore.parse reads it: map size id (0, 104 tiles), the centre chunk x and
     * y (2 bytes each), one byte, then the four XTEA keys of each region of the scene (0: the
     * made-up maps are not encrypted), regions x outer, y inner, as RegionPredictor.regionIdsFor
     * lists them. The login's region starts with the block PlayerUpdate.decodeOwnPlayer reads:
     * the player's plane, x and y in 30 bits, then 18 bits for each other player slot.
     */
    private fun regionPayload(login: Boolean = true, centreX: Int = settings.spawnX shr 3, centreY: Int = settings.spawnY shr 3): ByteArray {
        val out = Out()
        if (login) {
            val bits = BitOut()
            bits.bits(30, (settings.spawnPlane shl 28) or (settings.spawnX shl 14) or settings.spawnY)
            for (slot in 1 until 2048) if (slot != LoginSession.PLAYER_INDEX) bits.bits(18, 0)
            out.bytes(bits.toByteArray())
        }
        val size = 104
        out.p1(0).p2(centreX).p2(centreY).p1(0)
        val half = size shr 4
        val regions = ((centreX + half) / 8 - (centreX - half) / 8 + 1) * ((centreY + half) / 8 - (centreY - half) / 8 + 1)
        repeat(regions) { out.p4(0).p4(0).p4(0).p4(0) }
        return out.toByteArray()
    }

    // ---- The world around the spawn point (MadeArchives.addWorld): the run energy, one NPC, one
    // location (in its map square) and one ground item; the client's packets on them are logged.

    /**
     * UPDATE_RUNENERGY as decodeRunEnergy reads it (a byte, 100); the NPC added by NPC_UPDATE as
     * NPCUpdate.decode reads it (no local npcs before it; index [NPC_INDEX], its tile less the
     * player's in 5 bits each, the plane, its type, facing 0, no masks; the index 32767 ends the
     * list); the ground item's zone by UPDATE_ZONE_PARTIAL_FOLLOWS (the zone's y, plane and x, the
     * zone in 8-tile units of the scene, each plus 128), then GROUNDITEM_CREATE as
     * UpdateZonePacketDecoder reads it (count and id, little-endian shorts, the tile in the zone,
     * x in the high 4 bits).
     */
    private fun sendWorld(reconnect: Boolean) {
        send(UPDATE_RUNENERGY, 1, byteArrayOf(100))
        if (reconnect) return
        val (nx, ny) = MadeArchives.NPC_AT
        send(NPC_UPDATE, -2, BitOut().bits(15, NPC_INDEX).bits(5, nx and 31).bits(5, ny and 31).bits(2, settings.spawnPlane)
            .bits(15, MadeArchives.NPC_TYPE).bits(3, 0).bits(1, 0).bits(15, 32767).toByteArray())
        val x = settings.spawnX + MadeArchives.ITEM_AT[0] - (centreChunkX - 6) * 8
        val y = settings.spawnY + MadeArchives.ITEM_AT[1] - (centreChunkY - 6) * 8
        send(UPDATE_ZONE_PARTIAL_FOLLOWS, 3, Out().p1((y shr 3) + 128).p1(settings.spawnPlane + 128).p1((x shr 3) + 128).toByteArray())
        val id = MadeArchives.ITEM_TYPE
        send(GROUNDITEM_CREATE, -1, Out().p1(1).p1(0).p1(id).p1(id shr 8).p1((x and 7) shl 4 or (y and 7)).toByteArray())
        log("sent run energy 100, npc $NPC_INDEX and ground item $id")
    }

    /**
     * The client's ops on the world (MenuInteraction), logged by op and id: NPC_OP1-5 and
     * NPC_EXAMINE (the npc's index, a short), OBJECT_OP1-5 and OBJECT_EXAMINE (y and x shorts, the
     * location's id, an int) and GROUND_ITEM_OP1-5 and GROUND_ITEM_EXAMINE (the item's id, a
     * little-endian short plus 128 on its low byte, the run byte, then y, x plus 128 on its low byte).
     * So are the camera's angles (MOVE_CAMERA: each divided by 8, the first a little-endian short
     * plus 128 on its low byte, the second a short plus 128 on its low byte) and the preferences.
     */
    private fun worldRequest(opcode: Int, payload: ByteArray) {
        val p = In(payload)
        when (opcode) {
            in CLIENT_NPC_EXAMINE..CLIENT_NPC_EXAMINE + 5 -> {
                val index = p.g2()
                log("npc ${op(opcode - CLIENT_NPC_EXAMINE)} on npc ${if (index == NPC_INDEX) MadeArchives.NPC_TYPE else -1} (index $index)")
            }
            in CLIENT_OBJECT_EXAMINE..CLIENT_OBJECT_EXAMINE + 5 -> {
                val y = p.g2()
                val x = p.g2()
                log("location ${op(opcode - CLIENT_OBJECT_EXAMINE)} on location ${p.g4()} at $x, $y")
            }
            in CLIENT_GROUND_ITEM_EXAMINE..CLIENT_GROUND_ITEM_EXAMINE + 5 -> {
                val id = ((p.g1() - 128) and 0xff) or (p.g1() shl 8)
                p.g1()
                val y = p.g2()
                log("ground item ${op(opcode - CLIENT_GROUND_ITEM_EXAMINE)} on item $id at ${(p.g1() shl 8) or ((p.g1() - 128) and 0xff)}, $y")
            }
            CLIENT_MOVE_CAMERA -> {
                val x = ((p.g1() - 128) and 0xff) or (p.g1() shl 8)
                log("camera turned to angles ${x * 8}, ${((p.g1() shl 8) or ((p.g1() - 128) and 0xff)) * 8}")
            }
            CLIENT_SEND_PREFERENCES -> log("preferences (${payload.size} bytes)")
        }
    }

    /**
     * The console commands `hide ID:C`, `show ID:C` and `text ID:C words` (CLIENT_CHEAT: two flag
     * bytes, then the command), answered with IF_SETHIDE as decodeIfSethide reads it (1 to hide,
     * plus 128, then the component's hash, an int) and IF_SETTEXT as decodeIfSettext reads it (the
     * text, then the hash as a middle-endian int).
     */
    private fun interfaceCommand(opcode: Int, payload: ByteArray) {
        if (opcode != CLIENT_CHEAT) return
        val words = In(payload, 2).str().split(" ", limit = 3)
        val id = words.getOrNull(1)?.split(":")?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 2 } ?: return
        val hash = (id[0] shl 16) or id[1]
        when (words[0]) {
            "hide", "show" -> send(IF_SETHIDE, 5, Out().p1((if (words[0] == "hide") 1 else 0) + 128).p4(hash).toByteArray())
            "text" -> send(IF_SETTEXT, -1, Out().str(words.getOrElse(2) { "" }).p1(hash shr 8).p1(hash).p1(hash shr 24).p1(hash shr 16).toByteArray())
            else -> return
        }
        log("${words[0]} component ${id[1]} of interface ${id[0]}")
    }

    /**
     * The console command `msg TYPE words` is answered with MESSAGE_GAME as
     * PacketDecoder.decodeGameMessage reads it: the type (a smart: one byte under 128), the
     * effect flags (an int, 0), the name flags (0: no name), then the words.
     */
    private fun message(command: String) {
        val words = command.split(" ", limit = 3)
        val type = words.getOrNull(1)?.toIntOrNull()
        if (words[0] != "msg" || type == null || type !in 0..127) return
        val text = words.getOrElse(2) { "" }
        send(MESSAGE_GAME, -1, Out().p1(type).p4(0).p1(0).str(text).toByteArray())
        log("sent game message of type $type: $text")
    }

    /** The op of a packet [n] after its kind's examine: examine, or op 1 to 5. */
    private fun op(n: Int) = if (n == 0) "examine" else "op $n"

    // ---- Walking: the client's walk packets set a destination; each 600 ms tick the player steps
    // one tile (two when running) toward it, straight or diagonally (no collision), and the player
    // update packet tells the client; near the scene's edge a new region is sent around the player.

    private val walkLock = Any()
    private var playerX = settings.spawnX
    private var playerY = settings.spawnY
    private var destX = -1
    private var destY = -1
    private var running = false
    private var centreChunkX = settings.spawnX shr 3
    private var centreChunkY = settings.spawnY shr 3

    /** PlayerUpdate's per-slot pass state (bit 0: the slot was skipped last packet). */
    private val slotState = ByteArray(2048)

    /**
     * The destination of a walk packet, as the client writes it: WALK / MINI_WALK
     * (PacketEncoder.walkToTile: run byte, x short, y little-endian short; the minimap's trailer
     * after it is not needed), MenuInteraction's walk of click type 60 (x short-add, y short) and
     * KEYBOARD_WALK (x short, y short, pace byte; pace 2 and up run).
     */
    private fun walkRequest(opcode: Int, payload: ByteArray) {
        val p = In(payload)
        synchronized(walkLock) {
            when (opcode) {
                CLIENT_WALK, CLIENT_MINI_WALK -> {
                    running = p.g1() == 1
                    destX = p.g2()
                    destY = p.g1() or (p.g1() shl 8)
                }
                CLIENT_WALK_CLICK -> {
                    destX = (p.g1() shl 8) or ((p.g1() - 128) and 0xff)
                    destY = p.g2()
                }
                CLIENT_KEYBOARD_WALK -> {
                    destX = p.g2()
                    destY = p.g2()
                    running = p.g1() >= 2
                }
                CLIENT_KEYBOARD_POSITION, CLIENT_KEYBOARD_MOTION -> {
                    // The keyboard-driven body's tile and its offset from the tile's centre.
                    log("keyboard position ${p.g2()}, ${p.g2()} ${p.g2().toShort()}, ${p.g2().toShort()}")
                    return
                }
                else -> return
            }
        }
        log("walk to $destX, $destY${if (running) " (run)" else ""}")
    }

    private fun startWalking() {
        // The cursor packet with no text: the client's ground entry becomes its own "Walk here".
        send(SET_CURSOR, -1, ByteArray(0))
        val ticker = Thread({
            while (open) {
                try {
                    Thread.sleep(TICK_MS)
                } catch (e: InterruptedException) {
                    return@Thread
                }
                walkTick()
            }
        }, "walking-${socket.port}")
        ticker.isDaemon = true
        ticker.start()
    }

    /** One game tick: the steps, the player update, and a new region when the player nears its edge. */
    private fun walkTick() {
        val payload: ByteArray
        var rebuild: ByteArray? = null
        synchronized(walkLock) {
            var dx = 0
            var dy = 0
            repeat(if (running) 2 else 1) {
                val sx = Integer.signum(destX - (playerX + dx))
                val sy = Integer.signum(destY - (playerY + dy))
                if (destX >= 0 && (sx != 0 || sy != 0)) {
                    dx += sx
                    dy += sy
                }
            }
            playerX += dx
            playerY += dy
            if ((dx != 0 || dy != 0) && playerX == destX && playerY == destY) log("walked to $playerX, $playerY")
            payload = playerUpdate(dx, dy)
            val localX = playerX - (centreChunkX - 6) * 8
            val localY = playerY - (centreChunkY - 6) * 8
            if (localX < 16 || localX >= 88 || localY < 16 || localY >= 88) {
                centreChunkX = playerX shr 3
                centreChunkY = playerY shr 3
                rebuild = regionPayload(false, centreChunkX, centreChunkY)
            }
        }
        rebuild?.let {
            send(REBUILD_NORMAL, -2, it)
            log("sent the map region around ${playerX}, ${playerY}")
        }
        send(PLAYER_UPDATE, -2, payload)
    }

    /**
     * The player update as PlayerUpdate.decode reads it: four bit passes, each ending on a whole
     * byte (local players not skipped last time, local ones skipped, then the other slots skipped
     * and not skipped), no update masks. The local player moves by (dx, dy): one tile is a walk
     * (2 bits 1, 3 bits direction), two a run (2 bits 2, 4 bits of the 5x5 ring); still, it is
     * skipped. Every other slot is skipped in one run.
     */
    private fun playerUpdate(dx: Int, dy: Int): ByteArray {
        val me = LoginSession.PLAYER_INDEX
        val out = Out()
        val masks = playerMasks()
        val masked = if (masks != null) 1 else 0
        for (pass in 0 until 4) {
            val bits = BitOut()
            val skippedLast = pass == 1 || pass == 2
            val slots = (1 until 2048).filter { (it == me) == (pass < 2) && (slotState[it].toInt() and 1 != 0) == skippedLast }
            if (pass < 2 && slots.isNotEmpty()) {
                if (dx == 0 && dy == 0 && masks == null) {
                    bits.bits(1, 0).bits(2, 0)
                    slotState[me] = (slotState[me].toInt() or 2).toByte()
                } else if (dx == 0 && dy == 0) {
                    bits.bits(1, 1).bits(1, 1).bits(2, 0)
                } else if (maxOf(Math.abs(dx), Math.abs(dy)) == 1) {
                    bits.bits(1, 1).bits(1, masked).bits(2, 1).bits(3, WALK_DIRECTIONS.indexOf((dy + 1) * 3 + dx + 1))
                } else {
                    bits.bits(1, 1).bits(1, masked).bits(2, 2).bits(4, RUN_DIRECTIONS.indexOf((dy + 2) * 5 + dx + 2))
                }
            } else if (slots.isNotEmpty()) {
                bits.bits(1, 0).bits(2, 3).bits(11, slots.size - 1)
                for (slot in slots) slotState[slot] = (slotState[slot].toInt() or 2).toByte()
            }
            out.bytes(bits.toByteArray())
        }
        for (slot in 1 until 2048) slotState[slot] = (slotState[slot].toInt() shr 1).toByte()
        masks?.let { out.bytes(it) }
        return out.toByteArray()
    }

    private var masksSent = false

    /**
     * The local player's masks, in its first player update only, as PlayerUpdate.decodePlayerUpdateMask
     * reads them: the mask (0x1 the appearance, 0x8 a second mask byte, 0x400 the fine block), then a
     * plain appearance as PlayerEntity.decodeAppearance reads it, its length negated (flags 1: male,
     * one tile; no skull, prayer icon or hiding; no worn slots, as the made cache names none; no
     * customisation, ten colours 0, stance 0; the name; combat level 3, none related; not an npc),
     * then a fine block with only the flag that announces the free-combat relay (0x8).
     */
    private fun playerMasks(): ByteArray? {
        if (masksSent) return null
        masksSent = true
        val appearance = Out().p1(1).p1(-1).p1(-1).p1(0).p2(0).bytes(ByteArray(10)).p2(0).str(settings.user)
            .p1(3).p1(3).p1(255).p1(0).toByteArray()
        return Out().p1(0x1 or 0x8).p1(0x400 shr 8).p1(-appearance.size).bytes(appearance).p1(0x8).toByteArray()
    }

    /**
     * FREE_ACTION as FreeCombatNet.write sends it: kind and sequence, then ten shorts (clock, action,
     * tile x and y, offsets, yaw, target, end offsets); logged. The HELLO (kind 0) is acknowledged
     * with PLAYER_FREE_ACTION as FreeCombatNet.read reads it: this player, kind 0, version 2, the
     * rest 0 (no features).
     */
    private fun freeAction(p: In) {
        val kind = p.g1()
        val seq = p.g1()
        p.g2()
        val action = p.g2()
        val x = p.g2()
        val y = p.g2()
        p.g4()
        val yaw = p.g2()
        if (kind == 0) send(PLAYER_FREE_ACTION, -1, Out().p2(LoginSession.PLAYER_INDEX).p1(0).p2(2).bytes(ByteArray(20)).toByteArray())
        log("free combat ${FREE_KINDS.getOrElse(kind) { "kind $kind" }} $seq: action $action at $x, $y, yaw $yaw")
    }

    /**
     * IF_OPENTOP as PacketDecoder.decodeIfOpentop reads it: two keys (middle-endian ints), the
     * interface id (a short, its low byte plus 128), the type (128 less it; 2, which sets the map
     * loading stage to 1, the stage in which the minimap is drawn), two more keys; all four keys 0.
     */
    private fun openTop(id: Int) {
        send(IF_OPENTOP, -2, Out().p4(0).p4(0).p1(id shr 8).p1(id + 128).p1(128 - 2).p4(0).p4(0).toByteArray())
        log("opened interface $id as the top-level window")
    }

    /** After the cutscene: the map around the player again, and the top window (map loading stage 1). */
    private fun leaveCutscene() {
        send(REBUILD_NORMAL, -2, synchronized(walkLock) { regionPayload(false, centreChunkX, centreChunkY) })
        if (settings.topInterface >= 0) openTop(settings.topInterface)
    }

    @Synchronized
    private fun send(opcode: Int, size: Int, payload: ByteArray) {
        if (!open) return
        val frame = Out()
        writeOpcode(frame, opcode)
        when (size) {
            -1 -> frame.p1(payload.size)
            -2 -> frame.p2(payload.size)
        }
        frame.bytes(payload)
        try {
            output.write(frame.toByteArray())
            output.flush()
        } catch (e: Exception) {
            open = false
        }
    }

    /** The opcode as the client decodes it (readEncryptedSmart): one cipher key per opcode byte. */
    private fun writeOpcode(frame: Out, opcode: Int) {
        if (opcode < 128) {
            frame.p1(opcode + encoder.nextKey())
        } else {
            frame.p1(128 + (opcode shr 8) + encoder.nextKey())
            frame.p1(opcode + encoder.nextKey())
        }
    }

    companion object {
        /** ServerProt.REBUILD_NORMAL (decodeRegion: a standard map load), size -2. */
        const val REBUILD_NORMAL = 96

        /** ServerProt.SOUND_SYNTH and SOUND_JINGLE, sizes 8 and 4. */
        const val SOUND_SYNTH = 73
        const val SOUND_JINGLE = 45
        /** ServerProt.IF_OPENTOP, size -2. */
        const val IF_OPENTOP = 12

        /** ServerProt.IF_SETHIDE (size 5), IF_SETTEXT and MESSAGE_GAME (size -1), and ClientProt.CLIENT_CHEAT. */
        const val IF_SETHIDE = 94
        const val IF_SETTEXT = 11
        const val CLIENT_CHEAT = 118
        const val MESSAGE_GAME = 25

        /** ServerProt.WORLDLIST_FETCH_REPLY (size -2), the one world it lists and WorldDescriptor.FLAG_CUSTOM_CACHE. */
        const val WORLDLIST_FETCH_REPLY = 83
        const val WORLD = 1
        const val FLAG_CUSTOM_CACHE = 0x2000

        /** ServerProt.PING, size 0: the client reads it and does nothing. */
        const val PING = 89

        /** ClientProt.PING. */
        const val CLIENT_PING = 84

        const val PING_INTERVAL_MS = 15_000L

        /** ServerProt.SET_CURSOR, size -1. */
        const val SET_CURSOR = 4

        /** ServerProt.UPDATE_RUNENERGY, NPC_UPDATE, UPDATE_ZONE_PARTIAL_FOLLOWS and GROUNDITEM_CREATE. */
        const val UPDATE_RUNENERGY = 20
        const val NPC_UPDATE = 153
        const val UPDATE_ZONE_PARTIAL_FOLLOWS = 70
        const val GROUNDITEM_CREATE = 125

        /** The world's NPC's index. */
        const val NPC_INDEX = 1

        /** ClientProt's examine of NPCs, locations and ground items; their OP1 to OP5 follow each. */
        const val CLIENT_NPC_EXAMINE = 71
        const val CLIENT_OBJECT_EXAMINE = 77
        const val CLIENT_GROUND_ITEM_EXAMINE = 23

        /** ClientProt.MOVE_CAMERA and SEND_PREFERENCES. */
        const val CLIENT_MOVE_CAMERA = 66
        const val CLIENT_SEND_PREFERENCES = 108

        /** ServerProt.PLAYER_UPDATE, size -2. */
        const val PLAYER_UPDATE = 137

        /** ServerProt.PLAYER_FREEACTION, size -1, and ClientProt.FREE_ACTION with its message kinds. */
        const val PLAYER_FREE_ACTION = 75
        const val CLIENT_FREE_ACTION = 21
        val FREE_KINDS = listOf("hello", "attack", "evade", "power")

        /** ClientProt.WALK, MINI_WALK, UNK_63 (click type 60's walk) and KEYBOARD_WALK. */
        const val CLIENT_WALK = 116
        const val CLIENT_MINI_WALK = 63
        const val CLIENT_WALK_CLICK = 114
        const val CLIENT_KEYBOARD_WALK = 60
        const val CLIENT_KEYBOARD_MOTION = 58
        const val CLIENT_KEYBOARD_POSITION = 59

        const val TICK_MS = 600L

        /** A step's (dx, dy) as (dy + 1) * 3 + dx + 1, in the order of PlayerUpdate's 3-bit walk directions. */
        val WALK_DIRECTIONS = intArrayOf(0, 1, 2, 3, 5, 6, 7, 8)

        /** Two steps' (dx, dy) as (dy + 2) * 5 + dx + 2, in the order of its 4-bit run directions. */
        val RUN_DIRECTIONS = intArrayOf(0, 1, 2, 3, 4, 5, 9, 10, 14, 15, 19, 20, 21, 22, 23, 24)

        /** The sizes of ClientProt's packets by opcode (0 to 119), as ClientProt.kt lists them. */
        val CLIENT_PROT_SIZES = intArrayOf(
            1, -1, -1, -2, -1, 1, -2, 3, -1, 1, 0, 0, 1, -1, -2, -2, -1, 7, -1, -1, -1, 22, 2, 7, 7, 7, 7, 7, 7, 8,
            8, 8, 8, 8, 8, 8, 8, 8, 8, 6, 16, 15, 16, 11, 17, 11, 12, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 13, 8,
            5, -2, -2, 18, 7, 6, 4, 5, 5, -1, -1, 3, 3, 3, 3, 3, 3, 9, 9, 9, 9, 9, 9, 11, 0, 3, 3, 3, 3, 3,
            3, 3, 3, 3, 3, 2, -1, -1, -1, -1, -1, -1, 4, 2, -1, -1, 6, 9, -1, -2, -2, 4, 4, 4, 4, -1, 5, 2, -1, 3,
        )
    }
}
