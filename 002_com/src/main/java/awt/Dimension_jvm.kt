package awt

/** The width of the dimension as an int. */
fun getWidth(dimension: java.awt.Dimension): Int = dimension.width

/** The height of the dimension as an int. */
fun getHeight(dimension: java.awt.Dimension): Int = dimension.height
