package awt

// Font
actual typealias Font = java.awt.Font
