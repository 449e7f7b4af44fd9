package awt

// FontMetrics
actual typealias FontMetrics = java.awt.FontMetrics
