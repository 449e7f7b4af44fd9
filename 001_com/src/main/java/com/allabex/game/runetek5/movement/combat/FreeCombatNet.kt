package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.movement.Stamina
import com.allabex.game.runetek5.movement.combat.powers.PowerInput
import com.allabex.game.runetek5.movement.combat.powers.PowerRemote
import com.allabex.game.runetek5.network.packet.PacketEncoder

/**
 * The free-combat network relay. Sends this player's attacks, evades and power
 * presses to the server and routes the relayed messages that come back.
 *
 * Nothing is sent until the server has announced the relay on the current
 * connection and acknowledged this client's HELLO there.
 */
object FreeCombatNet {
    /** The relay protocol version, sent in the HELLO. */
    const val VERSION = 2

    /** Payload kind. */
    const val KIND_HELLO = 0
    const val KIND_ATTACK = 1
    const val KIND_EVADE = 2
    const val KIND_POWER = 3
    const val KIND_PROJECTILE_PROFILE = 4
    const val KIND_PROJECTILE_RELEASE = 5
    const val KIND_STRIKE_RESULT = 6
    const val KIND_STAMINA = 7

    /**
     * Top bit of the action field: set = a sequence id (low 15 bits),
     * clear = a clip id from [clipId].
     */
    const val SEQUENCE_BIT = 0x8000

    private const val ID_MASK = 0x7FFF

    /** Reserved action id for a back step. */
    const val BACK_STEP = ID_MASK

    /** Mode bits announced in the HELLO. */
    const val MODE_FREE = 1
    const val MODE_PROJECTILES = 2
    const val MODE_STRIKE_RESULTS = 4
    const val MODE_STAMINA = 8

    /** No target. */
    const val NO_TARGET = 0

    /** Strike timing field bits, see [strikeField]. */
    const val FIELD_TIMED = 0x8000
    const val FIELD_SPRINT = 0x4000
    const val FIELD_HEAVY = 0x2000
    const val IMPACT_MASK = 0x03FF

    /** HELLO ack features. */
    const val ACK_JUDGES_STRIKES = 1
    const val ACK_PROJECTILES = 2
    const val ACK_STRIKE_RESULTS = 4
    const val ACK_STAMINA = 8

    /** A full turn in yaw units. */
    const val TURN = 16384

    private const val TILE_UNITS = 512
    private const val HALF_TILE = 256

    /** Largest sub-tile offset sent, in world units. */
    private const val MAX_OFFSET = 2559

    private const val CENTIS = 100.0
    private const val CYCLE_SECONDS = 0.02
    private const val BYTE = 255

    /** The connection the server announced the relay on, and the connection and mode last greeted. */
    private var announcedOn: Any? = null
    private var greetedOn: Any? = null
    private var greetedMode = -1

    /** The connection the server actually acknowledged, if any. */
    private var ackedOn: Any? = null

    /** The acknowledged connection that also enables server-judged strikes. */
    private var judgedOn: Any? = null

    /** The acknowledged connection that enables authoritative projectile kinematics. */
    private var projectilesOn: Any? = null

    private var resultsOn: Any? = null
    private var staminaOn: Any? = null

    /** Outgoing message sequence, 0..255. */
    private var sequence = 0

    /** Sequence assigned to the most recent successful outgoing action, -1 if it was not sent. */
    @JvmStatic
    var lastSentSeq: Int = -1
        private set

    /** One outgoing relay message. */
    class Outgoing(
        @JvmField val kind: Int,
        @JvmField val seq: Int,
        @JvmField val clientMs: Int,
        @JvmField val action: Int,
        @JvmField val tileX: Int,
        @JvmField val tileY: Int,
        @JvmField val dx: Int,
        @JvmField val dy: Int,
        /** The issuer's yaw, 0..16383. */
        @JvmField val yaw: Int,
        /** Kind-specific: strike timing, invulnerability window, power target or announced mode. */
        @JvmField val target: Int,
        /** End offset or travel vector. */
        @JvmField val endDx: Int,
        @JvmField val endDy: Int,
    )

    /** One incoming relay message, with the index of the player who sent it. */
    class Incoming(
        @JvmField val playerIndex: Int,
        @JvmField val kind: Int,
        @JvmField val action: Int,
        @JvmField val yaw: Int,
        @JvmField val target: Int,
        @JvmField val tileX: Int,
        @JvmField val tileY: Int,
        @JvmField val dx: Int,
        @JvmField val dy: Int,
        @JvmField val endDx: Int,
        @JvmField val endDy: Int,
        /** Age of the message in milliseconds. */
        @JvmField val ageMs: Int,
        @JvmField val extra: Int,
    )

    /** Writes the payload: kind and sequence as bytes, then ten shorts. */
    @JvmStatic
    fun write(buffer: Packet, message: Outgoing) {
        /**
         * The order and widths here have to match the server's reader: 2 bytes followed by 10
         * shorts, 22 bytes in all.
         */
        buffer.writeByte(message.kind)
        buffer.writeByte(message.seq)
        buffer.writeShort(message.clientMs)
        buffer.writeShort(message.action)
        buffer.writeShort(message.tileX)
        buffer.writeShort(message.tileY)
        buffer.writeShort(message.dx)
        buffer.writeShort(message.dy)
        buffer.writeShort(message.yaw)
        buffer.writeShort(message.target)
        buffer.writeShort(message.endDx)
        buffer.writeShort(message.endDy)
    }

    /** Reads one incoming message. */
    @JvmStatic
    fun read(buffer: Packet): Incoming = Incoming(
        playerIndex = buffer.readUShort(),
        kind = buffer.readUByte(),
        action = buffer.readUShort(),
        yaw = buffer.readUShort(),
        target = buffer.readUShort(),
        tileX = buffer.readUShort(),
        tileY = buffer.readUShort(),
        dx = buffer.readShort(),
        dy = buffer.readShort(),
        endDx = buffer.readShort(),
        endDy = buffer.readShort(),
        ageMs = buffer.readUShort(),
        extra = buffer.readUShort(),
    )

    /**
     * The wire's id for a clip name: its String hash folded to 15 bits, so the
     * id never carries [SEQUENCE_BIT].
     */
    @JvmStatic
    fun clipId(name: String): Int {
        val h = name.hashCode()
        // The shifts fold the high bits into the low ones before masking, so names that differ
        // only above bit 14 still tend to get different ids; the mask keeps bit 15 clear, so a
        // clip id can never be mistaken for a sequence id.
        return (h xor (h ushr 15) xor (h ushr 30)) and 0x7FFF
    }

    /** The server announced the relay: remember the connection and greet it. */
    @JvmStatic
    fun serverAnnounces() {
        val current = connection() ?: return
        announcedOn = current
        greet()
    }

    /**
     * Runs the per-cycle combat updates, then sends the HELLO once per announced
     * connection and again whenever the announced mode changes.
     */
    @JvmStatic
    fun greet() {
        // These per-cycle updates run on every call, even when the relay is off or there is no
        // connection.
        PowerInput.cycle(CYCLE_SECONDS)
        FreeProjectiles.cycle()
        StrikeReveal.cycle(clockMs())
        val c = connection() ?: return
        // The HELLO goes only to the connection the server announced on; a stale announcement from
        // an earlier connection is ignored because of the identity check.
        if (!enabled || announcedOn !== c) return
        val now = mode()
        // Greeting again when the mode changes lets the server see free-mode or feature toggles
        // without a reconnect.
        if (greetedOn === c && greetedMode == now) return
        greetedOn = c
        greetedMode = now
        // The action field carries the protocol version (VERSION, 2) and the target field carries
        // the mode bits.
        sender(Outgoing(KIND_HELLO, 0, clientMs(), 2, 0, 0, 0, 0, 0, now, 0, 0))
        trace("hello mode=$now")
    }

    /** True once the server acknowledged the relay on the current connection. */
    @JvmStatic
    fun acknowledged(): Boolean = enabled && ackedOn != null && ackedOn === connection()

    /** True once the server also opts into authoritative combat timing. */
    @JvmStatic
    fun serverJudgesStrikes(): Boolean = acknowledged() && judgedOn === ackedOn

    internal fun supportsProjectileSync(): Boolean = acknowledged() && projectilesOn === ackedOn

    /**
     * Prediction needs both the server's projectile ACK and free mode in the last HELLO that was
     * sent.
     */
    fun predictsProjectiles(): Boolean = supportsProjectileSync() && (greetedMode and MODE_FREE) != 0

    /** True once the server also sends strike results. */
    @JvmStatic
    fun serverSendsResults(): Boolean = acknowledged() && resultsOn === ackedOn

    /** True once the server also owns stamina. */
    @JvmStatic
    fun serverTracksStamina(): Boolean = acknowledged() && staminaOn === ackedOn

    /** New connection: forget every session-scoped piece of state. */
    fun reset() {
        announcedOn = null
        greetedOn = null
        greetedMode = -1
        ackedOn = null
        judgedOn = null
        projectilesOn = null
        resultsOn = null
        staminaOn = null
        // Every piece of per-connection combat state is cleared together, so nothing from an old
        // session is matched against the new sequence numbers.
        Stamina.reset()
        StrikeReveal.reset()
        FreeProjectiles.clear()
        RemoteProjectiles.clear()
        sequence = 0
        lastSentSeq = -1
        RemoteCombat.clear()
        PowerInput.clear()
    }

    /** Relays one swing, any weapon, melee or ranged. */
    @JvmStatic
    @JvmOverloads
    fun attackStarted(
        player: PlayerEntity,
        spec: CombatTable.Step,
        resolved: CombatTable.Step,
        index: Int,
        yaw: Double,
        impactSeconds: Double = Double.NaN,
        travelX: Double = 0.0, travelZ: Double = 0.0,
        sprint: Boolean = false, heavy: Boolean = false,
    ) {
        // A sequence id is tagged with SEQUENCE_BIT and truncated to 15 bits; a step with neither
        // a sequence nor a clip name is not relayed at all.
        val action = if (spec.sequence >= 0) (SEQUENCE_BIT or (spec.sequence and ID_MASK))
                     else clipId(spec.clip ?: return)
        val field = strikeField(impactSeconds, sprint, heavy)
        // Travel is clamped to ±32767 so it fits a signed short.
        val tx = Math.round(travelX).toInt().coerceIn(-ID_MASK, ID_MASK)
        val tz = Math.round(travelZ).toInt().coerceIn(-ID_MASK, ID_MASK)
        // floorMod keeps the yaw in 0..16383 even for a negative yaw.
        send(player, KIND_ATTACK, action, Math.floorMod(Math.round(yaw).toInt(), TURN), field, tx, tz)
        // Stamina is spent only for a timed swing that actually went out.
        if (lastSentSeq >= 0 && !impactSeconds.isNaN()) {
            Stamina.swingSent(CombatController.attackDelay, CombatController.firesProjectiles(),
                heavy, sprint)
        }

        // These use lastSentSeq, which is -1 when the swing was not sent.
        if (serverSendsResults()) StrikeReveal.register(lastSentSeq, clockMs())
        if (serverJudgesStrikes()) {
            FreeProjectiles.attackStarted(player, yaw, impactSeconds, lastSentSeq)
        }
        trace("attack step=${index + 1} ${spec.clip ?: "seq ${spec.sequence}"} rs=${resolved.rsTimed} impact=${"%.3f".format(impactSeconds)} travel=$tx,$tz")
    }

    /**
     * The [KIND_ATTACK] timing field. Bit 15 marks it present, bit 14 sprint,
     * bit 13 a heavy attack; bits 0..9 hold the impact time in centiseconds
     * (0..10.23s). An untimed strike (NaN) packs to 0.
     */
    @JvmStatic
    fun strikeField(impactSeconds: Double, sprint: Boolean, heavy: Boolean): Int {
        if (impactSeconds.isNaN()) return 0
        // For example 0.347 seconds rounds to 35 centiseconds; anything above 10.23 seconds clamps
        // to 1023.
        val ticks = Math.round(impactSeconds * CENTIS).toInt().coerceIn(0, IMPACT_MASK)
        return FIELD_TIMED or (if (sprint) FIELD_SPRINT else 0) or
            (if (heavy) FIELD_HEAVY else 0) or ticks
    }

    /** Relays a roll; the target field carries its invulnerability window. */
    @JvmStatic
    fun rollStarted(
        player: PlayerEntity, spec: CombatTable.Roll, clip: CombatClip, yaw: Int,
        back: Boolean, iFrom: Double = 0.0, iTo: Double = 0.0,
    ) {
        send(player, KIND_EVADE, clipId(clip.name), yaw and 16383, iFrameField(iFrom, iTo))
        if (lastSentSeq >= 0) Stamina.evadeSent(false) // a roll's cost, spent after the send
        trace("roll ${spec.clip}${if (back) " back" else ""} iframes=${"%.3f".format(iFrom)}-${"%.3f".format(iTo)}")
    }

    /** Relays a back step under the reserved [BACK_STEP] id. */
    @JvmStatic
    fun backStepStarted(player: PlayerEntity, yaw: Int, iFrom: Double, iTo: Double) {
        send(player, KIND_EVADE, BACK_STEP, yaw and 16383, iFrameField(iFrom, iTo))
        if (lastSentSeq >= 0) Stamina.evadeSent(true)
        trace("back step iframes=${"%.3f".format(iFrom)}-${"%.3f".format(iTo)}")
    }

    /**
     * Relays a power press; its end offset rides the end fields. False when
     * there is no local player or the relay is not acknowledged.
     */
    @JvmStatic
    fun sendPower(slot: Int, yaw: Int, target: Int, endDx: Int, endDy: Int): Boolean {
        val me = PlayerUpdate.MY_PLAYER ?: return false
        if (!acknowledged()) return false
        send(me, KIND_POWER, slot, yaw and 16383, target, endDx.coerceIn(-ID_MASK, ID_MASK),
            endDy.coerceIn(-ID_MASK, ID_MASK))
        trace("power slot=$slot yaw=$yaw target=$target end=$endDx,$endDy")
        return true
    }

    /**
     * Packs an invulnerability window: the start in centiseconds in the high
     * byte, its length in centiseconds in the low byte.
     */
    @JvmStatic
    fun iFrameField(from: Double, to: Double): Int {
        // For example a window from 0.1 to 0.45 seconds packs to (10 shl 8) or 35 = 0x0A23; a
        // reversed window gets length 0.
        val f = Math.round(from * CENTIS).toInt().coerceIn(0, 255)
        val len = Math.round((to - from) * CENTIS).toInt().coerceIn(0, 255)
        return (f shl 8) or len
    }

    private fun send(
        player: PlayerEntity, kind: Int, action: Int, yaw: Int,
        target: Int = NO_TARGET, endDx: Int = 0, endDy: Int = 0,
    ) {
        // Cleared first, so every early return below leaves -1 and callers can test lastSentSeq to
        // learn whether this exact send went out.
        lastSentSeq = -1
        if (!acknowledged() || player !== PlayerUpdate.MY_PLAYER) {
            trace("not sent kind=$kind (acknowledged=${acknowledged()})")
            return
        }
        val region = Resource.mapRegion ?: return
        val base = region.getBaseCoordinates() ?: return
        val bx = player.movementBaseX[0]
        val by = player.movementBaseY[0]
        val world = player.absolutePosition.coords
        // The offset is measured from the centre of the movement base tile; for example world x
        // 10400 on base tile 20 gives 10400 - (20 * 512 + 256) = -96, and it is clamped to ±2559
        // so it fits a signed short.
        val ox = (world.x.toInt() - (bx * TILE_UNITS + HALF_TILE)).coerceIn(-MAX_OFFSET, MAX_OFFSET)
        val oz = (world.z.toInt() - (by * TILE_UNITS + HALF_TILE)).coerceIn(-MAX_OFFSET, MAX_OFFSET)

        // The sequence starts at 1 after a reset and wraps from 255 to 0, so it fits the single
        // byte write gives it.
        sequence = (sequence + 1) and BYTE
        sender(Outgoing(kind, sequence, clientMs(), action, base.x + bx, base.y + by, ox, oz, yaw, target, endDx, endDy))
        // Set only after the sender returned, so an exception in the sender leaves it at -1.
        lastSentSeq = sequence
        trace("sent kind=$kind seq=$sequence action=$action yaw=$yaw target=$target")
    }

    /**
     * Only the low 16 bits are sent, so the receiver has to treat the value as wrapping every
     * 65536 ms.
     */
    private fun clientMs(): Int = (clockMs() and 0xFFFF).toInt()

    /** Dispatches one incoming relay message by kind. */
    @JvmStatic
    fun received(message: Incoming) {
        trace("received player=${message.playerIndex} kind=${message.kind} action=${message.action} age=${message.ageMs}")

        if (message.kind == KIND_HELLO) {
            // Any version other than 2 leaves ackedOn unchanged, so acknowledged() stays false and
            // nothing is relayed on that connection.
            if (message.action == 2) {
                // Each feature is tied to the connection that acknowledged it, so a reconnect
                // turns every feature off until a new ACK arrives.
                ackedOn = connection()
                judgedOn = if ((message.target and ACK_JUDGES_STRIKES) != 0) ackedOn else null
                projectilesOn = if ((message.target and ACK_PROJECTILES) != 0) ackedOn else null
                // A feature is taken only when the server offers it and the local side has it
                // enabled as well.
                resultsOn = if ((message.target and ACK_STRIKE_RESULTS) != 0 && StrikeReveal.enabled) ackedOn else null
                staminaOn = if ((message.target and ACK_STAMINA) != 0 && Stamina.enabled) ackedOn else null
                trace("acknowledged strikes=${judgedOn != null} results=${resultsOn != null} stamina=${staminaOn != null}")
            } else {
                System.err.println("[FreeCombat] server relay version ${message.action}, client $VERSION: not relaying")
            }
            return
        }

        // Projectile messages are routed regardless of [enabled]; a profile is
        // only taken when it is for this player.
        if (message.kind == KIND_PROJECTILE_PROFILE) {
            if (message.playerIndex == PlayerUpdate.myPlayerIndex) FreeProjectiles.receive(message)
            return
        }
        if (message.kind == KIND_PROJECTILE_RELEASE) {
            RemoteProjectiles.receive(message)
            return
        }

        if (message.kind == KIND_POWER) {
            if (enabled) PowerRemote.received(
                message.playerIndex, message.action, message.yaw, message.target,
                message.tileX, message.tileY, message.dx, message.dy,
                message.endDx, message.endDy, message.ageMs, message.extra,
            )
            return
        }
        // Stamina updates skip the own-player exclusion below.
        if (message.kind == KIND_STAMINA) {
            if (enabled) Stamina.received(message.action, message.target, message.yaw)
            return
        }
        // Strike results are only taken once the server acknowledged sending them.
        if (message.kind == KIND_STRIKE_RESULT) {
            if (enabled && serverSendsResults()) StrikeReveal.receive(StrikeEvent.of(message), clockMs())
            return
        }
        if (message.kind != KIND_ATTACK && message.kind != KIND_EVADE) return
        // A player's own attacks and evades echoed back by the server are dropped, since they were
        // already played locally.
        if (!enabled || message.playerIndex == PlayerUpdate.myPlayerIndex) return
        // An out-of-range or empty player slot drops the message.
        val player = PlayerUpdate.players.getOrNull(message.playerIndex) ?: return
        RemoteCombat.receive(player, message.kind, message.action, message.yaw, message.ageMs)
    }

    // -- engine hooks ---------------------------------------------------
    // Defaults are the live runtime.

    /** Whether the relay is on. */
    @JvmField
    var enabled: Boolean = System.getProperty("obnoria.combat.relay", "true").toBoolean()

    /** The live server-connection identity. */
    @JvmField
    var connection: () -> Any? = { Client.GAME_CONNECTION_CONTEXT.connection }

    /** Where an outgoing action goes — the live wire encoder. */
    @JvmField
    var sender: (Outgoing) -> Unit = { PacketEncoder.sendFreeAction(it) }

    /** The clock in milliseconds. */
    @JvmField
    var clockMs: () -> Long = FreeCombatNetClockMsClosure

    /** The mode bits announced in the HELLO. */
    @JvmField
    var mode: () -> Int = {
        MODE_PROJECTILES or
            (if (StrikeReveal.enabled) MODE_STRIKE_RESULTS else 0) or
            (if (Stamina.enabled) MODE_STAMINA else 0) or
            (if (CombatController.freeMode(PlayerUpdate.MY_PLAYER, KeyboardMovement.enabled)) MODE_FREE else 0)
    }

    /** Trace gate, read from system properties. */
    internal val TRACE =
        System.getProperty("obnoria.combattrace") == "true" || System.getProperty("obnoria.relaytrace") == "true"

    internal fun trace(event: String) {
        if (TRACE) {
            System.err.println("[RelayTrace] c=${Client.cycles} t=${clockMs()} $event")
        }
    }
}
