package com.allabex.game.runetek5.enemy

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.network.packet.PacketEncoder

/**
 * The wire side of the enemy system: decodes the server's NPC actions (NPC_FREE_ACTION) and
 * player reactions (ENEMY_REACTION), hands them to the listeners the enemy features register,
 * and greets the server with ENEMY_HELLO once it announced the relay on a connection.
 *
 * NPC action payload: npc index u16, move id u16 (0xFFFF none), impact count u8 then an u16 of
 * milliseconds each, yaw u16, origin x int, origin y int, size u8, aim x int, aim y int, shape
 * u8, param count u8 then an int each, flags u8. Positions are in world units (512 per tile).
 *
 * Reaction payload: player index u16, kind u8, duration u16 ms, from x int, from y int, to x
 * int, to y int.
 */
object EnemyNet {

    /** Protocol version sent in the hello. */
    const val VERSION = 1

    /** How long a fight stays engaged after the last enemy activity. */
    private const val ENGAGED_MS = 15_000L

    /**
     * Bits of the hello's u16 capability field, one per EnemyClient feature switch.
     */
    private const val CAP_WINDUP = 0x1
    private const val CAP_FLINCH = 0x2
    private const val CAP_HIT_STOP = 0x4
    private const val CAP_DECALS = 0x8
    private const val CAP_WATCHER = 0x10

    /** Whether the client takes part (obnoria.enemy, on unless "false"). */
    @JvmField
    var enabled: Boolean = System.getProperty("obnoria.enemy", "true").lowercase() != "false"

    /** True once the server announced the enemy relay on the current connection. */
    @JvmField
    var serverAnnounced = false

    /**
     * Connections are compared by identity, so a reconnect counts as a new connection even when it
     * is equal to the old one.
     */
    private var announcedOn: Any? = null
    private var greetedOn: Any? = null
    private var greetedCapabilities = -1
    /**
     * Starts one full window in the past, so engaged() is false until the first enemy activity.
     */
    private var engagedAtMs = -ENGAGED_MS

    private val actionListeners = ArrayList<(NpcFreeAction) -> Unit>()
    private val reactionListeners = ArrayList<(EnemyReaction) -> Unit>()

    private fun connection(): Any? = Client.GAME_CONNECTION_CONTEXT.connection

    fun onAction(listener: (NpcFreeAction) -> Unit) {
        actionListeners.add(listener)
    }

    fun onReaction(listener: (EnemyReaction) -> Unit) {
        reactionListeners.add(listener)
    }

    /** Marks the fight as engaged now. */
    fun markEngaged() {
        engagedAtMs = System.currentTimeMillis()
    }

    /**
     * Stays true for 15 s after the last markEngaged, and is always false while the client is
     * disabled.
     */
    fun engaged(): Boolean = enabled && System.currentTimeMillis() - engagedAtMs < ENGAGED_MS

    /** Hands an NPC action to every listener. */
    fun action(action: NpcFreeAction) {
        if (!enabled) return
        markEngaged()
        for (listener in actionListeners) {
            listener(action)
        }
    }

    /** Hands a reaction to every listener. */
    fun received(reaction: EnemyReaction) {
        if (!enabled) return
        markEngaged()
        for (listener in reactionListeners) {
            listener(reaction)
        }
    }

    fun readAction(buffer: Packet): NpcFreeAction {
        val npcIndex = buffer.readUShort()
        val move = buffer.readUShort()
        // The u8 count allows 0 to 255 impacts and is read before the values it sizes.
        val impacts = IntArray(buffer.readUByte()) { buffer.readUShort() }
        val yaw = buffer.readUShort()
        val originX = buffer.readInt()
        val originY = buffer.readInt()
        val size = buffer.readUByte()
        val aimX = buffer.readInt()
        val aimY = buffer.readInt()
        val shape = buffer.readUByte()
        val params = IntArray(buffer.readUByte()) { buffer.readInt() }
        val flags = buffer.readUByte()
        // 0xFFFF becomes -1 (no move), so a real move id is always 0..65534.
        return NpcFreeAction(
            npcIndex, if (move == 0xFFFF) -1 else move, impacts, yaw, originX, originY, size,
            aimX, aimY, shape, params, flags, System.currentTimeMillis(),
        )
    }

    /**
     * A reaction whose player index equals myPlayerIndex is flagged as the local player's.
     */
    fun readReaction(buffer: Packet, myPlayerIndex: Int): EnemyReaction {
        val playerIndex = buffer.readUShort()
        val kind = buffer.readUByte()
        val durationMs = buffer.readUShort()
        val fromX = buffer.readInt()
        val fromY = buffer.readInt()
        val toX = buffer.readInt()
        val toY = buffer.readInt()
        return EnemyReaction(
            playerIndex, playerIndex == myPlayerIndex, kind, durationMs, fromX, fromY, toX, toY,
            System.currentTimeMillis(),
        )
    }

    /** The hello payload: version u8, capability bits u16, echo int. */
    fun writeHello(buffer: Packet, version: Int, capabilities: Int, echo: Int) {
        buffer.writeByte(version)
        buffer.writeShort(capabilities)
        buffer.writeInt(echo)
    }

    /** A packed ring tile of an action's params: dx in the high bits, a signed byte dy low. */
    fun tileOffset(code: Int): Pair<Int, Int> = (code shr 8) to (code and 0xff).toByte().toInt()

    /** The server announced the relay on this connection: greet it. */
    fun serverAnnounces() {
        // An announcement with no current connection is dropped and does not change the state.
        val current = connection() ?: return
        announcedOn = current
        serverAnnounced = true
        greet()
    }

    private fun capabilities(): Int =
        (if (EnemyClient.windup) CAP_WINDUP else 0) or
            (if (EnemyClient.flinch) CAP_FLINCH else 0) or
            (if (EnemyClient.hitStop) CAP_HIT_STOP else 0) or
            (if (EnemyClient.decals) CAP_DECALS else 0) or
            (if (EnemyClient.watcher) CAP_WATCHER else 0)

    /**
     * Sends the hello once per announced connection, and again when the feature switches change.
     * A new connection forgets the announcement until the server repeats it.
     */
    fun greet() {
        val current = connection()
        // An announcement made on an earlier connection is cleared. The server has to repeat it
        // before another hello is sent.
        if (current == null || announcedOn !== current) {
            serverAnnounced = false
            return
        }
        if (!enabled) return
        val caps = capabilities()
        // Calling greet again on the same connection sends nothing unless a feature switch changed
        // the capability bits.
        if (greetedOn === current && greetedCapabilities == caps) return
        greetedOn = current
        greetedCapabilities = caps
        // The echo field is always sent as 0.
        PacketEncoder.sendEnemyHello(VERSION, caps, 0)
    }
}
