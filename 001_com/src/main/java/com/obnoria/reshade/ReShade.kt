package com.obnoria.reshade

import com.obnoria.ClientHome
import java.io.File
import kotlin.jvm.JvmStatic

/**
 * Loads the ReShade hooking DLL on Windows when it is present. By default it sits at
 * `<home>/reshade/opengl32.dll`.
 *
 * The install path can be overridden with `-Dobnoria.reshade=<path-to-opengl32.dll>`. Loading is a
 * no-op off Windows or when the file is absent.
 */
object ReShade {
    @JvmStatic
    fun preload() {
        // Checked first so the property and file lookups are skipped entirely off Windows; a
        // missing os.name reads as empty and also returns here.
        if (!System.getProperty("os.name", "").startsWith("Windows")) return
        // A blank override is ignored and falls back to the default location rather than resolving
        // to the working directory.
        val dll = System.getProperty(PATH_PROPERTY)?.takeIf { it.isNotBlank() }?.let(::File)
            ?: defaultDll()
        if (!dll.isFile) return
        try {
            System.load(dll.absolutePath)
            println("[ReShade] Loaded ${dll.absolutePath}")
        } catch (e: UnsatisfiedLinkError) {
            println("[ReShade] Could not load ${dll.absolutePath}: ${e.message}")
        }
    }

    private fun defaultDll(): File = File(File(ClientHome.dir, "reshade"), DLL_NAME)

    private const val PATH_PROPERTY = "obnoria.reshade"
    private const val DLL_NAME = "opengl32.dll"
}
