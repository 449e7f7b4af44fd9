/*
 * Holds the client's scene state as one shared object: tile grids per level for the overworld and
 * underwater scenes, ground meshes per level, per-tile water tint grids, static point lights, and
 * singly linked entity lists that other code walks. setUnderwater points activeTiles, grounds and
 * length at one of the two worlds, and most getters, adders and removers then work only on that
 * active world, so it must run before them. Each adder stores the entity on a Tile and pushes it
 * onto the dynamic, alpha or stringStack list, using list slot 0 for the overworld and 1 for
 * underwater; removals unlink it again and raise staticSceneDirty. Other helpers look up
 * bridge-aware terrain heights, bake lights and shadows into grounds, size the roof-hiding arrays,
 * and destroy tears the whole state down.
 */
package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.AbstractNanoTimer
import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.PickList
import com.allabex.game.runetek5.RenderQueue
import com.allabex.game.runetek5.RenderWorker
import com.allabex.game.runetek5.SceneDrawer
import com.allabex.game.runetek5.ScriptRunner
import com.allabex.game.runetek5.cache.node.lru.Shadow
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.DynamicGroundDecor
import com.allabex.game.runetek5.entity.DynamicLocation
import com.allabex.game.runetek5.entity.DynamicWall
import com.allabex.game.runetek5.entity.DynamicWallDecor
import com.allabex.game.runetek5.entity.Entity
import com.allabex.game.runetek5.entity.EntityNode
import com.allabex.game.runetek5.entity.GroundDecor
import com.allabex.game.runetek5.entity.InteractiveEntityContainer
import com.allabex.game.runetek5.entity.PathingEntity
import com.allabex.game.runetek5.entity.Wall
import com.allabex.game.runetek5.entity.WallDecor
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.grounditem.AbstractGroundItem
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.TileShadowLightSharing
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.light.StaticPointLight
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.scene.culling.Culling
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.scene.tile.Tile
import com.allabex.game.runetek5.statics.UnderwaterTileGrid

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.getJClass

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object Scene {

    /**
     * Number of used slots in staticPointLights and pointLightApplied. addHdLight loops over 0
     * until this value, and destroy clears that many slots and then resets it to 0.
     */
    @OriginalMember(owner = "client!dia", name = "h", descriptor = "I")
    @JvmField
    public var lightSlotCount: Int = 0

    /**
     * World-unit offset added to a tile origin (tile index shl tileUnits) to place ground items
     * inside their tile. addHdLight subtracts it from a light's radius.
     */
    @OriginalMember(owner = "client!naa", name = "bb", descriptor = "I")
    @JvmField
    public var halfTileOffset: Int = 0

    /**
     * Per-tile water scale indexed [x][z]. getWaterScale reads it as unsigned 16-bit, and
     * addInteractive copies it together with waterColors and waterIntensities.
     */
    @OriginalMember(owner = "client!aj", name = "u", descriptor = "[[S")
    @JvmField
    public var waterScales: Array<ShortArray?>? = null

    /**
     * Overworld ground per level. setUnderwater(false) makes grounds refer to this same array, and
     * removeShadow always works on this array, whichever world is active.
     */
    @OriginalMember(owner = "client!bg", name = "H", descriptor = "[Lclient!s;")
    @JvmField
    public var overworldGrounds: Array<Ground?>? = null

    /**
     * Many methods test grounds === underwaterGrounds by identity to choose list slot 1
     * (underwater) or slot 0 (overworld).
     */
    @OriginalMember(owner = "client!dj", name = "e", descriptor = "[Lclient!s;")
    @JvmField
    public var underwaterGrounds: Array<Ground?>? = null

    /**
     * Interactives added with temporary = true, packed at indices 0 until interactiveObjectCount.
     * clearDynamicInteractives unlinks them from their tiles and empties the array.
     */
    @OriginalMember(owner = "client!ap", name = "d", descriptor = "[Lclient!jb;")
    @JvmField
    public var interactiveObjects: Array<AbstractInteractiveEntity?>? = null

    /**
     * One flag per light slot. addHdLight skips slots already set and sets a slot after baking it,
     * so each light is added to its ground only once.
     */
    @OriginalMember(owner = "client!r", name = "y", descriptor = "[Z")
    @JvmField
    public var pointLightApplied: BooleanArray? = null

    /**
     * Starts true. It is raised each time an entity is pushed onto stringStack, and each time
     * removeFromEntityLists unlinks an entity from any of the three lists.
     */
    @OriginalMember(owner = "client!iha", name = "C", descriptor = "Z")
    @JvmField
    public var staticSceneDirty: Boolean = true

    /**
     * Count that goes with onscreenOpaqueEntities. destroy resets it to 0 after nulling the
     * array's contents.
     */
    @OriginalMember(owner = "client!ww", name = "K", descriptor = "I")
    @JvmField
    public var onscreenOpaqueCount: Int = 0

    /**
     * Light slots 0 until lightSlotCount. addHdLight reads each slot's level, pointLight and
     * per-row ranges.
     */
    @OriginalMember(owner = "client!pp", name = "z", descriptor = "[Lclient!ro;")
    @JvmField
    public var staticPointLights: Array<StaticPointLight?>? = null

    /**
     * Number of tiles along x. Tile loops pair it with Camera.sceneLength for the z axis.
     */
    @OriginalMember(owner = "client!rba", name = "A", descriptor = "I")
    @JvmField
    public var sceneWidth: Int = 0

    /**
     * Dropped to null by destroy, together with the other visibility grids.
     */
    @OriginalMember(owner = "client!pl", name = "f", descriptor = "[I")
    @JvmField
    public var tileVisibility: IntArray? = null

    @OriginalMember(owner = "client!gia", name = "q", descriptor = "[[Z")
    @JvmField
    public var tileOnScreen: Array<BooleanArray>? = null

    @OriginalMember(owner = "client!mv", name = "a", descriptor = "[[[Z")
    @JvmField
    public var levelTileVisibility: Array<Array<BooleanArray>>? = null

    @OriginalMember(owner = "client!lj", name = "x", descriptor = "[[[Z")
    @JvmField
    public var tileVisibleFlags: Array<Array<BooleanArray>>? = null

    /**
     * Per-tile water intensity indexed [x][z]. getWaterIntensity reads it as unsigned 8-bit.
     */
    @OriginalMember(owner = "client!dga", name = "N", descriptor = "[[B")
    @JvmField
    public var waterIntensities: Array<ByteArray?>? = null

    /**
     * Next free index in interactiveObjects. addInteractive writes at this index and then
     * increments it.
     */
    @OriginalMember(owner = "client!lea", name = "a", descriptor = "I")
    @JvmField
    public var interactiveObjectCount: Int = 0

    /**
     * Returns 0 when no water grid is loaded. Otherwise it keeps only the low 24 bits. The top
     * byte is the marker that addInteractive tests to decide whether a tile has water settings.
     * For example, 0x01336699 is returned as 0x336699.
     */
    @OriginalMember(owner = "client!kl", name = "a", descriptor = "(II)I")
    @JvmStatic
    public fun getWaterColor(@OriginalArg(0) x: Int, @OriginalArg(1) y: Int): Int {
        return if (waterColors == null) 0 else waterColors!![x]!![y] and 0xFFFFFF
    }

    /**
     * Overworld tiles indexed [level][x][z]. Slots stay null until getTile, loadTiles or
     * fillLevelTiles creates them.
     */
    @OriginalMember(owner = "client!kb", name = "k", descriptor = "[[[Lclient!es;")
    @JvmField
    public var overworldTiles: Array<Array<Array<Tile?>?>?>? = null

    @OriginalMember(owner = "client!o", name = "m", descriptor = "Lclient!io;")
    @JvmField
    public var nanoTimer: AbstractNanoTimer? = null

    /**
     * Tears the scene down. Tiles first release their interactive chains, then grids, lists,
     * lights, water data and pick lists are cleared, and the toolkit goes last. The toolkit must
     * outlive the worker shutdown, because it is reset to one thread afterwards. activeTiles and
     * grounds end up null, so setUnderwater must run again after a new scene is built and before
     * any accessor is used.
     */
    @OriginalMember(owner = "client!kda", name = "a", descriptor = "()V")
    @JvmStatic
    public fun destroy() {
        // Each tile clears its interactive chain before its slot is nulled, so pooled containers
        // are not left pointing at entities of the old scene.
        if (overworldTiles != null) {
            for (level in overworldTiles!!.indices) {
                for (tileX in 0 until sceneWidth) {
                    for (tileY in 0 until Camera.sceneLength) {
                        if (overworldTiles!![level]!![tileX]!![tileY] != null) {
                            overworldTiles!![level]!![tileX]!![tileY]!!.clearInteractives()
                        }
                        overworldTiles!![level]!![tileX]!![tileY] = null
                    }
                }
            }
        }
        overworldTiles = null
        overworldGrounds = null
        if (UnderwaterTileGrid.tiles != null) {
            for (level in UnderwaterTileGrid.tiles!!.indices) {
                for (tileX in 0 until sceneWidth) {
                    for (tileY in 0 until Camera.sceneLength) {
                        if (UnderwaterTileGrid.tiles!![level]!![tileX]!![tileY] != null) {
                            UnderwaterTileGrid.tiles!![level]!![tileX]!![tileY]!!.clearInteractives()
                        }
                        UnderwaterTileGrid.tiles!![level]!![tileX]!![tileY] = null
                    }
                }
            }
        }
        UnderwaterTileGrid.tiles = null
        underwaterGrounds = null
        // activeTiles and grounds alias the grids dropped above. Nulling them here keeps stale
        // data from being reached through the aliases.
        activeTiles = null
        grounds = null
        tileInFrustum = null
        tileOnScreen = null
        tileVisibility = null
        levelTileVisibility = null
        tileVisibleFlags = null
        Culling.reset()
        // Only the used prefix 0 until interactiveObjectCount can hold entries, so only that range
        // is cleared.
        if (interactiveObjects != null) {
            for (objectIndex in 0 until interactiveObjectCount) {
                interactiveObjects!![objectIndex] = null
            }
            interactiveObjectCount = 0
        }
        stringStack = null
        alphaEntities = null
        dynamicEntities = null
        // Every slot is cleared, not only the counted prefix, and the count is then reset.
        if (onscreenOpaqueEntities != null) {
            for (opaqueIndex in onscreenOpaqueEntities!!.indices) {
                onscreenOpaqueEntities!![opaqueIndex] = null
            }
            onscreenOpaqueCount = 0
        }
        if (transparentEntities != null) {
            for (transparentIndex in transparentEntities!!.indices) {
                transparentEntities!![transparentIndex] = null
            }
            transparentEntityCount = 0
        }
        if (staticPointLights != null) {
            for (lightSlot in 0 until lightSlotCount) {
                staticPointLights!![lightSlot] = null
            }
            // Light uids are zeroed in place rather than dropped. The loop runs over length, the
            // level count of the currently active grid.
            for (level in 0 until length) {
                for (tileX in 0 until sceneWidth) {
                    for (i in 0 until Camera.sceneLength) {
                        tileLightUids!![level]!![tileX]!![i] = 0L
                    }
                }
            }
            lightSlotCount = 0
        }
        // The pickable entity pools are reset, and the active pick list falls back to the default
        // one, which is then emptied.
        EntityNode.resetPickableEntityPools()
        PickList.activeList = PickList.defaultList
        PickList.activeList!!.clear()
        waterIntensities = null
        waterColors = null
        waterScales = null
        // Render workers are stopped while the toolkit is still set. The toolkit is then put back
        // to a single thread, linked at index 0, before it is released below.
        if (RenderWorker.workers != null) {
            stopRenderWorkers()
            toolkit!!.allocateThreads(1)
            toolkit!!.linkThreads(0)
        }
        if (renderQueues != null) {
            renderQueues = null
        }
        toolkit = null
    }

    /**
     * Walks the tile's interactive chain and returns the first entity whose class is cls or a
     * subclass of it and whose start tile is (x, z). A multi-tile entity therefore matches only
     * when asked for at its origin tile, not at the other tiles it covers. The method returns null
     * when the tile does not exist and never creates tiles.
     */
    @OriginalMember(owner = "client!pu", name = "a", descriptor = "(IIILjava/lang/Class;)Lclient!jb;")
    @JvmStatic
    public fun getInteractiveOfType(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int, @OriginalArg(3) cls: Class<*>?): AbstractInteractiveEntity? {
        // Reads activeTiles directly, unlike getTile, so an absent tile yields null instead of a
        // new empty tile.
        val tile = activeTiles!![level]!![x]!![z] ?: return null

        var node = tile.interactives
        while (node != null) {
            val obj = node.interactiveObject
            if (cls!!.isAssignableFrom(obj!!.getJClass()) && obj.startX == x && obj.startZ == z) {
                return obj
            }
            node = node.child
        }
        return null
    }

    /**
     * Notifies the toolkit, fetches or creates the tile, and stores both decorations on it. Each
     * decoration is then pushed onto the head of one list: dynamicEntities if it is not
     * stationary, alphaEntities if it is stationary with alpha, otherwise stringStack. The primary
     * decoration must be non-null. The secondary one is optional and is classified the same way.
     * Each push only relinks nextEntity, so the cost does not depend on list length.
     */
    @OriginalMember(owner = "client!ik", name = "a", descriptor = "(IIILclient!un;Lclient!un;)V")
    @JvmStatic
    public fun addWallDecoration(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int, @OriginalArg(3) wallDecor: WallDecor?, @OriginalArg(4) wallDecor2: WallDecor?) {
        if (toolkit != null) {
            toolkit?.sceneChanged(level, x, z)
        }
        // getTile returns null on the top level of a bridged column. In that case nothing is
        // stored and no list changes.
        val tile = getTile(level, x, z) ?: return
        tile.primaryWallDecoration = wallDecor
        tile.secondaryWallDecoration = wallDecor2
        // Index 1 holds the underwater entity lists
        val underwater = grounds === underwaterGrounds
        if (!wallDecor!!.isStationary()) {
            val index = if (underwater) 1 else 0
            wallDecor.nextEntity = dynamicEntities!![index]
            dynamicEntities!![index] = wallDecor
        } else if (wallDecor.hasAlpha()) {
            val index = if (underwater) 1 else 0
            wallDecor.nextEntity = alphaEntities!![index]
            alphaEntities!![index] = wallDecor
        } else {
            val index = if (underwater) 1 else 0
            wallDecor.nextEntity = stringStack!![index]
            stringStack!![index] = wallDecor
            // Only pushes onto the opaque stationary list raise the dirty flag. Alpha and dynamic
            // pushes leave it unchanged.
            staticSceneDirty = true
        }
        if (wallDecor2 == null) {
            return
        }

        if (wallDecor2.isStationary()) {
            if (wallDecor2.hasAlpha()) {
                val index = if (underwater) 1 else 0
                wallDecor2.nextEntity = alphaEntities!![index]
                alphaEntities!![index] = wallDecor2
            } else {
                val index = if (underwater) 1 else 0
                wallDecor2.nextEntity = stringStack!![index]
                stringStack!![index] = wallDecor2
                staticSceneDirty = true
            }
        } else {
            val index = if (underwater) 1 else 0
            wallDecor2.nextEntity = dynamicEntities!![index]
            dynamicEntities!![index] = wallDecor2
        }
    }

    /**
     * Same flow as addWallDecoration, applied to the tile's primary and secondary wall slots. The
     * primary wall must be non-null, and each wall goes to the dynamic, alpha or stringStack list
     * for the active world.
     */
    @OriginalMember(owner = "client!ffa", name = "a", descriptor = "(IIILclient!qfa;Lclient!qfa;)V")
    @JvmStatic
    public fun addWall(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int, @OriginalArg(3) wall: Wall?, @OriginalArg(4) wall2: Wall?) {
        if (toolkit != null) {
            toolkit?.sceneChanged(level, x, z)
        }
        val tile = getTile(level, x, z) ?: return
        tile.primaryWall = wall
        tile.secondaryWall = wall2
        val underwater = grounds === underwaterGrounds
        if (!wall!!.isStationary()) {
            val index = if (underwater) 1 else 0
            wall.nextEntity = dynamicEntities!![index]
            dynamicEntities!![index] = wall
        } else if (wall.hasAlpha()) {
            val index = if (underwater) 1 else 0
            wall.nextEntity = alphaEntities!![index]
            alphaEntities!![index] = wall
        } else {
            val index = if (underwater) 1 else 0
            wall.nextEntity = stringStack!![index]
            stringStack!![index] = wall
            staticSceneDirty = true
        }
        if (wall2 == null) {
            return
        }

        if (wall2.isStationary()) {
            if (wall2.hasAlpha()) {
                val index = if (underwater) 1 else 0
                wall2.nextEntity = alphaEntities!![index]
                alphaEntities!![index] = wall2
            } else {
                val index = if (underwater) 1 else 0
                wall2.nextEntity = stringStack!![index]
                stringStack!![index] = wall2
                staticSceneDirty = true
            }
        } else {
            val index = if (underwater) 1 else 0
            wall2.nextEntity = dynamicEntities!![index]
            dynamicEntities!![index] = wall2
        }
    }

    /**
     * Tile grid indexed [level][x][z]. setUnderwater assigns it the same array object as
     * overworldTiles or UnderwaterTileGrid.tiles, so writes through it change that grid.
     */
    @OriginalMember(owner = "client!og", name = "i", descriptor = "[[[Lclient!es;")
    @JvmField
    public var activeTiles: Array<Array<Array<Tile?>?>?>? = null

    /**
     * Returns 0 when no scale grid is loaded. Otherwise the short is read as unsigned, so a stored
     * -1 comes back as 65535.
     */
    @OriginalMember(owner = "client!un", name = "a", descriptor = "(II)I")
    @JvmStatic
    public fun getWaterScale(@OriginalArg(0) tileX: Int, @OriginalArg(1) tileZ: Int): Int {
        return if (waterScales == null) 0 else waterScales!![tileX]!![tileZ].toInt() and 0xFFFF
    }

    /**
     * Ground per level for the active world. It is the same array object as overworldGrounds or
     * underwaterGrounds, chosen by setUnderwater.
     */
    @OriginalMember(owner = "client!ag", name = "d", descriptor = "[Lclient!s;")
    @JvmField
    public var grounds: Array<Ground?>? = null

    /**
     * Uses the same match rule as getInteractiveOfType, so only an entity whose origin is (x, z)
     * can match. It removes just the first match and stops. Because clearFully is false, the
     * entity is also unlinked from the render lists.
     */
    @OriginalMember(owner = "client!ffa", name = "a", descriptor = "(IIILjava/lang/Class;)V")
    @JvmStatic
    public fun removeInteractiveOfType(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int, @OriginalArg(3) cls: Class<*>?) {
        val tile = activeTiles!![level]!![x]!![z] ?: return

        var interactives = tile.interactives
        while (interactives != null) {
            val obj = interactives.interactiveObject
            if (cls!!.isAssignableFrom(obj!!.getJClass()) && obj.startX == x && obj.startZ == z) {
                removeInteractive(obj, false)
                return
            }
            interactives = interactives.child
        }
    }

    /**
     * The y parameter is the tile's z coordinate. layer selects the slot: 0 is walls, 1 is wall
     * decorations, 2 is interactives found through getInteractiveOfType, and 3 is ground
     * decorations. If the object found is a dynamic variant, its loc entity plays seqId directly.
     * Otherwise LocAction.replaceLoc is called with the object's id. The bounds check also rejects
     * the last row and column, because x and y must be below sceneSize - 1.
     */
    @OriginalMember(owner = "client!wga", name = "a", descriptor = "(IIIIIIII)V")
    @JvmStatic
    public fun animateObject(@OriginalArg(0) y: Int, @OriginalArg(1) seqId: Int, @OriginalArg(2) type: Int, @OriginalArg(3) x: Int, @OriginalArg(4) angle: Int, @OriginalArg(6) level: Int, @OriginalArg(7) layer: Int) {
        var clientShape = type
        if (x < 0 || y < 0 || x >= MapRegion.sceneSizeX - 1 || y >= MapRegion.sceneSizeY - 1) {
            return
        }
        if (activeTiles == null) {
            return
        }

        var obj: GameObject? = null
        when (layer) {
            0 -> {
                // The primary wall is skipped when clientShape is 2. The secondary wall is handled
                // whenever it exists, and both use the same shape and angle.
                obj = getWall(level, x, y) as GameObject?
                val obj2 = getSecondaryWall(level, x, y) as GameObject?
                if (obj != null && clientShape != 2) {
                    if (obj is DynamicWall) {
                        val def = obj.locEntity
                        def.playSequence(seqId)
                    } else {
                        LocAction.replaceLoc(x, layer, seqId, obj.getId(), clientShape, y, angle, level)
                    }
                }
                if (obj2 != null) {
                    if (obj2 is DynamicWall) {
                        val def2 = obj2.locEntity
                        def2.playSequence(seqId)
                    } else {
                        LocAction.replaceLoc(x, layer, seqId, obj2.getId(), clientShape, y, angle, level)
                    }
                }
            }
            1 -> {
                obj = getWallDecoration(level, x, y) as GameObject?
                if (obj != null) {
                    if (obj is DynamicWallDecor) {
                        obj.locEntity.playSequence(seqId)
                    } else {
                        // Wall decorations are always replaced with shape 4. Shapes 4 and 5 keep
                        // the angle. Shape 6 uses angle + 4. Shape 7 uses ((angle + 2) and 3) + 4,
                        // so angle 3 becomes 5. Shape 8 issues both the shape 6 and the shape 7
                        // replacement. Any other shape does nothing.
                        val objId = obj.getId()
                        when (clientShape) {
                            4, 5 -> LocAction.replaceLoc(x, layer, seqId, objId, 4, y, angle, level)
                            6 -> LocAction.replaceLoc(x, layer, seqId, objId, 4, y, angle + 4, level)
                            7 -> LocAction.replaceLoc(x, layer, seqId, objId, 4, y, (angle + 2 and 3) + 4, level)
                            8 -> {
                                LocAction.replaceLoc(x, layer, seqId, objId, 4, y, angle + 4, level)
                                LocAction.replaceLoc(x, layer, seqId, objId, 4, y, (angle + 2 and 3) + 4, level)
                            }
                        }
                    }
                }
            }
            2 -> {
                obj = getInteractiveOfType(level, x, y, GameObject::class.getJClass()) as GameObject?
                if (obj != null) {
                    // Shape 11 is passed on as 10. Other shapes pass through unchanged.
                    if (clientShape == 11) {
                        clientShape = 10
                    }
                    if (obj is DynamicLocation) {
                        val def2 = obj.locEntity
                        def2.playSequence(seqId)
                    } else {
                        LocAction.replaceLoc(x, layer, seqId, obj.getId(), clientShape, y, angle, level)
                    }
                }
            }
            3 -> {
                obj = getGroundDecoration(level, x, y) as GameObject?
                if (obj != null) {
                    if (obj is DynamicGroundDecor) {
                        obj.locEntity.playSequence(seqId)
                    } else {
                        LocAction.replaceLoc(x, layer, seqId, obj.getId(), clientShape, y, angle, level)
                    }
                }
            }
        }
    }

    /**
     * Light uid per [level][x][z]. destroy zeroes every entry rather than dropping the array.
     */
    @OriginalMember(owner = "client!pf", name = "J", descriptor = "[[[J")
    @JvmField
    public var tileLightUids: Array<Array<LongArray?>?>? = null

    @OriginalMember(owner = "client!vw", name = "s", descriptor = "[Lclient!ga;")
    @JvmField
    public var transparentEntities: Array<Entity?>? = null

    /**
     * Heads of the list of stationary opaque entities, linked through nextEntity. Slot 0 is the
     * overworld and slot 1 is underwater. Every push onto it raises staticSceneDirty.
     */
    @OriginalMember(owner = "client!eh", name = "i", descriptor = "[Lclient!ga;")
    @JvmField
    public var stringStack: Array<Entity?>? = null

    /**
     * Heads of the list of entities that are not stationary, linked through nextEntity, with slot
     * 0 for the overworld and slot 1 for underwater.
     */
    @OriginalMember(owner = "client!mv", name = "d", descriptor = "[Lclient!ga;")
    @JvmField
    public var dynamicEntities: Array<Entity?>? = null

    /**
     * Creates the 4 × sceneSizeX × sceneSizeY stamp grid the first time it is needed, then writes
     * value into every cell. The grid always has 4 levels, whatever the active grid's length.
     */
    @OriginalMember(owner = "client!cda", name = "a", descriptor = "(BI)V")
    @JvmStatic
    public fun fillRoofStamps(@OriginalArg(0) value: Byte) {
        if (MapRegion.roofStamps == null) {
            MapRegion.roofStamps = Array(4) { Array(MapRegion.sceneSizeX) { ByteArray(MapRegion.sceneSizeY) } }
        }
        for (level in 0 until 4) {
            for (x in 0 until MapRegion.sceneSizeX) {
                for (y in 0 until MapRegion.sceneSizeY) {
                    MapRegion.roofStamps!![level]!![x]!![y] = value
                }
            }
        }
    }

    /**
     * Scans the tiles column by column and passes viewIndex along. viewIndex advances only when
     * calculateVisibilityAdjustments returns true. The scan stops once 512 entries have been used,
     * which is the array size setRoofOverride allocates in mode 1. The arguments go in the order
     * (y, activeTiles, x, ...).
     */
    @OriginalMember(owner = "client!lf", name = "a", descriptor = "(I)V")
    @JvmStatic
    public fun hideAllRoofs() {
        var viewIndex = 0
        for (x in 0 until MapRegion.sceneSizeX) {
            for (y in 0 until MapRegion.sceneSizeY) {
                if (MapRegion.calculateVisibilityAdjustments(y, activeTiles, x, viewIndex, true)) {
                    viewIndex++
                }
                if (viewIndex >= 512) {
                    return
                }
            }
        }
    }

    /**
     * Applies the remove-roofs preference. Mode 0 drops the stamps and sizes the roof arrays to 0.
     * Mode 1 stamps 0 everywhere, allocates 512 slots and, if tile masks are loaded, runs
     * hideAllRoofs. Any other mode stamps (timesSceneRendered - 4) and 0xff and allocates 2 slots.
     * For example, a render count of 2 gives 254, stored as byte -2. Finally the current level is
     * copied into MY_PLAYER_PLANE.
     */
    @OriginalMember(owner = "client!kj", name = "e", descriptor = "(B)V")
    @JvmStatic
    public fun setRoofOverride() {
        val roofMode = GamePreferences.uid!!.removeRoofs!!.value
        when (roofMode) {
            0 -> {
                MapRegion.roofStamps = null
                initializeRoofSettings(0)
            }
            1 -> {
                fillRoofStamps(0.toByte())
                initializeRoofSettings(512)
                if (SettingsBits.tileFunctionMasks != null) {
                    hideAllRoofs()
                }
            }
            else -> {
                fillRoofStamps((SceneDrawer.timesSceneRendered - 4 and 0xff).toByte())
                initializeRoofSettings(2)
            }
        }
        PlayerUpdate.MY_PLAYER_PLANE = PlayerUpdate.currentLevel
    }

    /**
     * Replaces all five roof arrays with new zero-filled arrays of the given size. Earlier
     * contents are dropped, not copied.
     */
    @OriginalMember(owner = "client!at", name = "a", descriptor = "(IB)V")
    @JvmStatic
    public fun initializeRoofSettings(@OriginalArg(0) size: Int) {
        MapRegion.roofMaxX = IntArray(size)
        MapRegion.roofMaxZ = IntArray(size)
        MapRegion.roofMinX = IntArray(size)
        MapRegion.roofMinZ = IntArray(size)
        MapRegion.visibleBelowDrawheight = IntArray(size)
    }

    /**
     * Returns 0 when no intensity grid is loaded. Otherwise the byte is read as unsigned, so -1
     * becomes 255.
     */
    @OriginalMember(owner = "client!rc", name = "a", descriptor = "(II)I")
    @JvmStatic
    public fun getWaterIntensity(@OriginalArg(0) tileX: Int, @OriginalArg(1) tileZ: Int): Int {
        return if (waterIntensities == null) 0 else waterIntensities!![tileX]!![tileZ].toInt() and 0xFF
    }

    /**
     * Runs at most once while gameObjectsUploaded stays true. overworldTiles must exist. The
     * underwater grid is uploaded only when one is loaded.
     */
    @OriginalMember(owner = "client!kv", name = "c", descriptor = "(I)V")
    @JvmStatic
    public fun uploadAllGameObjects() {
        if (gameObjectsUploaded) {
            return
        }

        uploadGameObjects(overworldTiles)
        if (UnderwaterTileGrid.tiles != null) {
            uploadGameObjects(UnderwaterTileGrid.tiles)
        }
        gameObjectsUploaded = true
    }

    /**
     * Creates any missing tiles at column (x, z) from level down to 0 and leaves existing tiles
     * alone. If the level 0 tile has a bridge, each new tile's plane is incremented once after
     * construction. For example, level 2 on an empty bridged column creates three tiles, each with
     * its plane raised by one.
     */
    @OriginalMember(owner = "client!qf", name = "a", descriptor = "(III)V")
    @JvmStatic
    public fun loadTiles(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int) {
        val bridged = activeTiles!![0]!![x]!![z] != null && activeTiles!![0]!![x]!![z]!!.bridge != null
        for (currLevel in level downTo 0) {
            if (activeTiles!![currLevel]!![x]!![z] == null) {
                val tile = Tile(currLevel)
                activeTiles!![currLevel]!![x]!![z] = tile
                if (bridged) {
                    tile.plane++
                }
            }
        }
    }

    /**
     * Although the loop variables are named tilesX, tilesY and tilesZ, they index [level][x][z].
     * Every ground decoration, wall decoration, wall and interactive that is a GameObject gets
     * upload() called. Other entity types are skipped.
     */
    @OriginalMember(owner = "client!ol", name = "a", descriptor = "(I[[[Lclient!es;)V")
    @JvmStatic
    public fun uploadGameObjects(@OriginalArg(1) tiles: Array<Array<Array<Tile?>?>?>?) {
        for (tilesX in tiles!!.indices) {
            for (tilesY in tiles[tilesX]!!.indices) {
                for (tilesZ in tiles[tilesX]!![tilesY]!!.indices) {
                    val tile = tiles[tilesX]!![tilesY]!![tilesZ]
                    if (tile != null) {
                        if (tile.groundDecoration is GameObject) {
                            (tile.groundDecoration as GameObject).upload()
                        }
                        if (tile.primaryWallDecoration is GameObject) {
                            (tile.primaryWallDecoration as GameObject).upload()
                        }
                        if (tile.secondaryWallDecoration is GameObject) {
                            (tile.secondaryWallDecoration as GameObject).upload()
                        }
                        if (tile.primaryWall is GameObject) {
                            (tile.primaryWall as GameObject).upload()
                        }
                        if (tile.secondaryWall is GameObject) {
                            (tile.secondaryWall as GameObject).upload()
                        }
                        var node = tile.interactives
                        while (node != null) {
                            if (node.interactiveObject is GameObject) {
                                (node.interactiveObject as GameObject).upload()
                            }
                            node = node.child
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets minimumDrawLevel to level and makes sure every tile on that level exists. Unlike
     * loadTiles, it does not touch lower levels and does not adjust planes for bridges.
     */
    @OriginalMember(owner = "client!lca", name = "b", descriptor = "(I)V")
    @JvmStatic
    public fun fillLevelTiles(@OriginalArg(0) level: Int) {
        ScriptRunner.minimumDrawLevel = level
        for (x in 0 until sceneWidth) {
            for (z in 0 until Camera.sceneLength) {
                if (activeTiles!![level]!![x]!![z] == null) {
                    activeTiles!![level]!![x]!![z] = Tile(level)
                }
            }
        }
    }

    /**
     * Temporary interactives are never pushed onto render lists, as addInteractive shows. So
     * clearFully = true only unlinks their tile containers, and the array slots are then nulled
     * and the count reset.
     */
    @OriginalMember(owner = "client!ug", name = "a", descriptor = "()V")
    @JvmStatic
    public fun clearDynamicInteractives() {
        for (i in 0 until interactiveObjectCount) {
            val obj = interactiveObjects!![i]
            removeInteractive(obj, true)
            interactiveObjects!![i] = null
        }
        interactiveObjectCount = 0
    }

    /**
     * Switches every alias to one world and sets length to that grid's level count. The chosen
     * grid must already exist, or the size read fails.
     */
    @OriginalMember(owner = "client!tca", name = "a", descriptor = "(Z)V")
    @JvmStatic
    public fun setUnderwater(@OriginalArg(0) underwater: Boolean) {
        if (underwater) {
            activeTiles = UnderwaterTileGrid.tiles
            grounds = underwaterGrounds
        } else {
            activeTiles = overworldTiles
            grounds = overworldGrounds
        }
        length = activeTiles!!.size
    }

    /**
     * Adds an entity over its tile footprint and returns false, changing nothing, when any edge
     * lies outside the scene. updateBounds runs first, so startX..endX and startZ..endZ are
     * current. One pooled container is appended per covered tile, so a 2×1 entity gets two
     * containers that point at it. Underwater, water settings are spread across the footprint.
     * Temporary entities are recorded in interactiveObjects and shifted by the ground decoration
     * offsetY. Other entities notify the toolkit and join a render list.
     */
    @OriginalMember(owner = "client!lha", name = "a", descriptor = "(Lclient!jb;Z)Z")
    @JvmStatic
    public fun addInteractive(@OriginalArg(0) entity: AbstractInteractiveEntity?, @OriginalArg(1) temporary: Boolean): Boolean {
        val isUnderwater = grounds === underwaterGrounds
        var color = 0
        var scale: Short = 0
        var intensity: Byte = 0
        entity!!.updateBounds()
        if (!temporary) {
            if (toolkit != null) {
                toolkit?.sceneChanged(entity.level, entity.startX, entity.startZ)
            }
        }
        if (entity.startX >= 0 && entity.startZ >= 0 && entity.endX < sceneWidth && entity.endZ < Camera.sceneLength) {
            var offsetY: Short = 0
            for (tileX in entity.startX..entity.endX) {
                for (tileZ in entity.startZ..entity.endZ) {
                    val tile = getTile(entity.level, tileX, tileZ)
                    if (tile != null) {
                        val node = InteractiveEntityContainer.obtain(entity)
                        var last = tile.interactives
                        if (last != null) {
                            // Append to the end of the tile's chain
                            while (last!!.child != null) {
                                last = last.child
                            }
                            last.child = node
                        } else {
                            tile.interactives = node
                        }
                        // When several covered tiles have water settings, later tiles in x-then-z
                        // order overwrite earlier ones, so the last tile with its marker set
                        // decides color, scale and intensity.
                        if (isUnderwater) {
                            if ((waterColors!![tileX]!![tileZ] and 0xffffff.inv()) != 0) {
                                color = waterColors!![tileX]!![tileZ]
                                scale = waterScales!![tileX]!![tileZ]
                                intensity = waterIntensities!![tileX]!![tileZ]
                            }
                        }
                        // Only temporary entities track the largest ground decoration offsetY
                        // among the covered tiles. Negative offsets leave the value at 0.
                        if (temporary && tile.groundDecoration != null) {
                            if (tile.groundDecoration!!.offsetY > offsetY) {
                                offsetY = tile.groundDecoration!!.offsetY
                            }
                        }
                    }
                }
            }
            if (isUnderwater && (color and 0xffffff.inv()) != 0) {
                // Spread the found water settings to the covered tiles that have none
                for (tileX in entity.startX..entity.endX) {
                    for (tileZ in entity.startZ..entity.endZ) {
                        if ((waterColors!![tileX]!![tileZ] and 0xffffff.inv()) == 0) {
                            waterColors!![tileX]!![tileZ] = color
                            waterScales!![tileX]!![tileZ] = scale
                            waterIntensities!![tileX]!![tileZ] = intensity
                        }
                    }
                }
            }
            // Temporary entities are tracked only here, never in the render lists. That is why
            // clearDynamicInteractives can pass clearFully = true.
            if (temporary) {
                interactiveObjects!![interactiveObjectCount++] = entity
            } else {
                val underwaterLayer = if (grounds === underwaterGrounds) 1 else 0
                if (!entity.isStationary()) {
                    entity.nextEntity = dynamicEntities!![underwaterLayer]
                    dynamicEntities!![underwaterLayer] = entity
                } else if (entity.hasAlpha()) {
                    entity.nextEntity = alphaEntities!![underwaterLayer]
                    alphaEntities!![underwaterLayer] = entity
                } else {
                    entity.nextEntity = stringStack!![underwaterLayer]
                    stringStack!![underwaterLayer] = entity
                    staticSceneDirty = true
                }
            }
            // y is reduced by the largest offset found. For example, an offsetY of 20 makes y 20
            // smaller.
            if (temporary) {
                entity.y -= offsetY
            }
            return true
        }
        return false
    }

    /**
     * Returns null if the tile does not exist and never creates it.
     */
    @OriginalMember(owner = "client!lba", name = "a", descriptor = "(III)Lclient!qfa;")
    @JvmStatic
    public fun getSecondaryWall(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int): Wall? {
        return activeTiles!![level]!![x]!![z]?.secondaryWall
    }

    /**
     * Each decoration is unlinked from the render lists, which ignore null, before the tile's
     * slots are cleared.
     */
    @OriginalMember(owner = "client!tn", name = "a", descriptor = "(III)V")
    @JvmStatic
    public fun removeWallDecorations(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int) {
        val tile = activeTiles!![level]!![x]!![z] ?: return

        removeFromEntityLists(tile.primaryWallDecoration)
        removeFromEntityLists(tile.secondaryWallDecoration)
        if (tile.primaryWallDecoration != null) {
            tile.primaryWallDecoration = null
        }
        if (tile.secondaryWallDecoration != null) {
            tile.secondaryWallDecoration = null
        }
    }

    /**
     * Searches slot 0 and then slot 1. In each slot it searches stringStack, then alphaEntities,
     * then dynamicEntities, and it unlinks only the first identical reference found. Any removal
     * raises staticSceneDirty. An entity that is not found changes nothing. The toolkit is told
     * about the entity's tile, taken as x shr 9, so x = 1536 gives tile 3. Null input returns at
     * once.
     */
    @OriginalMember(owner = "client!qe", name = "a", descriptor = "(Lclient!ga;)V")
    @JvmStatic
    public fun removeFromEntityLists(@OriginalArg(0) entity: Entity?) {
        if (entity == null) {
            return
        }
        if (toolkit != null) {
            toolkit?.sceneChanged(entity.level, entity.x shr 9, entity.z shr 9)
        }
        for (i in 0 until 2) {
            var previous: Entity? = null
            var current = stringStack!![i]
            while (current != null) {
                if (current === entity) {
                    if (previous == null) {
                        stringStack!![i] = current.nextEntity
                    } else {
                        previous.nextEntity = current.nextEntity
                    }
                    staticSceneDirty = true
                    return
                }
                previous = current
                current = current.nextEntity
            }
            previous = null
            current = alphaEntities!![i]
            while (current != null) {
                if (current === entity) {
                    if (previous == null) {
                        alphaEntities!![i] = current.nextEntity
                    } else {
                        previous.nextEntity = current.nextEntity
                    }
                    staticSceneDirty = true
                    return
                }
                previous = current
                current = current.nextEntity
            }
            previous = null
            current = dynamicEntities!![i]
            while (current != null) {
                if (current === entity) {
                    if (previous == null) {
                        dynamicEntities!![i] = current.nextEntity
                    } else {
                        previous.nextEntity = current.nextEntity
                    }
                    staticSceneDirty = true
                    return
                }
                previous = current
                current = current.nextEntity
            }
        }
    }

    /**
     * Creates tiles on demand through loadTiles, which also fills the missing levels below. On a
     * bridged column a missing tile at level length - 1 or higher is not created and null is
     * returned. With length 4, that means level 3.
     */
    @OriginalMember(owner = "client!wl", name = "b", descriptor = "(III)Lclient!es;")
    @JvmStatic
    public fun getTile(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int): Tile? {
        if (activeTiles!![level]!![x]!![z] == null) {
            val bridged = activeTiles!![0]!![x]!![z] != null && activeTiles!![0]!![x]!![z]!!.bridge != null
            if (bridged && level >= length - 1) {
                return null
            }
            loadTiles(level, x, z)
        }
        return activeTiles!![level]!![x]!![z]
    }

    /**
     * Uses the entity's current level and footprint. These must still match the values in force
     * when it was added, or containers on the old tiles are left behind. On each covered tile, the
     * first container holding this exact entity is unlinked and released back to its pool.
     */
    @OriginalMember(owner = "client!wl", name = "a", descriptor = "(Lclient!jb;Z)V")
    @JvmStatic
    public fun removeInteractive(@OriginalArg(0) entity: AbstractInteractiveEntity?, @OriginalArg(1) clearFully: Boolean) {
        for (x in entity!!.startX..entity.endX) {
            for (z in entity.startZ..entity.endZ) {
                val tile = activeTiles!![entity.level]!![x]!![z]
                if (tile != null) {
                    var node = tile.interactives
                    var previous: InteractiveEntityContainer? = null
                    while (node != null) {
                        if (node.interactiveObject === entity) {
                            if (previous == null) {
                                tile.interactives = node.child
                            } else {
                                previous.child = node.child
                            }
                            node.release()
                            break
                        }
                        previous = node
                        node = node.child
                    }
                }
            }
        }
        // When clearFully is true, the render lists are left unchanged and only the tile
        // containers are removed.
        if (!clearFully) {
            removeFromEntityLists(entity)
        }
    }

    /**
     * RenderWorker.workers must be non-null. Each worker is stopped before the array is dropped.
     */
    @OriginalMember(owner = "client!ufa", name = "a", descriptor = "()V")
    @JvmStatic
    public fun stopRenderWorkers() {
        for (worker in RenderWorker.workers!!) {
            worker!!.stop()
        }
        RenderWorker.workers = null
    }

    @OriginalMember(owner = "client!mw", name = "F", descriptor = "I")
    @JvmField
    public var cameraTileZ: Int = 0

    /**
     * Tests the ground decorations on the +x, +z, +x+z and +x−z neighbours. For each one whose
     * hasTileShadow holds, entity.shareLight is called with offsets in multiples of
     * Culling.fullTileDimension. These four neighbours are the ones applyShading reaches later in
     * its x-then-z scan.
     */
    @OriginalMember(owner = "client!uh", name = "a", descriptor = "(Lclient!ga;III)V")
    @JvmStatic
    public fun shareLightWithNeighbourGroundDecor(@OriginalArg(0) entity: Entity?, @OriginalArg(1) level: Int, @OriginalArg(2) x: Int, @OriginalArg(3) z: Int) {
        var tile: Tile?
        if (x < sceneWidth) {
            tile = activeTiles!![level]!![x + 1]!![z]
            if (tile != null && tile.groundDecoration != null) {
                val groundDecor = tile.groundDecoration!!
                if (groundDecor.hasTileShadow()) {
                    entity!!.shareLight(toolkit, 0, true, tile.groundDecoration, 0, Culling.fullTileDimension)
                }
            }
        }
        if (z < sceneWidth) {
            tile = activeTiles!![level]!![x]!![z + 1]
            if (tile != null && tile.groundDecoration != null) {
                val groundDecor = tile.groundDecoration!!
                if (groundDecor.hasTileShadow()) {
                    entity!!.shareLight(toolkit, 0, true, tile.groundDecoration, Culling.fullTileDimension, 0)
                }
            }
        }
        if (x < sceneWidth && z < Camera.sceneLength) {
            tile = activeTiles!![level]!![x + 1]!![z + 1]
            if (tile != null && tile.groundDecoration != null) {
                val groundDecor = tile.groundDecoration!!
                if (groundDecor.hasTileShadow()) {
                    entity!!.shareLight(toolkit, 0, true, tile.groundDecoration, Culling.fullTileDimension, Culling.fullTileDimension)
                }
            }
        }
        if (x < sceneWidth && z > 0) {
            tile = activeTiles!![level]!![x + 1]!![z - 1]
            if (tile != null && tile.groundDecoration != null) {
                val groundDecor = tile.groundDecoration!!
                if (groundDecor.hasTileShadow()) {
                    entity!!.shareLight(toolkit, 0, true, tile.groundDecoration, -Culling.fullTileDimension, Culling.fullTileDimension)
                }
            }
        }
    }

    /**
     * Rendering toolkit. Every sceneChanged call here checks it for null first, and destroy
     * releases it last, after the thread reset.
     */
    @OriginalMember(owner = "client!gs", name = "e", descriptor = "Lclient!ha;")
    @JvmField
    public var toolkit: Toolkit? = null

    @OriginalMember(owner = "client!cn", name = "e", descriptor = "[Lclient!cia;")
    @JvmField
    public var renderQueues: Array<RenderQueue?>? = null

    @OriginalMember(owner = "client!me", name = "a", descriptor = "[[Z")
    @JvmField
    public var tileInFrustum: Array<BooleanArray>? = null

    /**
     * The parameters come in the order (x, level, z). For each pathing entity, the half extent is
     * 252 + 256 × (size − 1) world units, and the covered tiles are (pos ± extent) shr 9. Shift
     * binds more loosely than ± here. The area counts only the tiles from the queried tile to the
     * far corner, and the first largest wins. Example: size 2 at x = 3072 gives tiles 5..6 along
     * x. Querying tile 5 then gives (1 + 6 − 5) = 2 along that axis. It returns null when nothing
     * covers the tile.
     */
    @OriginalMember(owner = "client!lca", name = "a", descriptor = "(IIII)Lclient!kda;")
    @JvmStatic
    public fun getLargestPathingEntityOnTile(@OriginalArg(1) x: Int, @OriginalArg(2) level: Int, @OriginalArg(3) z: Int): PathingEntity? {
        val tile = activeTiles!![level]!![x]!![z] ?: return null
        var largestEntity: PathingEntity? = null
        var largest = -1
        var interactives = tile.interactives
        while (interactives != null) {
            val obj = interactives.interactiveObject
            if (obj is PathingEntity) {
                val size = 252 + 256 * (obj.size - 1)
                val left = obj.x - size shr 9
                val bottom = obj.z - size shr 9
                val right = size + obj.x shr 9
                val top = size + obj.z shr 9
                if (left <= x && z >= bottom && x <= right && z <= top) {
                    val area = (1 + right - x) * (1 + top - z)
                    if (area > largest) {
                        largest = area
                        largestEntity = obj
                    }
                }
            }
            interactives = interactives.child
        }
        return largestEntity
    }

    /**
     * Per-tile water colour indexed [x][z]. The low 24 bits are the colour, and any nonzero higher
     * bit marks the tile as having water settings.
     */
    @OriginalMember(owner = "client!eca", name = "p", descriptor = "[[I")
    @JvmField
    public var waterColors: Array<IntArray?>? = null

    /**
     * Converts world coordinates to tiles with shr 9, so x = 1300 is tile 2. It returns 0 when no
     * grounds are loaded or the tile lies outside the scene. Below level 3, bit 2 in
     * tileFunctionMasks[1] for that tile moves the lookup one level up. The parameter order is (x,
     * level, z), and the final lookup gets the world coordinates.
     */
    @OriginalMember(owner = "client!vb", name = "a", descriptor = "(IIII)I")
    @JvmStatic
    public fun tileHeightForAbsolutePosition(@OriginalArg(0) x: Int, @OriginalArg(1) level: Int, @OriginalArg(3) z: Int): Int {
        if (grounds == null) {
            return 0
        }

        val tileX: Int = x shr 9
        val tileZ: Int = z shr 9
        if (tileX < 0 || tileZ < 0 || tileX > MapRegion.sceneSizeX - 1 || tileZ > MapRegion.sceneSizeY - 1) {
            return 0
        }
        var activeLevel: Int = level
        if (level < 3) {
            val bridged = (SettingsBits.tileFunctionMasks!![1]!![tileX]!![tileZ].toInt() and 2) != 0
            if (bridged) {
                activeLevel = level + 1
            }
        }
        return grounds!![activeLevel]!!.averageHeight(x, z)
    }

    /**
     * Unlinks both walls from the render lists before clearing the tile's wall slots. An absent
     * tile is ignored.
     */
    @OriginalMember(owner = "client!hl", name = "d", descriptor = "(III)V")
    @JvmStatic
    public fun removeWalls(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int) {
        val tile = activeTiles!![level]!![x]!![z] ?: return

        removeFromEntityLists(tile.primaryWall)
        removeFromEntityLists(tile.secondaryWall)
        if (tile.primaryWall != null) {
            tile.primaryWall = null
        }
        if (tile.secondaryWall != null) {
            tile.secondaryWall = null
        }
    }

    @OriginalMember(owner = "client!uc", name = "b", descriptor = "(III)Lclient!qfa;")
    @JvmStatic
    public fun getWall(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int): Wall? {
        return activeTiles!![level]!![x]!![z]?.primaryWall
    }

    /**
     * Clears the tile's ground item, unlinks it from the render lists, and returns it. It returns
     * null when the tile or the item is missing.
     */
    @OriginalMember(owner = "client!vga", name = "a", descriptor = "(III)Lclient!fha;")
    @JvmStatic
    public fun removeGroundItem(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int): AbstractGroundItem? {
        val tile = activeTiles!![level]!![x]!![z] ?: return null

        val obj = tile.groundItem
        tile.groundItem = null
        removeFromEntityLists(obj)
        return obj
    }

    /**
     * Does nothing while underwater is active. It always uses overworldGrounds: the ground at
     * level supplies a reference height, and each lower or equal level that castShadowAtPlane
     * allows (null allows all) gets addShadow with dh = reference − that level's height, with the
     * last argument false. For example, heights of −400 and −100 give dh = −300. Missing lower
     * grounds are skipped.
     */
    @OriginalMember(owner = "client!pha", name = "a", descriptor = "(Lclient!r;III[Z)V")
    @JvmStatic
    public fun removeShadow(@OriginalArg(0) shadow: Shadow?, @OriginalArg(1) level: Int, @OriginalArg(2) x: Int, @OriginalArg(3) z: Int, @OriginalArg(4) castShadowAtPlane: BooleanArray?) {
        if (grounds === underwaterGrounds) {
            return
        }
        val currentGround = overworldGrounds!![level]!!
        val avgHeightBelow = currentGround.averageHeight(x, z)
        for (currLevel in 0..level) {
            if (castShadowAtPlane == null || castShadowAtPlane[currLevel]) {
                val currGround = overworldGrounds!![currLevel] ?: continue
                val avgHeight = currGround.averageHeight(x, z)
                val dh = avgHeightBelow - avgHeight
                currGround.addShadow(shadow, x, dh, z, 0, false)
            }
        }
    }

    /**
     * Like tileHeightForAbsolutePosition, but it also uses the centre tile to settle a
     * disagreement when a coordinate falls exactly on a tile edge. tileX and tileZ must be at
     * least 1, because the edge check reads tileX − 1 and tileZ − 1. Level 3 skips all bridge and
     * bounds checks.
     */
    @OriginalMember(owner = "client!pl", name = "a", descriptor = "(BIIIII)I")
    @JvmStatic
    public fun getBridgedAverageHeight(@OriginalArg(1) x: Int, @OriginalArg(2) z: Int, @OriginalArg(3) centerTileX: Int, @OriginalArg(4) level: Int, @OriginalArg(5) centerTileZ: Int): Int {
        var level: Int = level
        if (grounds == null) {
            return 0
        }

        if (level < 3) {
            val tileX = x shr 9
            val tileZ = z shr 9
            if (centerTileX < 0 || centerTileZ < 0 || centerTileX > MapRegion.sceneSizeX - 1 || centerTileZ > MapRegion.sceneSizeY - 1) {
                return 0
            }
            if (tileX < 1 || tileZ < 1 || tileX > MapRegion.sceneSizeX - 1 || tileZ > MapRegion.sceneSizeY - 1) {
                return 0
            }
            var bridged: Boolean = (SettingsBits.tileFunctionMasks!![1]!![tileX]!![tileZ].toInt() and 2) != 0
            var t1 = false
            var t2 = false
            // On a tile edge, fall back to the centre tile if the two sides disagree
            if ((x and 0x1ff) == 0) {
                // For example, x = 1024 gives tileX 2 exactly on an edge, so tiles 1 and 2 are
                // compared. A z edge checked afterwards can override the x result.
                t1 = (SettingsBits.tileFunctionMasks!![1]!![tileX - 1]!![tileZ].toInt() and 2) != 0
                t2 = (SettingsBits.tileFunctionMasks!![1]!![tileX]!![tileZ].toInt() and 2) != 0
                if (t1 != t2) {
                    bridged = (SettingsBits.tileFunctionMasks!![1]!![centerTileX]!![centerTileZ].toInt() and 2) != 0
                }
            }
            if ((z and 0x1ff) == 0) {
                t1 = (SettingsBits.tileFunctionMasks!![1]!![tileX]!![tileZ - 1].toInt() and 2) != 0
                t2 = (SettingsBits.tileFunctionMasks!![1]!![tileX]!![tileZ].toInt() and 2) != 0
                if (t1 != t2) {
                    bridged = (SettingsBits.tileFunctionMasks!![1]!![centerTileX]!![centerTileZ].toInt() and 2) != 0
                }
            }
            if (bridged) {
                level++
            }
        }

        return grounds!![level]!!.averageHeight(x, z)
    }

    /**
     * Shifts column (x, z) down one level for a bridge. Levels 1–3 move to 0–2, and the walls,
     * wall decorations and ground decorations they hold, plus the interactives whose origin is
     * this column, have their level lowered by one. The new level 0 tile, created with plane 1 if
     * the shift left it empty, stores the old level 0 tile as its bridge, and level 3 is emptied.
     * Interactives whose origin is elsewhere keep their level.
     */
    @OriginalMember(owner = "client!hfa", name = "a", descriptor = "(II)V")
    @JvmStatic
    public fun linkBelow(@OriginalArg(0) x: Int, @OriginalArg(1) z: Int) {
        val tile = activeTiles!![0]!![x]!![z]
        for (i in 0..2) {
            val tile1 = activeTiles!![i + 1]!![x]!![z]
            activeTiles!![i]!![x]!![z] = tile1
            if (tile1 == null) {
                continue
            }

            var node = tile1.interactives
            while (node != null) {
                val obj = node.interactiveObject!!
                if (obj.startX == x && obj.startZ == z) {
                    val objLevel = obj.level
                    obj.level = objLevel - 1
                }
                node = node.child
            }
            if (tile1.groundDecoration != null) {
                val decorLevel = tile1.groundDecoration!!.level
                tile1.groundDecoration!!.level = decorLevel - 1
            }
            if (tile1.primaryWall != null) {
                val wallLevel = tile1.primaryWall!!.level
                tile1.primaryWall!!.level = wallLevel - 1
            }
            if (tile1.secondaryWall != null) {
                val wallLevel = tile1.secondaryWall!!.level
                tile1.secondaryWall!!.level = wallLevel - 1
            }
            if (tile1.primaryWallDecoration != null) {
                val wallDecorationLevel = tile1.primaryWallDecoration!!.level
                tile1.primaryWallDecoration!!.level = wallDecorationLevel - 1
            }
            if (tile1.secondaryWallDecoration != null) {
                val wallDecorationLevel = tile1.secondaryWallDecoration!!.level
                tile1.secondaryWallDecoration!!.level = wallDecorationLevel - 1
            }
        }

        if (activeTiles!![0]!![x]!![z] == null) {
            activeTiles!![0]!![x]!![z] = Tile(0)
            activeTiles!![0]!![x]!![z]!!.plane = 1
        }
        activeTiles!![0]!![x]!![z]!!.bridge = tile
        activeTiles!![3]!![x]!![z] = null
    }

    /**
     * Shift that turns a tile index into world units (x shl tileUnits). offsetWallDecoration and
     * addHdLight also use it to scale distances.
     */
    @OriginalMember(owner = "client!fg", name = "d", descriptor = "I")
    @JvmField
    public var tileUnits: Int = 0

    /**
     * Level count of the active grid, set by setUnderwater. It bounds applyShading, the zeroing in
     * destroy, and the bridge cut-off in getTile.
     */
    @OriginalMember(owner = "client!qj", name = "d", descriptor = "I")
    @JvmField
    public var length: Int = 0

    @OriginalMember(owner = "client!sba", name = "t", descriptor = "I")
    @JvmField
    public var renderCores: Int = 1

    /**
     * Writes into the active ground array. Since that array is overworldGrounds or
     * underwaterGrounds itself, the change lands in that world.
     */
    @OriginalMember(owner = "client!bu", name = "a", descriptor = "(ILclient!s;)V")
    @JvmStatic
    public fun setLocalGround(@OriginalArg(0) level: Int, @OriginalArg(1) ground: Ground?) {
        grounds!![level] = ground
    }

    @OriginalMember(owner = "client!ada", name = "P", descriptor = "I")
    @JvmField
    public var renderThreadCount: Int = 1

    /**
     * Places the item in tile (x, z) at halfTileOffset + (x shl tileUnits) world units. With
     * tileUnits 9 and halfTileOffset 256, tile 3 gives 1792. The item then joins the dynamic,
     * alpha or stringStack list like the other adders.
     */
    @OriginalMember(owner = "client!ov", name = "a", descriptor = "(IIIILclient!fha;)V")
    @JvmStatic
    public fun addGroundItem(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int, @OriginalArg(3) y: Int, @OriginalArg(4) obj: AbstractGroundItem?) {
        val tile = getTile(level, x, z) ?: return
        obj!!.x = halfTileOffset + (x shl tileUnits)
        obj.y = y
        obj.z = halfTileOffset + (z shl tileUnits)
        tile.groundItem = obj
        val underwater = grounds === underwaterGrounds
        if (obj.isStationary()) {
            if (obj.hasAlpha()) {
                val index = if (underwater) 1 else 0
                obj.nextEntity = alphaEntities!![index]
                alphaEntities!![index] = obj
            } else {
                val index = if (underwater) 1 else 0
                obj.nextEntity = stringStack!![index]
                stringStack!![index] = obj
                staticSceneDirty = true
            }
        } else {
            val index = if (underwater) 1 else 0
            obj.nextEntity = dynamicEntities!![index]
            dynamicEntities!![index] = obj
        }
    }

    /**
     * Scales both decorations' offsets by amount / (16 shl (tileUnits − 7)), with integer division
     * that truncates toward zero, then narrows to Short. For example, with tileUnits 9 the divisor
     * is 64, so offset 32 and amount 48 give 24. The toolkit is notified even when the tile does
     * not exist.
     */
    @OriginalMember(owner = "client!ta", name = "a", descriptor = "(IIII)V")
    @JvmStatic
    public fun offsetWallDecoration(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int, @OriginalArg(3) amount: Int) {
        if (toolkit != null) {
            toolkit?.sceneChanged(level, x, z)
        }
        val tile = activeTiles!![level]!![x]!![z] ?: return

        val wallDecoration = tile.primaryWallDecoration
        val wallDecoration2 = tile.secondaryWallDecoration
        if (wallDecoration != null) {
            wallDecoration.offsetX = (wallDecoration.offsetX * amount / (16 shl (tileUnits - 7))).toShort()
            wallDecoration.offsetZ = (wallDecoration.offsetZ * amount / (16 shl (tileUnits - 7))).toShort()
        }
        if (wallDecoration2 != null) {
            wallDecoration2.offsetX = (wallDecoration2.offsetX * amount / (16 shl (tileUnits - 7))).toShort()
            wallDecoration2.offsetZ = (wallDecoration2.offsetZ * amount / (16 shl (tileUnits - 7))).toShort()
        }
    }

    /**
     * groundDecor must be non-null. It is stored on the tile, which is created if needed, and
     * pushed onto the dynamic, alpha or stringStack list.
     */
    @OriginalMember(owner = "client!ada", name = "a", descriptor = "(IIILclient!aba;)V")
    @JvmStatic
    public fun setGroundDecoration(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int, @OriginalArg(3) groundDecor: GroundDecor?) {
        if (toolkit != null) {
            toolkit?.sceneChanged(level, x, z)
        }
        val tile = getTile(level, x, z) ?: return
        tile.groundDecoration = groundDecor
        val underwater = grounds === underwaterGrounds
        if (groundDecor!!.isStationary()) {
            if (groundDecor.hasAlpha()) {
                val index = if (underwater) 1 else 0
                groundDecor.nextEntity = alphaEntities!![index]
                alphaEntities!![index] = groundDecor
            } else {
                val index = if (underwater) 1 else 0
                groundDecor.nextEntity = stringStack!![index]
                stringStack!![index] = groundDecor
                staticSceneDirty = true
            }
        } else {
            val index = if (underwater) 1 else 0
            groundDecor.nextEntity = dynamicEntities!![index]
            dynamicEntities!![index] = groundDecor
        }
    }

    /**
     * Head of the tile's interactive chain. It is null when the tile is missing or has no
     * interactives.
     */
    @OriginalMember(owner = "client!qt", name = "a", descriptor = "(III)Lclient!oga;")
    @JvmStatic
    public fun getTileInteractives(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int): InteractiveEntityContainer? {
        return activeTiles!![level]!![x]!![z]?.interactives
    }

    /**
     * Bakes each light not yet applied into its level's ground. offset = radius − halfTileOffset,
     * and the mask side is (2 × offset shr tileUnits) + 1. With radius 1280, halfTileOffset 256
     * and tileUnits 9, that gives a side of 5 and 25 cells. The local length hides the field of
     * the same name. Cells outside a row's range stay 0. Covered cells hold 1, or a value from 2
     * to 5 chosen for rotated interactives by which row neighbours are inside the light.
     */
    @OriginalMember(owner = "client!pl", name = "a", descriptor = "()V")
    @JvmStatic
    public fun addHdLight() {
        for (index in 0 until lightSlotCount) {
            if (pointLightApplied!![index]) {
                continue
            }
            val entity = staticPointLights!![index]!!
            val light = entity.pointLight!!
            val level = entity.level
            val offset = light.radius - halfTileOffset
            val length = (offset * 2 shr tileUnits) + 1
            var rowStart = 0
            val bitMask = IntArray(length * length)
            val startX = light.x - offset shr tileUnits
            var startZ = light.z - offset shr tileUnits
            var endZ = light.z + offset shr tileUnits
            // When the light starts above row 0, rowStart skips the clipped rows so that ranges
            // and mask rows stay aligned. Rows past the scene end are dropped.
            if (startZ < 0) {
                rowStart = -startZ
                startZ = 0
            }
            if (endZ >= Camera.sceneLength) {
                endZ = Camera.sceneLength - 1
            }
            for (tileZ in startZ..endZ) {
                // Each range packs the row's first column offset in the high byte and its width in the low byte
                val range = entity.ranges!![rowStart]
                var bitMaskIndex = rowStart * length + (range.toInt() ushr 8)
                var startTileX = startX + (range.toInt() ushr 8)
                var endTileX = startTileX + (range.toInt() and 0xFF) - 1
                // Columns clipped off the left move bitMaskIndex forward by the same amount, so
                // each value still lands in its own column.
                if (startTileX < 0) {
                    bitMaskIndex -= startTileX
                    startTileX = 0
                }
                if (endTileX >= sceneWidth) {
                    endTileX = sceneWidth - 1
                }
                for (tileX in startTileX..endTileX) {
                    var rotationType = 1
                    val interactive = getInteractiveOfType(level, tileX, tileZ, AbstractInteractiveEntity::class.getJClass())
                    if (interactive != null && interactive.rotation != 0) {
                        var hasLeft = false
                        var hasRight = false
                        // For rotation 1: a left neighbour only gives 4, a right neighbour only
                        // gives 2, and both or neither keep 1. A missing left side is looked up in
                        // the next row's range, and a missing right side in the previous row's
                        // range. In either case tileX must lie after that row's first column and
                        // within it. For example, a row covering 4..6 accepts only 5 or 6.
                        if (interactive.rotation == 1) {
                            hasLeft = tileX - 1 >= startTileX
                            hasRight = tileX + 1 <= endTileX
                            if (!hasLeft && tileZ + 1 <= endZ) {
                                val rangeLeft = entity.ranges!![rowStart + 1]
                                val startTileXLeft = startX + (rangeLeft.toInt() ushr 8)
                                val endTileXLeft = startTileXLeft + (rangeLeft.toInt() and 0xFF)
                                hasLeft = tileX in (startTileXLeft + 1)..endTileXLeft - 1
                            }
                            if (!hasRight && tileZ - 1 >= startZ) {
                                val rangeRight = entity.ranges!![rowStart - 1]
                                val startTileXRight = startX + (rangeRight.toInt() ushr 8)
                                val endTileXRight = startTileXRight + (rangeRight.toInt() and 0xFF)
                                hasRight = tileX in (startTileXRight + 1)..endTileXRight - 1
                            }
                            if (!hasLeft || hasRight) {
                                if (hasRight && !hasLeft) {
                                    rotationType = 2
                                }
                            } else {
                                rotationType = 4
                            }
                        } else {
                            // Other rotations mirror the rotation 1 case. The rows consulted are
                            // swapped, a left neighbour only gives 3, and a right neighbour only
                            // gives 5.
                            hasLeft = tileX - 1 >= startTileX
                            hasRight = tileX + 1 <= endTileX
                            if (!hasLeft && tileZ - 1 >= startZ) {
                                val rangeLeft = entity.ranges!![rowStart - 1]
                                val startTileXLeft = startX + (rangeLeft.toInt() ushr 8)
                                val endTileXLeft = startTileXLeft + (rangeLeft.toInt() and 0xFF)
                                hasLeft = tileX in (startTileXLeft + 1)..endTileXLeft - 1
                            }
                            if (!hasRight && tileZ + 1 <= endZ) {
                                val rangeRight = entity.ranges!![rowStart + 1]
                                val startTileXRight = startX + (rangeRight.toInt() ushr 8)
                                val endTileXRight = startTileXRight + (rangeRight.toInt() and 0xFF)
                                hasRight = tileX in (startTileXRight + 1)..endTileXRight - 1
                            }
                            if (!hasLeft || hasRight) {
                                if (hasRight && !hasLeft) {
                                    rotationType = 5
                                }
                            } else {
                                rotationType = 3
                            }
                        }
                    }
                    bitMask[bitMaskIndex++] = rotationType
                }
                rowStart++
            }
            // The slot is marked applied before the mask is handed to the ground, and it is never
            // baked again until the flag is cleared.
            pointLightApplied!![index] = true
            val ground = grounds!![level]
            ground!!.addLight(light, bitMask)
        }
    }

    @OriginalMember(owner = "client!ma", name = "i", descriptor = "(III)Lclient!aba;")
    @JvmStatic
    public fun getGroundDecoration(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int): GroundDecor? {
        return activeTiles!![level]!![x]!![z]?.groundDecoration
    }

    /**
     * Unlinks the decoration from the render lists, which ignore null, and then clears the tile
     * slot. An absent tile is ignored.
     */
    @OriginalMember(owner = "client!ma", name = "j", descriptor = "(III)V")
    @JvmStatic
    public fun removeGroundDecoration(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int) {
        val tile = activeTiles!![level]!![x]!![z] ?: return
        removeFromEntityLists(tile.groundDecoration)
        tile.groundDecoration = null
    }

    /**
     * The variable z is the level and y is the tile's z. Levels from minimumDrawLevel to length −
     * 1 are scanned. A secondary wall is handled only when the primary wall has a tile shadow:
     * both cast 1×1, and the secondary wall shares light with the primary. A multi-tile
     * interactive is in the chain of every tile it covers. It casts its full footprint from the
     * first tile where hasTileShadow holds, and removeTileShadow follows at once. Ground
     * decorations share light with their neighbours instead of casting.
     */
    @OriginalMember(owner = "client!eca", name = "a", descriptor = "()V")
    @JvmStatic
    public fun applyShading() {
        for (z in ScriptRunner.minimumDrawLevel until length) {
            for (x in 0 until sceneWidth) {
                for (y in 0 until Camera.sceneLength) {
                    val tile = activeTiles!![z]!![x]!![y] ?: continue
                    val primaryWall = tile.primaryWall
                    val secondaryWall = tile.secondaryWall
                    if (primaryWall != null && primaryWall.hasTileShadow()) {
                        TileShadowLightSharing.castShadow(primaryWall, z, x, y, 1, 1)
                        if (secondaryWall != null && secondaryWall.hasTileShadow()) {
                            TileShadowLightSharing.castShadow(secondaryWall, z, x, y, 1, 1)
                            secondaryWall.shareLight(toolkit, 0, false, primaryWall, 0, 0)
                            secondaryWall.removeTileShadow()
                        }
                        primaryWall.removeTileShadow()
                    }
                    var node = tile.interactives
                    while (node != null) {
                        val obj = node.interactiveObject
                        if (obj != null && obj.hasTileShadow()) {
                            TileShadowLightSharing.castShadow(obj, z, x, y, obj.endX + 1 - obj.startX, obj.endZ - obj.startZ + 1)
                            obj.removeTileShadow()
                        }
                        node = node.child
                    }
                    val groundDecoration = tile.groundDecoration
                    if (groundDecoration != null && groundDecoration.hasTileShadow()) {
                        shareLightWithNeighbourGroundDecor(groundDecoration, z, x, y)
                        groundDecoration.removeTileShadow()
                    }
                }
            }
        }
    }

    @OriginalMember(owner = "client!vu", name = "x", descriptor = "[Lclient!ga;")
    @JvmField
    public var onscreenOpaqueEntities: Array<Entity?>? = null

    /**
     * Heads of the list of stationary entities with alpha, linked through nextEntity, with slot 0
     * for the overworld and slot 1 for underwater.
     */
    @OriginalMember(owner = "client!tm", name = "i", descriptor = "[Lclient!ga;")
    @JvmField
    public var alphaEntities: Array<Entity?>? = null

    /**
     * Returns only the primary wall decoration. It is null when the tile is missing, and the tile
     * is never created.
     */
    @OriginalMember(owner = "client!wi", name = "d", descriptor = "(III)Lclient!un;")
    @JvmStatic
    public fun getWallDecoration(@OriginalArg(0) level: Int, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int): WallDecor? {
        return activeTiles!![level]!![x]!![z]?.primaryWallDecoration
    }

    /**
     * Set by uploadAllGameObjects once both grids are uploaded. While it is true, later calls
     * return at once.
     */
    @OriginalMember(owner = "client!qc", name = "I", descriptor = "Z")
    @JvmField
    public var gameObjectsUploaded: Boolean = false

    /**
     * Count that goes with transparentEntities. destroy resets it to 0 after nulling every slot.
     */
    @OriginalMember(owner = "client!lk", name = "C", descriptor = "I")
    @JvmField
    public var transparentEntityCount: Int = 0
}
