package com.allabex.game.runetek5.movement.combat

/**
 * A locally selected spell config that the server has not yet echoed, bound to one weapon and
 * connection. The confirmed config keeps an older weapon's confirmation from counting for a newly
 * equipped weapon.
 */
class PendingSpellSelection {
    /**
     * Pending selection; 0 means none, and it lapses after PENDING_CYCLES cycles.
     */
    private var config = 0
    private var weapon = -1
    private var connection: Any? = null
    private var until = Int.MIN_VALUE

    private var observedWeapon: Int? = null
    private var observedConnection: Any? = null
    /**
     * While set after a weapon change, the server's config is withheld and 0 is reported until it
     * resets or confirms.
     */
    private var awaitingReset = false

    /**
     * Last server confirmation, valid only for the weapon and connection it was made with.
     */
    private var confirmedConfig = 0
    private var confirmedWeapon = -1
    private var confirmedConnection: Any? = null

    fun activate(config: Int, weapon: Int, connection: Any?, cycle: Int) {
        this.config = config
        this.weapon = weapon
        this.connection = connection
        until = cycle + PENDING_CYCLES

        // Seed the observation so this selection's own weapon is not taken for a weapon change.
        observedWeapon = weapon
        observedConnection = connection
        awaitingReset = false
    }

    fun confirm(config: Int, weapon: Int, connection: Any?) {
        confirmedConfig = config
        confirmedWeapon = weapon
        confirmedConnection = connection
    }

    fun effectiveConfig(
        serverConfig: Int,
        equippedWeapon: Int,
        currentConnection: Any?,
        cycle: Int,
        weaponBoundFallback: Boolean = true,
    ): Int {
        // A new connection only restarts the observation. A weapon change on the same connection
        // waits for the server's reset when the fallback is weapon-bound, and a confirmation for
        // another weapon or connection no longer counts.
        if (observedWeapon == null || observedConnection != currentConnection) {
            observedWeapon = equippedWeapon
            observedConnection = currentConnection
            awaitingReset = false
        } else if (observedWeapon != equippedWeapon) {
            observedWeapon = equippedWeapon
            awaitingReset = weaponBoundFallback
            if (confirmedWeapon != equippedWeapon || confirmedConnection != currentConnection) {
                confirmedConfig = 0
            }
        }

        // The pending config ends once the server reports the same value, or when its weapon,
        // connection or time window no longer applies.
        if (config == serverConfig || weapon != equippedWeapon || connection != currentConnection || cycle > until) {
            config = 0
        }

        // The wait ends when the fallback is not weapon-bound, when the server has reset to 0, or
        // when the server reports a config already confirmed for this weapon and connection.
        if (!weaponBoundFallback ||
            serverConfig == 0 ||
            (
                confirmedConfig > 0 &&
                    confirmedConfig == serverConfig &&
                    confirmedWeapon == equippedWeapon &&
                    confirmedConnection == currentConnection
            )
        ) {
            awaitingReset = false
        }

        // A live local selection wins over the server's value, which is shown only when no reset
        // is awaited.
        return when {
            config > 0 -> config
            awaitingReset -> 0
            else -> serverConfig
        }
    }

    private companion object {
        const val PENDING_CYCLES = 100
    }
}
