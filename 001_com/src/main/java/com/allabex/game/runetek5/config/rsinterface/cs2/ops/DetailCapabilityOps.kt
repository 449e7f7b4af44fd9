/*
 * Implements client-script opcodes that read or act on the script's current entity, location or
 * ground item, sort global script arrays, send bug reports, and ask graphics preferences whether a
 * detail setting can be changed. dispatch routes each opcode to one handler. Each handler takes
 * its arguments off the executor's int or string stack and writes results back to the same stacks,
 * so the number of pops and pushes per handler is what calling scripts depend on. Entity handlers
 * read currentEntity, currentLocation or currentGroundItem, which must be set before the opcode
 * runs. The screen-position handlers use Client.HINT_POSITION as shared scratch output between the
 * projection call and the pushes.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.npc.NPCType
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.graphics.hint.HintRenderer
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.preference.impl.WaterPreference
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.utils.ArrayUtils
import com.allabex.game.runetek5.vardomain.VarDomain
import com.allabex.game.runetek5.vardomain.VarProviders

import kotlin.jvm.JvmStatic

object DetailCapabilityOps {
    /**
     * Only the opcodes listed here are accepted; any other raises IllegalStateException through
     * error(), so a new opcode needs both a branch here and a handler. Some opcodes map to
     * differently named handlers, e.g. DETAILCANMOD_BUILDAREA runs loadMemoryMode and
     * GET_ENTITY_SCREEN_POSITION runs pushEntityHintPosition.
     */
    @JvmStatic
    fun dispatch(operation: ClientScriptOpCode, exec: CS2Executor) {
        when (operation) {
            ClientScriptOpCode.GETENTITYOVERHEADIF -> getEntityOverHeadIf(exec)
            ClientScriptOpCode.GET_ENTITY_BOUNDING_BOX -> getEntityBoundingBox(exec)
            ClientScriptOpCode.GET_ENTITY_OVERLAY_HEIGHT -> getEntityOverlayHeight(exec)
            ClientScriptOpCode.GET_ENTITY_SAY -> getEntitySay(exec)
            ClientScriptOpCode.GET_ENTITY_SCREEN_POSITION -> pushEntityHintPosition(exec)
            ClientScriptOpCode.GET_DISPLAYNAME_WITHEXTRAS -> getDisplayNameWithExtras(exec)
            ClientScriptOpCode.GET_NPC_NAME -> getNpcName(exec)
            ClientScriptOpCode.IF_CREATE -> ifCreate(exec)
            ClientScriptOpCode.IF_DELETEALL -> ifDeleteAll(exec)
            ClientScriptOpCode.IF_GET_GAMESCREEN -> ifGetGameScreen(exec)
            ClientScriptOpCode.GET_LOC_OVERLAY_HEIGHT -> getLocOverlayHeight(exec)
            ClientScriptOpCode.GET_NPC_VISLEVEL -> getNpcVIsLevel(exec)
            ClientScriptOpCode.NPC_TYPE -> npcType(exec)
            ClientScriptOpCode.GET_LOC_BOUNDING_BOX -> getLocBoundingBox(exec)
            ClientScriptOpCode.GET_LOC_SCREEN_POSITION -> pushGameobjectHintLocation(exec)
            ClientScriptOpCode.GET_OBJ_OVERLAY_HEIGHT -> getObjOverlayHeight(exec)
            ClientScriptOpCode.GET_OBJ_BOUNDING_BOX -> getObjBoundingBox(exec)
            ClientScriptOpCode.GET_OBJ_SCREEN_POSITION -> pushGroundItemHintPosition(exec)
            ClientScriptOpCode.CC_LOADENTITYMODEL -> ccLoadEntityModel(exec)
            ClientScriptOpCode.IS_NPC_ACTIVE -> isNpcActive(exec)
            ClientScriptOpCode.IS_NPC_VISIBLE -> isNpcVisible(exec)
            ClientScriptOpCode.IS_TARGETED_ENTITY -> isTargetedEntity(exec)
            ClientScriptOpCode.GET_NPC_STAT -> getNpcStat(exec)
            ClientScriptOpCode.ARRAY_SORT -> arraySort(exec)
            ClientScriptOpCode.BUG_REPORT -> bugReport(exec)
            ClientScriptOpCode.SETENTITYOVERHEADIF -> setEntityOverHeadIf(exec)
            ClientScriptOpCode.DETAILCANMOD_GROUNDDECOR -> detailCanModGroundDecor(exec)
            ClientScriptOpCode.DETAILCANMOD_GROUNDBLENDING -> detailCanModGroundBlending(exec)
            ClientScriptOpCode.DETAILCANMOD_CHARSHADOWS -> detailCanModCharShadows(exec)
            ClientScriptOpCode.DETAILCANMOD_TEXTURING -> detailCanModTexturing(exec)
            ClientScriptOpCode.DETAILCANMOD_SPOTSHADOWS -> detailCanModSpotShadows(exec)
            ClientScriptOpCode.DETAILCANMOD_WATERDETAIL -> detailCanModWaterDetail(exec)
            ClientScriptOpCode.DETAILCANMOD_ANTIALIASING -> detailCanModAntialiasing(exec)
            ClientScriptOpCode.DETAILCANMOD_PARTICLES -> detailCanModParticles(exec)
            ClientScriptOpCode.DETAILCANMOD_BUILDAREA -> loadMemoryMode(exec)
            ClientScriptOpCode.DETAILCANMOD_MAXSCREENSIZE -> detailCanModMaxScreenSize(exec)
            ClientScriptOpCode.DETAILCANMOD_FOG -> detailCanModFog(exec)
            ClientScriptOpCode.DETAILCANMOD_SKYDETAIL -> detailCanModSkyDetail(exec)
            ClientScriptOpCode.DETAILCANMOD_BLOOM -> detailCanModBloom(exec)
            ClientScriptOpCode.DETAILCANMOD_DEFAULTTOOLKIT -> detailCanModDefaultToolkit(exec)
            ClientScriptOpCode.DETAILCANMOD_TOOLKIT_DEFAULT -> detailCanModToolkitDefault(exec)
            ClientScriptOpCode.DETAILCANSET_GROUNDDECOR -> detailCanSetGroundDecor(exec)
            ClientScriptOpCode.DETAILCANSET_GROUNDBLENDING -> detailCanSetGroundBlending(exec)
            ClientScriptOpCode.DETAILCANSET_CHARSHADOWS -> detailCanSetCharShadows(exec)
            ClientScriptOpCode.DETAILCANSET_TEXTURING -> detailCanSetTexturing(exec)
            ClientScriptOpCode.DETAILCANSET_SPOTSHADOWS -> detailCanSetSpotShadows(exec)
            ClientScriptOpCode.DETAILCANSET_WATERDETAIL -> detailCanSetWaterDetail(exec)
            ClientScriptOpCode.DETAILCANSET_ANTIALIASING -> detailCanSetAntialiasing(exec)
            ClientScriptOpCode.DETAILCANSET_PARTICLES -> detailCanSetParticles(exec)
            ClientScriptOpCode.DETAILCANSET_BUILDAREA -> detailCanSetBuildArea(exec)
            ClientScriptOpCode.DETAILCANSET_MAXSCREENSIZE -> detailCanSetMaxScreenSize(exec)
            ClientScriptOpCode.DETAILCANSET_FOG -> detailCanSetFog(exec)
            ClientScriptOpCode.DETAILCANSET_SKYDETAIL -> detailCanSetSkyDetail(exec)
            ClientScriptOpCode.DETAILCANSET_BLOOM -> detailCanSetBloom(exec)
            ClientScriptOpCode.DETAILCANSET_DEFAULTTOOLKIT -> detailCanSetDefaultToolkit(exec)
            ClientScriptOpCode.DETAILCANSET_TOOLKIT_DEFAULT -> detailCanSetToolkitDefault(exec)
            else -> error("opcode $operation is not handled by DetailCapabilityOps")
        }
    }

    /**
     * Pops nothing and pushes 1 when the scenery-shadow preference reports enabled, otherwise 0.
     * As in every preference handler here, the !! calls throw if preferences or this preference
     * are not loaded yet.
     */
    @JvmStatic
    fun detailCanModSpotShadows(executor: CS2Executor) {
        val preference = PreferenceManager.preferences!!.sceneryShadows!!
        executor.intStack[executor.intStackPtr++] = if (preference.enabled()) 1 else 0
    }

    /**
     * Pops the requested value and pushes canModify's int result unchanged, so the script receives
     * whatever code canModify returns rather than a 0/1 flag. All detailCanSet handlers share this
     * one-in, one-out shape.
     */
    @JvmStatic
    fun detailCanSetSpotShadows(executor: CS2Executor) {
        val value = executor.intStack[--executor.intStackPtr]
        val preference = PreferenceManager.preferences!!.sceneryShadows!!
        executor.intStack[executor.intStackPtr++] = preference.canModify(value)
    }

    /**
     * Ground decoration uses playingRunescape() as its test rather than canMod(), so its result
     * follows that check.
     */
    @JvmStatic
    fun detailCanModGroundDecor(executor: CS2Executor) {
        val preference = PreferenceManager.preferences!!.groundDecoration!!
        executor.intStack[executor.intStackPtr++] = if (preference.playingRunescape()) 1 else 0
    }

    /**
     * Pushes 1 or 0 from the ground-blending preference's canMod check, reached through the field
     * named goundBlending.
     */
    @JvmStatic
    fun detailCanModGroundBlending(executor: CS2Executor) {
        val preference = PreferenceManager.preferences!!.goundBlending!!
        executor.intStack[executor.intStackPtr++] = if (preference.canMod()) 1 else 0
    }

    @JvmStatic
    fun detailCanModCharShadows(executor: CS2Executor) {
        val preference = PreferenceManager.preferences!!.characterShadows!!
        executor.intStack[executor.intStackPtr++] = if (preference.canMod()) 1 else 0
    }

    /**
     * Like ground decoration, texturing is gated on playingRunescape() rather than canMod().
     */
    @JvmStatic
    fun detailCanModTexturing(executor: CS2Executor) {
        val preference = PreferenceManager.preferences!!.textures!!
        executor.intStack[executor.intStackPtr++] = if (preference.playingRunescape()) 1 else 0
    }

    /**
     * Both conditions must hold. Because && short-circuits, Renderers.activeToolkit is only
     * dereferenced when the preference allows modification, and in that case a null toolkit makes
     * !! throw.
     */
    @JvmStatic
    fun detailCanModAntialiasing(executor: CS2Executor) {
        val preference = PreferenceManager.preferences!!.antiAliasing!!
        executor.intStack[executor.intStackPtr++] = if (preference.canMod() &&
            Renderers.activeToolkit!!.hasAntiAliasing()
        ) 1 else 0
    }

    /**
     * Water uses display() as its test, so the answer depends on that check rather than on canMod.
     */
    @JvmStatic
    fun detailCanModWaterDetail(executor: CS2Executor) {
        val preference = PreferenceManager.preferences!!.water!!
        executor.intStack[executor.intStackPtr++] = if (preference.display()) 1 else 0
    }

    /**
     * Particles use supported() as the test for whether the option can be changed.
     */
    @JvmStatic
    fun detailCanModParticles(executor: CS2Executor) {
        val preference = PreferenceManager.preferences!!.particles!!
        executor.intStack[executor.intStackPtr++] = if (preference.supported()) 1 else 0
    }

    @JvmStatic
    fun detailCanModFog(executor: CS2Executor) {
        val preference = PreferenceManager.preferences!!.fog!!
        executor.intStack[executor.intStackPtr++] = if (preference.canMod()) 1 else 0
    }

    /**
     * Sky detail reads the skyboxes preference and uses display() as its test.
     */
    @JvmStatic
    fun detailCanModSkyDetail(executor: CS2Executor) {
        val preference = PreferenceManager.preferences!!.skyboxes!!
        executor.intStack[executor.intStackPtr++] = if (preference.display()) 1 else 0
    }

    /**
     * Same pattern as anti-aliasing. The preference must allow changes and the active toolkit must
     * report bloom support, checked in that order.
     */
    @JvmStatic
    fun detailCanModBloom(executor: CS2Executor) {
        val preference = PreferenceManager.preferences!!.bloom!!
        executor.intStack[executor.intStackPtr++] = if (preference.canMod() &&
            Renderers.activeToolkit!!.hasBloomSupport()
        ) 1 else 0
    }

    /**
     * Pushes 1 when the default-toolkit preference is visible, else 0.
     */
    @JvmStatic
    fun detailCanModDefaultToolkit(executor: CS2Executor) {
        val preference = PreferenceManager.preferences!!.defaultToolkit!!
        executor.intStack[executor.intStackPtr++] = if (preference.visible()) 1 else 0
    }

    /**
     * Reads the separate toolkit preference, not defaultToolkit, though the test is the same
     * visible() check.
     */
    @JvmStatic
    fun detailCanModToolkitDefault(executor: CS2Executor) {
        val preference = PreferenceManager.preferences!!.toolkit!!
        executor.intStack[executor.intStackPtr++] = if (preference.visible()) 1 else 0
    }

    @JvmStatic
    fun detailCanSetGroundDecor(executor: CS2Executor) {
        val value = executor.intStack[--executor.intStackPtr]
        val preference = PreferenceManager.preferences!!.groundDecoration!!
        executor.intStack[executor.intStackPtr++] = preference.canModify(value)
    }

    @JvmStatic
    fun detailCanSetGroundBlending(executor: CS2Executor) {
        val value = executor.intStack[--executor.intStackPtr]
        val preference = PreferenceManager.preferences!!.goundBlending!!
        executor.intStack[executor.intStackPtr++] = preference.canModify(value)
    }

    @JvmStatic
    fun detailCanSetCharShadows(executor: CS2Executor) {
        val value = executor.intStack[--executor.intStackPtr]
        val preference = PreferenceManager.preferences!!.characterShadows!!
        executor.intStack[executor.intStackPtr++] = preference.canModify(value)
    }

    @JvmStatic
    fun detailCanSetTexturing(executor: CS2Executor) {
        val value = executor.intStack[--executor.intStackPtr]
        val preference = PreferenceManager.preferences!!.textures!!
        executor.intStack[executor.intStackPtr++] = preference.canModify(value)
    }

    /**
     * Unlike the other setters, the raw script value is first mapped through
     * WaterPreference.fromMenuLevel, and canModify receives the converted value.
     */
    @JvmStatic
    fun detailCanSetWaterDetail(executor: CS2Executor) {
        val value = executor.intStack[--executor.intStackPtr]
        val preference = PreferenceManager.preferences!!.water!!
        executor.intStack[executor.intStackPtr++] = preference.canModify(WaterPreference.fromMenuLevel(value))
    }

    /**
     * The value is popped before the branch, so both paths consume one int and push one. When the
     * active toolkit lacks anti-aliasing, the constant 3 is pushed without consulting the
     * preference; otherwise canModify decides.
     */
    @JvmStatic
    fun detailCanSetAntialiasing(executor: CS2Executor) {
        val value = executor.intStack[--executor.intStackPtr]
        val activeToolkit = Renderers.activeToolkit!!
        if (activeToolkit.hasAntiAliasing() == false) {
            executor.intStack[executor.intStackPtr++] = 3
        } else {
            val preference = PreferenceManager.preferences!!.antiAliasing!!
            executor.intStack[executor.intStackPtr++] = preference.canModify(value)
        }
    }

    @JvmStatic
    fun detailCanSetParticles(executor: CS2Executor) {
        val value = executor.intStack[--executor.intStackPtr]
        val preference = PreferenceManager.preferences!!.particles!!
        executor.intStack[executor.intStackPtr++] = preference.canModify(value)
    }

    /**
     * Uses the mapSize preference, the same one loadMemoryMode queries for DETAILCANMOD_BUILDAREA.
     */
    @JvmStatic
    fun detailCanSetBuildArea(executor: CS2Executor) {
        val value = executor.intStack[--executor.intStackPtr]
        val preference = PreferenceManager.preferences!!.mapSize!!
        executor.intStack[executor.intStackPtr++] = preference.canModify(value)
    }

    /**
     * Pushes 1 when the max-screen-size preference is visible, else 0.
     */
    @JvmStatic
    fun detailCanModMaxScreenSize(executor: CS2Executor) {
        val preference = PreferenceManager.preferences!!.maxScreenSize!!
        executor.intStack[executor.intStackPtr++] = if (preference.visible()) 1 else 0
    }

    @JvmStatic
    fun detailCanSetMaxScreenSize(executor: CS2Executor) {
        val value = executor.intStack[--executor.intStackPtr]
        val preference = PreferenceManager.preferences!!.maxScreenSize!!
        executor.intStack[executor.intStackPtr++] = preference.canModify(value)
    }

    @JvmStatic
    fun detailCanSetFog(executor: CS2Executor) {
        val value = executor.intStack[--executor.intStackPtr]
        val preference = PreferenceManager.preferences!!.fog!!
        executor.intStack[executor.intStackPtr++] = preference.canModify(value)
    }

    @JvmStatic
    fun detailCanSetSkyDetail(executor: CS2Executor) {
        val value = executor.intStack[--executor.intStackPtr]
        val preference = PreferenceManager.preferences!!.skyboxes!!
        executor.intStack[executor.intStackPtr++] = preference.canModify(value)
    }

    /**
     * Mirrors detailCanSetAntialiasing. One int is popped in both branches, and 3 is pushed when
     * the toolkit lacks bloom support; otherwise the bloom preference's canModify result is
     * pushed.
     */
    @JvmStatic
    fun detailCanSetBloom(executor: CS2Executor) {
        val value = executor.intStack[--executor.intStackPtr]
        val activeToolkit = Renderers.activeToolkit!!
        if (activeToolkit.hasBloomSupport() == false) {
            executor.intStack[executor.intStackPtr++] = 3
        } else {
            val preference = PreferenceManager.preferences!!.bloom!!
            executor.intStack[executor.intStackPtr++] = preference.canModify(value)
        }
    }

    @JvmStatic
    fun detailCanSetDefaultToolkit(executor: CS2Executor) {
        val value = executor.intStack[--executor.intStackPtr]
        val preference = PreferenceManager.preferences!!.defaultToolkit!!
        executor.intStack[executor.intStackPtr++] = preference.canModify(value)
    }

    /**
     * Checks the toolkit preference, the counterpart of detailCanModToolkitDefault.
     */
    @JvmStatic
    fun detailCanSetToolkitDefault(executor: CS2Executor) {
        val value = executor.intStack[--executor.intStackPtr]
        val preference = PreferenceManager.preferences!!.toolkit!!
        executor.intStack[executor.intStackPtr++] = preference.canModify(value)
    }

    /**
     * Reached through DETAILCANMOD_BUILDAREA. Pushes 1 or 0 from the mapSize preference's
     * allowSelection check, the same preference that detailCanSetBuildArea validates against.
     */
    @JvmStatic
    fun loadMemoryMode(executor: CS2Executor) {
        val preference = PreferenceManager.preferences!!.mapSize!!
        executor.intStack[executor.intStackPtr++] = if (preference.allowSelection()) 1 else 0
    }

    /**
     * Pops one int and hands it to the current entity's setOverheadInterfaceId; nothing is pushed.
     * It throws if no current entity is set.
     */
    @JvmStatic
    fun setEntityOverHeadIf(executor: CS2Executor) {
        executor.currentEntity!!.setOverheadInterfaceId(executor.intStack[--executor.intStackPtr])
    }

    /**
     * Pushes the current entity's loadedInterfaceId and pops nothing.
     */
    @JvmStatic
    fun getEntityOverHeadIf(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = executor.currentEntity!!.loadedInterfaceId
    }

    /**
     * The as-cast throws if currentEntity is null or is not a SceneGraphEntity. getBoundingBox
     * then pushes five ints.
     */
    @JvmStatic
    fun getEntityBoundingBox(executor: CS2Executor) {
        getBoundingBox(executor.currentEntity as SceneGraphEntity, executor)
    }

    /**
     * Pushes the entity's icon height as reported by getIconHeight.
     */
    @JvmStatic
    fun getEntityOverlayHeight(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = executor.currentEntity!!.getIconHeight()
    }

    /**
     * Pushes the entity's hint text, or an empty string when there are no hint details or no text,
     * so the string stack always grows by one.
     */
    @JvmStatic
    fun getEntitySay(executor: CS2Executor) {
        executor.stringStack[executor.stringStackPtr++] = executor.currentEntity!!.getHintDetails()?.text ?: ""
    }

    /**
     * Pops a flag, then runs the projection, which must happen before the reads because the
     * results come back through Client.HINT_POSITION. Three ints are pushed from its first three
     * entries, so this is one in and three out. If those entries are floating-point, toInt drops
     * the fraction toward zero, e.g. -3.9 becomes -3.
     */
    @JvmStatic
    fun pushEntityHintPosition(executor: CS2Executor) {
        val entity = executor.currentEntity!!
        val flag = executor.intStack[--executor.intStackPtr]
        HintRenderer.calculateSceneobjectHintProjection(entity, flag)
        executor.intStack[executor.intStackPtr++] = Client.HINT_POSITION[0].toInt()
        executor.intStack[executor.intStackPtr++] = Client.HINT_POSITION[1].toInt()
        executor.intStack[executor.intStackPtr++] = Client.HINT_POSITION[2].toInt()
    }

    /**
     * Throws on the cast unless the current entity is a PlayerEntity. Pushes usernameWithTitle
     * onto the string stack.
     */
    @JvmStatic
    fun getDisplayNameWithExtras(executor: CS2Executor) {
        executor.stringStack[executor.stringStackPtr++] =
            (executor.currentEntity as PlayerEntity).usernameWithTitle
    }

    /**
     * Starts from modifiedName. When the definition has alternativeIds, that name is discarded and
     * the variant chosen by getMultiNpc against the player var domain supplies the name instead,
     * or "" if no variant resolves. For example, an NPC with modifiedName "X" and alternativeIds
     * set pushes the variant's name, not "X". A null name always becomes "".
     */
    @JvmStatic
    fun getNpcName(executor: CS2Executor) {
        val npc = executor.currentEntity as NpcEntity
        var name: String? = npc.modifiedName
        var def: NPCType? = npc.definitions
        if (def!!.alternativeIds != null) {
            def = def.getMultiNpc(VarProviders.PLAYER_VAR_PROVIDER as VarDomain)
            name = def?.name ?: ""
        }
        executor.stringStack[executor.stringStackPtr++] = name ?: ""
    }

    /**
     * Pops three ints, read in push order: id hash, component type and slot. Only the low 16 bits
     * of the id hash are kept, e.g. 0x00120034 and 65535 gives 0x34, which is 52. The new
     * component is created on the current entity's interface, and hasIntOperand is forwarded to
     * createComponent.
     */
    @JvmStatic
    fun ifCreate(executor: CS2Executor) {
        executor.intStackPtr -= 3
        val idHash = executor.intStack[executor.intStackPtr]
        val componentTypeId = executor.intStack[executor.intStackPtr + 1]
        val slotId = executor.intStack[executor.intStackPtr + 2]
        CS2SharedOps.createComponent(
            executor.currentEntity!!.inter!!,
            idHash and 65535,
            componentTypeId,
            slotId,
            executor.hasIntOperand,
            executor,
        )
    }

    /**
     * Pops a component id and looks it up on the current entity's interface; !! throws if the
     * interface or the component is missing. Both child collections are cleared before
     * redrawComponent, so the redraw sees the emptied component.
     */
    @JvmStatic
    fun ifDeleteAll(executor: CS2Executor) {
        val component = executor.currentEntity!!.inter!!
            .getComponent(executor.intStack[--executor.intStackPtr])!!
        component.slotChildren = null
        component.itemSlots = null
        Component.redrawComponent(component)
    }

    /**
     * Pushes the game-screen interface's idHash, or -1 when none is set.
     */
    @JvmStatic
    fun ifGetGameScreen(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] =
            if (Client.GAME_SCREEN_INTERFACE == null) -1 else Client.GAME_SCREEN_INTERFACE!!.idHash
    }

    /**
     * Pops one component id. hasIntOperand selects hookedInterface2 over hookedInterface1, and 1
     * or 0 is pushed from its load call on the current entity's interface. The body matches
     * ccLoadEntityModel except that one int is consumed instead of two.
     */
    @JvmStatic
    fun getNpcVIsLevel(executor: CS2Executor) {
        val componentId = executor.intStack[--executor.intStackPtr]
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        executor.intStack[executor.intStackPtr++] =
            if (target!!.load(executor.currentEntity!!.inter, componentId)) 1 else 0
    }

    /**
     * Pops a stat index and pushes two ints, getStat first and then getCurrentStat, so the current
     * value ends up on top.
     */
    @JvmStatic
    fun getNpcStat(executor: CS2Executor) {
        val statIndex = executor.intStack[--executor.intStackPtr]
        val entity = executor.currentEntity as NpcEntity
        executor.intStack[executor.intStackPtr++] = entity.getStat(statIndex)
        executor.intStack[executor.intStackPtr++] = entity.getCurrentStat(statIndex)
    }

    /**
     * Throws unless the current entity is an NpcEntity with definitions. Pushes the definition's
     * type field.
     */
    @JvmStatic
    fun npcType(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = (executor.currentEntity as NpcEntity).definitions!!.type
    }

    /**
     * Same as getEntityOverlayHeight, but reads currentLocation, which the cast requires to be a
     * non-null SceneGraphEntity.
     */
    @JvmStatic
    fun getLocOverlayHeight(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = (executor.currentLocation as SceneGraphEntity).getIconHeight()
    }

    /**
     * Pushes the five-int bounding-box result for the current location.
     */
    @JvmStatic
    fun getLocBoundingBox(executor: CS2Executor) {
        getBoundingBox(executor.currentLocation as SceneGraphEntity, executor)
    }

    /**
     * Same one-in, three-out sequence as pushEntityHintPosition, with the location as the
     * projected object.
     */
    @JvmStatic
    fun pushGameobjectHintLocation(executor: CS2Executor) {
        val entity = executor.currentLocation as SceneGraphEntity
        val flag = executor.intStack[--executor.intStackPtr]
        HintRenderer.calculateSceneobjectHintProjection(entity, flag)
        executor.intStack[executor.intStackPtr++] = Client.HINT_POSITION[0].toInt()
        executor.intStack[executor.intStackPtr++] = Client.HINT_POSITION[1].toInt()
        executor.intStack[executor.intStackPtr++] = Client.HINT_POSITION[2].toInt()
    }

    /**
     * Pushes the icon height of the current ground item; !! throws if none is set.
     */
    @JvmStatic
    fun getObjOverlayHeight(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = executor.currentGroundItem!!.getIconHeight()
    }

    /**
     * Pushes the five-int bounding-box result for the current ground item.
     */
    @JvmStatic
    fun getObjBoundingBox(executor: CS2Executor) {
        getBoundingBox(executor.currentGroundItem!!, executor)
    }

    /**
     * Same projection and pushes as the entity and location variants, applied to the current
     * ground item.
     */
    @JvmStatic
    fun pushGroundItemHintPosition(executor: CS2Executor) {
        val entity = executor.currentGroundItem!!
        val flag = executor.intStack[--executor.intStackPtr]
        HintRenderer.calculateSceneobjectHintProjection(entity, flag)
        executor.intStack[executor.intStackPtr++] = Client.HINT_POSITION[0].toInt()
        executor.intStack[executor.intStackPtr++] = Client.HINT_POSITION[1].toInt()
        executor.intStack[executor.intStackPtr++] = Client.HINT_POSITION[2].toInt()
    }

    /**
     * Lowers the pointer by two and reads the lower slot as the component id; the upper argument
     * is not read. The 1/0 result is written where the id was, so two ints go in and one comes
     * out. The interface is selected by hasIntOperand, as in getNpcVIsLevel.
     */
    @JvmStatic
    fun ccLoadEntityModel(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val componentId = executor.intStack[executor.intStackPtr]
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        executor.intStack[executor.intStackPtr++] =
            if (target!!.load(executor.currentEntity!!.inter, componentId)) 1 else 0
    }

    /**
     * Resolves the multi-NPC variant when alternativeIds exist. Pushes 1 only if the resulting
     * definition is non-null and its visible flag is true; a missing variant gives 0.
     */
    @JvmStatic
    fun isNpcActive(executor: CS2Executor) {
        val entity = executor.currentEntity as NpcEntity
        var def: NPCType? = entity.definitions
        if (def!!.alternativeIds != null) {
            def = def.getMultiNpc(VarProviders.PLAYER_VAR_PROVIDER as VarDomain)
        }
        executor.intStack[executor.intStackPtr++] = if (def?.visible ?: false) 1 else 0
    }

    /**
     * Uses the same variant resolution as isNpcActive but tests only whether a definition
     * resolved. An NPC without alternativeIds therefore always yields 1.
     */
    @JvmStatic
    fun isNpcVisible(executor: CS2Executor) {
        val entity = executor.currentEntity as NpcEntity
        var def: NPCType? = entity.definitions
        if (def!!.alternativeIds != null) {
            def = def.getMultiNpc(VarProviders.PLAYER_VAR_PROVIDER as VarDomain)
        }
        executor.intStack[executor.intStackPtr++] = if (def != null) 1 else 0
    }

    /**
     * Pushes 1 when Client.ENTITY_TARGET equals the current entity's getCS2Index value, else 0.
     */
    @JvmStatic
    fun isTargetedEntity(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] =
            if (Client.ENTITY_TARGET == executor.currentEntity!!.getCS2Index()) 1 else 0
    }

    /**
     * Reads three ints below the top of the stack as count, key-array index and value-array index.
     * For example, a stack ending in 5, 2, 3 sorts the first 5 entries using global arrays 2 and
     * 3. The pointer is lowered before validation, so the arguments are consumed even when a check
     * throws.
     */
    @JvmStatic
    fun arraySort(executor: CS2Executor) {
        val count = executor.intStack[executor.intStackPtr - 3]
        val sortedKeysArray = executor.intStack[executor.intStackPtr - 2]
        val sortedValuesArray = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr = executor.intStackPtr - 3
        // Rejects a count larger than either array's recorded length, so the sort range stays
        // within both arrays.
        if (count > executor.globalArrayLengths[sortedKeysArray]) {
            throw RuntimeException()
        }
        if (count > executor.globalArrayLengths[sortedValuesArray]) {
            throw RuntimeException()
        }
        // The key and value arrays must be different arrays; the same index for both throws.
        if (sortedKeysArray == sortedValuesArray) {
            throw RuntimeException()
        }
        // The range passed is inclusive, 0 to count-1, so a count of 5 covers indices 0 through 4.
        ArrayUtils.quicksort(executor.globalArrays[sortedKeysArray], executor.globalArrays[sortedValuesArray], 0, count - 1)
    }

    /**
     * Pops the report type, then the description string, then the summary, so scripts push the
     * summary first. If either string exceeds 500 characters, the method returns without sending.
     * A null string throws at the !! before any packet is built.
     */
    @JvmStatic
    fun bugReport(executor: CS2Executor) {
        val reportType = executor.intStack[--executor.intStackPtr]
        val desc = executor.stringStack[--executor.stringStackPtr] as String? // detailed description
        val summary = executor.stringStack[--executor.stringStackPtr] as String? // summary
        if (summary!!.length > 500 || desc!!.length > 500) return
        PacketEncoder.reportBug(reportType, summary, desc)
    }

    /**
     * Merges every bounding polygon whose position has been calculated into one screen rectangle,
     * widening each by its size. Pushes five ints: a 1/0 found flag, then left, bottom, right and
     * top. With no usable polygons it pushes 0 followed by four zeros.
     */
    @JvmStatic
    fun getBoundingBox(sceneObject: SceneGraphEntity, executor: CS2Executor) {
        var isIntersectScreen = false
        var left = 0
        var bottom = 0
        var right = 0
        var top = 0
        // A null polygon array skips the loop entirely, leaving the flag and all edges at 0.
        if (sceneObject.boundingBoxPolygons != null) {
            val length = sceneObject.boundingBoxPolygons!!.size
            repeat(length) { i ->
                val box = sceneObject.boundingBoxPolygons!![i]!!
                // Polygons without a calculated position are ignored and cannot affect the union.
                if (box.positionCalculated) {
                    var currentLeft = 0
                    var currentRight = 0
                    // Edges may arrive swapped, so they are ordered before padding. For example,
                    // left 10, right 4 and size 2 give currentLeft 2 and currentRight 12.
                    if (box.right < box.left) {
                        currentLeft = box.right - box.size
                        currentRight = box.left + box.size
                    } else {
                        currentLeft = box.left - box.size
                        currentRight = box.right + box.size
                    }
                    var currentBottom = 0
                    var currentTop = 0
                    if (box.top < box.bottom) {
                        currentBottom = box.top - box.size
                        currentTop = box.bottom + box.size
                    } else {
                        currentBottom = box.bottom - box.size
                        currentTop = box.top + box.size
                    }
                    // isIntersectScreen also marks whether an earlier box was accepted. The first
                    // accepted box sets all four edges outright, and later boxes only push them
                    // outward, so the zero start values never leak into the union.
                    if (!isIntersectScreen || currentLeft < left) {
                        left = currentLeft
                    }
                    if (!isIntersectScreen || currentBottom < bottom) {
                        bottom = currentBottom
                    }
                    if (!isIntersectScreen || currentRight > right) {
                        right = currentRight
                    }
                    if (!isIntersectScreen || currentTop > top) {
                        top = currentTop
                    }
                    isIntersectScreen = true
                }
            }
        }
        // Push order is fixed at flag, left, bottom, right, top; scripts pop these in reverse.
        executor.intStack[executor.intStackPtr++] = if (isIntersectScreen) 1 else 0
        executor.intStack[executor.intStackPtr++] = left
        executor.intStack[executor.intStackPtr++] = bottom
        executor.intStack[executor.intStackPtr++] = right
        executor.intStack[executor.intStackPtr++] = top
    }
}
