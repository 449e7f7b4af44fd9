package awt

// Old AWT event type - kept for compatibility
actual open class Event
