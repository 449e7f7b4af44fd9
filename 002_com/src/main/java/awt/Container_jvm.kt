package awt

import java.awt.Container

/**
 * Wraps the platform insets so common code reads only the four edge values.
 */
fun Container.getInsets(): Insets = Insets(this.getInsets())

/** The insets as the four-edge view; Java's own insets property is preferred where both apply. */
@get:JvmName("insetsView")
val Container.insets: Insets
    get() = Insets(this.getInsets())
