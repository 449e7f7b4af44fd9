package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.Minimap
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.culling.Culling
import kotlin.jvm.JvmField
import lang.flushOut
import lang.getInteger
import lang.getProperty
import lang.halt
import lang.javaSplit
import lang.javaTrim
import lang.setProperty
import unnamed.ClientLogout

object SmokeTest {
    private val SCENE_COMMAND = getProperty("client.test.sceneCommand", "")
    private val NPC_DUMP = getProperty("client.test.npcDump", "")

    private var sceneCommandSent = false
    private val TOOLKIT = getInteger("client.test.toolkit", -1)
    private val SCENES = getProperty("client.test.scenes", "")
    private val SCENE_FRAMES = getInteger("client.test.sceneFrames", 150)
    private val SCENE_BURST = getInteger("client.test.sceneBurst", 0)
    private var burstIndex = 0
    private val SCENE_WALK_TILES = getInteger("client.test.sceneWalkTiles", 6)
    private val SCENE_WALK_EVERY = getInteger("client.test.sceneWalkEvery", 1_000_000)
    // The burst frame at which a nearby loc is removed; 0 for none.
    private val SCENE_BURST_LOC = getInteger("client.test.sceneBurstLoc", 0)
    private val SCENE_BURST_SAVE = getProperty("client.test.sceneBurstSave", "true") != "false"
    private val SCENE_LUMA_JUMP: Double
    private var burstLuma = 0.0
    private val SCENE_LUMA_LOG: Boolean

    private var burstPixels: IntArray? = null
    private var burstPrevious: IntArray? = null
    private var burstWidth = 0
    private var burstHeight = 0
    private var burstSaved = 0

    // The roof signature at the previous burst frame.
    private var burstRoofs = 0L
    private var burstRoofFrame = 0
    private var burstMaxJump = 0.0
    private var burstMaxJumpAt = 0
    private val SCENE_SPIN: Int
    // Walk during the burst.
    private val SCENE_WALK: Boolean
    private val HD_CYCLE: Boolean
    private var cycleDone = false

    private var burstFrame = 0
    // Default for sceneLimit when a scene entry gives none.
    private val SCENE_MAX_DIFFERENT: Int
    private var sceneLimit = 0
    private val SCENE_HOME: IntArray

    private val DEFAULT_SCENES: String

    private var sceneList: Array<String?>? = null
    private var sceneIndex = 0
    // 0: start of a scene; 1: waiting to arrive; 2: measuring; 3: logged out, back in; 4: teleported home for a reload.
    private var sceneStep = 0
    private var sceneFrame = 0
    private var sceneFailures = 0
    private var sceneSummary = ""
    private var startToolkit = 0
    private var toolkitSwitched = false
    private var passLine: String? = null
    private var restoreFrame = 0
    private var loginSent = false
    private var gameFrames = 0
    private var frames = 0
    private var compareCentre = false
    private var locPending = false
    private val INSPECT: Boolean
    private val INSPECT_RADIUS: Int
    private var inspected = false
    private var savedParts: IntArray? = null
    @JvmField
    var heldTick = 0
    private var locRebuildsBefore = 0
    private var locRemoved = ""

    private fun scenes(player: PlayerEntity) {
        if (sceneList == null) {
            // The list is built once per run. "default" selects the built-in scene string, and any
            // other value is read as ';'-separated entries.
            var parts = (if (SCENES == "default") DEFAULT_SCENES else SCENES).javaSplit(";")
            val full = arrayOfNulls<String>(parts.size + 3)

            // Every slot gets filled: the parts here and three extra entries after them. That is
            // why the `!!` on each entry later cannot meet a null.
            for (part_index in parts.indices) full[part_index] = parts[part_index].javaTrim()
            // The three extra scenes all reuse the first position. Each is marked by a prefix that
            // is stripped again before the coordinates are parsed.
            full[parts.size] = "reload" + full[0]
            full[parts.size + 1] = "relog" + full[0]
            full[parts.size + 2] = "locchange" + full[0]

            sceneList = full
            ClientFeatures.ZOOM = true
            println("SMOKE scenes: " + parts.size + " positions, then a map reload and a relog")
        }

        val list = sceneList!!
        // All entries are done, so the finish sequence runs here. It can span many calls, because
        // it returns early while travelling home or switching the toolkit.
        if (sceneIndex >= list.size) {
            // Teleport back home before finishing.
            if (!sceneArrived(player, SCENE_HOME[0], SCENE_HOME[1], SCENE_HOME[2])) {
                if (sceneStep == 0) {
                    sendCommand("tele " + SCENE_HOME[0] + " " + SCENE_HOME[1] + " " + SCENE_HOME[2])
                    sceneStep = 1
                    sceneFrame = gameFrames
                } else if (gameFrames - sceneFrame > 600) {
                    fail("could not return home to " + SCENE_HOME[0] + "," + SCENE_HOME[1])
                }
                return
            }
            if (sceneFailures > 0) {
                fail(sceneFailures.toString() + " of " + list.size + " scenes differ:" + sceneSummary)
            }
            passLine = ("SMOKE PASS scenes on toolkit " + GamePreferences.uid!!.toolkit!!.value
                    + " after " + elapsed() + "s:" + sceneSummary)
            // Here the run does not halt. It returns after asking for the switch back to the
            // starting toolkit.
            if (toolkitSwitched && startToolkit != TOOLKIT) {
                // Switch back to the toolkit the run started on.
                println("SMOKE switching back to toolkit " + startToolkit)
                switchToolkit(startToolkit)
                restoreFrame = frames
                return
            }
            println(passLine)
            flushOut()
            halt(0)
            return
        }

        var entry = list[sceneIndex]!!
        val reload = entry.startsWith("reload")
        val relog = entry.startsWith("relog")

        val locChange = entry.startsWith("locchange")
        // Each substring length equals its prefix length: 6 for "reload", 5 for "relog" and 9 for
        // "locchange".
        if (reload) entry = entry.substring(6)
        else if (relog) entry = entry.substring(5)
        else if (locChange) entry = entry.substring(9)
        // An entry must contain a colon; without one, the substring call below throws.
        val colon = entry.indexOf(':')
        val name = entry.substring(0, colon) + (if (reload) "-reload" else if (relog) "-relog" else if (locChange) "-locchange" else "")
        // A loc change compares against its own reference; the others against the plain position's.
        val reference = if (locChange) name else entry.substring(0, colon)
        val coords = entry.substring(colon + 1)
        val parts = coords.javaSplit(",")
        val x = Integer.parseInt(parts[0].javaTrim())
        val y = Integer.parseInt(parts[1].javaTrim())
        // Unset fields have defaults: level 0, yaw 0, pitch 1400, zoom 0, and SCENE_MAX_DIFFERENT
        // as the limit. The eighth field lists appearance overrides.
        val level = if (parts.size > 2) Integer.parseInt(parts[2].javaTrim()) else 0

        val yaw = if (parts.size > 3) Integer.parseInt(parts[3].javaTrim()) else 0
        val pitch = if (parts.size > 4) Integer.parseInt(parts[4].javaTrim()) else 1400
        val zoom = if (parts.size > 5) Integer.parseInt(parts[5].javaTrim()) else 0
        sceneLimit = if (parts.size > 6) Integer.parseInt(parts[6].javaTrim()) else SCENE_MAX_DIFFERENT

        if (sceneStep == 0) {
            // If the player is elsewhere, a reload entry falls through to an ordinary teleport,
            // which already loads the area.
            if (reload && sceneArrived(player, x, y, level)) {
                // Already at the position: teleport home first, so coming back loads the area again.
                sendCommand("tele " + SCENE_HOME[0] + " " + SCENE_HOME[1] + " " + SCENE_HOME[2])
                sceneFrame = gameFrames
                sceneStep = 4
                return
            }
            if (locChange) {
                // When the player is already in place, the loc is removed now. Otherwise the
                // removal waits for arrival, through locPending.
                if (sceneArrived(player, x, y, level)) {
                    // Rebuilds from now are from the removal alone, not from arriving.
                    locRebuildsBefore = RenderStats.chunkRebuilds
                    locRemoved = removeNearbyLoc(player)
                    println("SMOKE scene " + name + ": removed " + locRemoved)
                    sceneStep = 2
                    sceneFrame = gameFrames
                } else {
                    sendCommand("tele " + x + " " + y + " " + level)
                    locPending = true
                    sceneStep = 1
                    sceneFrame = gameFrames
                }
                return
            } else if (relog) {
                // Log out; the scene is measured again after logging back in.
                println("SMOKE scene " + name + ": logging out")
                // Clearing loginSent lets the login be sent again after this logout.
                loginSent = false
                ClientLogout.logout(false)
                sceneStep = 3
                return
            } else {
                println("SMOKE scene " + name + ": teleporting to " + x + "," + y + "," + level)
                sendCommand("tele " + x + " " + y + " " + level)
                sceneStep = 1
                sceneFrame = gameFrames
                return
            }
        }

        if (sceneStep == 4) {
            // Wait for the reload trip home, then go to the position again and measure the reloaded build.
            if (sceneArrived(player, SCENE_HOME[0], SCENE_HOME[1], SCENE_HOME[2])) {
                sendCommand("tele " + x + " " + y + " " + level)
                println("SMOKE scene " + name + ": back to " + x + "," + y + "," + level)
                sceneStep = 1
                sceneFrame = gameFrames
                return
            }
            if (gameFrames - sceneFrame > 600) fail("scene " + name + ": could not teleport away")
            return
        }

        // Step 3 turns into step 1 within the same call, so the arrival check below runs at once.
        if (sceneStep == 3) {
            // Back in: teleport to the position if the login did not land there.
            println("SMOKE scene " + name + ": logged back in")
            if (!sceneArrived(player, x, y, level)) {
                sendCommand("tele " + x + " " + y + " " + level)
            }
            sceneStep = 1
            sceneFrame = gameFrames
        }

        if (sceneStep == 1) {
            if (!sceneArrived(player, x, y, level)) {
                if (gameFrames - sceneFrame > 600) {
                    fail("scene " + name + ": never arrived at " + x + "," + y + "," + level
                            + " (at " + (player.movementBaseX[0] + MapRegion.sceneBaseX)
                            + "," + (player.movementBaseY[0] + MapRegion.sceneBaseY) + ")")
                }
                return
            }
            sceneStep = 2
            sceneFrame = gameFrames

            // This runs only on the first arrival, because sceneCommandSent is set just below on
            // the same path. A run with an NPC dump but no scene command dumps on every arrival.
            if (!NPC_DUMP.isEmpty() && !sceneCommandSent) npcDump()
            // The scene command runs once, at the first position, where the player is standing.
            if (!SCENE_COMMAND.isEmpty() && !sceneCommandSent) {
                sceneCommandSent = true
                println("SMOKE sending ::$SCENE_COMMAND at the first scene")
                sendCommand(SCENE_COMMAND)
            }
            // This is the deferred removal for a loc change that needed a teleport first.
            if (locChange && locPending) {
                locPending = false
                // Rebuilds from now are from the removal alone, not from arriving.
                locRebuildsBefore = RenderStats.chunkRebuilds
                locRemoved = removeNearbyLoc(player)
                println("SMOKE scene " + name + ": removed " + locRemoved)
            }
            // Overrides from an earlier scene stay on the model until an entry without an eighth
            // field arrives. Only then is the copy taken before the first override put back.
            if (parts.size <= 7 && savedParts != null && player.playerModel != null) {
                // Back to no override: restore the appearance the account had.
                player.playerModel!!.restoreParts(savedParts!!)
                savedParts = null
            }
            if (parts.size > 7 && player.playerModel != null) {
                // The copy is taken only once, so later overriding scenes do not replace the
                // account's own appearance.
                if (savedParts == null) savedParts = player.playerModel!!.copyParts()
                // Slots are '|'-separated "slot:item" pairs, for example "0:1234|3:5678".
                val slots = parts[7].javaTrim().javaSplit("\\|")
                for (slot in slots) {
                    val eq = slot.indexOf(':')
                    player.playerModel!!.addAppearanceItem(
                        Integer.parseInt(slot.substring(0, eq).javaTrim()),
                        Integer.parseInt(slot.substring(eq + 1).javaTrim()),
                        TypeLists.OBJ
                    )
                }
            }
        }

        // Scenes that override the appearance hold the player's pose; the others leave it running.
        heldTick = if (parts.size > 7) 0 else -1

        if (parts.size > 7) {
            // Zeroing the moving sequence keeps walk animation from changing the frame between
            // captures.
            player.movingSequence.currentFrameId = 0
            player.movingSequence.nextFrameId = 0
            player.movingSequence.currentFrameDuration = 0
            holdPose(player.currentSequence)
        }

        // The spin turns the camera further on each burst frame.
        Camera.camAngleY = yaw + burstIndex * SCENE_SPIN
        Camera.camAngleX = pitch
        // Keep the camera still.
        Camera.cameraYawVelocity = 0f
        Camera.cameraPitchVelocity = 0f
        Camera.cameraRandomisationA = 0
        Camera.cameraRandomisationV = 0
        Camera.cameraRandomisationX = 0
        Minimap.minimapRotation = 0
        Minimap.minimapZoom = 0
        ClientFeatures.zoomOffset = zoom
        // Wall culling off.
        Culling.wallCullingEnabled = false

        // Nothing is inspected, burst or compared until SCENE_FRAMES game frames (150 by default)
        // have passed since arrival. The camera settings above are reapplied on each of those
        // calls.
        if (gameFrames - sceneFrame < SCENE_FRAMES) return

        if (INSPECT && !inspected) {
            inspected = true
            val px = player.movementBaseX[0]
            val pz = player.movementBaseY[0]
            val builder = StringBuilder()
            val uids = HashSet<Long>()
            var count = 0
            for (dz in -INSPECT_RADIUS..INSPECT_RADIUS) {
                for (dx in -INSPECT_RADIUS..INSPECT_RADIUS) {
                    for (lvl in 0 until Scene.length) {
                        // With no scene tiles, break leaves only the level loop, so the walk over
                        // dx and dz still goes on.
                        val levels = Scene.aClass100ArrayArrayArray3 ?: break
                        val tile = levels[lvl]?.get(px + dx)?.get(pz + dz) ?: continue
                        val objs = arrayListOf<Any?>(
                            tile.primaryWall,
                            tile.secondaryWall,
                            tile.primaryWallDecoration,
                            tile.secondaryWallDecoration,
                            tile.groundDecoration
                        )
                        var node = tile.interactives
                        while (node != null) {
                            objs.add(node.interactiveObject)
                            node = node.child
                        }
                        for (obj in objs) {
                            val loc = obj as? GameObject ?: continue
                            // This break leaves only the loop over this tile's objects, so the cap
                            // of 120 is checked again on each later tile.
                            if (count >= 120) break
                            // Example: id 5, rotation 1, shape 10, z 3, x 4 packs to 5<<32 | 1<<20
                            // | 10<<14 | 3<<7 | 4 = 21476049284.
                            val uid = (loc.id.toLong() shl 32) or
                                    ((loc.rotation and 3).toLong() shl 20) or
                                    ((loc.shape and 31).toLong() shl 14) or
                                    ((pz + dz).toLong() shl 7) or
                                    (px + dx).toLong()
                            // A loc spread over several tiles packs to the same uid only when its
                            // origin matches. Duplicates from the same tile and object are dropped
                            // here.
                            if (!uids.add(uid)) continue
                            builder.append(',').append(uid)
                            count++
                        }
                    }
                }
            }
            println(
                "SMOKE inspect: player tile ${px + MapRegion.sceneBaseX},${pz + MapRegion.sceneBaseY}, $count locs" +
                        " within $INSPECT_RADIUS tiles"
            )

            // The occluders near the player.
            val occluders = Culling.members
            if (occluders != null) {
                for (i in 0 until Culling.activeOccluderCount) {
                    val occ = occluders[i] ?: continue
                    if (occ.endX < px - INSPECT_RADIUS || occ.startX > px + INSPECT_RADIUS ||
                        occ.endY < pz - INSPECT_RADIUS || occ.startY > pz + INSPECT_RADIUS
                    ) continue
                    println(
                        "SMOKE occluder type ${occ.type} plane ${occ.plane}" +
                                " tiles ${occ.startX + MapRegion.sceneBaseX}..${occ.endX + MapRegion.sceneBaseX}," +
                                "${occ.startY + MapRegion.sceneBaseY}..${occ.endY + MapRegion.sceneBaseY}" +
                                " x ${occ.tileCullingsX.joinToString(",")}" +
                                " z ${occ.tileCullingsZ.joinToString(",")}" +
                                " y ${occ.drawHeights.joinToString(",")}"
                    )
                }
            }
            // Publish the player tile and the inspected loc uids as a property.
            setProperty("client.test.inspectNow", "$px,$pz$builder")
            // Inspection takes up this call. The burst or comparison starts on the next call,
            // because inspected is now true.
            return
        }

        if (burstIndex < SCENE_BURST) {
            // One burst frame is taken per game frame. Further calls within the same game frame
            // return without doing anything.
            if (burstFrame != gameFrames) {
                // Walk SCENE_WALK_TILES tiles along x every SCENE_WALK_EVERY burst frames.
                if (SCENE_WALK && burstIndex % SCENE_WALK_EVERY == 0) {
                    walkFromMenu(player.movementBaseX[0] + SCENE_WALK_TILES, player.movementBaseY[0])
                }
                // Remove a nearby loc at the chosen burst frame.
                if (SCENE_BURST_LOC > 0 && burstIndex == SCENE_BURST_LOC) {
                    println("SMOKE scene " + name + ": removed " + removeNearbyLoc(player)
                            + " at burst frame " + burstIndex)
                }
                burstFrame = gameFrames
                val path = if (SCENE_BURST_SAVE) "build/smoke/scenes/burst-" + name + "-" + burstIndex + ".png" else null
                val lum = burstFrame(path)
                // A change in the roof signature marks roofs hidden or shown, or a map rebuild; the next 3 frames
                // are not measured.
                val roofs = roofSignature()
                // Frame 0 has no earlier signature to compare, so it only records one.
                if (burstIndex > 0 && roofs != burstRoofs) {
                    burstRoofFrame = burstIndex
                    println("SMOKE scene " + name + ": roofs hidden or shown, or the map rebuilt, at burst frame "
                                        + burstIndex + " (the next 3 frames not measured)")
                }
                burstRoofs = roofs
                // burstRoofFrame starts at 0, so in the first burst frames 0 to 3 are not
                // measured. After a burst it is set to -1, which turns this off. Example: a change
                // at frame 10 skips frames 10 to 13.
                val roofFrame = burstRoofFrame >= 0 && burstIndex - burstRoofFrame <= 3

                // Track the largest brightness change between consecutive frames, and save the frames around a
                // jump over the limit.
                if (burstIndex > 0 && !roofFrame) {
                    // A jump is measured only against the frame just before, not against the start
                    // of the burst.
                    val jump = Math.abs(lum - burstLuma)
                    if (jump > burstMaxJump) {
                        burstMaxJump = jump
                        burstMaxJumpAt = burstIndex
                    }
                    // burstSaved is never reset, so at most four pairs of images are saved in the
                    // whole run.
                    if (jump > SCENE_LUMA_JUMP && burstSaved < 4) {
                        burstSaved++
                        savePixels(burstPrevious!!, burstWidth, burstHeight,
                            "build/smoke/scenes/jump-" + name + "-" + (burstIndex - 1) + ".png")
                        savePixels(burstPixels!!, burstWidth, burstHeight,
                            "build/smoke/scenes/jump-" + name + "-" + burstIndex + ".png")
                    }
                }
                if (SCENE_LUMA_LOG) println("SMOKE LUMA " + name + " " + burstIndex + " " + format(lum) + " step " + ClientState.mainLogicStep)
                burstLuma = lum

                burstIndex++
            }
            return
        }
        if (SCENE_BURST > 0) {
            println("SMOKE scene " + name + ": burst of " + SCENE_BURST + ", largest brightness jump "
                            + format(burstMaxJump) + " at frame " + burstMaxJumpAt)
            if (burstMaxJump > SCENE_LUMA_JUMP) {
                fail("scene " + name + ": the brightness jumped by " + format(burstMaxJump)
                            + " at burst frame " + burstMaxJumpAt
                            + " (limit " + SCENE_LUMA_JUMP + ")")
            }
            // These are reset so the next scene's burst starts fresh. burstSaved and burstLuma
            // carry over.
            burstMaxJump = 0.0
            burstRoofFrame = -1
        }
        // The spin angle uses burstIndex, so resetting it returns the next scene's camera to its
        // plain yaw.
        burstIndex = 0
        // The cycle runs once, at the first scene, after its burst. The comparison waits until
        // cycleDone.
        if (HD_CYCLE && sceneIndex == 0 && !cycleDone) {
            cycleStep()
            return
        }

        // Centre comparison is on only for scenes with appearance overrides, and only during this
        // one comparison.
        compareCentre = parts.size > 7
        var verdict = compareScene(name, reference)

        compareCentre = false
        if (locChange) {
            // This counts the rebuilds since the removal, as marked when the loc was taken away.
            val rebuilds = RenderStats.chunkRebuilds - locRebuildsBefore
            verdict = "$verdict, chunks rebuilt $rebuilds"
            if (GamePreferences.uid!!.toolkit!!.value == 6 && SCENE_BURST_LOC == 0 && (rebuilds < 1 || rebuilds > 2)) {
                // On toolkit 6 the removal must rebuild one or two chunks.
                sceneFailures++
                verdict = "$verdict (expected 1)"
            }
        }
        sceneSummary += " $verdict;"
        println("SMOKE scene $verdict")
        // Moving to the next entry resets the step, so the next call starts that scene from the
        // top.
        sceneIndex++
        sceneStep = 0
    }
}
