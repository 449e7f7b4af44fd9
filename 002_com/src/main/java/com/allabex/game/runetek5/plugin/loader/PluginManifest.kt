package com.allabex.game.runetek5.plugin.loader

import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import java.util.jar.Attributes
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * A plugin's manifest, read off its jar's main attributes: the plugin
 * descriptor, the class to instantiate, and the icon entry.
 *
 * @param className the class the manifest names, from the trimmed, non-empty
 * `Plugin-Class` attribute
 * @property className The class the manifest names, from the trimmed,
 * non-empty `Plugin-Class` attribute.
 * @param descriptor The plugin's descriptor.
 * @property descriptor The plugin's descriptor.
 * @param iconEntry The entry inside the jar the manifest names for the plugin's
 * icon (a plain entry path), or `null` when the plugin has none.
 * @property iconEntry The entry inside the jar the manifest names for the plugin's
 * icon (a plain entry path), or `null` when the plugin has none.
 */
class PluginManifest(@JvmField val className: String, @JvmField val descriptor: PluginDescriptor, @JvmField val iconEntry: String? = null) {

    public companion object {
        /**
         * Reads a plugin manifest, refusing anything the loader cannot take: no
         * `Multi-Release` jars, no `Class-Path` (a plugin is one jar), and no
         * `Plugin-Depends` (not supported yet).
         *
         * @throws PluginLoadException with the refusal (carrying the descriptor read so
         * far when there is one)
         */
        @JvmStatic
        fun read(attributes: Attributes?): PluginManifest {
            // A jar without a manifest arrives here as null attributes, and it is refused before
            // any attribute is read.
            if (attributes == null) {
                throw PluginLoadException("the jar has no manifest")
            }
            // The value is trimmed first, so a Plugin-Class of only spaces is refused as empty
            // below rather than as missing.
            val className = attributes.getValue("Plugin-Class")?.trim()
                ?: throw PluginLoadException("the manifest has no Plugin-Class")
            if (className.isEmpty()) {
                throw PluginLoadException("the manifest's Plugin-Class is empty")
            }
            // No descriptor exists yet, so the refusals up to here carry none.
            val id = attributes.getValue("Plugin-Id")?.trim()
                ?: throw PluginLoadException("the manifest has no Plugin-Id")
            if (!PluginDescriptor.isValidId(id)) {
                throw PluginLoadException("the manifest's Plugin-Id \"$id\" is not 2 to 32 of a-z, 0-9 and -, starting with a letter")
            }
            // A missing Plugin-Api-Version counts as 1. One that is present must parse as a whole
            // number, so "1.0" or "2a" is refused.
            val apiVersionText = attributes.getValue("Plugin-Api-Version")?.trim() ?: "1"
            val apiVersion = apiVersionText.toIntOrNull()
                ?: throw PluginLoadException("the manifest's Plugin-Api-Version \"$apiVersionText\" is not a number")
            if (apiVersion < 1) {
                throw PluginLoadException("the manifest's Plugin-Api-Version must be 1 or more")
            }
            val name = attributes.getValue("Plugin-Name")?.trim() ?: id
            val version = attributes.getValue("Plugin-Version")?.trim() ?: "0"
            val description = attributes.getValue("Plugin-Description")?.trim() ?: ""
            val author = attributes.getValue("Plugin-Author")?.trim() ?: ""
            // The descriptor is built before the remaining checks so that each later refusal can
            // report which plugin it came from.
            val descriptor = PluginDescriptor(id, name, version, apiVersion, description, author)
            // 40 is the plugin API version this client provides
            if (apiVersion > 40) {
                // Values below 1 were refused above, so only 1 to 40 get past here. For example,
                // 41 is refused.
                throw PluginLoadException("it needs plugin API version $apiVersion, and this client has 40: update the client", descriptor)
            }
            if (attributes.getValue("Plugin-Depends") != null) {
                throw PluginLoadException("Plugin-Depends is not supported yet", descriptor)
            }
            if (attributes.getValue(Attributes.Name.CLASS_PATH) != null) {
                throw PluginLoadException("the manifest has a Class-Path: a plugin is one jar, with nothing pulled in beside it", descriptor)
            }
            val multiRelease = attributes.getValue(Attributes.Name.MULTI_RELEASE)?.trim()
            // Only "true", in any case, counts as Multi-Release. "false", other text or a missing
            // attribute all pass.
            if ("true".equals(multiRelease, ignoreCase = true)) {
                throw PluginLoadException("the jar is Multi-Release, which plugins may not be: build plain class files", descriptor)
            }
            // The icon is checked last, so its refusal also carries the descriptor.
            return PluginManifest(className, descriptor, iconEntry(attributes, descriptor))
        }

        /**
         * Reads the icon attribute, rejecting anything that isn't a plain jar entry
         * path (no absolute paths, no `..`).
         *
         * @throws PluginLoadException when the icon isn't a plain jar entry path
         */
        private fun iconEntry(attributes: Attributes, descriptor: PluginDescriptor): String? {
            val entry = attributes.getValue("Plugin-Icon")?.trim()
            // A missing or blank Plugin-Icon means the plugin has no icon, not that the manifest
            // is wrong.
            if (entry == null || entry.isEmpty()) {
                return null
            }
            // Both slash kinds count as separators. "/icon.png" and "img\..\x.png" are refused,
            // while "img/icon.png" and "a..b.png" pass, because only a whole ".." segment is
            // refused.
            if (entry.startsWith("/") || entry.startsWith("\\") || entry.split('/', '\\').contains("..")) {
                throw PluginLoadException("the manifest's Plugin-Icon \"$entry\" is not a plain path inside the jar", descriptor)
            }
            return entry
        }

        /** The `Plugin-Class` attribute: the class to instantiate. */
        const val CLASS: String = "Plugin-Class"

        /** The `Plugin-Id` attribute: the plugin's id. */
        const val ID: String = "Plugin-Id"

        /** The `Plugin-Name` attribute: the plugin's display name, defaulted to its id. */
        const val NAME: String = "Plugin-Name"

        /** The `Plugin-Version` attribute: the plugin's own version, defaulted to `0`. */
        const val VERSION: String = "Plugin-Version"

        /** The `Plugin-Api-Version` attribute: the plugin API the plugin needs, defaulted to `1`. */
        const val API_VERSION: String = "Plugin-Api-Version"

        /** The `Plugin-Author` attribute: who wrote the plugin, defaulted to the empty string. */
        const val AUTHOR: String = "Plugin-Author"

        /** The `Plugin-Description` attribute: what the plugin does, defaulted to the empty string. */
        const val DESCRIPTION: String = "Plugin-Description"

        /** The `Plugin-Depends` attribute: not supported yet, so refused when present. */
        const val DEPENDS: String = "Plugin-Depends"

        /** The `Plugin-Icon` attribute: the plain jar entry holding the plugin's icon. */
        const val ICON: String = "Plugin-Icon"
    }
}
