package com.allabex.game.runetek5.client.menu

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.npc.NPCType
import com.allabex.game.runetek5.config.param.ParamType
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.entity.NPCEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.vardomain.PlayerVarDomain
import com.allabex.game.runetek5.vardomain.VarDomain

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Turns hovered components and NPCs into mini-menu entries through MiniMenu.addEntry.
 */
object MiniMenuBuilder {
    @OriginalMember(owner = "client!cu", name = "x", descriptor = "Z")
    const val PREFIX_MINIMENU_OPS: Boolean = false

    @OriginalMember(owner = "client!oh", name = "c", descriptor = "I")
    @JvmField
    var USE_OPTIONS_FLAGS: Int = 0

    /**
     * Adds the use-on target, ops 10 to 6, the use option, ops 5 to 1, then the continue option.
     * The order of the calls matters when entries share a priority.
     */
    @OriginalMember(owner = "client!ti", name = "a", descriptor = "(IILclient!at;B)V")
    @JvmStatic
    fun interfaceComponentHovered(
        @OriginalArg(0) relativeY: Int,
        @OriginalArg(1) relativeX: Int,
        @OriginalArg(2) component: Component?
    ) {
        PluginRuntime.menuTargetWidget(component)

        if (MiniMenu.interfaceSelectionActive) {
            // A targetParamId of -1 means no param filter applies.
            val paramType = if (MiniMenu.targetParamId != -1) TypeLists.PARAMS!!.list(MiniMenu.targetParamId) else null
            val componentSettings = InterfaceManager.getComponentSettings(component)!!
            if (componentSettings.isTargetableByUse()) {
                // Bit 32 of useTargetMask allows components as use targets. NPCs check bit 2
                // instead.
                if (0 != (MiniMenu.useTargetMask and 32)) {
                    // With a filter, the component qualifies only when its param value differs
                    // from the param's default.
                    val shouldAdd = if (paramType != null) {
                        val componentParam = component!!.getIntParam(paramType.defaultInt, MiniMenu.targetParamId)
                        componentParam != paramType.defaultInt
                    } else {
                        true
                    }

                    if (shouldAdd) {
                        MiniMenu.addEntry(
                            false,
                            MiniMenu.useOnTarget + " -> " + component!!.opBase + ClientFeatures.debugSuffix(component.idHash shr 16, component.idHash and 0xffff),
                            component.idHash,
                            false,
                            component.slotId,
                            component.containerItemId,
                            true,
                            6,
                            (0 or (component.slotId shl 0) or component.idHash).toLong(),
                            MiniMenu.useOnType,
                            0L,
                            MiniMenu.useOnCursor
                        )
                    }
                }
            }
        }

        // Indices 9 down to 5 become 1-based op numbers 10 to 6. For example, opIndex 9 is passed
        // as 10L.
        for (opIndex in 9 downTo 5) {
            val opText = Component.getOpName(opIndex, component)
            if (opText != null) {
                MiniMenu.addEntry(
                    false,
                    component!!.opBase + ClientFeatures.debugSuffix(component.idHash shr 16, component.idHash and 0xffff),
                    component.idHash,
                    false,
                    component.slotId,
                    component.containerItemId,
                    true,
                    1011,
                    (0 or (component.slotId shl 0) or component.idHash).toLong(),
                    opText,
                    opIndex + 1.toLong(),
                    Component.getOpCursor(opIndex, component)
                )
            }
        }

        val useOptionString = Component.getUseOptionString(component)
        if (useOptionString != null) {
            MiniMenu.addEntry(
                false,
                component!!.opBase + ClientFeatures.debugSuffix(component.idHash shr 16, component.idHash and 0xffff),
                component.idHash,
                false,
                component.slotId,
                component.containerItemId,
                true,
                13,
                (0 or (component.slotId shl 0) or component.idHash).toLong(),
                useOptionString,
                0L,
                component.targetOpCursor
            )
        }

        // Low ops use clickType 18 and omit the debug suffix.
        for (opIndex in 4 downTo 0) {
            val opText = Component.getOpName(opIndex, component)
            if (opText != null) {
                MiniMenu.addEntry(
                    false,
                    component!!.opBase,
                    component.idHash,
                    false,
                    component.slotId,
                    component.containerItemId,
                    true,
                    18,
                    (0 or (component.slotId shl 0) or component.idHash).toLong(),
                    opText,
                    opIndex + 1.toLong(),
                    Component.getOpCursor(opIndex, component)
                )
            }
        }

        val componentSettings = InterfaceManager.getComponentSettings(component)!!
        if (componentSettings.continueOptionEnabled()) {
            // A null resumeText falls back to the localized default label.
            if (component!!.resumeText == null) {
                MiniMenu.addEntry(
                    false,
                    "",
                    component.idHash,
                    false,
                    component.slotId,
                    component.containerItemId,
                    true,
                    16,
                    (0 or (component.slotId shl 0) or component.idHash).toLong(),
                    LocalizedText.aClass351_11.get(ClientState.language),
                    0L,
                    -1
                )
            } else {
                MiniMenu.addEntry(
                    false,
                    "",
                    component.idHash,
                    false,
                    component.slotId,
                    component.containerItemId,
                    true,
                    16,
                    (0 or (component.slotId shl 0) or component.idHash).toLong(),
                    component.resumeText,
                    0L,
                    -1
                )
            }
        }
    }

    @OriginalMember(owner = "client!fs", name = "a", descriptor = "([Ljava/lang/String;I)[Ljava/lang/String;")
    @JvmStatic
    fun prefixOpIndices(@OriginalArg(0) strings: Array<String?>?): Array<String> {
        // Always returns exactly five strings and reads strings[0] to [4]. A non-null input
        // shorter than five throws, and extra elements are ignored. For example, ["Take", null,
        // "Drop", null, null] gives ["0: Take", "1: ", "2: Drop", "3: ", "4: "].
        val extendedOps = Array(5) { _ -> "" }
        for (i in extendedOps.indices) {
            extendedOps[i] = i.toString() + ": "

            if (strings != null && strings[i] != null) {
                extendedOps[i] += strings[i]
            }
        }

        return extendedOps
    }

    @OriginalMember(owner = "client!em", name = "a", descriptor = "(ZZLclient!ff;)V")
    @JvmStatic
    fun npcHovered(
        @OriginalArg(0) differentLevel: Boolean,
        @OriginalArg(2) npcEntity: NPCEntity?
    ) {
        var paramType: ParamType?
        var paramType2: ParamType?
        if (MiniMenu.entryCount >= 400) {
            return
        }

        var npcType: NPCType? = npcEntity!!.npcType!!
        // Multi-NPCs resolve through player vars. A null result means nothing is added.
        if (npcType.alternativeIds != null) {
            npcType = npcType.getMultiNpc(PlayerVarDomain.playerVarProvider as VarDomain)
            if (npcType == null) {
                return
            }
        }

        if (!npcType.visible) {
            return
        }

        var name = npcType.name
        // The level text is coloured relative to the local player's combat level. The label text
        // differs for STELLAR_DAWN.
        if (npcType.combatLevel != 0) {
            val levelLabel = if (Game.STELLAR_DAWN == Game.CURRENT_GAME) {
                LocalizedText.aClass351_32.get(ClientState.language)
            } else {
                LocalizedText.aClass351_30.get(ClientState.language)
            }

            val localPlayer = PlayerUpdate.MY_PLAYER!!
            name = name + MiniMenu.getCombatLevelColour(localPlayer.combatLevel, npcType.combatLevel) + " (" + levelLabel + npcType.combatLevel + ")"
        }

        // Use-on-NPC needs bit 2 of the mask and the same level.
        if (MiniMenu.interfaceSelectionActive && !differentLevel) {
            if (MiniMenu.targetParamId == -1) {
                paramType2 = null
            } else {
                paramType2 = TypeLists.PARAMS!!.list(MiniMenu.targetParamId)
            }

            paramType = paramType2
            if ((MiniMenu.useTargetMask and 2) != 0) {
                if (paramType == null || npcType.getParam(paramType.defaultInt, MiniMenu.targetParamId) != paramType.defaultInt) {
                    MiniMenu.addEntry(
                        false,
                        MiniMenu.useOnTarget + " -> <col=ffff00>" + name,
                        0,
                        false,
                        0,
                        -1,
                        true,
                        30,
                        npcEntity.playerIndex.toLong(),
                        MiniMenu.useOnType,
                        npcEntity.playerIndex.toLong(),
                        MiniMenu.useOnCursor
                    )
                }
            }
        }

        if (!differentLevel) {
            val options = npcType.actions
            if (options != null) {
                // Option slots 0 to 4 map to click types 25, 20, 44, 46 and 60. Options matching
                // aClass351_25 are skipped here unless gameType is 0. With gameType 1, the second
                // loop adds them. With any other gameType, they are never added.
                for (i in 4 downTo 0) {
                    if (options[i] != null) {
                        if (npcType.gameType == 0 || !options[i]!!.equals(LocalizedText.aClass351_25.get(ClientState.language), ignoreCase = true)) {
                            var clickType = 0
                            if (i == 0) {
                                clickType = 25
                            }

                            var cursor = CursorManager.defaultAttackCursor
                            if (i == 1) {
                                clickType = 20
                            }

                            if (i == 2) {
                                clickType = 44
                            }

                            if (i == 3) {
                                clickType = 46
                            }

                            // If both cursor indices name the same slot, secondaryCursor wins
                            // because it is assigned later.
                            if (npcType.primaryCursorActionIndex == i) {
                                cursor = npcType.primaryCursor
                            }

                            if (i == 4) {
                                clickType = 60
                            }

                            if (i == npcType.secondaryCursorActionIndex) {
                                cursor = npcType.secondaryCursor
                            }

                            MiniMenu.addEntry(
                                false,
                                "<col=ffff00>$name",
                                0,
                                false,
                                0,
                                -1,
                                true,
                                clickType,
                                npcEntity.playerIndex.toLong(),
                                options[i],
                                npcEntity.playerIndex.toLong(),
                                if (options[i]!!.equals(LocalizedText.aClass351_25.get(ClientState.language), ignoreCase = true)) npcType.attackCursor else cursor
                            )
                        }
                    }
                }
            }

            if (npcType.gameType == 1 && options != null) {
                for (i in 4 downTo 0) {
                    if (options[i] != null && options[i]!!.equals(LocalizedText.aClass351_25.get(ClientState.language), ignoreCase = true)) {
                        var levelPenalty = 0
                        // Adding 2000 to the click type changes the entry's priority when the NPC
                        // outranks the local player. For example, slot 1 becomes 2020.
                        if (npcType.combatLevel > PlayerUpdate.MY_PLAYER!!.combatLevel) {
                            levelPenalty = 2000
                        }

                        var clickType = 0
                        if (i == 0) {
                            clickType = 25
                        }

                        if (i == 1) {
                            clickType = 20
                        }

                        if (i == 2) {
                            clickType = 44
                        }

                        if (i == 3) {
                            clickType = 46
                        }

                        if (i == 4) {
                            clickType = 60
                        }

                        if (clickType != 0) {
                            clickType += levelPenalty
                        }

                        MiniMenu.addEntry(
                            false,
                            "<col=ffff00>$name",
                            0,
                            false,
                            0,
                            -1,
                            true,
                            clickType,
                            npcEntity.playerIndex.toLong(),
                            options[i],
                            npcEntity.playerIndex.toLong(),
                            npcType.attackCursor
                        )
                    }
                }
            }
        }

        // Examine is added even on a different level, with differentLevel passed through to
        // addEntry.
        MiniMenu.addEntry(
            differentLevel,
            "<col=ffff00>" + name + ClientFeatures.debugSuffix(
                npcType.id,
                (npcEntity.x shr 9) + MapRegion.sceneBaseX - npcEntity.npcType!!.size + 1,
                (npcEntity.z shr 9) + MapRegion.sceneBaseY - npcEntity.npcType!!.size + 1,
                npcEntity.level
            ),
            0,
            false,
            0,
            -1,
            true,
            1008,
            npcEntity.playerIndex.toLong(),
            LocalizedText.aClass351_24.get(ClientState.language),
            npcEntity.playerIndex.toLong(),
            MiniMenu.examineCursor
        )

        // The subtraction binds before shr. For example, x = 2816 with size 2 gives (2816 - 256)
        // shr 9 = 5.
        val x32 = npcEntity.x - (npcEntity.getSize() - 1) * 256 shr 9
        val y32 = npcEntity.z - (npcEntity.getSize() - 1) * 256 shr 9
        PluginRuntime.menuTarget(
            MenuTarget.NPC,
            x32,
            y32,
            npcEntity.level,
            npcEntity.playerIndex,
            npcEntity.playerIndex
        )
    }
}
