package awt

// Media tracking
actual typealias MediaTracker = java.awt.MediaTracker
