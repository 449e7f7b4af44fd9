package com.obnoria.security

import com.allabex.game.runetek5.client.input.keyboard.KeyRecord
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.tools.Language
import com.allabex.game.runetek5.tools.LocalizedText

/**
 * Helpers for waiting on a protected interface open request.
 */
object ProtectedInterfaceWait {
    /** Cancels a wait once it has timed out or a key with code 13 was recorded. */
    fun shouldCancel(
        waiting: Boolean,
        timedOut: Boolean,
        keys: Array<KeyRecord?>,
        count: Int,
    ): Boolean {
        if (!waiting) return false
        if (timedOut) return true
        // count is clamped to the array bounds, so a stale or negative count cannot index outside
        // keys; null slots are skipped.
        return (0 until count.coerceIn(0, keys.size)).any { keys[it]?.getCode() == 13 }
    }

    fun keepAlive(context: BufferedConnectionContext) {
        // Counts calls since this wait began; beyond 50 a PING is queued on every call, not just
        // once.
        context.lastFlush++
        if (context.lastFlush > 50) {
            context.queuePacket(PacketEncoder.createPacket(ClientProt.PING, context.isaac))
        }
        // Flushes every call, so queued packets go out even when no ping was added.
        context.flush()
    }

    /** Loading text, or retry text after a failure, followed by the Esc cancel hint. */
    fun message(failed: Boolean, language: Language): String =
        "${(if (failed) retrying else LocalizedText.LOADING_PLEASE_WAIT).translate(language)}<br>Esc: ${LocalizedText.CANCEL.translate(language)}"

    private val retrying =
        LocalizedText(
            "Unable to load game content. Retrying...",
            "Spielinhalte konnten nicht geladen werden. Neuer Versuch...",
            "Impossible de charger le contenu du jeu. Nouvelle tentative...",
            "Não foi possível carregar o conteúdo do jogo. Tentando novamente...",
        )
}
