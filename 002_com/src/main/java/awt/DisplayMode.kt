package awt

// Display mode
typealias DisplayMode = java.awt.DisplayMode
