package com.allabex.game.runetek5.enemy.npc

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * [SeqTiming] rows read once from the `/enemy/seq_timing.json` resource. A missing or unreadable resource reads
 * as an empty table, so every sequence counts as "not an attack" instead of raising an error.
 */
object EnemySeqTiming {
    private const val RESOURCE = "/enemy/seq_timing.json"

    /**
     * One client cycle is 20 ms. For example, cycles(30) = (30 + 10) / 20 = 2 and cycles(29) = 1.
     */
    const val CYCLE_MS = 20

    /**
     * Set on the first lookup and kept for good, even when the load produced an empty map, so the
     * resource is never read twice.
     */
    private var table: Map<Int, SeqTiming>? = null

    fun of(sequenceId: Int): SeqTiming? = rows()[sequenceId]

    /** True when the row for this sequence has kind "attack". Unknown sequences are false. */
    fun isAttack(sequenceId: Int): Boolean = of(sequenceId)?.attack ?: false

    fun size(): Int = rows().size

    /**
     * There is no locking here. Concurrent first calls may each load the resource, and the last
     * write wins. The maps they load are identical.
     */
    private fun rows(): Map<Int, SeqTiming> {
        table?.let { return it }
        val loaded: Map<Int, SeqTiming> =
            try {
                val stream = EnemySeqTiming::class.java.getResourceAsStream(RESOURCE)
                if (stream != null) stream.use { parse(it.readBytes().decodeToString()) } else emptyMap()
            } catch (e: Exception) {
                System.err.println("[EnemySeqTiming] $RESOURCE unreadable: $e")
                emptyMap()
            }
        table = loaded
        return loaded
    }

    fun parse(text: String): Map<Int, SeqTiming> {
        val root = Json.parseToJsonElement(text) as? JsonObject ?: return emptyMap()
        val sequences = root["sequences"] as? JsonObject ?: return emptyMap()
        val out = HashMap<Int, SeqTiming>()
        // The object keys are ignored and only the row's own "id" counts, so a later row with the
        // same id replaces an earlier one.
        for ((_, element) in sequences) {
            val row = element as? JsonObject ?: continue
            val id = row["id"]?.jsonPrimitive?.intOrNull ?: continue
            // Any kind other than "attack", or a missing one, is not an attack.
            val attack = row["kind"]?.jsonPrimitive?.content == "attack"
            // A row without an integer lengthMs is dropped. Impact entries that are not integers
            // are skipped, not rejected.
            val lengthMs = row["lengthMs"]?.jsonPrimitive?.intOrNull ?: continue
            val impactMs = (row["impactMs"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.intOrNull }.orEmpty()
            out[id] = SeqTiming(id, attack, cycles(lengthMs), impactMs.map { cycles(it) }.toIntArray())
        }
        return out
    }

    /** Milliseconds to client cycles, rounded to the nearest cycle. */
    private fun cycles(ms: Int): Int = (ms + CYCLE_MS / 2) / CYCLE_MS
}
