package com.allabex.game.runetek5.plugin.loader

import com.allabex.game.runetek5.plugin.PluginIcon
import com.allabex.game.runetek5.plugin.PluginFactory
import com.allabex.game.runetek5.plugin.PluginRegistration
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import java.io.File
import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.util.jar.JarFile
import kotlin.jvm.JvmStatic

/**
 * Turns a folder of jars into plugin registrations.
 *
 * Per-file failures are contained here: a refusing jar becomes a failed entry.
 */
public object PluginLoader {

    /** Entry prefixes a plugin jar may not carry. */
    private val FORBIDDEN_PREFIXES: Array<String> =
        arrayOf("com/allabex/", "kotlin/", "org/lwjgl/", "prinevio/", "belrebex/", "jagdx/")

    /** The largest icon entry that is read, in bytes. */
    private const val MAX_ICON_BYTES = 64L * 1024L

    /** Reads every `.jar` directly in [directory], in file-name order. */
    @JvmStatic
    public fun load(directory: File): Array<PluginRegistration> {
        if (!directory.isDirectory) {
            System.err.println("Plugins: ${directory.path} is not a folder")

            return emptyArray()
        }

        // Only direct children are read; a null listing (an I/O error) yields no plugins rather
        // than failing.
        val jars = directory.listFiles { file ->
            file.isFile && file.name.lowercase().endsWith(".jar")
        } ?: return emptyArray()

        // Sorting makes the order stable across platforms, since `listFiles` guarantees none.
        jars.sortBy { it.name }

        return Array(jars.size) { loadJar(jars[it]) }
    }

    /**
     * Reads and vets one jar, without creating an instance.
     *
     * A failure becomes a failed entry rather than nothing.
     */
    @JvmStatic
    public fun loadJar(file: File): PluginRegistration {
        // Kept outside the try so each catch can still name the plugin and close the loader made
        // so far.
        var descriptor: PluginDescriptor? = null
        var loader: PluginClassLoader? = null
        try {
            val manifest: PluginManifest
            val icon: PluginIcon?
            JarFile(file).use { jar ->
                manifest = PluginManifest.read(jar.manifest?.mainAttributes)
                // Every entry is scanned before any class is loaded, so a refused jar never
                // defines a class.
                val entries = jar.entries()
                while (entries.hasMoreElements()) {
                    val name = entries.nextElement().name
                    if (FORBIDDEN_PREFIXES.any { name.startsWith(it) }) {
                        throw PluginLoadException(
                            "the jar carries $name: a plugin must not bundle the client, its API or the Kotlin standard library (use compileOnly)",
                        )
                    }
                }

                icon = readIcon(jar, file, manifest.iconEntry)
            }

            descriptor = manifest.descriptor
            // The loader is only made once the jar has passed the scan and its handle is closed
            // again.
            loader = PluginClassLoader(file, PluginLoader::class.java.classLoader)
            // The class is resolved now but not initialised, so a missing or wrong class fails at
            // load time, not when the plugin is first started.
            val constructor = pluginConstructor(manifest.className, loader)

            val registration = PluginRegistration(manifest.descriptor, null, false, file.name)
            // Instances are made lazily; each call of the factory builds a new one.
            registration.factory = PluginFactory { create(constructor) }
            registration.loader = loader
            registration.icon = icon

            return registration

        } catch (thrown: PluginLoadException) {
            // The exception's own descriptor wins over the one from the manifest, which may still
            // be null.
            return failed(file, thrown.descriptor ?: descriptor, loader, thrown.message ?: "cannot be loaded")

        } catch (thrown: ClassNotFoundException) {
            return failed(file, descriptor, loader, "the class ${thrown.message} is not in the jar")

        } catch (thrown: NoSuchMethodException) {
            return failed(file, descriptor, loader, "the plugin class has no public constructor without arguments")

        } catch (thrown: Throwable) {
            // Unexpected failures get a full trace; the known ones above carry a readable reason
            // instead.
            System.err.println("Plugin ${file.name} cannot be loaded:")
            System.err.println(thrown.stackTraceToString())

            return failed(file, descriptor, loader, thrown.toString())
        }
    }

    /** Resolves the plugin class to its public constructor without arguments, before any instance exists. */
    private fun pluginConstructor(className: String, loader: PluginClassLoader): Constructor<*> {
        // `false` keeps static initialisers of the plugin from running during the vetting.
        val candidate = Class.forName(className, false, loader)
        if (!Plugin::class.java.isAssignableFrom(candidate)) {
            throw PluginLoadException("$className does not implement ${Plugin::class.java.name}")
        }

        if (!Modifier.isPublic(candidate.modifiers)) {
            throw PluginLoadException("$className is not public")
        }
        return candidate.getConstructor()
    }

    /** Instantiates, unwrapping the [InvocationTargetException] of a constructor that throws. */
    private fun create(constructor: Constructor<*>): Plugin {
        try {
            return constructor.newInstance() as Plugin
        } catch (thrown: InvocationTargetException) {
            // Rethrows what the constructor itself threw, so callers see the plugin's error rather
            // than the reflection wrapper.
            throw thrown.cause ?: thrown
        }
    }

    /** The icon named by the manifest, decoded now - or null. */
    private fun readIcon(jar: JarFile, file: File, entryName: String?): PluginIcon? {
        if (entryName == null) return null

        val entry = jar.getJarEntry(entryName)
        val reason = when {
            entry == null -> "there is no such entry in the jar"
            // An entry of unknown size reports -1 and so passes this check.
            entry.size > MAX_ICON_BYTES -> "it is larger than $MAX_ICON_BYTES bytes"
            else -> {
                val bytes = jar.getInputStream(entry).use { it.readBytes() }
                // The early return skips the report below; any other path falls through to it.
                PluginIcon.decode(bytes)?.let { return it }

                "it is not a PNG of up to 64x64"
            }
        }

        // A bad icon is only reported: the plugin still loads, without it.
        System.err.println("Plugins: ${file.name}: Plugin-Icon $entryName not used: $reason")

        return null
    }

    private fun failed(
        file: File,
        parsed: PluginDescriptor?,
        loader: PluginClassLoader?,
        reason: String,
    ): PluginRegistration {
        // Closing releases the jar file handle; a close error is only logged, since the entry is
        // failed anyway.
        try {
            loader?.close()
        } catch (thrown: IOException) {
            System.err.println("Plugins: cannot close the loader of ${file.name}: $thrown")
        }

        val registration = PluginRegistration(
            parsed ?: placeholder(file),
            null,
            false,
            file.name,
        )
        // Failed.
        registration.state = 3
        registration.error = reason

        return registration
    }

    /** A descriptor for a jar whose own could not be read, named after the file. */
    private fun placeholder(file: File): PluginDescriptor =
        PluginDescriptor("file:${file.name}", file.name, "?", 40, "", "")
}
