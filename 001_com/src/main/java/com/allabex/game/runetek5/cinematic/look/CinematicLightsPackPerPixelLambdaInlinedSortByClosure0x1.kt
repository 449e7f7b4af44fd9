/*
 * Used as a sort comparator, it puts lower-ranked candidates first.
 */
package com.allabex.game.runetek5.cinematic.look

/*
    Orders light candidates by rank.
*/
internal class CinematicLightsPackPerPixelLambdaInlinedSortByClosure0x1() : Comparator<CinematicLights.Candidate> {
    override fun compare(a: CinematicLights.Candidate, b: CinematicLights.Candidate): Int {
        // Equal ranks compare as 0, leaving tie order to the sort.
        return compareValues(a.rank, b.rank)
    }
}
