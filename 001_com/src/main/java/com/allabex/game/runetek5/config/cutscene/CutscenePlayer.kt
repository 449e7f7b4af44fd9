package com.allabex.game.runetek5.config.cutscene

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.cutscene.action.*
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.pathingentity.EntityUpdating
import com.allabex.game.runetek5.network.packet.AbstractMousePacket
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.RegionLoadRequest
import com.allabex.game.runetek5.scene.RegionLoadingType
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.vardomain.VarProviders
import kotlin.jvm.JvmStatic
import unnamed.MainLogicStepTransition

/**
 * Loads the cutscene the server started (map loading stage 3) and plays it (stage 4), once a
 * client cycle.
 *
 * The cutscene file (group [Client.CURRENT_CUTSCENE] of the cutscene archive) holds the viewport's
 * width and height (2 bytes each), then the areas, entities, objects, entity movements, camera
 * movements and actions, each list a count (a smart) and its records as their classes decode
 * them; an action is its [CutsceneActionType] id (1 byte), then its own fields (its length in
 * cycles first). The areas are copied into a scene of 104 tiles whose south-west corner is at 0, 0,
 * so that the file's coordinates are the scene's own. Once the scene is built and every entity,
 * object and action is cached, the actions run in their order, each one
 * [CutsceneAction.lengthInCycles] after the one before it, until the finished action ends the
 * cutscene.
 */
object CutscenePlayer {

    private var stage: CutsceneLoadingStage = CutsceneLoadingStage.LOADING_DEFINITIONS

    private var nextAction = 0

    /** Cycles after the start at which the next action runs. */
    private var nextActionCycle = 0

    @JvmStatic
    fun cycle() {
        when (Client.MAP_LOADING_STAGE) {
            3 -> load()
            4 -> play()
            // Out of the cutscene, the field of view it saved is put back.
            else -> if (StaticMethods.hasSavedFov) {
                // The flag is cleared first so the saved values are put back only once.
                StaticMethods.hasSavedFov = false
                Client.aspectFovMin = StaticMethods.savedAspectFovMin
                Client.aspectFovMax = StaticMethods.savedAspectFovMax
                Client.fovScaleMin = AbstractMousePacket.previousFovScaleMin
                Client.fovScaleMax = StaticMethods.savedFovScaleMax
            }
        }
    }

    private fun load() {
        // A finished stage is reset so the next cutscene is read from its own file.
        if (stage === CutsceneLoadingStage.FINISHED) {
            stage = CutsceneLoadingStage.LOADING_DEFINITIONS
        }
        if (stage === CutsceneLoadingStage.LOADING_DEFINITIONS) {
            // While the file is not yet available, this returns with the stage unchanged and tries
            // again next cycle.
            val file = Packet(Resource.CUTSCENE!!.getFile(Client.CURRENT_CUTSCENE) ?: return)
            StaticMethods.cutsceneViewportWidth = file.readUShort()
            CutsceneTypeList.cutsceneViewportHeight = file.readUShort()
            // The lists are read in file order; each count must come right before its records.
            val areas = Array(file.readUSmart()) { CutsceneArea(file) }
            CutsceneTypeList.CUTSCENE_ENTITIES = Array(file.readUSmart()) { CutsceneEntity(file, it) }
            CutsceneTypeList.CUTSCENE_OBJECTS = Array(file.readUSmart()) { CutsceneObject(file) }
            CutsceneTypeList.CUTSCENE_ENTITY_MOVEMENTS = Array(file.readUSmart()) { CutsceneEntityMovement(file) }
            CutsceneTypeList.CUTSCENE_CAMERA_MOVEMENTS = Array(file.readUSmart()) { CutsceneCameraMovement(file) }
            CutsceneTypeList.CUTSCENE_MISC_ACTIONS = Array(file.readUSmart()) { decodeAction(file) }
            // Only the plain game screen is moved to the map build step.
            if (ClientState.mainLogicStep === MainLogicStep.STEP_GAME_SCREEN) {
                MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD)
            }
            Resource.mapRegionLoaderTask!!.load(RegionLoadRequest(RegionLoadingType.CUTSCENE, mapRequest(areas)))
            stage = CutsceneLoadingStage.CACHING_ASSETS
            return
        }
        // The map build step swaps the built scene in and goes back to the game screen.
        if (Resource.mapRegion!!.loadingType !== RegionLoadingType.CUTSCENE || ClientState.mainLogicStep !== MainLogicStep.STEP_GAME_SCREEN ||
            !CutsceneTypeList.CUTSCENE_ENTITIES!!.all { it.isFullyCached() } || !CutsceneTypeList.CUTSCENE_OBJECTS!!.all { it.isFullyCached() } ||
            !CutsceneTypeList.CUTSCENE_MISC_ACTIONS!!.all { it!!.isFullyCached() }
        ) {
            // Checked every cycle until the cutscene scene is active and every entity, object and
            // action is cached.
            return
        }
        stage = CutsceneLoadingStage.FINISHED
        // The cutscene's var provider starts from a copy of the player's current vars.
        VarProviders.PLAYER_VAR_PROVIDER.activeVars.copyInto(VarProviders.CUTSCENE_ACTION_VAR_PROVIDER.activeVars)
        StaticMethods.saveFovForCutscene()
        nextAction = 0
        nextActionCycle = 0
        // Action times are counted from this cycle.
        Client.cycleCutsceneLoaded = Client.cycles
        Client.MAP_LOADING_STAGE = 4
    }

    private fun play() {
        // A direct camera movement (camera type 3) goes along its paths a step each cycle.
        if (Camera.cameraCalculationType == 3) {
            Camera.calculateCutsceneCameraPosition()
        }
        val actions = CutsceneTypeList.CUTSCENE_MISC_ACTIONS!!
        // An action runs at the sum of the lengths before it. With lengths 5, 0, 3, the actions
        // run at cycles 0, 5 and 5, and the next at 8. The stage check stops the loop in the same
        // cycle an action leaves stage 4.
        while (Client.MAP_LOADING_STAGE == 4 && nextAction < actions.size && Client.cycles - Client.cycleCutsceneLoaded >= nextActionCycle) {
            val action = actions[nextAction++]!!
            nextActionCycle += action.lengthInCycles
            action.perform()
        }
        // Entities move every cycle after that cycle's actions have run.
        for (entity in CutsceneTypeList.CUTSCENE_ENTITIES!!) {
            if (entity.initialized) {
                EntityUpdating.move(entity.getEntity(), entity.npc != null)
            }
        }
    }

    private fun decodeAction(buffer: Packet): CutsceneAction {
        val id = buffer.readUByte()
        // An id with no matching type throws, which stops loading this cutscene.
        return when (CutsceneActionType.values().firstOrNull { it.id == id }) {
            CutsceneActionType.UNCENTERED_CAMERA_MOVEMENT -> CutsceneUncenteredCameraMovement(buffer)
            CutsceneActionType.DIRECT_CAMERA_MOVEMENT -> CutsceneDirectCameraTransition(buffer)
            CutsceneActionType.MOVEMENT -> CutsceneMoveEntity(buffer)
            CutsceneActionType.RESET_CUTSCENE_ENTITY -> CutsceneResetEntity(buffer)
            CutsceneActionType.BASIC_MOVEMENT -> CutsceneBasicMovement(buffer)
            CutsceneActionType.SET_HINT_DETAILS -> CutsceneSetHintDetails(buffer)
            CutsceneActionType.ANIMATE_MOVEMENT -> CutsceneAnimatedMovement(buffer)
            CutsceneActionType.APPLY_HITMARK -> CutsceneApplyHitmark(buffer)
            CutsceneActionType.ROTATE_CUTSCENE_ENTITY -> CutsceneRotateEntity(buffer)
            CutsceneActionType.ENTITY_GFX -> CutsceneEntitySpotAnimation(buffer)
            CutsceneActionType.REPLACE_OBJECT -> CutsceneReplaceObject(buffer)
            CutsceneActionType.DESTROY_OBJECT -> CutsceneDestroyObject(buffer)
            CutsceneActionType.ANIMATE_OBJECT -> CutsceneAnimateObject(buffer)
            CutsceneActionType.PLAY_SONG -> CutscenePlaySong(buffer)
            CutsceneActionType.PLAY_SYNTH -> CutscenePlaySynth(buffer)
            CutsceneActionType.PLAY_JINGLE -> CutscenePlayJingle(buffer)
            CutsceneActionType.PLAY_VORBIS -> CutscenePlayVorbis(buffer)
            CutsceneActionType.FADE_SCREEN -> CutsceneFadeScreen(buffer)
            CutsceneActionType.TILE_MESSAGE -> CutsceneTileMessage(buffer)
            CutsceneActionType.POSITIONED_GFX -> CutscenePositionedGfx(buffer)
            // Homing runs from one entity to another; the others start or end on a tile.
            CutsceneActionType.PROJECTILE_HOMING -> CutsceneProjectile(buffer, 1, 1)
            CutsceneActionType.PROJECTILE_TO_COORD -> CutsceneProjectile(buffer, 1, 0)
            CutsceneActionType.PROJECTILE_FROM_COORD -> CutsceneProjectile(buffer, 0, 1)
            CutsceneActionType.PROJECTILE_BETWEEN_COORDS -> CutsceneProjectile(buffer, 0, 0)
            CutsceneActionType.SET_VARIABLE -> CutsceneSetVariable(buffer, false)
            CutsceneActionType.SET_BIT_VARIABLE -> CutsceneSetVariable(buffer, true)
            CutsceneActionType.EXECUTE_SCRIPT -> CutsceneExecuteScript(buffer)
            CutsceneActionType.FINISHED -> CutsceneFinished(buffer)
            else -> throw IllegalStateException("cutscene action $id")
        }
    }

    /**
     * The constructed map request that MapRegion.initialize reads, for the cutscene's scene: size
     * id 0 (104 tiles) around chunk 6, 6; per plane and chunk the source chunk of the area that
     * covers it (an area of width by length chunks from its south-west tile, turned as a whole by
     * its rotation); then the keys the server sent, one set per map square in the order the
     * squares first appear.
     */
    private fun mapRequest(areas: Array<CutsceneArea>): Packet.Bit {
        // There are 4 planes of 13 by 13 chunks, 104 tiles a side. -1 marks a chunk no area
        // covers.
        val chunks = Array(4) { Array(13) { IntArray(13) { -1 } } }
        for (area in areas) {
            for (dx in 0 until area.width) {
                for (dy in 0 until area.length) {
                    // With rotation 2, source chunk dx 0, dy 0 of a 2 by 3 area lands at base + 1,
                    // base + 2.
                    val x = area.chunkBaseX + when (area.rotation) { 1 -> dy; 2 -> area.width - 1 - dx; 3 -> area.length - 1 - dy; else -> dx }
                    val y = area.chunkBaseY + when (area.rotation) { 1 -> area.width - 1 - dx; 2 -> area.length - 1 - dy; 3 -> dx; else -> dy }
                    // Chunks that fall outside the 13 by 13 grid are dropped.
                    if (x in 0 until 13 && y in 0 until 13) {
                        // Plane is at bit 24, source chunk x at 14, chunk y at 3, rotation at 1.
                        // The value must fit in 26 bits for the write below.
                        chunks[area.cutscenePlane][x][y] = (area.plane shl 24) or ((area.regionX shr 3) + dx shl 14) or ((area.regionY shr 3) + dy shl 3) or (area.rotation shl 1)
                    }
                }
            }
        }
        val squares = LinkedHashSet<Int>()
        // Square id is (chunk x / 8) shl 8 plus chunk y / 8. For chunk 400, 410 that is 50 shl 8 +
        // 51 = 12851. The rotation bits lie below the y field and are not read.
        chunks.forEach { plane -> plane.forEach { column -> column.forEach { if (it != -1) squares.add(((it shr 14 and 1023) / 8 shl 8) + (it shr 3 and 2047) / 8) } } }
        // The header, a bit per chunk and 26 more per copied chunk, then four keys per square.
        val request = Packet.Bit(5 + (4 * 13 * 13 * 27 + 7) / 8 + squares.size * 16)
        request.writeByte(0)
        request.writeByte(0)
        request.writeByteAdd(0)
        request.writeShortAdd(6)
        request.writeShort(6)
        // The bits start right after the header bytes.
        var bit = request.currentPosition shl 3
        fun writeBits(count: Int, value: Int) {
            for (i in count - 1 downTo 0) {
                // Bits fill each byte from its high bit down and are only ever set, never cleared.
                if (value ushr i and 1 != 0) request.buffer[bit shr 3] = (request.buffer[bit shr 3].toInt() or (0x80 ushr (bit and 7))).toByte()
                bit++
            }
        }
        // A copied chunk is a 1 flag bit and its 26-bit value. An empty chunk is a single 0 bit.
        chunks.forEach { plane -> plane.forEach { column -> column.forEach { if (it == -1) writeBits(1, 0) else writeBits(27, 1 shl 26 or it) } } }
        // Rounds up to a whole byte before the keys.
        request.currentPosition = (bit + 7) shr 3
        for (i in squares.indices) {
            // Key set i goes with the i-th square in first-appearance order, so the keys must be
            // in that same order.
            MapRegion.CUTSCENE_MAP_XTEAS!![i].forEach { request.writeInt(it) }
        }
        // The reader starts at the header.
        request.currentPosition = 0
        return request
    }
}
