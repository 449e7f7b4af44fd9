package awt

/**
 * Non-null stand-in returned by [peekEvent] when the queue holds a pending event.
 */
internal object PendingEventMarker : Event()
