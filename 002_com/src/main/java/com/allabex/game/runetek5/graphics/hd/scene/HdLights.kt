/*
 * Keeps a per-frame list of nearby lights for the HD renderer and writes up to 64 of them, nearest
 * first, into the frame uniforms in eye space, along with up to 256 flame emitters packed seven
 * floats each. Lights on placed objects, with their flame points, are cached in parallel loc
 * arrays that are rebuilt from the scene only when dirty is set or the content version changes.
 * The player's carried light and lights on NPCs, projectiles and spot animations are added fresh
 * on every call. prepare fills the candidate arrays through add, packs emitters in gathering
 * order, then partly sorts the candidates and applies flicker. The used* and locLight* readers
 * report the results of the last prepare and the last rebuild.
 */
package com.allabex.game.runetek5.graphics.hd.scene

import com.allabex.game.runetek5.NPCList
import com.allabex.game.runetek5.cache.node.impl.ProjectileSpawnRequest
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.config.sequence.PositionedGfx
import com.allabex.game.runetek5.entity.Entity
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.WallDecor
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.hd.HdModel
import com.allabex.game.runetek5.graphics.hd.hdFlamePoint
import com.allabex.game.runetek5.graphics.hd.content.HdContent
import com.allabex.game.runetek5.scene.Scene
import java.util.HashMap
import java.util.HashSet
import kotlin.math.sin

// Finds the light-emitting objects near the player and converts them to the form the
// shader needs: a world position, radius, colour, intensity and flicker mode. Placed
// objects with lights are gathered again whenever the scene is marked dirty or the
// content changes; the pick of the nearest lights happens every frame.
class HdLights {

    companion object {
        private const val MAX_CANDIDATES = 4096 //how many nearby objects to consider at once
        const val MAX_EMITTERS = 256 //how many flame origins are handed on each frame
        const val EMITTER_FLOATS = 7 //x, y, z, mode, strength, width, height
        private const val FLAME_MASK = 0x7C000 //model request flags used when locating flames
        private const val RANGE = 20480 //how far from the player, in world units, a light is gathered
        private const val EMITTER_RANGE = 12288 //how far from the player a light still emits
    }

    /**
     * Placed-object lights found by the last rebuild, one slot per light, with all arrays indexed
     * together; only slots below locCount mean anything. The flame fields hold a world-space flame
     * point and size, and are read only when locFlameFound is set for that slot.
     */
    private val locX = IntArray(MAX_CANDIDATES)
    private val locY = IntArray(MAX_CANDIDATES)
    private val locZ = IntArray(MAX_CANDIDATES)
    private val locLevel = IntArray(MAX_CANDIDATES)
    private val locDef = arrayOfNulls<HdContent.LightDef>(MAX_CANDIDATES)
    private val locFlameX = IntArray(MAX_CANDIDATES)
    private val locFlameY = IntArray(MAX_CANDIDATES)
    private val locFlameZ = IntArray(MAX_CANDIDATES)
    private val locFlameFound = BooleanArray(MAX_CANDIDATES)
    private val locFlameWidth = IntArray(MAX_CANDIDATES)
    private val locFlameHeight = IntArray(MAX_CANDIDATES)
    private var locCount = 0

    /**
     * Flame points keyed by loc id, shape and rotation (packed in flame), so each model is
     * searched once per key. Failed searches are cached too, with entry[3] left at 0.
     */
    private val flameCache = HashMap<Int, IntArray>()

    /**
     * Candidates for the current frame, as parallel arrays filled by add up to count. After
     * sorting, the slots below used hold the lights sent to the GPU. locIndex is the loc slot a
     * candidate came from, or -1 for any other source.
     */
    private val x = FloatArray(MAX_CANDIDATES)
    private val y = FloatArray(MAX_CANDIDATES)
    private val z = FloatArray(MAX_CANDIDATES)
    private val distance = FloatArray(MAX_CANDIDATES)
    private val def = arrayOfNulls<HdContent.LightDef>(MAX_CANDIDATES)
    private val phase = FloatArray(MAX_CANDIDATES)
    private val locIndex = IntArray(MAX_CANDIDATES)
    private var count = 0

    /**
     * Emitter position and size per candidate. add sets them to the light's own position with zero
     * size, and prepare replaces them with the flame point for placed lights that have one.
     */
    private val emitX = FloatArray(MAX_CANDIDATES)
    private val emitY = FloatArray(MAX_CANDIDATES)
    private val emitZ = FloatArray(MAX_CANDIDATES)
    private val emitWidth = FloatArray(MAX_CANDIDATES)
    private val emitHeight = FloatArray(MAX_CANDIDATES)

    /**
     * Set by outside code to force findLocLights on the next prepare. It starts true, and
     * contentVersion starts at -1, so the first call always builds the list.
     */
    @JvmField
    var dirty = true
    private var contentVersion = -1
    /**
     * Each emitter takes EMITTER_FLOATS slots: position, mode 1 or 2 taken from the light's
     * flicker, strength capped at 1, then flame width and height. Only the first emitterCount
     * groups are current.
     */
    @JvmField
    val emitters = FloatArray(MAX_EMITTERS * EMITTER_FLOATS) //filled each frame
    var emitterCount = 0
        private set

    /**
     * used is zeroed at the start of every prepare. nearest is the light in slot 0 after sorting,
     * so it is the player's own light whenever one is carried.
     */
    var used = 0
        private set
    var nearest: HdContent.LightDef? = null
        private set

    // ---- the light the player is carrying ---------------------------------------
    // Lit items (those offering "Extinguish") in the inventory or worn, and a worn fire
    // or firemaking cape, light the area around the player; the better the item the
    // further it carries. The items are scanned every CARRIED_EVERY frames.
    private val playerLight = HdContent.LightDef("Carried light", IntArray(0), IntArray(0),
        IntArray(0), IntArray(0), 1.0f, 0.62f, 0.3f, 0f, 0f, 0f, 250f, 0f, 0)
    /**
     * Frame counter and the results of the last findCarried. carriedTier 0 means no lit item, and
     * the colour and flame flag are read only when the tier is above 0.
     */
    private var carriedFrame = 0
    private var carriedTier = 0
    private var carriedRed = 0f
    private var carriedGreen = 0f
    private var carriedBlue = 0f
    private var carriedFlame = false

    /**
     * Indexed by carriedTier, 0 to 3. Radius is in tiles, since prepare multiplies it by 512, and
     * intensity is scaled again by the night factor.
     */
    private val TIER_RADIUS = floatArrayOf(0f, 4.5f, 6f, 7.5f)
    private val TIER_INTENSITY = floatArrayOf(0f, 1.5f, 1.9f, 2.3f)
    private val CONTAINER_BACKPACK = 93
    private val CONTAINER_WORN = 94

    private fun findCarried() {
        // The tier is summed over every lit item and capped at 3 later, so two torches (1+1) give
        // tier 2. Colour and flame come only from the single best item, and the first one found
        // wins a tie.
        carriedTier = 0
        var best = 0
        var sapphire = false
        var emerald = false
        // Pass 0 reads the backpack and pass 1 the worn items; a missing container or item list is
        // skipped.
        for (c in 0..1) {
            val container = ItemContainer.getContainer(
                if (c == 0) CONTAINER_BACKPACK else CONTAINER_WORN, false) ?: continue
            val items = container.itemIds ?: continue
            for (i in items.indices) {
                val id = items[i]
                // Negative ids mark empty slots.
                if (id < 0) continue
                val obj = TypeLists.OBJ!!.list(id)
                val name = obj.name ?: continue
                var lit = false
                // An item counts as lit when any of its inventory actions is "Extinguish". The two
                // capes count only when worn (c == 1), whatever their actions.
                obj.inventoryActions?.forEach { if (it == "Extinguish") lit = true }
                val fireCape = c == 1 && name == "Fire cape"
                if (!lit && !fireCape && !(c == 1 && name.startsWith("Firemaking cape"))) continue
                val tier = lightTier(name)
                carriedTier += tier
                if (name == "Sapphire lantern") sapphire = true
                if (name == "Emerald lantern") emerald = true
                if (tier > best) {
                    best = tier
                    // Flame items flicker and get a warm orange, the fire cape a deeper red, and
                    // other lit items a paler yellow.
                    carriedFlame = fireCape || name == "Lit torch" || name == "Torch" ||
                            name.contains("candle") || name == "Oil lamp"
                    if (fireCape) {
                        carriedRed = 1f; carriedGreen = 0.5f; carriedBlue = 0.15f
                    } else if (carriedFlame) {
                        carriedRed = 1f; carriedGreen = 0.62f; carriedBlue = 0.3f
                    } else {
                        carriedRed = 1f; carriedGreen = 0.8f; carriedBlue = 0.5f
                    }
                }
            }
        }
        if (carriedTier > 3) carriedTier = 3
        // Gem lanterns replace the colour no matter which item was best, and both together give a
        // cyan mix. Their light never flickers.
        if (sapphire && emerald) {
            carriedRed = 0.25f; carriedGreen = 0.95f; carriedBlue = 0.9f
        } else if (sapphire) {
            carriedRed = 0.3f; carriedGreen = 0.55f; carriedBlue = 1f
        } else if (emerald) {
            carriedRed = 0.3f; carriedGreen = 1f; carriedBlue = 0.4f
        }
        if (sapphire || emerald) carriedFlame = false
    }

    // How much light a lit item gives, judged by its name.
    private fun lightTier(name: String): Int {
        // Unknown names fall to tier 1, so any other lit item still gives a little light. Every
        // name starting with "Firemaking cape" is tier 3.
        return when (name) {
            "Oil lantern", "Sapphire lantern", "Mining helmet", "Fire cape", "Oil lamp" -> 2
            "Bullseye lantern", "Emerald lantern" -> 3
            else -> if (name.startsWith("Firemaking cape")) 3 else 1
        }
    }

    // Gather the nearby lights and pack the nearest ones (and the flame emitters) for the
    // frame. Rebuild the placed-object list when it changed, drop the distant lights,
    // sort the nearest to the front and write them into the uniform block in eye space.
    fun prepare(content: HdContent, uniforms: HdFrameUniforms, view: FloatArray,
                seconds: Float, night: Float) {
        used = 0
        emitterCount = 0
        // findCarried runs when the counter is a multiple of CARRIED_EVERY (calls 0, 15, 30, ...),
        // so a changed inventory shows within 15 calls. Between scans the last result is reused.
        val carried = if (!HdSettings.playerLight) false else {
            // The inventory is sampled every few frames.
            if (carriedFrame++ % CARRIED_EVERY == 0) findCarried()
            carriedTier > 0
        }
        // With every source turned off nothing is gathered, and emitterCount stays at the 0 set
        // above.
        if (!HdSettings.lights && !HdSettings.particles && !carried) {
            uniforms.setLightCount(0)
            nearest = null
            return
        }
        // The loc list is rebuilt only on the dirty flag or a new content version. Between
        // rebuilds the cached positions are reused as they are.
        if (dirty || contentVersion != content.version) {
            findLocLights(content)
            dirty = false
            contentVersion = content.version
        }
        // When the hdItemScan property is set, this prints every item whose name suggests a light
        // source, once per session.
        if (SCAN_ITEMS && !itemsScanned) {
            itemsScanned = true
            val objs = TypeLists.OBJ!!
            for (i in 0 until objs.totalItemCount) {
                val obj = objs.list(i)
                val n = obj.name ?: continue
                val lower = n.lowercase()
                if (lower.contains("torch") || lower.contains("candle") || lower.contains("lantern") ||
                    lower.contains("lamp") || lower.contains("mining helmet") ||
                    lower.contains("firelighter"))
                    println("HDITEM $i $n noted=${obj.certTemplateId != -1} actions=${obj.inventoryActions?.joinToString("|")}")
            }
        }
        val player = PlayerUpdate.MY_PLAYER ?: run {
            uniforms.setLightCount(0)
            return
        }
        val px = player.x
        val pz = player.z
        val level = player.level
        count = 0
        // Example: tier 2 at midday (night 0) gives intensity 1.9 × 0.15 = 0.285 and a radius of 6
        // tiles. At full night (1) the intensity is 1.9.
        if (carried) {
            playerLight.radius = TIER_RADIUS[carriedTier]
            playerLight.intensity = TIER_INTENSITY[carriedTier] * Math.max(night, 0.15f)
            playerLight.red = carriedRed
            playerLight.green = carriedGreen
            playerLight.blue = carriedBlue
            playerLight.flicker = if (carriedFlame) 1 else 0
            // The player's light always lands in slot 0: count is 0 here and its offset from the
            // player is zero, so add cannot reject it.
            add(px, player.y, pz, playerLight, px, pz, 0f, -1)
            distance[0] = -1f //the player's light always sorts first
        }
        for (i in 0 until locCount) {
            // When both lights and particles are off, placed lights are skipped, which leaves only
            // the carried light.
            if (!HdSettings.lights && !HdSettings.particles) break
            if (locLevel[i] != level) continue
            val wx = locX[i]
            val wy = locY[i]
            val wz = locZ[i]
            val light = locDef[i]!!
            // Phase spreads flicker across lights by slot, e.g. slot 3 gives 3 × 7919 % 1000 =
            // 757. It stays fixed until the next rebuild reorders the slots.
            val added = add(wx, wy, wz, light, px, pz, (i * 7919 % 1000).toFloat(), i)
            // For a light with a found flame, the candidate moves from the object position (plus
            // offset) to the flame point, so the shaded light and the emitter share one spot.
            // count - 1 is the slot that add just filled.
            if (added && locFlameFound[i]) {
                val emitter = count - 1
                emitX[emitter] = locFlameX[i].toFloat()
                emitY[emitter] = locFlameY[i].toFloat()
                emitZ[emitter] = locFlameZ[i].toFloat()
                emitWidth[emitter] = locFlameWidth[i].toFloat()
                emitHeight[emitter] = locFlameHeight[i].toFloat()
                x[emitter] = emitX[emitter]
                y[emitter] = emitY[emitter]
                z[emitter] = emitZ[emitter]
            }
        }
        if (HdSettings.lights && content.lightsByNpc.isNotEmpty()) {
            val npcs = NPCList.NPC_UPDATE_INDEX
            val ids = NPCList.NPC_UPDATE_INDICES
            for (i in 0 until npcs) {
                val id = ids[i]
                // The map lookup can miss, or find no entity or type; such entries are skipped.
                // The NPC index doubles as the flicker phase.
                val node = NPCList.NPC_MAP.get(id) as ObjectNode? ?: continue
                val npc = node.value as NpcEntity? ?: continue
                val type = npc.npcType ?: continue
                val light = content.lightsByNpc[type.type] ?: continue
                add(npc.x, npc.y, npc.z, light, px, pz, id.toFloat(), -1)
            }
        }
        if (HdSettings.lights && content.lightsByProjectile.isNotEmpty()) {
            for (node in Client.PROJECTILES) {
                val projectile = (node as? ProjectileSpawnRequest)?.projectile ?: continue
                val light = content.lightsByProjectile[projectile.gfxId]
                if (light != null) add(projectile.x, projectile.y, projectile.z, light, px, pz, 0f, -1)
            }
        }
        if (HdSettings.lights && content.lightsBySpotAnimation.isNotEmpty()) {
            for (node in Client.ACTIVE_GFX) {
                val gfx = (node as? PositionedGfx)?.objectGfx ?: continue
                if (!gfx.needsReset()) {
                    val light = content.lightsBySpotAnimation[gfx.gfxId]
                    if (light != null) add(gfx.x, gfx.y, gfx.z, light, px, pz, 0f, -1)
                }
            }
        }
        // Emitters are packed before the sort, in gathering order, so when more than 256 qualify
        // the first ones gathered win, not the nearest. Only flickering lights within 12288 units
        // (24 tiles) of the player get an emitter, compared on squared distance, and the carried
        // light never gets one.
        if (HdSettings.particles) {
            for (i in 0 until count) {
                val light = def[i]!!
                if (light.flicker == 0 || light === playerLight) continue
                if (emitterCount >= MAX_EMITTERS) break
                if (distance[i] > EMITTER_RANGE.toFloat() * EMITTER_RANGE) continue
                val at = emitterCount * EMITTER_FLOATS
                emitters[at] = emitX[i]
                emitters[at + 1] = emitY[i]
                emitters[at + 2] = emitZ[i]
                emitters[at + 3] = if (light.flicker == 2) 2f else 1f
                // Strength example: intensity 2 and radius 1.5 give 2 × 1.5 / 4 = 0.75. Any
                // product of 4 or more saturates at 1.
                emitters[at + 4] = Math.min(1f, light.intensity * light.radius / 4f)
                emitters[at + 5] = emitWidth[i]
                emitters[at + 6] = emitHeight[i]
                emitterCount++
            }
        }
        if (!HdSettings.lights && !carried) {
            uniforms.setLightCount(0)
            nearest = null
            return
        }
        // Reaching this line with lights off means a carried light exists, and it sits in slot 0,
        // so keeping one candidate sends just that light.
        if (!HdSettings.lights) count = 1 //only the player's light reaches the GPU
        // Only the first 64 slots get sorted. Each pass scans all remaining candidates for the
        // smallest squared distance, so slot 0 ends up as the nearest light, or as the player's
        // light with its -1.
        val limit = Math.min(count, 64)
        // Selection sort: move the nearest remaining light into each slot in turn.
        for (i in 0 until limit) {
            var best = i
            for (j in i + 1 until count) {
                if (distance[j] < distance[best]) best = j
            }
            if (best != i) swap(i, best)
            val light = def[i]!!
            val wx = x[i]
            val wy = y[i]
            val wz = z[i]
            // The view matrix is read column-major, with the translation in elements 12 to 14, and
            // takes the light from world space to eye space.
            val eyeX = view[0] * wx + view[4] * wy + view[8] * wz + view[12]
            val eyeY = view[1] * wx + view[5] * wy + view[9] * wz + view[13]
            val eyeZ = view[2] * wx + view[6] * wy + view[10] * wz + view[14]
            // The flame factor is 0.86 + 0.08 sin t + 0.06 sin(2.7t + 1.3), so it stays between
            // 0.72 and 1.0, with t advancing 9 radians per second. Mode 2 swings slowly between
            // 0.6 and 1.0.
            var intensity = light.intensity
            if (light.flicker == 1) { //flame: two sines at different rates
                val t = seconds * 9f + phase[i]
                intensity *= 0.86f + 0.08f * sin(t) + 0.06f * sin(t * 2.7f + 1.3f)
            } else if (light.flicker == 2) {
                intensity *= 0.8f + 0.2f * sin(seconds * 1.6f + phase[i])
            }
            // Radius goes from tiles to world units at 512 per tile, matching the shr 9 tile
            // conversion used in this class. The colour is premultiplied by the flickered
            // intensity.
            uniforms.setLight(i, eyeX, eyeY, eyeZ, light.radius * 512f,
                light.red * intensity, light.green * intensity, light.blue * intensity)
        }
        uniforms.setLightCount(limit)
        used = limit
        nearest = if (limit > 0) def[0] else null
        // Debug summary printed on every 50th call when the hdDebug property is set.
        if (DEBUG && debugFrame++ % 50 == 0) {
            val first = if (limit > 0) {
                " first=${def[0]!!.name} at ${x[0]},${y[0]},${z[0]} player $px,${player.y},$pz eye ${view[0] * x[0] + view[4] * y[0] + view[8] * z[0] + view[12]},${view[1] * x[0] + view[5] * y[0] + view[9] * z[0] + view[13]},${view[2] * x[0] + view[6] * y[0] + view[10] * z[0] + view[14]}"
            } else ""
            println("HDDEBUG lights locs=$locCount candidates=$count used=$limit$first")
        }
    }

    private var debugFrame = 0

    /**
     * Readers for the sorted candidates, valid for i below used. usedLocIndex gives -1 for lights
     * that are not placed objects.
     */
    fun usedLocIndex(i: Int) = locIndex[i]
    fun usedX(i: Int) = x[i]
    fun usedZ(i: Int) = z[i]
    fun usedRadius(i: Int) = def[i]?.radius ?: 0f

    /**
     * Readers for the cached placed-object lights, valid for i below locLightCount; the values
     * persist between rebuilds.
     */
    fun locLightCount() = locCount
    fun locLightX(i: Int) = locX[i]
    fun locLightZ(i: Int) = locZ[i]
    fun locLightLevel(i: Int) = locLevel[i]
    fun locLightDef(i: Int) = locDef[i]

    /**
     * Appends one candidate and returns whether it was kept. A light more than RANGE (20480 units,
     * 40 tiles) from the player along x or z is rejected by a square box test. distance is the
     * squared horizontal distance from the position before offsets, e.g. dx 1024 and dz 512 give
     * 1310720. The light's offsets move the stored position, with offsetY subtracted.
     */
    private fun add(wx: Int, wy: Int, wz: Int, light: HdContent.LightDef, px: Int, pz: Int, phase: Float, loc: Int): Boolean {
        if (count >= MAX_CANDIDATES) return false
        this.locIndex[count] = loc
        val dx = wx - px
        val dz = wz - pz
        if (dx > RANGE || dx < -RANGE || dz > RANGE || dz < -RANGE) return false
        x[count] = wx + light.offsetX
        y[count] = wy - light.offsetY
        z[count] = wz + light.offsetZ
        distance[count] = dx.toFloat() * dx + dz.toFloat() * dz
        def[count] = light
        this.phase[count] = phase
        emitX[count] = x[count]
        emitY[count] = y[count]
        emitZ[count] = z[count]
        emitWidth[count] = 0f
        emitHeight[count] = 0f
        count++
        return true
    }

    /**
     * Swaps every per-candidate field that the sort and later readers use. The emit arrays are
     * left alone because emitters are packed before sorting.
     */
    private fun swap(a: Int, b: Int) {
        run { val t = x[a]; x[a] = x[b]; x[b] = t }
        run { val t = y[a]; y[a] = y[b]; y[b] = t }
        run { val t = z[a]; z[a] = z[b]; z[b] = t }
        run { val t = distance[a]; distance[a] = distance[b]; distance[b] = t }
        run { val t = phase[a]; phase[a] = phase[b]; phase[b] = t }
        run { val t = locIndex[a]; locIndex[a] = locIndex[b]; locIndex[b] = t }
        run { val t = def[a]; def[a] = def[b]; def[b] = t }
    }

    // Find the placed objects that emit light, plus where each one's flame sits, by
    // walking the scene's object linked lists.
    private fun findLocLights(content: HdContent) {
        // When the content has no object lights, the scene walk is skipped and the list stays
        // empty.
        locCount = 0
        if (content.lightsByObject.isEmpty()) return
        HdSceneRenderer.forEachPlaced { findIn(it, content) }
    }

    /**
     * Called once per placed entity during a rebuild. Only GameObject nodes whose id has a light
     * entry are recorded, and a flame point is looked up only for flickering lights.
     */
    private fun findIn(node: Entity, content: HdContent) {
        val player = PlayerUpdate.MY_PLAYER
        // Gathering stops silently at MAX_CANDIDATES; later objects in the scene are not seen.
        if (locCount < MAX_CANDIDATES) {
            // Debug print of objects within 4096 units (8 tiles) of the player; shr 9 turns world
            // units into tile coordinates.
            if (DEBUG && node is GameObject && player != null &&
                Math.abs(node.x - player.x) < 4096 && Math.abs(node.z - player.z) < 4096) {
                val name = try { TypeLists.LOC!!.list(node.id).name } catch (e: Exception) { "?" }
                println("HDDEBUG near loc ${node.id} $name ${node.javaClass.simpleName} at ${node.x shr 9},${node.z shr 9}")
            }
            // Scan mode prints each object id once per session, because scanned keeps every id it
            // has seen.
            if (SCAN && node is GameObject && scanned.add(node.id)) {
                val name = try { TypeLists.LOC!!.list(node.id).name } catch (e: Exception) { "?" }
                val tx = node.x shr 9
                val tz = node.z shr 9
                val light = content.lightsByObject[node.id]
                println("HDDEBUG scan loc ${node.id} \"$name\" at $tx,$tz" + (light?.let { " light ${it.name}" } ?: ""))
            }
            if (node is GameObject) {
                val light = content.lightsByObject[node.id]
                if (light != null) {
                    locX[locCount] = node.x; locY[locCount] = node.y; locZ[locCount] = node.z
                    locLevel[locCount] = node.level; locDef[locCount] = light
                    // Reset here because the slot may hold a flame from an earlier rebuild; flame
                    // sets it again only when a point is found.
                    locFlameFound[locCount] = false
                    if (light.flicker != 0) flame(node, locCount)
                    locCount++
                }
            }
        }
    }

    private val scanned = HashSet<Int>()

    private fun flame(entity: Entity, index: Int) {
        val obj = entity as GameObject
        val id = obj.id
        val shape = obj.shape
        val rotation = obj.getRotation()
        // Example: id 1000, shape 10 and rotation 1 give 1000 | 10 shl 16 | 1 shl 22 = 4850664.
        val key = (id and 0xFFFF) or ((shape and 63) shl 16) or ((rotation and 7) shl 22)
        var entry = flameCache[key]
        if (entry == null) {
            // Entry layout: slots 0 to 2 hold the flame offset from the object, slot 3 the result
            // of hdFlamePoint (0 means none found), and slots 4 and 5 the flame width and height.
            // The light names Candles, Torches and Braziers are flagged to hdFlamePoint.
            entry = IntArray(6)
            try {
                val type = TypeLists.LOC!!.list(id)
                val toolkit = ClientState.activeToolkit
                val model = type?.getStationaryModel(toolkit!!, FLAME_MASK, shape, rotation, null)
                if (model is HdModel) {
                    val name = locDef[index]?.name ?: ""
                    entry[3] = model.hdFlamePoint(entry, name == "Candles" || name == "Torches" || name == "Braziers")
                }
            } catch (e: Exception) {
                if (DEBUG) println("HDDEBUG flame failed $id: $e")
                entry[3] = 0
            }
            flameCache[key] = entry
            if (DEBUG) println("HDDEBUG flame loc $id shape $shape rotation $rotation way ${entry[3]} at ${entry[0]},${entry[1]},${entry[2]} size ${entry[4]}x${entry[5]}")
        }
        if (entry[3] == 0) return
        var ox = 0
        var oz = 0
        // Wall decorations add their own positionX and positionY to the object's x and z.
        if (entity is WallDecor) {
            ox = entity.positionX.toInt()
            oz = entity.positionY.toInt()
        }
        locFlameX[index] = entity.x + ox + entry[0]
        locFlameY[index] = entity.y + entry[1]
        locFlameZ[index] = entity.z + oz + entry[2]
        locFlameWidth[index] = entry[4]
        locFlameHeight[index] = entry[5]
        val lightCategory = locDef[index]?.name
        // Oven flames are capped at 40 wide and 50 high, fireplace flames at 45 high.
        if (lightCategory == "Ovens") {
            locFlameWidth[index] = Math.min(entry[4], 40)
            locFlameHeight[index] = Math.min(entry[5], 50)
        } else if (lightCategory == "Fireplaces") {
            locFlameHeight[index] = Math.min(entry[5], 45)
        }
        locFlameFound[index] = true
    }

    /**
     * Debug switches, read from system properties once when the instance is built. Setting a
     * property to any value turns its switch on.
     */
    private val DEBUG = System.getProperty("client.test.hdDebug") != null
    private val SCAN = System.getProperty("client.test.hdLocScan") != null
    private val SCAN_ITEMS = System.getProperty("client.test.hdItemScan") != null
    private var itemsScanned = false
    private val CARRIED_EVERY = 15
}
