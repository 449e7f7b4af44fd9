/*
 * Exposes the default AWT toolkit as a property and as a function, and both fetch it on every
 * access.
 */
package awt

import java.awt.Toolkit

val defaultToolkit: Toolkit get() = Toolkit.getDefaultToolkit()

/**
 * The property's JVM getter is already named getDefaultToolkit, so this function needs another JVM
 * name to avoid a clash.
 */
@JvmName("defaultToolkitInstance")
fun getDefaultToolkit(): Toolkit = Toolkit.getDefaultToolkit()
