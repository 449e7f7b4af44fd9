package com.allabex.game.runetek5.movement

import java.security.MessageDigest

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Stamina rules - the data behind the spend/regain model. The balance lives in
 * [RESOURCE], one JSON file: numbers are there to be tuned, the arithmetic is here and fixed.
 */
public class StaminaRules(
    public val poolBase: Double = 100.0,
    public val poolPerAgility99: Double = 100.0,
    public val enduranceAt99: Double = 0.75,
    public val recoveryAt99: Double = 1.6,
    public val sprintPerSecond: Double = 4.0,
    public val roll: Double = 12.0,
    public val backStep: Double = 6.0,
    public val meleePerDelayTick: Double = 0.75,
    public val rangedMagicPerDelayTick: Double = 0.45,
    public val heavy: Double = 1.5,
    public val sprintAttackExtra: Double = 6.0,
    public val spamFactor: Double = 2.0,
    public val regenStand: Double = 6.0,
    public val regenJog: Double = 4.0,
    public val regenRest: Double = 10.0,
    public val inCombat: Double = 0.5,
    public val combatWindowTicks: Int = 7,
    public val pauseHeavyTicks: Int = 2,
    public val pauseSwingTicks: Int = 1,
    public val clientResumeShare: Double = 0.20,
    /** Share of the pool a ONBOARDING_FLOOR zone floors the pool at */
    public val onboardingFloorShare: Double = 0.30,
) {

    /** 0 at level 1, 1 at level 99 - the single scale every agility scaling reads. */
    public fun scale(agility: Int): Double =
        (agility.coerceIn(1, MAX_LEVEL) - 1) / (MAX_LEVEL - 1.0)

    /**
     * Pool size grows linearly with agility: with the defaults, 100 at level 1, 150 at level 50
     * (scale 0.5) and 200 at level 99.
     */
    public fun pool(agility: Int): Double = poolBase + poolPerAgility99 * scale(agility)

    /** Multiplier applied to every spend: 1.0 at level 1 down to [enduranceAt99] at 99. */
    public fun endurance(agility: Int): Double = 1.0 - (1.0 - enduranceAt99) * scale(agility)

    /** Multiplier applied to every regain: 1.0 at level 1 up to [recoveryAt99] at 99. */
    public fun recovery(agility: Int): Double = 1.0 + (recoveryAt99 - 1.0) * scale(agility)

    public companion object {
        public const val RESOURCE: String = "/motion/combat/stamina.json"
        public const val MAX_LEVEL: Int = 99

        /** Sections and keys, and the default a key reverts to when the file omits it. */
        public fun parse(bytes: ByteArray): StaminaRules {
            // A missing section, a missing key, a non-object section or a non-numeric value all
            // fall back to the default; one bad key never fails the whole parse.
            fun JsonObject.number(section: String, key: String, default: Double): Double =
                ((this[section] as? JsonObject)?.get(key) as? JsonPrimitive)?.doubleOrNull ?: default

            // Throws if the text is not JSON or the root is not an object; load catches that as a
            // RuntimeException and falls back to defaults.
            val root = Json.parseToJsonElement(String(bytes, Charsets.UTF_8)) as JsonObject
            // Defaults come from the no-argument constructor, so the constructor's defaults are
            // the only place they are defined.
            val d = StaminaRules()
            return StaminaRules(
                poolBase = root.number("pool", "base", d.poolBase),
                poolPerAgility99 = root.number("pool", "perAgility99", d.poolPerAgility99),
                enduranceAt99 = root.number("endurance", "at99", d.enduranceAt99),
                recoveryAt99 = root.number("recovery", "at99", d.recoveryAt99),
                sprintPerSecond = root.number("cost", "sprintPerSecond", d.sprintPerSecond),
                roll = root.number("cost", "roll", d.roll),
                backStep = root.number("cost", "backStep", d.backStep),
                meleePerDelayTick = root.number("cost", "meleePerDelayTick", d.meleePerDelayTick),
                rangedMagicPerDelayTick = root.number("cost", "rangedMagicPerDelayTick", d.rangedMagicPerDelayTick),
                heavy = root.number("cost", "heavy", d.heavy),
                sprintAttackExtra = root.number("cost", "sprintAttackExtra", d.sprintAttackExtra),
                spamFactor = root.number("cost", "spamFactor", d.spamFactor),
                regenStand = root.number("regen", "stand", d.regenStand),
                regenJog = root.number("regen", "jog", d.regenJog),
                regenRest = root.number("regen", "rest", d.regenRest),
                inCombat = root.number("regen", "inCombat", d.inCombat),
                combatWindowTicks = root.number("regen", "combatWindowTicks", d.combatWindowTicks.toDouble()).toInt(),
                pauseHeavyTicks = root.number("regen", "pauseHeavyTicks", d.pauseHeavyTicks.toDouble()).toInt(),
                pauseSwingTicks = root.number("regen", "pauseSwingTicks", d.pauseSwingTicks.toDouble()).toInt(),
                clientResumeShare = root.number("winded", "clientResumeShare", d.clientResumeShare),
                onboardingFloorShare = root.number("zones", "onboardingFloorShare", d.onboardingFloorShare),
            )
        }

        /**
         * Reads the rules from [RESOURCE]. An absent resource gives the defaults; one that fails to
         * parse is reported on stderr and also gives the defaults.
         */
        public fun load(): StaminaRules {
            // The stream is closed by use; a null stream (resource absent) gives null bytes rather
            // than an exception.
            val bytes = StaminaRules::class.java.getResourceAsStream(RESOURCE)?.use { it.readBytes() }
            return if (bytes == null) {
                StaminaRules()
            } else {
                try {
                    parse(bytes)
                } catch (e: RuntimeException) {
                    // Only RuntimeException is caught, so an Error while parsing still propagates.
                    System.err.println("[Stamina] unreadable $RESOURCE: $e; defaults")
                    StaminaRules()
                }
            }
        }

        private const val CR: Char = '\r'

        /**
         * SHA-256 of the bytes with CR stripped, as lowercase hex, so the LF and CRLF forms of the
         * same file give the same digest.
         */
        public fun sha256(bytes: ByteArray): String {
            // Decoding as UTF-8 before stripping means malformed byte sequences become replacement
            // characters, so two files that differ only in invalid bytes can hash alike.
            val n = String(bytes, Charsets.UTF_8).filterNot { it == CR }.toByteArray(Charsets.UTF_8)
            val d = MessageDigest.getInstance("SHA-256").digest(n)
            // Each byte is two hex digits, so the digest is always 64 lowercase characters.
            return d.joinToString("") { "%02x".format(it) }
        }
    }
}
