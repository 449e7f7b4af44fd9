/*
 * Re-exports MediaTracker's load status flags; AWT combines them as bits, so a status can hold
 * several at once.
 */
package awt

object MediaTrackerStatus {
    val LOADING: Int = java.awt.MediaTracker.LOADING
    val ABORTED: Int = java.awt.MediaTracker.ABORTED
    val ERRORED: Int = java.awt.MediaTracker.ERRORED
    val COMPLETE: Int = java.awt.MediaTracker.COMPLETE
}
