/*
 * Reads the tips index from file 0 of group 0 and builds a table of tip stages. Each stage holds a
 * list of `GameTipUpdateDetails`. If the header is too old or doesn't match `TipRenderDetails`,
 * the table is empty and `tipsFileId` is -1. Otherwise every stage starts as a default stage, and
 * the stages listed in the file then replace their slots. `list` decodes a single tip layout.
 * `getUpdateDetails` returns a stage's entries, shuffled when the stage asks for it.
 */
package com.allabex.game.runetek5.config.gametip

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.staticmethods.StaticMethods
import java.util.Random
import kotlin.jvm.JvmField

public class GameTipTypeList(resourceProvider: Js5ResourceProvider) {
    @JvmField
    public val tipsResource: Js5ResourceProvider = resourceProvider

    @JvmField
    public val tipStages: Array<GameTipStage>

    @JvmField
    public val tipsFileId: Int

    init {
        // Group 0 file 0 must exist, or the constructor throws.
        val buffer = Packet(tipsResource.getFile(0, 0)!!)
        // An empty file gives a revision of -1, which takes the "no tips" path below.
        val revision = if (buffer.buffer.size >= 1) {
            buffer.readUByte()
        } else {
            -1
        }

        // With no stages and `tipsFileId` at -1, `hasTipsFile` is false and every
        // `getUpdateDetails` call falls through to the default stage.
        if (revision < 4) {
            tipStages = emptyArray()
            tipsFileId = -1
        } else {
            // The header must list every render type with its expected transform type
            var stageDecoded = true
            val arrayLength = buffer.readUByte()
            // The header length must equal the enum size (10), and each entry must match that enum
            // value's `transformType` in ordinal order.
            if (TipRenderDetails.values().size == arrayLength) {
                for (it in TipRenderDetails.values()) {
                    if (buffer.readUByte() != it.transformType) {
                        stageDecoded = false
                        break
                    }
                }
            } else {
                stageDecoded = false
            }
            if (stageDecoded) {
                val stageCount = buffer.readUByte()
                // The stored byte is one less than the table size; e.g. a byte of 3 gives stages 0
                // to 3.
                val extendedStageCount = buffer.readUByte() + 1
                // -1 here means there is no shared tips file; it is read before the stages are
                // filled because `decodeDefaultStage` depends on it.
                tipsFileId = buffer.readShort()
                val defaultDisplayTime = buffer.readUMedium()
                val defaultTimeBetweenTips = buffer.readUShort()
                // Filling every slot with a default first means a stage the file never mentions
                // still has a valid entry list.
                tipStages = Array(extendedStageCount) {
                    decodeDefaultStage(
                        defaultDisplayTime,
                        defaultTimeBetweenTips
                    )
                }
                for (i in 0 until stageCount) {
                    // The stage index must be below `extendedStageCount`, or the assignment
                    // throws.
                    val currentStageIndex = buffer.readUByte()
                    val hasUpdates = buffer.readUByte() == 1
                    val length = buffer.readUShort()
                    // With a shared tips file, slot 0 holds it with the default timings and the
                    // listed entries follow; e.g. a length of 2 gives an array of 3.
                    val updateDetails = if (tipsFileId != -1) {
                        Array(length + 1) {
                            GameTipUpdateDetails(0, 0, 0)
                        }.also { details ->
                            details[0] = GameTipUpdateDetails(tipsFileId, defaultDisplayTime, defaultTimeBetweenTips)
                            for (details_index in 0 until length) {
                                val fileId = buffer.readUShort()
                                val displayTime = buffer.readUMedium()
                                val timeBetweenTips = buffer.readUShort()
                                details[details_index + 1] = GameTipUpdateDetails(fileId, displayTime, timeBetweenTips)
                            }
                        }
                    } else {
                        Array(length) {
                            GameTipUpdateDetails(0, 0, 0)
                        }.also {
                            for (updateDetails_index in 0 until length) {
                                val fileId = buffer.readUShort()
                                val displayTime = buffer.readUMedium()
                                val timeBetweenTips = buffer.readUShort()
                                it[updateDetails_index] = GameTipUpdateDetails(fileId, displayTime, timeBetweenTips)
                            }
                            tipStages[currentStageIndex] = GameTipStage(hasUpdates, it)
                        }
                    }
                    tipStages[currentStageIndex] = GameTipStage(hasUpdates, updateDetails)
                }
                for (i in 0 until extendedStageCount) {
                    if (tipStages[i] == null) {
                        tipStages[i] = decodeDefaultStage(defaultDisplayTime, defaultTimeBetweenTips)
                    }
                }
            } else {
                tipStages = emptyArray()
                tipsFileId = -1
            }
        }
    }

    /**
     * Builds a stage with no shuffling and one entry for the shared tips file, or no entries when
     * there is none.
     */
    public fun decodeDefaultStage(displayDurationMs: Int, timeBetweenUpdatesMs: Int): GameTipStage {
        return if (tipsFileId == -1) {
            GameTipStage(false, emptyArray())
        } else {
            GameTipStage(
                false, arrayOf(
                    GameTipUpdateDetails(
                        tipsFileId, displayDurationMs, timeBetweenUpdatesMs
                    )
                )
            )
        }
    }

    /**
     * `fileId` selects the group and the layout is file 0 in it; a missing file throws.
     */
    public fun list(fileId: Int): GameTipType {
        val data = tipsResource.getFile(fileId, 0)!!
        return GameTipType().also { it.decode(Packet(data)) }
    }

    public fun getUpdateDetails(startStagePreference: Int): Array<GameTipUpdateDetails> {
        // An out-of-range stage gets the default entry with zero display time and zero gap.
        if (startStagePreference in tipStages.indices) {
            val gameTipStage = tipStages[startStagePreference]
            // A single entry has nothing to shuffle, so it is returned as stored.
            if (gameTipStage.hasUpdates && gameTipStage.gameTipUpdateDetails.size > 1) {
                // Slot 0 stays fixed when it holds the shared tips file, so that entry always
                // comes first.
                val first = if (tipsFileId == -1) 0 else 1
                val rng = Random()
                val updateDetailsCache = Array(gameTipStage.gameTipUpdateDetails.size) {
                    GameTipUpdateDetails(0, 0, 0)
                }
                // The shuffle works on a copy, so the stored stage keeps its order for later
                // calls.
                System.arraycopy(gameTipStage.gameTipUpdateDetails, 0, updateDetailsCache, 0, updateDetailsCache.size)
                for (iterationCount in first until updateDetailsCache.size) {
                    // Each position from `first` onward is swapped with a position picked by
                    // `boundedRandom`, shifted by `first`, so slots before `first` are never
                    // moved.
                    val index = first + StaticMethods.boundedRandom(rng, updateDetailsCache.size - first)
                    val details = updateDetailsCache[iterationCount]
                    updateDetailsCache[iterationCount] = updateDetailsCache[index]
                    updateDetailsCache[index] = details
                }
                return updateDetailsCache
            } else {
                return gameTipStage.gameTipUpdateDetails
            }
        } else {
            return decodeDefaultStage(0, 0).gameTipUpdateDetails
        }
    }

    public fun hasTipsFile(): Boolean {
        return tipsFileId != -1
    }
}
