package awt

// FontMetrics
typealias FontMetrics = java.awt.FontMetrics
