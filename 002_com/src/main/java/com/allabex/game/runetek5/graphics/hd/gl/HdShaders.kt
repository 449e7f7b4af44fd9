package com.allabex.game.runetek5.graphics.hd.gl

import org.lwjgl.opengl.GL33C

/**
 * Loads, `#include`s and compiles the 634HD shader pack from the `/634hd/shaders/` resources.
 *
 * Includes are resolved in process; each file is inlined once, with its
 * `#version 330 core` line stripped.
 *
 * Compile and link are split ([compile]/[link]); [program] does both in one call.
 */
object HdShaders {
    private const val ROOT = "/634hd/shaders/"

    /**
     * The expanded source of [name] (e.g. "hd/bloom.frag"), with [defines] spliced in after
     * the `#version` line.
     */
    fun source(name: String, defines: String = ""): String {
        // The cache holds the expansion without defines, so one entry serves every define set;
        // reload() must clear it before edited resources are seen.
        val expanded = cache.getOrPut(name) { expand(name, HashSet()) }
        if (defines.isEmpty()) return expanded
        val newline = expanded.indexOf('\n')
        // Defines must follow the #version line, which GLSL requires first. With no newline,
        // indexOf gives -1 and the defines are prepended instead.
        return expanded.substring(0, newline + 1) + defines + expanded.substring(newline + 1)
    }

    private val cache = HashMap<String, String>()

    private fun read(name: String): String =
        HdShaders::class.java.getResourceAsStream(ROOT + name)?.use {
            it.readBytes().toString(Charsets.UTF_8)
        } ?: error("634HD: missing shader resource $ROOT$name")

    /**
     * Inlines `#include "file"` directives ([read] resolves a file; [included] avoids
     * duplicates). A duplicate include contributes nothing.
     */
    internal fun expand(name: String, included: HashSet<String>, read: (String) -> String = ::read): String {
        val out = StringBuilder()
        // CRLF is normalised first so the version-line strip and the splice point in source() see
        // plain LF endings.
        for (line in read(name).replace("\r\n", "\n").split('\n')) {
            val trimmed = line.trim()
            if (trimmed.startsWith("#include")) {
                // The name is taken between the first two quotes; a directive with no quotes
                // yields the whole trimmed line as the name.
                val include = trimmed.substringAfter('"').substringBefore('"')
                // The set is shared across the whole recursion, so a file already inlined anywhere
                // in the tree is skipped, and an include cycle ends instead of recursing forever.
                if (included.add(include)) {
                    // Only the exact text "#version 330 core\n" is stripped, so a version line
                    // with other spacing or a different profile survives inside the inlined file.
                    out.append(expand(include, included, read).replace("#version 330 core\n", ""))
                    out.append('\n')
                }
            } else {
                out.append(line).append('\n')
            }
        }
        return out.toString()
    }

    fun reload() = cache.clear()

    /** Compiles one GLSL stage ([type] is GL_VERTEX_SHADER or GL_FRAGMENT_SHADER). */
    fun compile(type: Int, source: String, name: String): WebGLShader {
        val shader = CoreGl.createShader(type)
        CoreGl.shaderSource(shader, source)
        CoreGl.compileShader(shader)
        if (!CoreGl.shaderCompiled(shader)) {
            val log = CoreGl.getShaderInfoLog(shader)
            // The shader is deleted before throwing so a failed compile leaks no GL object; the
            // numbered source helps match log positions to lines.
            CoreGl.deleteShader(shader)
            error("634HD: $name does not compile:\n$log\n${numbered(source)}")
        }
        return shader
    }

    /**
     * Links an already-compiled vertex/fragment pair and binds its uniform blocks and
     * sampler units. Throws if linking fails.
     */
    fun link(vertex: WebGLShader, fragment: WebGLShader, name: String): WebGLProgram {
        val program = CoreGl.createProgram()
        CoreGl.attachShader(program, vertex)
        CoreGl.attachShader(program, fragment)
        // This must precede linkProgram, as output bindings only take effect at link time.
        CoreGl.bindFragDataLocation(program, 0, "fragColor") // explicit color output 0
        CoreGl.linkProgram(program)
        if (!CoreGl.programLinked(program)) {
            val log = CoreGl.getProgramInfoLog(program)
            // On failure the program is deleted, but the attached shaders are left to the caller.
            CoreGl.deleteProgram(program)
            error("634HD: $name does not link:\n$log")
        }
        // The HdFrame block shared by every program (binding point 0).
        bindFrameBlock(program)
        // Fixed texture unit for the shadow map.
        val shadowMap = GL33C.glGetUniformLocation(program.id, "uHdShadowMap")
        if (shadowMap >= 0) {
            // Setting a sampler unit needs the program bound, so the current program is saved and
            // restored to leave caller state unchanged.
            val previous = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM)
            GL33C.glUseProgram(program.id)
            // Unit numbers here must match the units the renderer binds textures to; two samplers
            // given the same unit would read the same texture.
            GL33C.glUniform1i(shadowMap, 16)
            GL33C.glUseProgram(previous)
        }
        // The resolved scene depth (unit 18).
        val sceneDepth = GL33C.glGetUniformLocation(program.id, "uHdSceneDepth")
        if (sceneDepth >= 0) {
            val previous = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM)
            GL33C.glUseProgram(program.id)
            GL33C.glUniform1i(sceneDepth, 18)
            GL33C.glUseProgram(previous)
        }
        // The HdMaterialMaps block, at binding point 1.
        val maps = GL33C.glGetUniformBlockIndex(program.id, "HdMaterialMaps")
        // Blocks and samplers a program does not use are absent after linking, so each binding is
        // skipped when the lookup fails.
        if (maps != GL33C.GL_INVALID_INDEX) GL33C.glUniformBlockBinding(program.id, maps, 1)
        // The HdMaterialFlow block, at binding point 2.
        val flow = GL33C.glGetUniformBlockIndex(program.id, "HdMaterialFlow")
        if (flow != GL33C.GL_INVALID_INDEX) GL33C.glUniformBlockBinding(program.id, flow, 2)
        // The HdWaterTypes block, at binding point 3.
        val water = GL33C.glGetUniformBlockIndex(program.id, "HdWaterTypes")
        if (water != GL33C.GL_INVALID_INDEX) GL33C.glUniformBlockBinding(program.id, water, 3)
        // The shared material texture units, fixed per program.
        val textures = arrayOf("uHdNormalMaps", "uHdOrmMaps", "uHdEmissiveMaps", "uHdFlowMaps")
        // Paired by index with textures above, so both arrays must keep the same order and length:
        // uHdFlowMaps goes to unit 31.
        val units = intArrayOf(19, 20, 21, 31)
        for (t in textures.indices) {
            val loc = GL33C.glGetUniformLocation(program.id, textures[t])
            if (loc >= 0) {
                val previous = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM)
                GL33C.glUseProgram(program.id)
                GL33C.glUniform1i(loc, units[t])
                GL33C.glUseProgram(previous)
            }
        }
        // The reflection map (unit 26).
        val reflection = GL33C.glGetUniformLocation(program.id, "uHdReflectionMap")
        if (reflection >= 0) {
            val previous = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM)
            GL33C.glUseProgram(program.id)
            GL33C.glUniform1i(reflection, 26)
            GL33C.glUseProgram(previous)
        }
        // The terrain ground-AO map (unit 25).
        val groundAo = GL33C.glGetUniformLocation(program.id, "uHdGroundAo")
        if (groundAo >= 0) {
            val previous = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM)
            GL33C.glUseProgram(program.id)
            GL33C.glUniform1i(groundAo, 25)
            GL33C.glUseProgram(previous)
        }
        val aoBake = GL33C.glGetUniformLocation(program.id, "uHdAoBake")
        if (aoBake >= 0) {
            val previous = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM)
            GL33C.glUseProgram(program.id)
            GL33C.glUniform1i(aoBake, 22)
            GL33C.glUseProgram(previous)
        }
        val aoMap = GL33C.glGetUniformLocation(program.id, "uHdAoMap")
        if (aoMap >= 0) {
            val previous = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM)
            GL33C.glUseProgram(program.id)
            GL33C.glUniform1i(aoMap, 17)
            GL33C.glUseProgram(previous)
        }
        // The light grid and light visibility textures.
        val lightGrid = arrayOf("uHdLightGrid" to 24, "uHdLightVisibility" to 30)
        for ((name, unit) in lightGrid) {
            val loc = GL33C.glGetUniformLocation(program.id, name)
            if (loc >= 0) {
                val previous = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM)
                GL33C.glUseProgram(program.id)
                GL33C.glUniform1i(loc, unit)
                GL33C.glUseProgram(previous)
            }
        }
        return program
    }

    /**
     * Binds a program's `HdFrame` uniform block to binding point 0.
     */
    fun bindFrameBlock(program: WebGLProgram) {
        val frameIndex = GL33C.glGetUniformBlockIndex(program.id, "HdFrame")
        if (frameIndex != GL33C.GL_INVALID_INDEX) GL33C.glUniformBlockBinding(program.id, frameIndex, 0)
    }

    /** One-shot convenience: compile + link. */
    fun program(base: String, defines: String = ""): WebGLProgram {
        val vertex = compile(GL33C.GL_VERTEX_SHADER, source("$base.vert", defines), "$base.vert")
        // If this compile throws, the vertex shader compiled above is not deleted.
        val fragment = compile(GL33C.GL_FRAGMENT_SHADER, source("$base.frag", defines), "$base.frag")
        val linked = link(vertex, fragment, base)
        // The program owns its GL shaders, so these stages are done.
        CoreGl.deleteShader(vertex)
        CoreGl.deleteShader(fragment)
        return linked
    }

    private fun numbered(source: String): String =
        source.split('\n').mapIndexed { index, line -> "${(index + 1).toString().padStart(4)}  $line\n" }
            .joinToString("")
}
