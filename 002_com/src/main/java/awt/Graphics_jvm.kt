package awt

// Graphics
actual typealias Graphics = java.awt.Graphics
