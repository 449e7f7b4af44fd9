/*
 * Holds five feature switches, each seeded from a system property at startup and defaulting to
 * true. Each *On method reports a feature as live only while its switch is on and
 * EnemyNet.engaged() is true. install registers the watcher and decal action listeners with
 * EnemyNet, and only the first call does so. console parses the enemy command, calls install
 * first, then either reports status or sets or flips one switch. status renders every switch and
 * the EnemyNet state as one line.
 */
package com.allabex.game.runetek5.enemy

import com.allabex.game.runetek5.enemy.decal.EnemyDecals
import com.allabex.game.runetek5.enemy.npc.EnemyNpcAnimation
import com.allabex.game.runetek5.enemy.watcher.EnemyWatcher
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The client's per-feature gates over [EnemyNet] and the console that
 * flips them.
 */
object EnemyClient {
    /**
     * Each switch starts from flag(name), so a system property can turn it off before the console
     * runs. After that, the console writes it directly.
     */
    @JvmField var windup: Boolean = flag("windup")

    @JvmField var flinch: Boolean = flag("flinch")

    @JvmField var hitStop: Boolean = flag("hitstop")

    @JvmField var decals: Boolean = flag("decals")

    @JvmField var watcher: Boolean = flag("watcher")

    const val POSE_RANGE_TILES: Int = 16

    const val MAX_ENGAGED: Int = 32

    /**
     * For example, windup=true with engaged()=false gives false, so a switch alone never activates
     * its feature.
     */
    fun windupOn(): Boolean = windup && EnemyNet.engaged()
    fun flinchOn(): Boolean = flinch && EnemyNet.engaged()
    fun hitStopOn(): Boolean = hitStop && EnemyNet.engaged()
    fun decalsOn(): Boolean = decals && EnemyNet.engaged()
    fun watcherOn(): Boolean = watcher && EnemyNet.engaged()

    /** True while any hooked feature is switched on and the fight is engaged. */
    fun hooksWanted(): Boolean = (windup || flinch || hitStop || watcher) && EnemyNet.engaged()

    /**
     * Guards install so that repeated console calls do not register the same listeners a second
     * time.
     */
    private var listening = false

    /**
     * Registers the feature listeners with [EnemyNet]. Idempotent.
     */
    @JvmStatic
    fun install() {
        if (listening) return
        listening = true
        EnemyNet.onAction(EnemyWatcher::onAction)
        EnemyNet.onAction(EnemyDecals::onAction)
        EnemyWatcher.install()
    }

    private const val USAGE =
        "Usage: enemy [status|client|windup|flinch|hitstop|decals|watcher [on|off]|decal <shape> [args]|decal clear]"

    /**
     * Lines for the `enemy` console command. A switch with no state flips it.
     */
    fun console(argument: String): List<String> {
        // Calling install here means the listeners exist even if startup never called it.
        install()
        // Splitting on runs of whitespace and dropping empty pieces turns "  windup   off " into
        // [windup, off]. A blank argument gives no words and falls through to status.
        val words = argument.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty() || words[0].equals("status", ignoreCase = true)) {
            return listOf(status()) +
                EnemyNpcAnimation.status() +
                EnemyDecals.status() +
                EnemyWatcher.status()
        }
        val name = words[0].lowercase()
        if (name == "decal") return EnemyDecals.console(words.drop(1))
        // A missing second word yields null, which each branch below reads as flip the current
        // state. Any word other than on or off returns the usage line, and words after the second
        // are ignored.
        val value = when (words.getOrNull(1)?.lowercase()) {
            "on" -> true
            "off" -> false
            null -> null
            else -> return listOf(USAGE)
        }
        return when (name) {
            "client" -> {
                // Unlike the other branches, client flips EnemyNet.enabled itself rather than a
                // switch held here.
                EnemyNet.enabled = value ?: !EnemyNet.enabled; listOf(status())
            }
            "windup" -> {
                windup = value ?: !windup; listOf(status())
            }
            "flinch" -> {
                flinch = value ?: !flinch; listOf(status())
            }
            "hitstop" -> {
                hitStop = value ?: !hitStop; listOf(status())
            }
            "decals" -> {
                decals = value ?: !decals; listOf(status())
            }
            "watcher" -> {
                watcher = value ?: !watcher; listOf(status())
            }
            else -> listOf(USAGE)
        }
    }

    fun status(): String = buildString {
        append("enemy client=").append(on(EnemyNet.enabled))
        append(" windup=").append(on(windup))
        append(" flinch=").append(on(flinch))
        append(" hitstop=").append(on(hitStop))
        append(" decals=").append(on(decals))
        append(" watcher=").append(on(watcher))
        append(" server=").append(if (EnemyNet.serverAnnounced) "announced" else "silent")
        append(" engaged=").append(if (EnemyNet.engaged()) "yes" else "no")
    }

    private fun on(value: Boolean): String = if (value) "on" else "off"

    /**
     * `-Ddarkan.enemy.<name>=false` switches one feature off; read once at startup.
     */
    private fun flag(name: String): Boolean =
        System.getProperty("obnoria.enemy.$name", "true").toBoolean()
}
