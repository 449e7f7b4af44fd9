/*
 * Routes work and events through the AWT event queue, converting this package's Event values to
 * and from AWT action events.
 */
package awt

import awt.event.ActionEvent
import java.awt.EventQueue

fun invokeLater(block: Runnable) {
    EventQueue.invokeLater(block)
}

fun invokeAndWait(block: Runnable) {
    EventQueue.invokeAndWait(block)
}

fun isEventDispatchThread(): Boolean = EventQueue.isDispatchThread()

fun EventQueue.peekEvent(): Event? {
    // Reports only whether something is pending, since the AWT event is swapped for a marker.
    return this.peekEvent()?.let { PendingEventMarker }
}

fun EventQueue.postEvent(event: Event) {
    // A non-action event is still posted, with the queue as its source, ACTION_PERFORMED and an
    // empty command.
    val actionEvent = event as? ActionEvent
    postEvent(
        java.awt.event.ActionEvent(
            actionEvent?.obj ?: this,
            actionEvent?.int ?: java.awt.event.ActionEvent.ACTION_PERFORMED,
            actionEvent?.str ?: "",
        ),
    )
}
