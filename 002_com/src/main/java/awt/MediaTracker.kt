package awt

// Media tracking
typealias MediaTracker = java.awt.MediaTracker
