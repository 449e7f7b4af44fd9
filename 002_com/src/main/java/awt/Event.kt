package awt

// Old AWT event type - kept for compatibility
open class Event
