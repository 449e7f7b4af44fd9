package com.allabex.game.runetek5.enemy

import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.utils.Utils
import com.allabex.game.runetek5.vardomain.VarProviders

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Client-side player reactions to enemy actions: input holds and knockback travel for the local player, reaction and
 * hit poses for any player, the cue window, and the damage camera shake.
 */
public object PlayerReactions {
    public const val GRAB_SEQ: Int = 3636

    /** Cue length after fresh damage on the player. */
    public const val HIT_CUE_MS: Int = 700

    /** Minimum cue length for a received reaction. */
    public const val REACTION_CUE_MS: Int = 900

    /** Added to an NPC action's last impact to give its cue length. */
    public const val ACTION_CUE_TAIL_MS: Int = 400

    /** Seconds the player's motion is held each cycle while the buff bar holds. */
    public const val BUFF_HOLD_SECONDS: Double = 0.10

    /** Damage that gives a full-strength flinch shake. */
    public const val FLINCH_FULL_DAMAGE: Double = 200.0

    /** Weakest flinch shake strength. */
    public const val FLINCH_MIN_STRENGTH: Double = 0.3

    /** Console reaction length when none is given. */
    private const val CONSOLE_DEFAULT_MS: Int = 1200

    /** Console knockback length when none is given. */
    private const val KNOCKBACK_TILE_MS: Int = 300

    /** Game units per tile. */
    private const val TILE_UNITS: Int = 512

    /** Half a tile in game units. */
    private const val HALF_TILE: Int = 256

    /** Full turn in the game's angle units. */
    private const val TURN: Double = 16384.0

    @JvmField
    public val self: SelfReaction = SelfReaction()

    @JvmField
    public val cues: CueWindow = CueWindow()

    @JvmField
    public var shakeEnabled: Boolean = System.getProperty("obnoria.enemy.shake", "true").toBoolean()

    private val hits = HitWatch()

    private var buffHeld: Boolean = false

    private var installed = false

    /** Subscribes to reactions and NPC actions from [EnemyNet]; runs only once. */
    public fun install() {
        // Guards against subscribing twice, which would apply each message twice.
        if (installed) return
        installed = true
        EnemyNet.onReaction(::receive)
        EnemyNet.onAction { action ->
            cues.cue(action.receivedAtMs, (action.impactMs.maxOrNull() ?: 0) + ACTION_CUE_TAIL_MS)
        }
    }

    /** Applies one received reaction. */
    public fun receive(message: EnemyReaction) {
        val now = Utils.time()
        // Every reaction, hit or not, opens a cue of at least 900 ms.
        cues.cue(now, maxOf(message.durationMs, REACTION_CUE_MS))
        // Kind 8 is a hit.
        if (message.kind == 8) {
            hit(message, now)
            return
        }
        if (message.self) {
            // Input hold and knockback travel are kept only for the local player; the pose below
            // plays on whoever is hit.
            self.apply(message.kind, message.durationMs, message.fromX, message.fromY, message.toX, message.toY, now)
        }
        (if (message.self) PlayerUpdate.MY_PLAYER else PlayerUpdate.players.getOrNull(message.playerIndex))
            ?.motion?.react(message.kind, message.durationMs)
    }

    /**
     * Plays a hit on the target player, from the side the strike came from. A hit on the local player with a
     * duration also holds input as a stagger.
     */
    private fun hit(message: EnemyReaction, now: Long) {
        // For a hit, toX carries the encoded hit and is not a coordinate.
        val hit = HitReact.decode(message.toX)
        if (message.self && message.durationMs > 0) {
            // A hit with a duration on the local player holds input as a stagger (kind 1).
            self.apply(1, message.durationMs, message.fromX, message.fromY, message.toX, message.toY, now)
        }
        val player =
            (if (message.self) PlayerUpdate.MY_PLAYER
            else PlayerUpdate.players.getOrNull(message.playerIndex)) ?: return
        player.motion.hitReact(hit, sideOf(player, message.fromX, message.fromY), message.durationMs)
    }

    /**
     * The side of [player] a strike from ([fromX], [fromY]) comes from. Without a map region or a known source it is
     * the front.
     */
    public fun sideOf(player: PlayerEntity, fromX: Int, fromY: Int): HitReact.Side {
        val region = Resource.mapRegion ?: return HitReact.Side.FRONT
        // -1 in either coordinate marks an unknown source.
        if (fromX == -1 || fromY == -1) return HitReact.Side.FRONT
        val position = region.getBaseCoordinates()
        val anchor = player.getAbsolutePosition().coords
        // Converts the player to game units as region base in tiles times 512 plus the offset
        // within the region, matching the strike coordinates.
        val playerX = position.x * TILE_UNITS + anchor.x
        val playerY = position.y * TILE_UNITS + anchor.z
        return HitReact.side(player.yaw.rotation, (fromX - playerX).toDouble(), (fromY - playerY).toDouble())
    }

    /** Per-cycle update for [player]: the buff-bar hold, cues and shake for fresh damage, and the shake itself. */
    @JvmStatic
    public fun cycle(player: PlayerEntity) {
        // Installs the subscriptions on first use so callers that only drive cycle still receive
        // reactions.
        INSTANCE_install()
        val now = Utils.time()
        val engaged = EnemyNet.engaged()
        // The buff-bar hold only counts while engaged; otherwise it is cleared every cycle.
        buffHeld = engaged && BuffBarHold.held { VarProviders.PLAYER_VAR_PROVIDER.getVarBitValue(it) }
        if (buffHeld) {
            player.motion.hold(BUFF_HOLD_SECONDS)
        }
        // Fresh damage is compared against the stored baseline, so the same hitsplat is not
        // counted twice.
        val fresh = hits.newDamage(
            player.hitsplatCycles,
            player.activeHitsplatIds,
            player.hitsplatText,
        )
        if (engaged && fresh > 0) {
            cues.cue(now, HIT_CUE_MS)
            // Shake strength scales with the damage dealt.
            if (shakeEnabled) PlayerReactionShake.kick((fresh / FLINCH_FULL_DAMAGE).coerceIn(FLINCH_MIN_STRENGTH, 1.0))
        }
        // The shake advances every cycle, even with no new damage, so an earlier kick can fade
        // out.
        PlayerReactionShake.cycle()
    }

    private fun INSTANCE_install() = install()

    /** True while input must be ignored: a buff-bar hold or a live reaction hold. */
    @JvmStatic
    public fun holdsInput(): Boolean = buffHeld || self.holdsInput(Utils.time())

    /** Writes the forced knockback position into [out]; true while one is active. */
    @JvmStatic
    public fun forcedPosition(out: DoubleArray): Boolean = self.forcedPosition(Utils.time(), out)

    /** True while a reaction, hit or action cue is live. */
    @JvmStatic
    public fun cueActive(): Boolean = cues.active(Utils.time())

    /** Drops the local reaction, the buff hold, the damage baseline and the shake. */
    @JvmStatic
    public fun reset() {
        // The damage baseline is forgotten too, so damage taken before a reset is not later
        // treated as fresh.
        self.clear()
        buffHeld = false
        hits.forget()
        PlayerReactionShake.stop()
    }

    /**
     * `enemyreact hit [heavy] [front|left|right|back]`: plays a hit on the local player. Heavy holds input and shakes
     * at full strength; light holds nothing and shakes weakly.
     */
    private fun consoleHit(words: List<String>) {
        val player = PlayerUpdate.MY_PLAYER ?: return
        val heavy = words.any { it.lowercase() == "heavy" }
        val side =
            HitReact.Side.entries.firstOrNull { it.name.lowercase() in words.map { w -> w.lowercase() } }
                ?: HitReact.Side.FRONT
        // A heavy hit holds input for 780 ms; a light one passes zero, so the local reaction is
        // left alone and nothing is held.
        val hold = if (heavy) 780.0.roundToInt() else 0
        val now = Utils.time()
        // Marks the player engaged first so the buff-bar hold and damage cues in cycle apply to
        // this test hit.
        EnemyNet.markEngaged()
        if (hold > 0) self.apply(1, hold, -1, -1, -1, -1, now)
        player.motion.hitReact(HitReact.Hit(heavy, if (heavy) 15 else 7), side, hold)
        PlayerReactionShake.kick(if (heavy) 1.0 else 0.3)
        Console.writeLine("Hit reaction heavy=$heavy side=$side hold=$hold ms")
    }

    /**
     * `enemyreact` console command. Builds a reaction on the local player and passes it through [receive]; a
     * knockback goes one tile along the player's facing.
     */
    public fun console(arguments: String) {
        val words = arguments.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val kind = when (words.firstOrNull()?.lowercase()) {
            "stagger" -> 1
            "flinch" -> 0
            "hit" -> {
                consoleHit(words.drop(1))
                return
            }
            "grab" -> 3
            "hold" -> 2
            "knock", "knockback" -> 4
            "release" -> 5
            else -> {
                Console.writeLine("Usage: enemyreact stagger|hold|grab|knockback|release|flinch [ms] | hit [heavy] [front|left|right|back]")
                return
            }
        }
        val player = PlayerUpdate.MY_PLAYER ?: return
        val region = Resource.mapRegion ?: return
        // A knockback with no length given lasts 300 ms; every other kind defaults to 1200 ms.
        val ms = words.getOrNull(1)?.toIntOrNull() ?: if (kind == 4) KNOCKBACK_TILE_MS else CONSOLE_DEFAULT_MS
        val position = region.getBaseCoordinates()
        val anchor = player.getAbsolutePosition().coords
        val fromX = position.x * TILE_UNITS + anchor.x.roundToInt()
        val fromY = position.y * TILE_UNITS + anchor.z.roundToInt()
        // Yaw is doubled before scaling by a full turn, so a rotation of 4096 gives pi radians and
        // the knockback points along negative Y.
        val radians = (player.yaw.rotation * 2) * Math.PI / TURN
        val toX = fromX + (sin(radians) * TILE_UNITS).roundToInt()
        val toY = fromY + (cos(radians) * TILE_UNITS).roundToInt()
        receive(EnemyReaction(-1, true, kind, ms, fromX, fromY, toX, toY, Utils.time()))
        val detail =
            if (kind == 4) " to ${(toX - HALF_TILE) / TILE_UNITS},${(toY - HALF_TILE) / TILE_UNITS}"
            else ""
        Console.writeLine("Reaction ${words.first()} for $ms ms$detail")
    }
}
