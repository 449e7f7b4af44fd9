package awt

import java.awt.Container

/**
 * Wraps the platform insets so common code reads only the four edge values.
 */
fun Container.getInsets(): Insets = Insets(this.getInsets())
