package com.allabex.game.runetek5.sound.footsteps

/**
 * Result of one classification: the effect kind, plus the evidence for that verdict
 * (floor material, votes, loc facts) so a call can be shown.
 *
 * Mutable and reused: the sampler fills one instance per call and the caller consumes
 * it before the next call. Copy anything that must outlive the call.
 */
class GroundResult {

    // status
    /** one of the status codes below; [OK] means [kind] is non-negative */
    var status: Int = OK
    /** sound kind heard here, or `-1` when no sound kind was found */
    var kind: Int = -1
    /**
     * Which step set [kind]: one of the source codes below, left at [NONE] when nothing did.
     */
    var source: Int = NONE

    // position
    var x: Int = 0
    var z: Int = 0
    var plane: Int = 0
    /** floor the walking entity actually stands on, after the bridge fold */
    var dataPlane: Int = 0
    /**
     * Height of the data plane's ground at this point, passed to the loc probe and used for the
     * lower-floor rise.
     */
    var groundY: Int = 0

    // the floor material under the entity
    var overlay: Int = 0
    var shape: Int = 0
    var rotation: Int = 0
    var underlay: Int = 0
    var inOverlay: Boolean = false
    /** the floor actually blends — per-triangle material is meaningful */
    var blended: Boolean = false
    /** what the floor says on its own, before any ground-decoration loc */
    var terrainKind: Int = -1

    // blending vote
    var voteModel: Int = VOTE_NONE
    /**
     * Kind with the most weight in the vote, or -1 when no kind carried weight.
     */
    var voteKind: Int = -1
    var voteWeight: Double = 0.0
    var voteSecond: Int = -1
    var voteSecondWeight: Double = 0.0

    // ground-decoration loc
    var locResult: Int = 0
    var locId: Int = -1
    var locTexture: Int = -1
    var locKind: Int = -1
    var locDistance: Int = 0

    /** height difference to the lower floor used when this plane draws nothing */
    var lowerRise: Int = 0

    fun reset() {
        status = OK
        kind = -1
        source = NONE
        dataPlane = 0
        groundY = 0
        overlay = 0
        shape = 0
        rotation = 0
        underlay = 0
        inOverlay = false
        blended = false
        terrainKind = -1
        voteModel = VOTE_NONE
        voteKind = -1
        voteWeight = 0.0
        voteSecond = -1
        voteSecondWeight = 0.0
        // [x], [z] and [plane] are not cleared here; the sampler sets them on every call.
        locResult = 0
        locId = -1
        locTexture = -1
        locKind = -1
        locDistance = 0
        lowerRise = 0
    }

    /** True when an entity here would actually be heard walking. */
    fun audible(): Boolean = status == OK && kind >= 0

    /** One-line audit record of how this spot was heard. */
    fun describe(table: SurfaceTable, defs: FloorDefs): String = buildString {
        append("p").append(plane)
        if (dataPlane != plane) append(">dp").append(dataPlane)
        // A tile is 512 units wide, so shr 9 gives the tile and the low nine bits the spot within
        // it, e.g. x=1300 is tile 2 at 276.
        append(" tile=").append(x shr 9).append(',').append(z shr 9)
        append(" at=").append(x and 511).append(',').append(z and 511)

        // Outside the scene nothing else was filled, so the floor fields would only show reset
        // values.
        if (status == EDGE) {
            append(" outside scene")
            return@buildString
        }

        append(" ov=").append(overlay)
        if (overlay != 0 && defs.isHole(overlay)) append("/HOLE")
        append(" sh").append(shape).append(" r").append(rotation)
        append(if (inOverlay) " in" else " out")
        append(" u=").append(underlay)
        append(" terrain=").append(table.kindName(terrainKind))

        when (voteModel) {
            VOTE_EXACT, VOTE_CORNERS -> {
                append(if (voteModel == VOTE_EXACT) " vote=" else " vote(corners)=")
                append(table.kindName(voteKind)).append(':').append("%.2f".format(voteWeight))
                if (voteSecond >= 0) {
                    append('/').append(table.kindName(voteSecond)).append(':')
                    append("%.2f".format(voteSecondWeight))
                }
            }
            else -> append(if (blended) " vote=-" else " noblend")
        }

        // The loc result codes as reported by the probe: 1 heard, 2 id without a known kind, 3 not
        // yet loaded; 0 prints nothing.
        when (locResult) {
            1 -> {
                append(" loc=").append(locId).append(" t").append(locTexture)
                append('=').append(table.kindName(locKind))
                if (locDistance > 0) append(" gap=").append(locDistance)
            }
            2 -> append(" loc=").append(locId).append(" t")
                .append(locTexture).append("=unknown")
            3 -> append(" loc pending")
        }

        if (source == FROM_LOWER) {
            append(" lower(rise=").append(lowerRise).append(')')
        }

        append(" kind=").append(table.kindName(kind))

        when (status) {
            HOLE -> append(" hole: no floor loc")
            EMPTY -> append(" empty: nothing drawn")
            UNKNOWN_ID -> append(" (unclassified id)")
            LOC_PENDING -> append(" (loc pending)")
        }
    }

    companion object {
        const val OK = 0
        const val EDGE = 1
        const val HOLE = 2
        const val EMPTY = 3
        const val UNKNOWN_ID = 4
        const val LOC_PENDING = 5
        const val NO_SNAPSHOT = 6

        // source
        const val NONE = 0
        const val FROM_TERRAIN = 1
        const val FROM_LOC = 2
        const val FROM_LOWER = 3

        // voteModel
        const val VOTE_NONE = 0
        const val VOTE_EXACT = 1
        const val VOTE_CORNERS = 2
    }
}
