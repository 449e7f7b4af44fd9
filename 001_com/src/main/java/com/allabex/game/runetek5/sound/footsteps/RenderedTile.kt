/*
 * Builds the triangle list for one map tile from terrain shape, rotation, overlay and underlay
 * bytes. Each triangle keeps three corners in a 0..512 local square, one material per corner and
 * an overlay flag. compute drives the work: it reads the tile, and calculateUnderlayRotation and
 * calculateOverlayRotation (through calculateOverlayDisplay and paintCorner) fill scratch fields
 * recording which neighbouring overlays paint each perimeter position and which sides stay open.
 * It then picks MapLoader vertex tables in calculateFaceCounts, emits overlay and then underlay
 * vertices, and packs them into triangles. All of this is instance state shared by the helpers, so
 * they only work in that order, and each compute call overwrites the previous result.
 */
package com.allabex.game.runetek5.sound.footsteps

import com.allabex.game.runetek5.scene.MapLoader

/**
 * Transient output of rendering one map tile: data containing one or more faces of a map tile.
 * Triangles are packed flat into [triangles] as `triangles[tri * TRI_INTS + field]`.
 */
class RenderedTile(private val defs: FloorDefs) {
    /**
     * Sized for 64 triangles of 10 ints (640 ints). compute never clears it, so entries at or past
     * triangleCount may still hold an earlier tile's data.
     */
    val triangles: IntArray = IntArray(MAX_TRIANGLES * (TRI_INTS))
    /**
     * Reset to 0 at the start of every compute and capped at MAX_TRIANGLES by the packing loop.
     */
    var triangleCount: Int = 0
        private set
    private var pathShape: Int = 0 // Determines what shape the tile is
    private var tileRotation: Int = 0 // Determines the rotation of the shape
    private var overlaySupportsBlending: Boolean = false // Determines if the overlay selected can actually apply blending
    private var unblendable: Boolean = false // True when the overlay doesn't blend and no edge has faces on it
    private var underlayFaceCount: Int = 0 // Amount of triangles the underlay needs.
    private var overlayFaceCount: Int = 0 // Amount of triangles the overlay needs.
    private var overlayTotalFaces: Int = 0 // Index of the next face to emit, shared by the overlay and underlay passes
    /**
     * Per-face vertex id tables chosen by calculateFaceCounts and indexed by overlayTotalFaces in
     * faceCorners. faceCorners dereferences them with !!, so calculateFaceCounts must run before
     * any face is emitted.
     */
    private var shapeVertexAId: IntArray? = null
    private var shapeVertexBId: IntArray? = null
    private var shapeVertexCId: IntArray? = null
    /**
     * Only assigned when the tile is not unblendable. In the unblendable case every hasFacesOn
     * flag is false, so faceCorners short-circuits before reading this, and a stale or null value
     * is never touched.
     */
    private var overlayFaceCounts: IntArray? = null
    /**
     * Corner ids of the face currently being emitted: three entries for a whole triangle, or six
     * when faceCorners splits the face in two.
     */
    private val overlayTileRotations: IntArray = IntArray(6)
    /**
     * Slot value of the overlay painting each perimeter position 0..7, or -1 when none does. A
     * writer only takes a position whose stored slot is less than or equal to its own, so the
     * highest slot wins.
     */
    private val waterSlots: IntArray = IntArray(13)
    /**
     * Bit flags naming who painted each position: 256, 512, 64 and 128 for the four diagonal
     * neighbours; 0x20, 0x10, 8 and 4 for the y - 1, y + 1, x - 1 and x + 1 neighbours; 2 for the
     * tile's own overlay; and 1 after the reset. A writer with an equal slot ORs its bit in, while
     * a higher slot replaces the mask.
     */
    private val overlayFunctionMask: IntArray = IntArray(13)
    /**
     * Overlay id whose material is used at each position. It is always written together with
     * waterSlots, so a position with a non-negative slot always has a painter.
     */
    private val slotPainter: IntArray = IntArray(13)
    // Per-edge flags: [0] y - 1 side, [1] x + 1 side, [2] y + 1 side, [3] x - 1 side
    private val hasFacesOn: BooleanArray = BooleanArray(4)
    /**
     * Three vertices per triangle give 192 entries; emit drops anything beyond that.
     */
    private val vertexX: IntArray = IntArray(MAX_TRIANGLES * 3)
    private val vertexY: IntArray = IntArray(MAX_TRIANGLES * 3)
    private val vertexMaterial: IntArray = IntArray(MAX_TRIANGLES * 3)
    private var vertexCount: Int = 0
    /**
     * Value of vertexCount after the overlay pass: vertices below it belong to overlay faces and
     * the rest to underlay faces.
     */
    private var overlayVertexCount: Int = 0

    // Builds the triangles of the tile at (x, y) on [plane] and returns how many were produced
    fun compute(terrain: TerrainData, plane: Int, x: Int, y: Int): Int {
        triangleCount = 0 // Resets the amount of triangles so that they don't get added onto the back,
        vertexCount = 0 // and resets every time we calculate the shape
        overlayVertexCount = 0

        val regionSizeX = terrain.sizeX
        val regionSizeY = terrain.sizeY
        val lPathShape = terrain.shapes(plane)
        val lOverlayRotation = terrain.rotations(plane)
        val lUnderlay = terrain.underlays(plane)
        val lOverlay = terrain.overlays(plane)
        // At the last column or row the "next" tile is the tile itself. For sizeX 64 and x 63,
        // nextX stays 63, so neighbour reads never pass index sizeX - 1.
        val nextX = if (x < regionSizeX - 1) x + 1 else x
        val nextY = if (y < regionSizeY - 1) y + 1 else y

        pathShape = lPathShape[x][y].toInt()
        tileRotation = lOverlayRotation[x][y].toInt()
        // Masking reads the signed byte as 0..255, so a stored byte of -1 becomes id 255.
        val overlayId = lOverlay[x][y].toInt() and 0xFF
        val underlayId = lUnderlay[x][y].toInt() and 0xFF

        // Leaves before any scratch state is touched. triangleCount is already 0, so callers see
        // no triangles.
        if (overlayId == 0 && underlayId == 0) {
            return 0
        }

        var overlay = overlayId
        val hasUnderlay = underlayId != 0

        // A plain shape-0 tile with no overlay is rewritten to shape 12. Later checks treat 0 and
        // 12 alike, except that merging two open sides turns 0 into 13 and 12 into 14.
        if (pathShape == 0 && overlay == 0) {
            pathShape = 12
        }

        overlaySupportsBlending = false

        hasFacesOn.fill(false)

        if (overlay != 0) {
            // An overlay with neither a colour nor a minimap colour is dropped, so every later
            // overlay != 0 test fails. The early exit above already used the raw id.
            if (defs.overlayColour(overlay) == -1 && defs.overlayMinimapColour(overlay) == -1) {
                overlay = 0
            } else if (hasUnderlay && pathShape != 0) {
                overlaySupportsBlending = defs.overlayBlends(overlay)
            }
        }

        // For shapes other than 0 and 12, or for tiles on the low x or y border, this returns the
        // stored rotation unchanged. Otherwise it yields 0 or 1 by picking a diagonal.
        tileRotation = calculateUnderlayRotation(terrain, plane, underlayId, x, y, nextX, nextY, lUnderlay, regionSizeX, regionSizeY)

        // reset everything before the overlay rotation
        for (slot in 0..12) {
            waterSlots[slot] = -1
            overlayFunctionMask[slot] = 1
            slotPainter[slot] = 0
        }

        // Besides filling the slot arrays and hasFacesOn, this may rewrite pathShape to 13 or 14
        // and set tileRotation, so everything below uses the possibly changed shape.
        calculateOverlayRotation(overlay, x, y, regionSizeX, regionSizeY, lPathShape, lOverlayRotation, lOverlay)

        // Computed after calculateOverlayRotation because that call may clear side flags when it
        // merges two open sides into a new shape.
        unblendable = !overlaySupportsBlending &&
            !hasFacesOn[0] && !hasFacesOn[2] &&
            !hasFacesOn[1] && !hasFacesOn[3]

        calculateFaceCounts(overlay != 0, hasUnderlay)

        if (underlayFaceCount + overlayFaceCount <= 0) {
            return 0
        }

        // Shared face index. addOverlayTiles advances it past the overlay faces even when there is
        // no overlay, so the underlay pass reads the vertex tables starting after the overlay
        // entries.
        overlayTotalFaces = 0
        addOverlayTiles(overlay)
        overlayVertexCount = vertexCount
        // The tiles at (x, nextY), (nextX, nextY) and (nextX, y) supply the underlay ids for local
        // corners (0, 512), (512, 512) and (512, 0) in addUnderlayTiles. The tile's own id covers
        // (0, 0).
        val underlaySouthWest = lUnderlay[x][nextY].toInt() and 0xFF
        val underlaySouthEast = lUnderlay[nextX][nextY].toInt() and 0xFF
        val underlayNorthEast = lUnderlay[nextX][y].toInt() and 0xFF
        addUnderlayTiles(hasUnderlay, overlay, underlayId, underlaySouthWest, underlaySouthEast, underlayNorthEast)

        var vertex = 0
        // Groups consecutive vertex triples into triangles. A trailing incomplete group is
        // ignored, and at most 64 triangles are kept.
        while (vertex + 2 < vertexCount && triangleCount < MAX_TRIANGLES) {
            val base = triangleCount * (TRI_INTS)
            for (corner in 0..2) {
                // Coordinates interleave as x, y pairs at offsets 0..5, materials sit at 6..8 and
                // the overlay flag at 9. For triangle 2, corner 1, x is at 2 * 10 + 0 + 2 = 22.
                triangles[base + TRI_X + corner * 2] = vertexX[vertex + corner]
                triangles[base + TRI_Y + corner * 2] = vertexY[vertex + corner]
                triangles[base + TRI_MATERIAL + corner] = vertexMaterial[vertex + corner]
            }
            // Overlay vertices are emitted first, so a triangle whose first vertex comes before
            // the recorded boundary belongs to the overlay pass.
            triangles[base + TRI_OVERLAY] = if (vertex < overlayVertexCount) 1 else 0
            triangleCount++
            vertex += 3
        }

        return triangleCount
    }

    /** X of [corner] (0..2) of [triangle]. */
    fun x(triangle: Int, corner: Int): Int = triangles[triangle * TRI_INTS + TRI_X + corner * 2]

    /** Y of [corner] (0..2) of [triangle]. */
    fun y(triangle: Int, corner: Int): Int = triangles[triangle * TRI_INTS + TRI_Y + corner * 2]

    /** Material id of [corner] (0..2) of [triangle]. */
    fun material(triangle: Int, corner: Int): Int = triangles[triangle * TRI_INTS + TRI_MATERIAL + corner]

    /** True when [triangle] came from the overlay. */
    fun isOverlayFace(triangle: Int): Boolean = triangles[triangle * TRI_INTS + TRI_OVERLAY] != 0

    /**
     * Chooses which diagonal splits a plain tile (shape 0 or 12) that is not on the low x or y
     * border. Each of the four corner scores starts at +1 or -1, depending on whether its diagonal
     * neighbour has the same underlay. It then gains or loses 1 for each of its two adjoining edge
     * neighbours, giving a range of -3..3. The absolute differences of opposite corners are
     * compared, and on a tie the absolute height differences along the same diagonals decide.
     * Example: if all eight neighbours match, every score is 3 and both deltas are 0, so heights
     * settle it.
     */
    private fun calculateUnderlayRotation(
        terrain: TerrainData,
        plane: Int,
        underlayId: Int,
        x: Int,
        y: Int,
        nextX: Int,
        nextY: Int,
        underlays: Array<ByteArray>,
        regionSizeX: Int,
        regionSizeY: Int,
    ): Int {
        if (pathShape == 0 || pathShape == 12) {
            if (x > 0 && y > 0 && x < regionSizeX && y < regionSizeY) {
                var underlaySouthWest = if ((underlays[x - 1][y - 1].toInt() and 0xFF) == underlayId) 1 else -1
                var underlaySouthEast = if ((underlays[nextX][y - 1].toInt() and 0xFF) == underlayId) 1 else -1
                var underlayNorthEast = if ((underlays[nextX][nextY].toInt() and 0xFF) == underlayId) 1 else -1
                var underlayNorthWest = if ((underlays[x - 1][nextY].toInt() and 0xFF) == underlayId) 1 else -1

                if ((underlays[x][y - 1].toInt() and 0xFF) == underlayId) {
                    underlaySouthWest++
                    underlaySouthEast++
                } else {
                    underlaySouthWest--
                    underlaySouthEast--
                }

                if ((underlays[nextX][y].toInt() and 0xFF) == underlayId) {
                    underlaySouthEast++
                    underlayNorthEast++
                } else {
                    underlaySouthEast--
                    underlayNorthEast--
                }

                if ((underlays[x][nextY].toInt() and 0xFF) == underlayId) {
                    underlayNorthEast++
                    underlayNorthWest++
                } else {
                    underlayNorthEast--
                    underlayNorthWest--
                }

                if ((underlays[x - 1][y].toInt() and 0xFF) == underlayId) {
                    underlayNorthWest++
                    underlaySouthWest++
                } else {
                    underlayNorthWest--
                    underlaySouthWest--
                }

                var swNeDelta = underlaySouthWest - underlayNorthEast
                if (swNeDelta < 0) {
                    swNeDelta = -swNeDelta
                }

                var seNwDelta = underlaySouthEast - underlayNorthWest
                if (seNwDelta < 0) {
                    seNwDelta = -seNwDelta
                }

                if (swNeDelta == seNwDelta) {
                    swNeDelta = terrain.vertexHeight(plane, x, y) - terrain.vertexHeight(plane, nextX, nextY)
                    if (swNeDelta < 0) {
                        swNeDelta = -swNeDelta
                    }

                    seNwDelta = terrain.vertexHeight(plane, nextX, y) - terrain.vertexHeight(plane, x, nextY)
                    if (seNwDelta < 0) {
                        seNwDelta = -seNwDelta
                    }
                }

                // Returns 0 when swNeDelta is at least seNwDelta, which includes a tie in heights,
                // and 1 otherwise.
                return if (swNeDelta >= seNwDelta) 0 else 1
            }
        }
        return tileRotation
    }

    /**
     * Works out which sides of the tile stay open toward neighbouring overlays. The shape's
     * four-entry table is indexed by (tileRotation + side) and 3. A side the table marks as not
     * blending is flagged when the two positions at its ends share no mask bit: side 0 uses
     * positions 0 and 2, side 1 uses 2 and 4, side 2 uses 4 and 6, and side 3 uses 0 and 6.
     * Example: masks 256 and 512 AND to 0, so the side is flagged, but 0x22 and 0x20 share 0x20,
     * so it is not.
     */
    private fun calculateOverlayRotation(
        overlay: Int,
        x: Int,
        y: Int,
        regionSizeX: Int,
        regionSizeY: Int,
        lPathShape: Array<ByteArray>,
        lOverlayRotation: Array<ByteArray>,
        lOverlay: Array<ByteArray>,
    ) {
        val blendings = if (overlay != 0 && defs.overlayBlends(overlay)) {
            MapLoader.pathBlendings[pathShape]
        } else {
            MapLoader.pathSquares[pathShape]
        }

        calculateOverlayDisplay(overlay, x, y, regionSizeX, regionSizeY, lOverlay, lPathShape, lOverlayRotation)

        if (!blendings[(tileRotation + 1) and 3]) {
            // The OR keeps any flag already set by calculateOverlayDisplay; this step can only add
            // flags.
            hasFacesOn[1] = hasFacesOn[1] or ((overlayFunctionMask[2] and overlayFunctionMask[4]) == 0)
        }

        if (!blendings[(tileRotation + 3) and 3]) {
            hasFacesOn[3] = hasFacesOn[3] or ((overlayFunctionMask[0] and overlayFunctionMask[6]) == 0)
        }

        if (!blendings[tileRotation and 3]) {
            hasFacesOn[0] = hasFacesOn[0] or ((overlayFunctionMask[0] and overlayFunctionMask[2]) == 0)
        }

        if (!blendings[(tileRotation + 2) and 3]) {
            hasFacesOn[2] = hasFacesOn[2] or ((overlayFunctionMask[4] and overlayFunctionMask[6]) == 0)
        }

        // When exactly two adjacent sides are flagged on a plain non-blending tile, both flags are
        // cleared and the tile becomes shape 13 (from 0) or 14 (from 12). The rotation is 0 for
        // sides 0 and 3, 3 for sides 0 and 1, 2 for sides 1 and 2, and 1 for sides 2 and 3. Any
        // other combination is left as is.
        if (!overlaySupportsBlending && (pathShape == 0 || pathShape == 12)) {
            if (hasFacesOn[0] && !hasFacesOn[1] && !hasFacesOn[2] && hasFacesOn[3]) {
                hasFacesOn[3] = false
                hasFacesOn[0] = false
                pathShape = if (pathShape == 0) 13 else 14
                tileRotation = 0
            } else if (hasFacesOn[0] && hasFacesOn[1] && !hasFacesOn[2] && !hasFacesOn[3]) {
                hasFacesOn[1] = false
                hasFacesOn[0] = false
                pathShape = if (pathShape == 0) 13 else 14
                tileRotation = 3
            } else if (!hasFacesOn[0] && hasFacesOn[1] && hasFacesOn[2] && !hasFacesOn[3]) {
                hasFacesOn[2] = false
                hasFacesOn[1] = false
                pathShape = if (pathShape == 0) 13 else 14
                tileRotation = 2
            } else if (!hasFacesOn[0] && !hasFacesOn[1] && hasFacesOn[2] && hasFacesOn[3]) {
                hasFacesOn[3] = false
                hasFacesOn[2] = false
                pathShape = if (pathShape == 0) 13 else 14
                tileRotation = 1
            }
        }
    }

    /**
     * Lets a diagonal neighbour paint one corner position. Ids come from masked bytes, so the
     * first test only skips 0. The neighbour must have a colour and blend, and its shape must
     * support the given rotated position. Unlike the edge passes there is no slot comparison,
     * because the diagonal calls run first on freshly reset arrays and each writes a different
     * slot (0, 2, 6, 4).
     */
    private fun paintCorner(neighbour: Int, shape: Int, rotation: Int, slot: Int, mask: Int) {
        if (neighbour <= 0) {
            return
        }
        if (defs.overlayColour(neighbour) != -1 &&
            defs.overlayBlends(neighbour) &&
            MapLoader.OVERLAY_SHAPE_SUPPORTS_HEIGHT[shape][rotation]
        ) {
            slotPainter[slot] = neighbour
            waterSlots[slot] = defs.overlaySlot(neighbour)
            overlayFunctionMask[slot] = mask
        }
    }

    /**
     * Fills waterSlots, overlayFunctionMask and slotPainter, and sets hasFacesOn from the edge
     * neighbours. Order matters: diagonals first, then the y - 1, y + 1, x - 1 and x + 1
     * neighbours, then the tile's own overlay. Each later writer takes a position only if its slot
     * is at least the stored one, ORing its bit in on a tie. Border tiles skip neighbours outside
     * the region.
     */
    private fun calculateOverlayDisplay(
        overlay: Int,
        x: Int,
        y: Int,
        rSizeX: Int,
        rSizeY: Int,
        lOverlay: Array<ByteArray>,
        lOverlayShape: Array<ByteArray>,
        lOverlayRotation: Array<ByteArray>,
    ) {
        val blendingAttributes = if (overlay != 0 && defs.overlayBlends(overlay)) {
            MapLoader.pathBlendings[pathShape]
        } else {
            MapLoader.pathSquares[pathShape]
        }

        if (y > 0) {
            if (x > 0) {
                // The neighbour's rotation 0..3 becomes a position in its own shape frame:
                // rotation * 2 + 4, masked to 0..7, so rotation 3 gives 10 and 7 = 2.
                paintCorner(lOverlay[x - 1][y - 1].toInt() and 0xFF, lOverlayShape[x - 1][y - 1].toInt(), (lOverlayRotation[x - 1][y - 1] * 2 + 4) and 7, 0, 256)
            }
            if (x < rSizeX - 1) {
                paintCorner(lOverlay[x + 1][y - 1].toInt() and 0xFF, lOverlayShape[x + 1][y - 1].toInt(), (lOverlayRotation[x + 1][y - 1] * 2 + 6) and 7, 2, 512)
            }
        }
        if (y < rSizeY - 1) {
            if (x > 0) {
                paintCorner(lOverlay[x - 1][y + 1].toInt() and 0xFF, lOverlayShape[x - 1][y + 1].toInt(), (lOverlayRotation[x - 1][y + 1] * 2 + 2) and 7, 6, 64)
            }
            if (x < rSizeX - 1) {
                paintCorner(lOverlay[x + 1][y + 1].toInt() and 0xFF, lOverlayShape[x + 1][y + 1].toInt(), (lOverlayRotation[x + 1][y + 1] * 2) and 7, 4, 128)
            }
        }
        if (y > 0) {
            val overlayId = lOverlay[x][y - 1].toInt() and 0xFF
            if (overlayId > 0 && defs.overlayColour(overlayId) != -1) {
                val shape = lOverlayShape[x][y - 1].toInt()
                val rotation = lOverlayRotation[x][y - 1].toInt()
                if (defs.overlayBlends(overlayId)) {
                    val slotOf = defs.overlaySlot(overlayId)
                    // Walks the three positions along this side. signedRotationA runs 2, 1, 0 in
                    // this tile's frame, while signedRotationB steps forward in the neighbour's
                    // frame; with neighbour rotation 3, B runs 2, 3, 4.
                    var signedRotationA = 2
                    var signedRotationB = rotation * 2 + 4
                    for (cornerIndex in 0 until 3) {
                        signedRotationB = signedRotationB and 7
                        signedRotationA = signedRotationA and 7
                        if (MapLoader.OVERLAY_SHAPE_SUPPORTS_HEIGHT[shape][signedRotationB] && waterSlots[signedRotationA] <= slotOf) {
                            slotPainter[signedRotationA] = overlayId
                            if (slotOf == waterSlots[signedRotationA]) {
                                overlayFunctionMask[signedRotationA] = overlayFunctionMask[signedRotationA] or 0x20
                            } else {
                                overlayFunctionMask[signedRotationA] = 0x20
                            }
                            waterSlots[signedRotationA] = slotOf
                        }
                        signedRotationB++
                        signedRotationA--
                    }
                    // Assigned, not ORed. The flag copies the neighbour's table entry for its side
                    // facing this tile, and only when this tile's own table says side 0 does not
                    // blend.
                    if (!blendingAttributes[tileRotation and 3]) {
                        hasFacesOn[0] = MapLoader.pathBlendings[shape][(rotation + 2) and 3]
                    }
                } else if (!blendingAttributes[tileRotation and 3]) {
                    hasFacesOn[0] = MapLoader.pathSquares[shape][(rotation + 2) and 3]
                }
            }
        }
        if (y < rSizeY - 1) {
            val overlayId = lOverlay[x][y + 1].toInt() and 0xFF
            if (overlayId > 0 && defs.overlayColour(overlayId) != -1) {
                val shape = lOverlayShape[x][y + 1].toInt()
                val rotation = lOverlayRotation[x][y + 1].toInt()
                if (defs.overlayBlends(overlayId)) {
                    val slotOf = defs.overlaySlot(overlayId)
                    // Here A runs 4, 5, 6 and B counts down from rotation * 2 + 2; with rotation
                    // 0, B runs 2, 1, 0.
                    var signedRotationA = 4
                    var signedRotationB = rotation * 2 + 2
                    for (cornerIndex in 0 until 3) {
                        signedRotationB = signedRotationB and 7
                        signedRotationA = signedRotationA and 7
                        if (MapLoader.OVERLAY_SHAPE_SUPPORTS_HEIGHT[shape][signedRotationB] && waterSlots[signedRotationA] <= slotOf) {
                            slotPainter[signedRotationA] = overlayId
                            if (slotOf == waterSlots[signedRotationA]) {
                                overlayFunctionMask[signedRotationA] = overlayFunctionMask[signedRotationA] or 0x10
                            } else {
                                overlayFunctionMask[signedRotationA] = 0x10
                            }
                            waterSlots[signedRotationA] = slotOf
                        }
                        signedRotationB--
                        signedRotationA++
                    }
                    if (!blendingAttributes[(tileRotation + 2) and 3]) {
                        hasFacesOn[2] = MapLoader.pathBlendings[shape][rotation and 3]
                    }
                } else if (!blendingAttributes[(tileRotation + 2) and 3]) {
                    hasFacesOn[2] = MapLoader.pathSquares[shape][rotation and 3]
                }
            }
        }
        if (x > 0) {
            val overlayId = lOverlay[x - 1][y].toInt() and 0xFF
            if (overlayId > 0 && defs.overlayColour(overlayId) != -1) {
                val shape = lOverlayShape[x - 1][y].toInt()
                val rotation = lOverlayRotation[x - 1][y].toInt()
                if (defs.overlayBlends(overlayId)) {
                    val slotOf = defs.overlaySlot(overlayId)
                    // A runs 6, 7, 0 because the mask wraps 8 to 0, while B counts down from
                    // rotation * 2 + 4.
                    var signedRotationA = 6
                    var signedRotationB = rotation * 2 + 4
                    for (cornerIndex in 0 until 3) {
                        signedRotationB = signedRotationB and 7
                        signedRotationA = signedRotationA and 7
                        if (MapLoader.OVERLAY_SHAPE_SUPPORTS_HEIGHT[shape][signedRotationB] && waterSlots[signedRotationA] <= slotOf) {
                            slotPainter[signedRotationA] = overlayId
                            if (slotOf == waterSlots[signedRotationA]) {
                                overlayFunctionMask[signedRotationA] = overlayFunctionMask[signedRotationA] or 8
                            } else {
                                overlayFunctionMask[signedRotationA] = 8
                            }
                            waterSlots[signedRotationA] = slotOf
                        }
                        signedRotationB--
                        signedRotationA++
                    }
                    if (!blendingAttributes[(tileRotation + 3) and 3]) {
                        hasFacesOn[3] = MapLoader.pathBlendings[shape][(rotation + 1) and 3]
                    }
                } else if (!blendingAttributes[(tileRotation + 3) and 3]) {
                    hasFacesOn[3] = MapLoader.pathSquares[shape][(rotation + 1) and 3]
                }
            }
        }
        if (x < rSizeX - 1) {
            val overlayId = lOverlay[x + 1][y].toInt() and 0xFF
            if (overlayId > 0 && defs.overlayColour(overlayId) != -1) {
                val shape = lOverlayShape[x + 1][y].toInt()
                val rotation = lOverlayRotation[x + 1][y].toInt()
                if (defs.overlayBlends(overlayId)) {
                    val slotOf = defs.overlaySlot(overlayId)
                    // The two counters swap roles here: signedRotationB is this tile's position,
                    // running 4, 3, 2, and signedRotationA steps forward in the neighbour's frame
                    // from rotation * 2 + 6.
                    var signedRotationB = 4
                    var signedRotationA = rotation * 2 + 6
                    for (vertice in 0 until 3) {
                        signedRotationA = signedRotationA and 7
                        signedRotationB = signedRotationB and 7
                        if (MapLoader.OVERLAY_SHAPE_SUPPORTS_HEIGHT[shape][signedRotationA] && waterSlots[signedRotationB] <= slotOf) {
                            slotPainter[signedRotationB] = overlayId
                            if (slotOf == waterSlots[signedRotationB]) {
                                overlayFunctionMask[signedRotationB] = overlayFunctionMask[signedRotationB] or 4
                            } else {
                                overlayFunctionMask[signedRotationB] = 4
                            }
                            waterSlots[signedRotationB] = slotOf
                        }
                        signedRotationA++
                        signedRotationB--
                    }
                    if (!blendingAttributes[(tileRotation + 1) and 3]) {
                        hasFacesOn[1] = MapLoader.pathBlendings[shape][(rotation + 3) and 3]
                    }
                } else if (!blendingAttributes[(tileRotation + 1) and 3]) {
                    hasFacesOn[1] = MapLoader.pathSquares[shape][(rotation + 3) and 3]
                }
            }
        }
        // The tile's own blending overlay is applied last, so on an equal slot it adds bit 2 to a
        // neighbour's mask. Each shape-frame index is turned back into a tile position by
        // subtracting tileRotation * 2; with tileRotation 1, index 0 becomes -2 and 7 = 6.
        if (overlay != 0 && defs.overlayBlends(overlay)) {
            val slotOf = defs.overlaySlot(overlay)
            for (index in 0..7) {
                val signedRotation = (index - tileRotation * 2) and 7
                if (MapLoader.OVERLAY_SHAPE_SUPPORTS_HEIGHT[pathShape][index] && waterSlots[signedRotation] <= slotOf) {
                    slotPainter[signedRotation] = overlay
                    if (slotOf == waterSlots[signedRotation]) {
                        overlayFunctionMask[signedRotation] = overlayFunctionMask[signedRotation] or 2
                    } else {
                        overlayFunctionMask[signedRotation] = 2
                    }
                    waterSlots[signedRotation] = slotOf
                }
            }
        }
    }

    /**
     * Selects one of three table families, checked in order: plain tables when unblendable,
     * blending tables when the own overlay blends, and otherwise blended tables with a face
     * mapping. A missing layer gets a face count of 0, while the vertex tables are still set for
     * the other layer.
     */
    private fun calculateFaceCounts(hasOverlay: Boolean, hasUnderlay: Boolean) {
        if (unblendable) {
            shapeVertexAId = MapLoader.SHAPE_VERTEX_A[pathShape]
            shapeVertexBId = MapLoader.SHAPE_VERTEX_B[pathShape]
            shapeVertexCId = MapLoader.SHAPE_VERTEX_C[pathShape]
            overlayFaceCount = if (hasOverlay) MapLoader.OVERLAY_FACE_COUNT[pathShape] else 0
            underlayFaceCount = if (hasUnderlay) MapLoader.UNDERLAY_FACE_COUNT[pathShape] else 0
        } else if (overlaySupportsBlending) {
            shapeVertexAId = MapLoader.BLENDING_SHAPE_VERTEX_A[pathShape]
            shapeVertexBId = MapLoader.BLENDING_SHAPE_VERTEX_B[pathShape]
            shapeVertexCId = MapLoader.BLENDING_SHAPE_VERTEX_C[pathShape]
            overlayFaceCount = if (hasOverlay) MapLoader.OVERLAY_FACE_COUNT_BLENDED[pathShape] else 0
            underlayFaceCount = if (hasUnderlay) MapLoader.UNDERLAY_FACE_COUNT_BLENDED[pathShape] else 0
            overlayFaceCounts = MapLoader.BLENDING_FACE_MAPPING[pathShape]
        } else {
            shapeVertexAId = MapLoader.BLENDED_SHAPE_VERTEX_A[pathShape]
            shapeVertexBId = MapLoader.BLENDED_SHAPE_VERTEX_B[pathShape]
            shapeVertexCId = MapLoader.BLENDED_SHAPE_VERTEX_C[pathShape]
            overlayFaceCount = if (hasOverlay) MapLoader.OVERLAY_FACE_COUNTS[pathShape] else 0
            underlayFaceCount = if (hasUnderlay) MapLoader.UNDERLAY_FACE_COUNTS[pathShape] else 0
            overlayFaceCounts = MapLoader.BLENDED_FACE_MAPPING[pathShape]
        }
    }

    /**
     * Emits the corner ids of face overlayTotalFaces. If a flagged side maps to this face through
     * overlayFaceCounts, the face is split through that side's odd id (1, 3, 5 or 7) into
     * triangles (a, split, c) and (split, b, c), and 6 is returned. Otherwise the corners are (a,
     * b, c) and 3 is returned. Sides are tried in shape-frame order 0, 2, 1, 3, and each is turned
     * into a tile side with (k - tileRotation) and 3.
     */
    private fun faceCorners(edges: BooleanArray): Int {
        val a = shapeVertexAId!!
        val b = shapeVertexBId!!
        val c = shapeVertexCId!!
        val face = overlayTotalFaces
        val split = when {
            edges[-tileRotation and 3] && overlayFaceCounts!![0] == face -> 1
            edges[(2 - tileRotation) and 3] && overlayFaceCounts!![2] == face -> 5
            edges[(1 - tileRotation) and 3] && overlayFaceCounts!![1] == face -> 3
            edges[(3 - tileRotation) and 3] && overlayFaceCounts!![3] == face -> 7
            else -> -1
        }
        if (split < 0) {
            overlayTileRotations[0] = a[face]
            overlayTileRotations[1] = b[face]
            overlayTileRotations[2] = c[face]
            return 3
        }
        overlayTileRotations[0] = a[face]
        overlayTileRotations[1] = split
        overlayTileRotations[2] = c[face]
        overlayTileRotations[3] = split
        overlayTileRotations[4] = b[face]
        overlayTileRotations[5] = c[face]
        return 6
    }

    /**
     * Looks up the unrotated offset of a corner id and rotates it inside the 512 square by
     * tileRotation. Rotation 1 gives (dY, 512 - dX), 2 gives (512 - dX, 512 - dY) and 3 gives (512
     * - dY, dX). Example: offset (512, 0) with tileRotation 1 lands at (0, 0).
     */
    private fun localX(rotation: Int): Int {
        val dX = MapLoader.tileSizeDeltasX[rotation]
        val dY = MapLoader.tileSizeDeltasY[rotation]
        return when (tileRotation) {
            1 -> dY
            2 -> 512 - dX
            3 -> 512 - dY
            else -> dX
        }
    }

    /**
     * Must use the same tileRotation cases as localX so that the x and y of a corner rotate
     * together.
     */
    private fun localY(rotation: Int): Int {
        val dX = MapLoader.tileSizeDeltasX[rotation]
        val dY = MapLoader.tileSizeDeltasY[rotation]
        return when (tileRotation) {
            1 -> 512 - dX
            2 -> 512 - dY
            3 -> dX
            else -> dY
        }
    }

    /**
     * Vertices beyond the buffer's 192 slots are dropped silently, which can leave the last group
     * incomplete so the packing loop skips it.
     */
    private fun emit(x: Int, y: Int, material: Int) {
        if (vertexCount >= vertexX.size) {
            return
        }
        vertexX[vertexCount] = x
        vertexY[vertexCount] = y
        vertexMaterial[vertexCount] = material
        vertexCount++
    }

    /**
     * For each overlay face, a corner on a perimeter position (id below 8) takes the material of a
     * painter whose slot is higher than this overlay's own. Every other corner uses this overlay's
     * material. Each overlay material is the id plus 256.
     */
    private fun addOverlayTiles(overlay: Int) {
        if (overlay != 0) {
            val ownSlot = defs.overlaySlot(overlay)
            for (overlayFace in 0 until overlayFaceCount) {
                val corners = faceCorners(hasFacesOn)
                for (corner in 0 until corners) {
                    val rotation = overlayTileRotations[corner]
                    val slot = (rotation - tileRotation * 2) and 7
                    val material = if (rotation < 8 && waterSlots[slot] > ownSlot) {
                        overlayMaterial(slotPainter[slot])
                    } else {
                        overlayMaterial(overlay)
                    }
                    emit(localX(rotation), localY(rotation), material)
                }
                overlayTotalFaces++
            }
        } else if (unblendable) {
            // Without an overlay no vertices are emitted, but the face index still skips the
            // overlay entries of the table family that calculateFaceCounts chose, so underlay
            // faces read the right rows.
            overlayTotalFaces += MapLoader.OVERLAY_FACE_COUNT[pathShape]
        } else if (overlaySupportsBlending) {
            overlayTotalFaces += MapLoader.OVERLAY_FACE_COUNT_BLENDED[pathShape]
        } else {
            overlayTotalFaces += MapLoader.OVERLAY_FACE_COUNTS[pathShape]
        }
    }

    /**
     * Colours the underlay faces, with missing neighbour underlays falling back to the tile's own
     * id. For each corner, a painted perimeter position takes its painter's overlay material.
     * Failing that, a corner supported by the blending own overlay takes that overlay. Otherwise
     * the underlay id comes from the exact corner, (0,0) own, (0,512) B, (512,512) C, (512,0) D,
     * or else from which side of 256 each coordinate falls on. Example: (300, 100) gives idD.
     */
    private fun addUnderlayTiles(
        hasUnderlay: Boolean,
        overlay: Int,
        underlayIdA: Int,
        underlayIdB: Int,
        underlayIdC: Int,
        underlayIdD: Int,
    ) {
        if (!hasUnderlay) {
            return
        }
        val idB = if (underlayIdB == 0) underlayIdA else underlayIdB
        val idC = if (underlayIdC == 0) underlayIdA else underlayIdC
        val idD = if (underlayIdD == 0) underlayIdA else underlayIdD
        for (underlayFace in 0 until underlayFaceCount) {
            val corners = faceCorners(hasFacesOn)
            for (corner in 0 until corners) {
                val rotation = overlayTileRotations[corner]
                val slot = (rotation - tileRotation * 2) and 7
                val sizeX = localX(rotation)
                val sizeY = localY(rotation)
                val material = if (rotation < 8 && waterSlots[slot] >= 0) {
                    overlayMaterial(slotPainter[slot])
                } else if (overlaySupportsBlending && MapLoader.OVERLAY_SHAPE_SUPPORTS_HEIGHT[pathShape][rotation]) {
                    overlayMaterial(overlay)
                } else if (sizeX == 0 && sizeY == 0) {
                    underlayIdA
                } else if (sizeX == 0 && sizeY == 512) {
                    idB
                } else if (sizeX == 512 && sizeY == 512) {
                    idC
                } else if (sizeX == 512 && sizeY == 0) {
                    idD
                } else if (sizeX < 256) {
                    if (sizeY < 256) underlayIdA else idB
                } else {
                    if (sizeY < 256) idD else idC
                }
                emit(sizeX, sizeY, material)
            }
            overlayTotalFaces++
        }
    }

    companion object {
        /** Max faces per tile. */
        const val MAX_TRIANGLES: Int = 64

        /** Field offsets within one triangle's [TRI_INTS] stride. */
        const val TRI_X: Int = 0
        const val TRI_Y: Int = 1
        /**
         * Materials follow the six interleaved x, y ints at offsets 6, 7 and 8, and the overlay
         * flag follows at 9.
         */
        const val TRI_MATERIAL: Int = 6
        const val TRI_OVERLAY: Int = 9

        /** Integers per *triangle*: 3 corners × *(x, y)* + 3 material ids + overlay flag. */
        const val TRI_INTS: Int = 10

        /**
         * Offset added to an overlay id so that overlay materials can be told apart from underlay ids.
         */
        const val OVERLAY_MATERIAL: Int = 256

        /**
         * Overlay ids are at least 1 wherever this is applied to a painter or a present overlay,
         * so those materials are at least 257, while underlay ids stay at most 255.
         */
        fun overlayMaterial(raw: Int): Int = raw + OVERLAY_MATERIAL

        /**
         * The comparison is strict, so 256 itself counts as an underlay value.
         */
        fun isOverlayMaterial(material: Int): Boolean = material > OVERLAY_MATERIAL

        /**
         * Inverse of overlayMaterial for overlay values: 300 gives 44, while 200 is returned
         * unchanged.
         */
        fun rawOf(material: Int): Int = if (material > OVERLAY_MATERIAL) material - OVERLAY_MATERIAL else material
    }
}
