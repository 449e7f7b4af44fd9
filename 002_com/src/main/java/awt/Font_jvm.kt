package awt

// Font
typealias Font = java.awt.Font
