package awt

// Panel
actual typealias Panel = java.awt.Panel
