package com.allabex.game.runetek5.graphics.modern.core

import com.obnoria.security.releaseShaderKey

/**
 * Loads shader sources (and other text resources) from the classpath through
 * [ShaderResourceReader], and expands `#include "path"` lines in GLSL sources.
 */
object ShaderResources {

    private val reader = ShaderResourceReader(
        { path -> ShaderResources::class.java.getResourceAsStream(path)?.use { it.readBytes() } },
        ::releaseShaderKey,
    )

    /**
     * Matches whole lines only, with either quotes or angle brackets. A trailing comment after the
     * name keeps the line from matching.
     */
    private val INCLUDE = Regex("""^\s*#include\s+["<]([^">]+)[">]\s*$""")

    /** The UTF-8 text of the resource at [path] (an absolute classpath path). */
    fun loadText(path: String): String = reader.readBytes(path).toString(Charsets.UTF_8)

    /**
     * Replaces every `#include "name"` line with the text of that resource. A relative name is
     * looked up under `/shaders/`. Each file is included once; nested includes are expanded.
     */
    fun expandIncludes(source: String): String = expand(source, HashSet())

    private fun expand(source: String, seen: MutableSet<String>): String {
        // Without includes the text comes back untouched. Expanded text gains a newline at the
        // end, since a final line break yields one more empty line.
        if (!source.contains("#include")) return source
        val out = StringBuilder(source.length)
        for (line in source.lineSequence()) {
            val match = INCLUDE.matchEntire(line)
            if (match == null) {
                out.append(line).append('\n')
                continue
            }
            val name = match.groupValues[1]
            val path = if (name.startsWith("/")) name else "/shaders/$name"
            // seen spans the whole expansion and is keyed by path, so a repeated or circular
            // include is dropped after its first use.
            if (seen.add(path)) {
                out.append(expand(loadText(path), seen)).append('\n')
            }
        }
        return out.toString()
    }
}
