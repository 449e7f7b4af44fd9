package awt

// Panel
typealias Panel = java.awt.Panel
