/*
 * Turns the text of an ARB vertex program into a GLSL 330 vertex shader and links it with the
 * shared fixed-function fragment shader. loadSource calls translate, which splits the text into
 * statements. Declarations fill a name-to-expression map, and constants and temporaries also add
 * GLSL declarations. Each instruction becomes one masked assignment, placed after a prelude that
 * passes the fixed-function outputs through. Local parameters live on the CPU and are marked dirty
 * when set. upload sends the three matrices on every call but the locals only when dirty, so a
 * load must have succeeded and the program must be bound first.
 */
package com.allabex.game.runetek5.graphics.hd.gl

/**
 * One emulated ARB vertex program. [loadSource] translates the `!!ARBvp1.0` text into a GLSL
 * vertex shader (inputs at the fixed-function attribute locations, outputs as the fixed-function
 * vertex shader writes them), links it with the fixed-function fragment shader, and keeps the
 * program's local parameters, which are uploaded as `uLocal[n]`.
 */
class ArbProgramRuntime {

    /** The linked program, or null before a successful load. */
    var program: WebGLProgram? = null
        private set

    /** The fragment-stage uniform locations of [program]. */
    var fragmentUniforms: FfFragmentUniformLocations? = null
        private set

    /** The source line of the last load error (0 for errors without a line). */
    var errorLine = 0
        private set

    /**
     * Each parameter is an x, y, z, w row; all 96 are sent together as one flattened uniform
     * array.
     */
    private val locals = Array(MAX_LOCALS) { FloatArray(4) }
    /**
     * Starts true so the first upload sends the array; loadSource sets it again because a newly
     * linked program has fresh uniform storage.
     */
    private var localsDirty = true
    /**
     * These stay -1 until a load succeeds or when the shader lacks the uniform; GL ignores uniform
     * calls at location -1.
     */
    private var uLocal = -1
    private var uModelView = -1
    private var uProjection = -1
    private var uModelViewProjection = -1

    fun setLocalParameter(index: Int, x: Float, y: Float, z: Float, w: Float) {
        // An index outside 0..95 is ignored, so setting local 96 changes nothing.
        if (index !in 0 until MAX_LOCALS) return
        val p = locals[index]
        p[0] = x; p[1] = y; p[2] = z; p[3] = w
        localsDirty = true
    }

    /** Uploads the matrices and local parameters; [program] must be current. */
    fun upload(gl: CoreGl, state: GlState) {
        // Matrices go up on every call because the matrix stack can change between draws without
        // this object being told.
        gl.uniformMatrix4fv(uModelView, false, state.matrixStack.modelview())
        gl.uniformMatrix4fv(uProjection, false, state.matrixStack.projection())
        gl.uniformMatrix4fv(uModelViewProjection, false, state.matrixStack.mvp())
        if (localsDirty && uLocal >= 0) {
            // Parameter i lands at flat[4i..4i+3], so local 3 fills slots 12 to 15.
            val flat = FloatArray(MAX_LOCALS * 4)
            for (i in 0 until MAX_LOCALS) System.arraycopy(locals[i], 0, flat, i * 4, 4)
            gl.uniform4fv(uLocal, flat, MAX_LOCALS)
            localsDirty = false
        }
    }

    /** Translates and links [text]; on failure keeps the old program and sets [errorLine]. */
    fun loadSource(gl: CoreGl, text: String, line: Int): Boolean {
        val glsl = try {
            translate(text)
        } catch (e: IllegalArgumentException) {
            errorLine = line + (e.message?.substringBefore(':')?.toIntOrNull() ?: 0)
            return false
        }
        // A compile failure returns before the old program is touched, so the last good program
        // stays in use.
        val vertex = gl.createShader(GL_VERTEX_SHADER)
        gl.shaderSource(vertex, glsl)
        gl.compileShader(vertex)
        if (!gl.shaderCompiled(vertex)) {
            System.err.println("634HD: ARB vertex program does not translate:\n${gl.getShaderInfoLog(vertex)}")
            gl.deleteShader(vertex)
            errorLine = line
            return false
        }
        val fragment = gl.createShader(GL_FRAGMENT_SHADER)
        gl.shaderSource(fragment, FF_FRAGMENT_SOURCE)
        gl.compileShader(fragment)
        val linked = HdShaders.link(vertex, fragment, "arb vertex program")
        // Shaders are deleted once linked; GL only flags them, and the linked program keeps
        // working.
        gl.deleteShader(vertex)
        gl.deleteShader(fragment)
        // The old program is released only here, after the new one is linked.
        delete(gl)
        program = linked
        fragmentUniforms = FfFragmentUniformLocations(gl, linked)
        uLocal = gl.getUniformLocation(linked, "uLocal")
        uModelView = gl.getUniformLocation(linked, "uModelView")
        uProjection = gl.getUniformLocation(linked, "uProjection")
        uModelViewProjection = gl.getUniformLocation(linked, "uModelViewProjection")
        localsDirty = true
        errorLine = -1
        return true
    }

    fun delete(gl: CoreGl) {
        program?.let { gl.deleteProgram(it) }
        program = null
        fragmentUniforms = null
    }

    // --- translation ---

    private class Names {
        /**
         * map holds ARB name to GLSL expression; decls collects declarations emitted ahead of the
         * body.
         */
        val map = HashMap<String, String>()
        val decls = StringBuilder()
    }

    private fun translate(text: String): String {
        val names = Names()
        val body = StringBuilder()
        // Only the text between the header and "\nEND" is read. Splitting on ';' lets a statement
        // span lines, and each line's text after '#' is dropped.
        val statements = text.substringAfter("!!ARBvp1.0").substringBefore("\nEND").split(';')
        var lineNo = 1
        for (raw in statements) {
            val statement = raw.lines().joinToString(" ") { it.substringBefore('#') }.trim()
            // Newlines are added before the statement is handled, so errors report the line
            // holding the statement's terminating semicolon.
            lineNo += raw.count { it == '\n' }
            if (statement.isEmpty() || statement.startsWith("OPTION")) continue
            val op = statement.substringBefore(' ')
            val rest = statement.substringAfter(' ', "").trim()
            when (op) {
                "ATTRIB", "PARAM", "OUTPUT", "ALIAS" -> {
                    // "PARAM m[4] = {...}" yields the name "m"; the size is dropped.
                    val name = rest.substringBefore('=').trim().substringBefore('[').trim()
                    val value = rest.substringAfter('=').trim()
                    // Braces hold a constant vector, or the binding that fills a parameter array.
                    val inner = value.removePrefix("{").removeSuffix("}").trim()
                    // "{1, 2, 3}" becomes a constant. "{state.matrix.mvp}" starts with a letter,
                    // so its inside is taken as a binding. An unbraced value is a binding as it
                    // stands.
                    names.map[name] = if (value.startsWith("{") && inner.firstOrNull()?.isLetter() != true) literal(value, names, name) else binding(inner, lineNo)
                }
                "TEMP", "ADDRESS" -> for (n in rest.split(',')) {
                    val name = n.trim()
                    // TEMP and ADDRESS both become zero-initialised vec4s; an address register is
                    // read through its x.
                    names.map[name] = "t_$name"
                    names.decls.append("    vec4 t_").append(name).append(" = vec4(0.0);\n")
                }
                "END" -> {}
                else -> body.append("    ").append(instruction(op.removeSuffix("_SAT"), op.endsWith("_SAT"), rest, names, lineNo)).append('\n')
            }
        }
        return buildString {
            append("#version 330 core\n")
            append("layout(location = 0) in vec4 aPosition;\n")
            append("layout(location = 1) in vec4 aColor;\n")
            append("layout(location = 2) in vec4 aTexCoord0;\n")
            append("layout(location = 3) in vec4 aNormal;\n")
            append("layout(location = 4) in vec4 aTexCoord1;\n")
            append("uniform mat4 uModelView;\nuniform mat4 uProjection;\nuniform mat4 uModelViewProjection;\n")
            append("uniform vec4 uLocal[").append(MAX_LOCALS).append("];\n")
            append("out vec4 vColor;\nout vec4 vTexCoord0;\nout vec4 vTexCoord1;\nout vec4 vTexCoord2;\nout float vFogCoord;\nout vec4 vEyePosition;\n")
            append("void main() {\n")
            // These defaults pass colour and texture coordinates through, with vTexCoord2 copying
            // texcoord 1; writes in the program body override them.
            append("    vColor = aColor;\n    vTexCoord0 = aTexCoord0;\n    vTexCoord1 = aTexCoord1;\n    vTexCoord2 = aTexCoord1;\n    vFogCoord = 0.0;\n")
            // The eye position is always the modelview transform of the input position, whatever
            // the program writes.
            append("    vEyePosition = uModelView * aPosition;\n")
            append(names.decls)
            append(body)
            append("}\n")
        }
    }

    private fun literal(value: String, names: Names, name: String): String {
        val parts = value.removePrefix("{").removeSuffix("}").split(',').map { it.trim().toFloat() }
        // w defaults to 1 and other missing components repeat the last given one: {0.5} gives
        // (0.5, 0.5, 0.5, 1) and {1, 2} gives (1, 2, 2, 1).
        val v = List(4) { parts.getOrElse(it) { if (it == 3) 1f else parts.lastOrNull() ?: 0f } }
        names.decls.append("    const vec4 c_").append(name).append(" = vec4(").append(v.joinToString(", ")).append(");\n")
        return "c_$name"
    }

    /**
     * The GLSL expression for an ARB binding such as `vertex.position` or `program.local[3]`; a
     * range (`program.local[0..3]`) or a whole matrix gives its first element.
     */
    private fun binding(b: String, line: Int): String {
        val s = b.replace(" ", "")
        // Both local and env map onto uLocal, and a range gives its first index:
        // program.local[4..7] becomes uLocal[4].
        Regex("""program\.(local|env)\[(\d+)(?:\.\.\d+)?]""").matchEntire(s)?.let { return "uLocal[${it.groupValues[2]}]" }
        // state.matrix.mvp.row[2] gives "uModelViewProjectionRow(2)", and no row means row 0. This
        // Row(n) marker is not GLSL; src expands it later through matrixRow.
        Regex("""state\.matrix\.(mvp|modelview|projection)(?:\[0])?(?:\.row\[(\d)(?:\.\.\d)?])?""").matchEntire(s)?.let {
            return "${matrix(it.groupValues[1])}Row(${it.groupValues[2].ifEmpty { "0" }})"
        }
        return when (s) {
            "vertex.position" -> "aPosition"
            "vertex.color", "vertex.color.primary" -> "aColor"
            "vertex.normal" -> "vec4(aNormal.xyz, 1.0)"
            "vertex.texcoord", "vertex.texcoord[0]", "vertex.attrib[2]" -> "aTexCoord0"
            "vertex.texcoord[1]", "vertex.attrib[4]" -> "aTexCoord1"
            "vertex.attrib[0]" -> "aPosition"
            "vertex.attrib[1]" -> "aColor"
            "vertex.attrib[3]" -> "vec4(aNormal.xyz, 1.0)"
            "result.position" -> "gl_Position"
            "result.color", "result.color.primary", "result.color.front", "result.color.front.primary" -> "vColor"
            "result.texcoord", "result.texcoord[0]" -> "vTexCoord0"
            "result.texcoord[1]" -> "vTexCoord1"
            "result.fogcoord" -> "vFogCoordOut"
            else -> throw IllegalArgumentException("$line: unsupported binding $b")
        }
    }

    private fun matrix(name: String) = when (name) {
        "mvp" -> "uModelViewProjection"
        "modelview" -> "uModelView"
        else -> "uProjection"
    }

    /** A source operand: name with optional negation, array index and swizzle. */
    private fun src(token: String, names: Names, line: Int): String {
        var t = token.trim()
        val negate = t.startsWith("-")
        t = t.removePrefix("-").removePrefix("+")
        // A trailing dot suffix made only of xyzw is a swizzle, unless the token ends in ']'.
        // "-t.xy" reads t negated with swizzle xyyy, and ".x" becomes xxxx.
        val swizzle = t.substringAfterLast('.', "").takeIf { it.isNotEmpty() && it.all { c -> c in "xyzw" } && !t.endsWith("]") }
        if (swizzle != null) t = t.substringBeforeLast('.')
        val base = when {
            t.contains('[') && names.map.containsKey(t.substringBefore('[')) -> {
                val index = t.substringAfter('[').substringBefore(']')
                arrayElement(names.map.getValue(t.substringBefore('[')), index, names)
            }
            names.map.containsKey(t) -> names.map.getValue(t)
            else -> binding(t, line)
        }
        val expr = when {
            // Matrix-row markers become vectors here; the fog marker is read as a scalar spread to
            // four components.
            base.startsWith("uModelView") || base.startsWith("uProjection") -> matrixRow(base)
            base == "vFogCoordOut" -> "vec4(vFogCoord)"
            else -> base
        }
        val swizzled = when {
            swizzle == null -> expr
            swizzle.length == 1 -> "($expr).${swizzle.repeat(4)}"
            else -> "($expr).${swizzle.padEnd(4, swizzle.last())}"
        }
        return if (negate) "(-$swizzled)" else swizzled
    }

    private fun arrayElement(base: String, index: String, names: Names): String {
        // Relative addressing (A0.x + n) indexes the local parameters, from the array's first one.
        val relative = Regex("""(\w+)\.x\s*\+?\s*(-?\d*)""").matchEntire(index.replace(" ", ""))
        if (base.startsWith("uLocal")) {
            val first = base.substringAfter('[').substringBefore(']')
            if (relative != null && names.map.containsKey(relative.groupValues[1])) {
                val offset = relative.groupValues[2].ifEmpty { "0" }
                // With arr bound to program.local[8..15], arr[A0.x+2] becomes uLocal[8 +
                // int(t_A0.x) + 2].
                return "uLocal[$first + int(${names.map.getValue(relative.groupValues[1])}.x) + $offset]"
            }
            // An absolute index is added to the first one: arr[3] becomes uLocal[8 + 3].
            return "uLocal[$first + $index]"
        }
        // A matrix array's element is the row that many past its first.
        if ("Row(" in base) return "${base.substringBefore(')')} + $index)"
        return base
    }

    /**
     * GLSL indexes mat4 as [column][row], so m[0][r] through m[3][r] gather row r.
     */
    private fun matrixRow(expr: String): String {
        val m = expr.substringBefore("Row(")
        val r = expr.substringAfter("Row(").substringBefore(")")
        return "vec4($m[0][$r], $m[1][$r], $m[2][$r], $m[3][$r])"
    }

    private fun instruction(op: String, saturate: Boolean, args: String, names: Names, line: Int): String {
        val parts = args.split(',').map { it.trim() }
        val dstToken = parts[0]
        // The write mask is the last part after a dot, so `result.position.x` writes result.position's x.
        val mask = dstToken.substringAfterLast('.', "").takeIf { it.isNotEmpty() && it.all { c -> c in "xyzw" } } ?: "xyzw"
        val dstName = dstToken.removeSuffix(".$mask")
        val dst = names.map[dstName] ?: binding(dstName, line)
        // SWZ takes only its source vector as an operand; the remaining parts are component
        // selectors read below.
        val s = (if (op == "SWZ") parts.drop(1).take(1) else parts.drop(1)).map { src(it, names, line) }
        // A missing operand throws with the line number, which loadSource turns into errorLine.
        fun a(i: Int) = s.getOrElse(i) { throw IllegalArgumentException("$line: $op needs more operands") }
        // Scalar results such as DP3, RCP or POW are wrapped in vec4 so the masked write can take
        // any component.
        val value = when (op) {
            "MOV" -> a(0)
            "ADD" -> "(${a(0)} + ${a(1)})"
            "SUB" -> "(${a(0)} - ${a(1)})"
            "MUL" -> "(${a(0)} * ${a(1)})"
            "MAD" -> "(${a(0)} * ${a(1)} + ${a(2)})"
            "DP3" -> "vec4(dot((${a(0)}).xyz, (${a(1)}).xyz))"
            "DP4" -> "vec4(dot(${a(0)}, ${a(1)}))"
            "DPH" -> "vec4(dot((${a(0)}).xyz, (${a(1)}).xyz) + (${a(1)}).w)"
            "DST" -> "vec4(1.0, (${a(0)}).y * (${a(1)}).y, (${a(0)}).z, (${a(1)}).w)"
            "MIN" -> "min(${a(0)}, ${a(1)})"
            "MAX" -> "max(${a(0)}, ${a(1)})"
            "SLT" -> "vec4(lessThan(${a(0)}, ${a(1)}))"
            "SGE" -> "vec4(greaterThanEqual(${a(0)}, ${a(1)}))"
            "ABS" -> "abs(${a(0)})"
            "FRC" -> "fract(${a(0)})"
            "FLR" -> "floor(${a(0)})"
            "RCP" -> "vec4(1.0 / (${a(0)}).x)"
            "RSQ" -> "vec4(inversesqrt(abs((${a(0)}).x)))"
            "EX2", "EXP" -> "vec4(exp2((${a(0)}).x))"
            "LG2", "LOG" -> "vec4(log2(abs((${a(0)}).x)))"
            "POW" -> "vec4(pow((${a(0)}).x, (${a(1)}).x))"
            "XPD" -> "vec4(cross((${a(0)}).xyz, (${a(1)}).xyz), 1.0)"
            "LIT" -> "vec4(1.0, max((${a(0)}).x, 0.0), (${a(0)}).x > 0.0 ? pow(max((${a(0)}).y, 0.0), clamp((${a(0)}).w, -128.0, 128.0)) : 0.0, 1.0)"
            "ARL" -> "floor(${a(0)})"
            "SWZ" -> parts.drop(2).joinToString(", ", "vec4(", ")") { c ->
                val comp = c.removePrefix("-").removePrefix("+").trim()
                // Each selector is 0, 1 or a component, optionally negated: "SWZ r, v, x, -y, 0,
                // 1" gives vec4((v).x, (-(v).y), 0.0, 1.0).
                val e = if (comp == "0" || comp == "1") "$comp.0" else "(${a(0)}).$comp"
                if (c.startsWith("-")) "(-$e)" else e
            }
            else -> throw IllegalArgumentException("$line: unsupported instruction $op")
        }
        // Saturation clamps the whole vector before the mask picks components.
        val v = if (saturate) "clamp($value, 0.0, 1.0)" else value
        // Fog takes the x of the value. Other destinations are written only in masked components:
        // "MOV result.position.xy, t" gives "gl_Position.xy = (t_t).xy;".
        return when (dst) {
            "vFogCoordOut" -> "vFogCoord = ($v).x;"
            else -> "$dst.$mask = ($v).$mask;"
        }
    }

    private companion object {
        /**
         * This one count sizes both the CPU array and the uLocal declaration, so the two always
         * match.
         */
        const val MAX_LOCALS = 96
        const val GL_VERTEX_SHADER = 35633
        const val GL_FRAGMENT_SHADER = 35632
    }
}
