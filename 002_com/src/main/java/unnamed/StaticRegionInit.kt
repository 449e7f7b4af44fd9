/*
 * Turns a static map region packet into the client's region tables and starts a map build.
 * initializeRegion reads the header and the key sets from BufferedConnectionContext.receivedBuffer
 * and stores them in MapRegion's hd fields. It then calls hdApplySceneSize with packet = true, so
 * the tables are always rebuilt, and passes the base coordinates to MapBuildStart.
 * hdApplySceneSize can also be called with packet = false, and then it rebuilds only when the
 * scene size from ClientFeatures or the origin has changed. It maps the server's window of regions
 * onto the client's own scene window, which may be a different size, and matches keys by region
 * id.
 */
package unnamed

import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.NPCList
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.network.BufferedConnectionContext

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object StaticRegionInit {

    /**
     * Reads a map region packet: map size, base coordinates, a reload flag and one
     * set of four keys per remaining 16 bytes, then rebuilds the region lists and
     * starts the map build.
     */
    @JvmStatic
    @OriginalMember(owner = "client!uf", name = "f", descriptor = "(I)V")
    public fun initializeRegion() {
        // Area mode is set to 0 before anything is read, so the NPC reset below is always passed
        // 0.
        MapRegion.areaMode = 0
        MapRegion.constructed = false

        // The four header fields use different byte transforms and must be read in exactly this
        // order, because a change here shifts every later read.
        val mapSize = BufferedConnectionContext.receivedBuffer!!.readUByteSubtract()
        val baseY = BufferedConnectionContext.receivedBuffer!!.readUShortAddLittle()
        val baseX = BufferedConnectionContext.receivedBuffer!!.readUShortLittle()
        val reload = BufferedConnectionContext.receivedBuffer!!.readUByteInverse() == 1  // reload flag

        NPCList.resetNpcsOnAreaChange(MapRegion.areaMode)

        // Everything after the header, up to the packet's declared size, is treated as key data.
        val available = BufferedConnectionContext.currentPacketSize -
            BufferedConnectionContext.receivedBuffer!!.currentPosition

        // Each region carries 4 keys (16 bytes)
        val regionCount = available / 16
        // Integer division drops a trailing partial set: 70 remaining bytes give 4 regions and
        // leave 6 bytes unread.
        val serverKeys = arrayOfNulls<IntArray>(regionCount)

        for (t in 0 until regionCount) {
            val blob = IntArray(4)
            for (k in 0 until 4) {
                blob[k] = BufferedConnectionContext.receivedBuffer!!.readInt()
            }
            serverKeys[t] = blob
        }

        MapRegion.hdServerMapSize = mapSize
        // requireNoNulls cannot fail here, because the loop above fills every slot.
        MapRegion.hdServerKeys = serverKeys.requireNoNulls()
        MapRegion.hdBaseX = baseX
        MapRegion.hdBaseY = baseY

        // Apply scene size and region list
        hdApplySceneSize(packet = true)

        // This is called last, once MapRegion holds the new ids, keys and archive ids.
        MapBuildStart.performUpdate(
            baseY, baseX,
            MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD,
            reload
        )
    }

    // Last applied scene size and origin, used to skip redundant rebuilds
    private var hdAppliedSize = -1
    private var hdAppliedBaseX = -1
    private var hdAppliedBaseY = -1

    /**
     * Rebuilds the region id, key and archive tables for a scene of
     * ClientFeatures.sceneMapSize(hdServerMapSize) around hdBaseX/hdBaseY. With packet = false it
     * returns early when the size and origin match the last applied values and regionIds exists;
     * the -1 defaults mean the first such call never matches.
     */
    @JvmStatic
    public fun hdApplySceneSize(packet: Boolean) {
        val szIdx = MapRegion.hdServerMapSize
        val baseX = MapRegion.hdBaseX
        val baseY = MapRegion.hdBaseY

        val desiredSize = ClientFeatures.sceneMapSize(szIdx)

        // Change guard: rebuild when desired size or origin changes
        if (!packet) {
            val same = desiredSize == hdAppliedSize &&
                baseX == hdAppliedBaseX &&
                baseY == hdAppliedBaseY &&
                MapRegion.regionIds != null

            if (same) return
        }

        hdAppliedSize = desiredSize
        hdAppliedBaseX = baseX
        hdAppliedBaseY = baseY

        // Null keys become an empty array, so no server ids are recorded and every region keeps
        // the key array freshly made for it below.
        val serverKeys = MapRegion.hdServerKeys.let { it ?: emptyArray() }

        // Region ids of the server's window, in the order its keys were sent
        val serverSizeCells = MapRegion.MAP_SIZES[szIdx]
        val serverWindowIds = IntArray(serverKeys.size)
        var serverWindowCount = 0
        // The window runs from base minus cells shr 4 to base plus cells shr 4, divided by 8. For
        // example, with 104 cells and baseX 400, 104 shr 4 = 6 gives x from 394/8 = 49 to 406/8 =
        // 50. The id is y + (x shl 8), so x 50 and y 53 give 12853.
        for (serverX in (baseX - (serverSizeCells shr 4)) / 8..(baseX + (serverSizeCells shr 4)) / 8) {
            for (serverY in (baseY - (serverSizeCells shr 4)) / 8..((serverSizeCells shr 4) + baseY) / 8) {
                // Writes stop at the number of key sets received, but serverWindowCount keeps
                // counting, so only the first serverKeys.size ids can be matched to keys.
                if (serverWindowCount < serverWindowIds.size) {
                    serverWindowIds[serverWindowCount] = serverY + (serverX shl 8)
                }
                serverWindowCount++
            }
        }

        // The display window below is read from MapRegion.sceneSizeX/Y after
        // setMapSize(desiredSize), not from the server's size.
        MapRegion.setMapSize(desiredSize)

        var regionCount = 0
        val displayXStart = (baseX - (MapRegion.sceneSizeX shr 4)) / 8
        val displayXEnd = (baseX + (MapRegion.sceneSizeX shr 4)) / 8
        // Each x column adds the same number of y regions, so regionCount is columns times rows;
        // for example, 2 columns of 3 rows give 6.
        for (countX in displayXStart..displayXEnd) {
            regionCount += ((MapRegion.sceneSizeY shr 4) + baseY) / 8 - (baseY - (MapRegion.sceneSizeY shr 4)) / 8 + 1
        }

        // Every per-region array is replaced at this length and indexed by rebuildCursor; the NPC
        // spawn arrays are set to null instead of being sized.
        val tmpKeys = Array(regionCount) { IntArray(4) }
        MapRegion.xteas = tmpKeys
        MapRegion.underwaterLocBuffer = arrayOfNulls(regionCount)
        MapRegion.underwaterMapBuffer = arrayOfNulls(regionCount)
        MapRegion.surfaceMapArchives = IntArray(regionCount)
        MapRegion.locMapBuffers = arrayOfNulls(regionCount)
        MapRegion.surfaceLocArchives = IntArray(regionCount)
        MapRegion.npcSpawnBuffers = null
        MapRegion.underwaterLocArchives = IntArray(regionCount)
        MapRegion.npcSpawnArchives = null
        MapRegion.surfaceMapBuffer = arrayOfNulls(regionCount)
        MapRegion.underwaterMapArchives = IntArray(regionCount)
        MapRegion.regionIds = IntArray(regionCount)

        var rebuildCursor = 0
        // Walks the same x-then-y order as the counting loop, so rebuildCursor ends exactly at
        // regionCount.
        for (region in (baseX - (MapRegion.sceneSizeX shr 4)) / 8..(baseX + (MapRegion.sceneSizeX shr 4)) / 8) {
            for (sector in (baseY - (MapRegion.sceneSizeY shr 4)) / 8..((MapRegion.sceneSizeY shr 4) + baseY) / 8) {
                val regionId = sector + (region shl 8)
                MapRegion.regionIds!![rebuildCursor] = regionId

                // Copy the keys the packet sent for this region, if any
                val limit = Math.min(serverWindowCount, serverWindowIds.size)
                // A linear scan over the server ids; a region the server did not send keeps its
                // key array untouched.
                for (sourceIndex in 0 until limit) {
                    if (serverWindowIds[sourceIndex] == regionId) {
                        val blob = serverKeys[sourceIndex] ?: continue
                        for (keyIndex in 0 until 4) {
                            MapRegion.xteas!![rebuildCursor]!![keyIndex] = blob[keyIndex]
                        }
                    }
                }

                // Archive ids are looked up by name; region 50, sector 53 looks up m50_53, l50_53,
                // um50_53 and ul50_53.
                MapRegion.surfaceMapArchives!![rebuildCursor] =
                    Resource.MAPS!!.getGroupId("m${region}_${sector}")
                MapRegion.surfaceLocArchives!![rebuildCursor] =
                    Resource.MAPS!!.getGroupId("l${region}_${sector}")
                MapRegion.underwaterMapArchives!![rebuildCursor] =
                    Resource.MAPS!!.getGroupId("um${region}_${sector}")
                MapRegion.underwaterLocArchives!![rebuildCursor] =
                    Resource.MAPS!!.getGroupId("ul${region}_${sector}")

                rebuildCursor++
            }
        }
    }
}
