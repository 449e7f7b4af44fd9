package awt

// Display mode
actual typealias DisplayMode = java.awt.DisplayMode
