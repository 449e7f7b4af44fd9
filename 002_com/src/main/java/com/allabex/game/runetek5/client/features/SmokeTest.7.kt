package com.allabex.game.runetek5.client.features

import awt.image.BUFFERED_IMAGE_TYPE_INT_RGB
import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.LocType
import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.cache.node.StringNode
import com.allabex.game.runetek5.cache.node.lru.ClientScript
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.sequence.PathingEntitySequence
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.entity.StaticLocation
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.scene.LocAction
import com.allabex.game.runetek5.scene.Scene
import java.awt.image.BufferedImage
import java.io.File
import lang.flushOut
import lang.halt
import lang.javaSplit

// Text-search dispatcher and its helpers, which print matching game data and then halt.
internal object SmokeTest {
    private val FIND_TEXT: String = ""
    private fun findText() {
        if (FIND_TEXT.startsWith("textures:")) {
            val toolkit = ClientState.activeToolkit!!
            val materialProvider = toolkit.materialProvider!!
            val filter = FIND_TEXT.substring("textures:".length)
            var found = 0
            val outputDir = File("build/textures")
            outputDir.mkdirs()
            for (textureId in 0 until materialProvider.textureCount()) {
                // Wrapping both sides in commas makes a filter such as "1,12" match ids 1 and 12
                // but not 2; an empty filter accepts every texture.
                if (filter.isNotEmpty() && ",$filter,".indexOf(",$textureId,") < 0) {
                    continue
                }
                // Textures whose metrics throw, that are not available, or that return no pixels
                // are skipped and are not counted in the total.
                val metrics = try {
                    materialProvider.getMetrics(textureId)
                } catch (ignored: Exception) {
                    null
                } ?: continue
                if (!materialProvider.textureAvailable(textureId)) {
                    continue
                }
                // Small textures are read at 64x64 and all others at 128x128; the pixel array is
                // read row by row, so index y*size+x must agree with this size.
                val size = if (metrics.isSmall) 64 else 128
                val pixels = materialProvider.getPixels(
                    false,
                    textureId,
                    0.7f,
                    size,
                    size
                ) ?: continue
                val image = BufferedImage(size, size, BUFFERED_IMAGE_TYPE_INT_RGB)
                for (y in 0 until size) {
                    for (x in 0 until size) {
                        image.setRGB(x, y, pixels[y * size + x])
                    }
                }
                writePng(image, File(outputDir, "$textureId.png"))
                println(
                    "SMOKE TEXTURE $textureId size $size effect ${metrics.effectType} param ${metrics.effectParam1}" +
                            " combiner ${metrics.effectCombiner} op ${metrics.combineMode}" +
                            " scroll ${metrics.speedU},${metrics.speedV} hdr ${metrics.hdr}"
                )
                found++
            }
            println("SMOKE PASS $found textures")
            flushOut()
            halt(0)
        }
        if (FIND_TEXT.startsWith("locmodels:")) {
            val pattern = Regex(FIND_TEXT.substring("locmodels:".length), RegexOption.IGNORE_CASE)
            val models = java.util.HashMap<Int, String>()
            // Slot ids are probed up to 80000; ids that throw on lookup stay null, and the second
            // pass skips them.
            val locs = arrayOfNulls<LocType>(80000)
            for (id in locs.indices) {
                locs[id] = try {
                    TypeLists.LOC!!.list(id)
                } catch (ignored: Exception) {
                    continue
                }
                val name = locs[id]!!.name
                if (name == null || name == "null" || !pattern.containsMatchIn(name)) {
                    continue
                }
                locs[id]!!.animations?.forEach { animation ->
                    if (animation >= 0) {
                        // Animation ids are stored as negative keys (for example animation 5
                        // becomes key -6), so they share one map with model ids and never collide
                        // with model ids of zero or more.
                        models[-1 - animation] = name
                    }
                }
                locs[id]!!.hdModelIds()?.forEach { shapeIds ->
                    shapeIds?.forEach { modelId -> models[modelId] = name }
                }
            }
            var found = 0
            // A loc that matched the pattern in the first pass also matches itself here, so it is
            // always reported with its own name as its likeness.
            for (id in locs.indices) {
                if (locs[id] == null) {
                    continue
                }
                val shapeIds = locs[id]!!.hdModelIds() ?: continue
                var likeness: String? = null
                locs[id]!!.animations?.forEach { animation ->
                    if (animation >= 0 && models[-1 - animation] != null) {
                        likeness = models[-1 - animation]
                    }
                }
                // When several animations or models match, the last match seen wins, so the
                // printed likeness follows the order of animations and then models.
                shapeIds.forEach { shape -> shape?.forEach { modelId -> if (models[modelId] != null) likeness = models[modelId] } }
                if (likeness != null) {
                    println("SMOKE LOC $id ${locs[id]!!.name} like $likeness")
                    found++
                }
            }
            println("SMOKE PASS $found types")
            flushOut()
            halt(0)
        }
        if (FIND_TEXT.startsWith("locs:") || FIND_TEXT.startsWith("npcs:")) {
            val npc = FIND_TEXT.startsWith("npcs:")
            // Both prefixes are five characters long, so a single substring offset works for each
            // of them.
            val pattern = Regex(FIND_TEXT.substring(5), RegexOption.IGNORE_CASE)
            var found = 0
            for (id in 0 until if (npc) 20000 else 80000) {
                val name = try {
                    if (npc) TypeLists.NPC!!.list(id).name else TypeLists.LOC!!.list(id).name
                } catch (ignored: Exception) {
                    continue
                }
                if (name == null || name == "null" || !pattern.containsMatchIn(name)) {
                    continue
                }
                println("SMOKE ${if (npc) "NPC " else "LOC "}$id $name")
                found++
            }
            println("SMOKE PASS $found types")
            flushOut()
            halt(0)
        }
        if (FIND_TEXT.startsWith("struct:")) {
            val needle = FIND_TEXT.substring("struct:".length).lowercase()
            for (id in 0 until 8000) {
                val struct = TypeLists.STRUCT!!.list(id) ?: continue
                for (param in 0 until 4096) {
                    val value = try {
                        // The first argument is the default that comes back when a param is
                        // missing, so a value equal to it is treated as absent; params that hold
                        // non-string values throw and are skipped.
                        struct.getStringParam("\u0000", param)
                    } catch (ignored: ClassCastException) {
                        continue
                    } ?: continue
                    if (value != "\u0000" && value.lowercase().contains(needle)) {
                        println("SMOKE STRUCT $id param $param = \"$value\"")
                    }
                }
            }
            println("SMOKE PASS searched structs")
            flushOut()
            halt(0)
        }
        if (FIND_TEXT.startsWith("enum:")) {
            val needle = FIND_TEXT.substring("enum:".length).lowercase()
            for (id in 0 until 20000) {
                val enum = TypeLists.ENUM!!.list(id) ?: continue
                val table = enum.parameters ?: continue
                var matches = false
                // The table is first scanned only to decide whether any string value matches; the
                // second pass then prints every entry of a matching enum, including the integer
                // ones.
                var value = table.first()
                while (value != null) {
                    if (value is StringNode && value.value != null && value.value!!.lowercase().contains(needle)) {
                        matches = true
                    }
                    value = table.next()
                }
                if (!matches) {
                    continue
                }
                value = table.first()
                while (value != null) {
                    println(
                        "SMOKE ENUM $id key ${value.key} = ${
                            if (value is StringNode) "\"${value.value}\"" else enum.getInt(value.key.toInt())
                        }"
                    )
                    value = table.next()
                }
            }
            println("SMOKE PASS searched enums")
            flushOut()
            halt(0)
        }
        if (FIND_TEXT.startsWith("cs2op:")) {
            val opcodes = FIND_TEXT.substring("cs2op:".length).javaSplit(",")
            val archive = Resource.CS2!!
            val groups = archive.getCapacity()
            for (scriptId in 0 until groups) {
                val script = ClientScript.getClientScript(scriptId) ?: continue
                val operations = script.operations ?: continue
                for (op in operations.indices) {
                    for (i in opcodes.indices) {
                        // Every opcode in the list is parsed again for each operation, so a list
                        // item that is not a number only fails once a script with operations is
                        // reached.
                        if (operations[op] == opcodes[i].toInt()) {
                            println("SMOKE CS2OP script $scriptId uses ${operations[op]} at $op")
                        }
                    }
                }
            }
            println("SMOKE PASS searched $groups scripts")
            flushOut()
            halt(0)
        }
        if (FIND_TEXT.startsWith("cs2:")) {
            // Script ids index a 65536-entry table, so every id reached from the start script or
            // through opcode 40 must fit in 16 bits.
            val seen = BooleanArray(1 shl 16)
            // The pending stack holds at most 256 ids; references found once it is full are
            // dropped rather than queued, so a large call graph may be dumped only in part.
            val pending = IntArray(256)
            var pendingCount = 1
            pending[0] = FIND_TEXT.substring("cs2:".length).toInt()
            while (pendingCount > 0) {
                val scriptId = pending[--pendingCount]
                // A script reached through several callers, or through a cycle of callers, is
                // dumped once, and this check also ends any loop between scripts.
                if (seen[scriptId]) {
                    continue
                }
                seen[scriptId] = true
                val script = ClientScript.getClientScript(scriptId) ?: continue
                val operations = script.operations!!
                println("SMOKE CS2 script $scriptId")
                for (op in operations.indices) {
                    println(
                        "SMOKE CS2 $scriptId.$op op ${operations[op]} int ${script.intOpValues!![op]}" +
                                (if (script.stringOpValues != null && script.stringOpValues!![op] != null) " str \"${script.stringOpValues!![op]}\"" else "")
                    )
                    // Queue the script referenced by opcode 40 for dumping too.
                    if (operations[op] == 40 && pendingCount < pending.size) {
                        pending[pendingCount++] = script.intOpValues!![op]
                    }
                }
            }
            println("SMOKE PASS dumped scripts")
            flushOut()
            halt(0)
        }
        if (FIND_TEXT.startsWith("if:")) {
            // The dump halts the process itself, so this return is only reached if it fails to
            // stop.
            dumpInterface(FIND_TEXT.substring("if:".length).toInt())
            return
        }
        // With no known prefix, the whole search text is matched as a case-insensitive substring
        // against the text of every component in every interface.
        val needle = FIND_TEXT.lowercase()
        var found = 0
        var blocked = 0
        for (interfaceId in Interface.interfaces!!.indices) {
            // Interfaces that cannot be loaded are counted as blocked instead of searched, so a
            // result of zero matches can still hide text inside them.
            if (!InterfaceManager.loadInterface(interfaceId)) {
                blocked++
                continue
            }
            val components = Interface.interfaces!![interfaceId] ?: continue
            for (componentId in components.indices) {
                val component = components[componentId] ?: continue
                val text = component.text ?: continue
                if (!text.lowercase().contains(needle)) {
                    continue
                }
                println(
                    "SMOKE TEXT $interfaceId:$componentId \"$text\" parent ${component.parentId shr 16}:${component.parentId and 0xFFFF}"
                )
                found++
            }
        }
        println("SMOKE PASS findText \"$FIND_TEXT\": $found components, $blocked interfaces not loaded")
        flushOut()
        halt(0)
    }

    private fun dumpInterface(interfaceId: Int) {
        if (!InterfaceManager.loadInterface(interfaceId)) {
            fail("interface $interfaceId is not loaded")
        }
        // Loading succeeded above, so the component array is expected to be present.
        val components = Interface.interfaces!![interfaceId]!!
        for (componentId in components.indices) {
            val component = components[componentId] ?: continue
            println(
                "SMOKE IF $interfaceId:$componentId type ${component.type} parent ${component.parentId and 0xFFFF}" +
                        " text \"${component.text}\" sprite ${component.spriteId} name ${component.name}" +
                        " onClick ${script(component.onClick)} onLoad ${script(component.onLoadScript)}" +
                        " onVarp ${script(component.onVarpTransmit)} onMouseOver ${script(component.onMouseOver)}"
            )
        }
        println("SMOKE PASS dumped interface $interfaceId, ${components.size} components")
        flushOut()
        halt(0)
    }

    /**
     * A null argument array prints as "-", which keeps a missing handler apart from an empty one,
     * printed as "[]".
     */
    private fun script(args: Array<Any?>?): String {
        if (args == null) {
            return "-"
        }
        var result = "["
        for ((index, value) in args.withIndex()) {
            result += (if (index > 0) "," else "") + value
        }
        return "$result]"
    }

    private fun removeNearbyLoc(player: PlayerEntity): String {
        val baseX = player.movementBaseX[0]
        val baseY = player.movementBaseY[0]
        // Tiles are scanned on level 0 in an 11x11 square around the player, row by row from the
        // lowest y, and only the first tile holding a static location is replaced.
        for (dy in -5..5) {
            for (dx in -5..5) {
                val tile = Scene.getTile(0, baseX + dx, baseY + dy) ?: continue
                val candidates = tile.interactives
                if (candidates == null || candidates.interactiveObject !is StaticLocation) {
                    continue
                }
                // The location at that tile is replaced with id -1, which removes it from the
                // scene.
                LocAction.replaceLoc(baseX + dx, 2, -1, -1, 10, baseY + dy, 0, 0)
                return "the scenery at ${baseX + dx},${baseY + dy}"
            }
        }
        return "nothing (no scenery nearby)"
    }

    /**
     * Putting the frame, the next frame and the frame duration back to zero freezes the sequence
     * on its first frame.
     */
    private fun holdPose(sequence: PathingEntitySequence) {
        sequence.currentFrameId = 0
        sequence.nextFrameId = 0
        sequence.currentFrameDuration = 0
    }

    private fun sceneArrived(player: PlayerEntity, x: Int, y: Int, level: Int): Boolean {
        // Movement coordinates are local to the scene, so the scene base is added before comparing
        // them with world coordinates.
        return player.movementBaseX[0] + MapRegion.sceneBaseX == x
            && player.movementBaseY[0] + MapRegion.sceneBaseY == y
            && PlayerUpdate.currentLevel == level
    }
}
