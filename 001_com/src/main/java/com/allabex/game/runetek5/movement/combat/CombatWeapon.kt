/*
 * Picks a combat weapon family and step chain for a player from equipment, cast settings and the
 * autocast varp, then paces attack animations. refreshFamily packs those inputs into a key and
 * returns early when the key is unchanged. Otherwise it stores the family, delay, rate, chain and
 * arm rule on the CombatController, queues missing sequences for warming, and ends an active
 * attack if the setup changed. playRsSequence later plays a step's sequence or a ready substitute,
 * at the speed that rsRate gives. The module-level warming map is shared: warm fills it, and each
 * refreshFamily call first counts its entries down.
 */
package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.movement.motion.SequenceFrames
import com.allabex.game.runetek5.vardomain.VarProviders

private const val AUTOCAST_VARP = 108
private val ANCIENT_BLOOD = setOf(67, 75, 83, 91)
private val ANCIENT_ICE = setOf(69, 77, 85, 93)

// Sequences still loading, mapped to the number of remaining readiness checks.
private val warming = linkedMapOf<Int, Int>()
private const val TICK_SECONDS = 0.6
private const val RS_SHARE = 0.55
private const val RS_MIN_RATE = 1.0
private const val RS_MAX_RATE = 1.6
private val UNARMED_SEQUENCES = intArrayOf(422, 422, 423)
private const val HUMAN_BASE = 0
const val SERVER_DEFAULT_DELAY = 3
private const val FALLBACK_CLIP = "unarmed.jab.left"
/**
 * Number of refreshFamily calls that a missing sequence stays queued in warming.
 */
private const val WARM_TRIES = 500

fun CombatController.refreshFamily(player: PlayerEntity) {
    warmSequences()

    val equipment = WeaponFamily.equipment(player.playerAppearance)
    val selectedSpell = autocastValue() > 0
    val cast = castMode() || selectedSpell
    val element = if (cast) castElement() else ""

    // Packs every input that affects the family choice so an unchanged setup skips the refresh.
    val key = (equipment.weapon.toLong() shl 32) or
        ((equipment.shield.toLong() and 0xFF_FFFFL) shl 1) or
        (if (WeaponFamily.class5Daggers) 1L else 0L) or
        (if (WeaponFamily.dragonwilds()) 1L shl 25 else 0L) or
        (if (cast) 1L shl 26 else 0L) or
        ((element.hashCode().toLong() and 0xFL) shl 27) or
        (if (selectedSpell) 1L shl 31 else 0L)

    // Returns early only when a family was already found, so a null family is looked up again on
    // every call.
    if (key == equipmentKey && family != null) return

    // Long.MIN_VALUE means no earlier refresh, so the first refresh never ends an attack; this
    // must be read before the key is overwritten.
    val changed = equipmentKey != Long.MIN_VALUE
    equipmentKey = key

    val id = WeaponFamily.familyOf(equipment)
    val family = CombatTable.family(id)
    this.family = family
    weapon = equipment.weapon
    weaponClass = equipment.weaponClass
    shieldWorn = equipment.shield != -1

    val individual = family?.noShield
    // The no-shield arm rule applies only when the family defines one and the shield slot is -1.
    val rule = if (individual != null && !shieldWorn) individual else null
    armRule = rule?.let { ClipPlayback.ArmRule(it.armWeight, it.armFromStand, it.armToRest) }
    val action = player.motion.action
    // The arm rule is pushed into the current action only when this controller is its driver
    // (identity check).
    val playback = if (action.driver === this) action else null
    playback?.armRule = armRule

    val entry = if (weapon != -1) CombatTable.weapon(weapon) else null
    attackDelay = if (weapon == -1) SERVER_DEFAULT_DELAY
    else CombatTable.attackDelay(weapon) ?: SERVER_DEFAULT_DELAY
    castingFamily = castFamilyFor(family, cast, selectedSpell)
    attackRate = CombatController.rate((castingFamily ?: family)?.rateBase ?: 1.0, attackDelay)
    castChain = castingFamily != null
    chain = when {
        family == null -> emptyList()
        // Uses the element-specific cast chain if there is one, otherwise the family's generic
        // cast chain.
        castChain -> castingFamily!!.castChainByElement[element] ?: castingFamily!!.castChain
        family.fromWeapon -> weaponChain(entry)
        else -> family.chain
    }
    // Cast chains always restart at 0. Other chains clamp repeatFrom to a valid index: repeatFrom
    // 5 with 3 steps becomes 2, and an empty chain gives 0.
    repeatFrom = if (castChain) 0 else (family?.repeatFrom ?: 0).coerceIn(0, maxOf(0, chain.size - 1))
    // Negative sequences are dropped; the unarmed sequences are always warmed as fallbacks.
    val mapped = chain.mapNotNull { step -> step.sequence.takeIf { sequence -> sequence >= 0 } }
    warm(mapped + UNARMED_SEQUENCES.toList())
    if (changed && state != CombatController.State.NONE) end(player, 0.15)
    System.err.println(
        "[Combat] free combat: weapon $weapon -> $id (${family?.mapping}), " +
            "delay $attackDelay, rate ${"%.3f".format(attackRate)}, chain $chain",
    )
}

fun universalCastFamily(): CombatTable.Family? = CombatTable.family("DW_STAFF")

fun castFamilyFor(
    family: CombatTable.Family?,
    casting: Boolean,
    selectedSpell: Boolean,
): CombatTable.Family? = when {
    !casting -> null
    // A family's own cast chain is preferred; DW_STAFF is used only for a selected spell, and only
    // if its cast chain is non-empty.
    family?.castChain?.isNotEmpty() == true -> family
    selectedSpell -> universalCastFamily()?.takeIf { it.castChain.isNotEmpty() }
    else -> null
}

/**
 * "on", "true" or "1" in any case enables casting; any other set value disables it; an unset
 * property falls back to dragonwilds().
 */
fun castMode(): Boolean = System.getProperty("obnoria.combat.cast")
    ?.lowercase()
    ?.let { it in setOf("on", "true", "1") }
    ?: WeaponFamily.dragonwilds()

fun castElement(): String = System.getProperty("obnoria.combat.element")?.lowercase() ?: autocastElement()

fun autocastElement(): String = autocastElement(autocastValue())

fun autocastValue(): Int {
    // A RuntimeException from the varp read counts as 0 before effectiveConfig is applied.
    val raw = try {
        VarProviders.PLAYER_VAR_PROVIDER.getVarValue(AUTOCAST_VARP)
    } catch (_: RuntimeException) {
        0
    }
    return CombatSpellSelection.effectiveConfig(raw)
}

fun autocastElement(value: Int): String {
    // Yields an index from 0 to 3 or -1. For example, 9 gives ((9-3)/2)%4 = 3, and 49 gives
    // (49-47)/2 = 1.
    val element = when (value) {
        in 3 until 34 -> ((value - 3) / 2) % 4
        in 47 until 54 -> (value - 47) / 2
        in 103 until 142 -> ((value - 103) / 2) % 4
        else -> -1
    }
    // Index checks come first. Values outside every range (such as 67) reach the set and range
    // checks, and anything unmatched, including index 0, gives "air".
    return when {
        element == 1 || element == 2 -> "water"
        element == 3 || value == 43 || value == 45 -> "fire"
        value in ANCIENT_BLOOD -> "fire"
        value in ANCIENT_ICE -> "water"
        value in 95 until 102 -> "water"
        else -> "air"
    }
}

fun CombatController.weaponChain(entry: CombatTable.Weapon?): List<CombatTable.Step> =
    (entry?.sequences?.takeIf { it.isNotEmpty() } ?: UNARMED_SEQUENCES).map { sequenceStep(it) }

fun CombatController.sequenceStep(sequence: Int): CombatTable.Step = CombatTable.Step(
    null, sequence, true, 0.0, 0.0, DoubleArray(0), 0.0, Double.NaN, 0.0, 0.0, 0.0,
    Double.NaN, 0.0, 0.1, 0.1, 0.0,
)

fun CombatController.playRsSequence(
    playback: ClipPlayback,
    spec: CombatTable.Step,
    last: Boolean,
    link: Double,
): CombatTable.Step? {
    // Tried in order: the step's own sequence, the other non-negative chain sequences, then the
    // unarmed ones.
    val candidates = (listOf(spec.sequence) + chain.map { it.sequence }
        .filter { it >= 0 && it != spec.sequence } + UNARMED_SEQUENCES.toList())
    for (candidate in candidates) {
        val frames = SequenceFrames.of(candidate) ?: continue
        // Only frames whose base id is HUMAN_BASE are playable.
        if (frames.base.id != HUMAN_BASE) continue
        if (candidate != spec.sequence) {
            System.err.println("[Combat] free combat: seq ${spec.sequence} not ready, swung seq $candidate")
        }
        // 0.02 s per cycle, so 60 cycles last 1.2 s.
        val seconds = frames.cycles * 0.02
        stepRate = rsRate(seconds)
        playback.playSequence(frames, stepRate, link, link, true)
        return spec.withLength(seconds, last)
    }
    // Returns null when no candidate is ready and the fallback clip is also missing.
    val clip = CombatClips.get(FALLBACK_CLIP) ?: return null
    System.err.println("[Combat] free combat: seq ${spec.sequence} not ready, swung $FALLBACK_CLIP")
    stepRate = rsRate(clip.seconds)
    playback.play(clip, stepRate, false, false, link, 0.0, link, 0.0, true)
    return spec.withLength(clip.seconds, last)
}

private fun warm(sequences: List<Int>) {
    for (sequence in sequences) {
        // Re-queuing a missing sequence resets its tries to WARM_TRIES.
        if (SequenceFrames.of(sequence) == null) warming[sequence] = WARM_TRIES
    }
}

private fun warmSequences() {
    if (warming.isEmpty()) return
    val each = warming.iterator()
    while (each.hasNext()) {
        val entry = each.next()
        entry.setValue(entry.value - 1)
        // The count drops before the check, so an entry is removed once loaded or after WARM_TRIES
        // calls.
        if (SequenceFrames.of(entry.key) == null && entry.value > 0) continue
        each.remove()
    }
}

fun CombatController.rsRate(seconds: Double): Double =
    (seconds / (attackDelay * TICK_SECONDS * RS_SHARE)).coerceIn(RS_MIN_RATE, RS_MAX_RATE)
