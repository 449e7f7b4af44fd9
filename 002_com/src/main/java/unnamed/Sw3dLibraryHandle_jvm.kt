/*
 * Reads the JVM's private ClassLoader.nativeLibraries vector for the client class loader. For each
 * loaded library whose name contains "sw3d.dll" (case-sensitive match), it appends "|16)" followed
 * by that library's native handle in hex to the given string, and returns the result.
 */
package unnamed

import java.util.Vector

public fun sw3dLibraryHandleInfo(string: String): String {
    var info = string

    // Failures in this setup reflection are not caught and propagate to the caller.
    val classLoaderClass = Class.forName("java.lang.ClassLoader")
    val nativeLibraries = classLoaderClass.getDeclaredField("nativeLibraries")
    val accessibleObjectClass = Class.forName("java.lang.reflect.AccessibleObject")
    val setAccessible = accessibleObjectClass.getDeclaredMethod(
        "setAccessible",
        java.lang.Boolean.TYPE,
    )

    setAccessible.invoke(nativeLibraries, true)

    val libraries = nativeLibraries.get(client::class.java.classLoader) as Vector<Any?>
    var index = 0

    while (index < libraries.size) {
        // Any failure on a single entry is swallowed, so the remaining entries are still scanned.
        try {
            val library = libraries.elementAt(index)!!
            val nameField = library.javaClass.getDeclaredField("name")

            setAccessible.invoke(nameField, true)

            try {
                val name = nameField.get(library) as String?

                if (name != null && name.indexOf("sw3d.dll", 0, false) != -1) {
                    val handleField = library.javaClass.getDeclaredField("handle")

                    setAccessible.invoke(handleField, true)
                    // A handle of 0x1F40 appends "|16)1f40"; several matching libraries append
                    // several segments.
                    info += "|16)${java.lang.Long.toHexString(handleField.getLong(library))}"
                    setAccessible.invoke(handleField, false)
                }
            } catch (_: Throwable) {
            }

            setAccessible.invoke(nameField, false)
        } catch (_: Throwable) {
        }

        index++
    }

    return info
}
