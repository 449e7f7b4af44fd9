package com.obnoria.crash

import java.net.URL
import java.util.jar.Attributes
import java.util.jar.Manifest

/**
 * Build details read from the main attributes of the jar manifest, with fallbacks when
 * the manifest or an attribute is missing.
 */
object ClientBuild {

    /**
     * Any failure locating or parsing the manifest leaves this null, so every value below falls
     * back instead of throwing.
     */
    private val attributes: Attributes? = runCatching {
        // The manifest of the client's own jar; run from a classes folder there is none (not the
        // first manifest on the class path, which is another library's).
        val self = ClientBuild::class.java.getResource("ClientBuild.class")!!.toString()
        self.takeIf { it.startsWith("jar:") }
                ?.let { URL(it.substringBeforeLast("!/") + "!/META-INF/MANIFEST.MF") }
                ?.openStream()
                ?.use { Manifest(it).mainAttributes }
    }.getOrNull()

    val version: String = attributes?.getValue("Implementation-Version") ?: "development"
    val commit: String = attributes?.getValue("Git-Commit") ?: "unknown"
    val protectionBuild: String? = attributes?.getValue("Protection-Build")

    /**
     * Version, commit and the first 12 characters of the protection build, if any, in one line.
     */
    fun describe(): String {
        // The commit is shown only for a real version; the "development" fallback prints alone.
        val source = if (version == "development") version else "$version ($commit)"
        // For example, a protection build "abcdef0123456789" appears as "protected abcdef012345".
        return protectionBuild?.let { "$source protected ${it.take(12)}" } ?: source
    }
}
