package awt

// Graphics
typealias Graphics = java.awt.Graphics
