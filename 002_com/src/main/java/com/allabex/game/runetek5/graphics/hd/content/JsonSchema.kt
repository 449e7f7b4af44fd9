/*
 * Validates a parsed Json tree against a schema that is itself a Json.Obj. check walks the schema
 * and the value together recursively. It collects every problem, each tagged with the offending
 * value's line, instead of stopping at the first. Each keyword is checked only when the schema
 * node contains it. Keywords it does not handle are ignored, as are sub-schemas that are not
 * objects.
 */
package com.allabex.game.runetek5.graphics.hd.content

/**
 * The part of JSON Schema the data files use: type, properties, required, additionalProperties,
 * items, enum, minimum/maximum and minItems/maxItems. Problems are reported as
 * "path: message", with paths like `lights[0].colour`.
 */
class JsonSchema(private val root: Json.Obj) {

    /**
     * The message already carries the path prefix, and line comes from the Json node that failed.
     */
    class Problem(val line: Int, val message: String)

    fun check(value: Json): List<Problem> {
        val problems = ArrayList<Problem>()
        /**
         * The root path is empty, so problems at the top level carry no prefix.
         */
        check(root, value, "", problems)
        return problems
    }

    /**
     * The type check runs first. A mismatch returns at once, so a value of the wrong kind gets no
     * further checks.
     */
    private fun check(schema: Json.Obj, value: Json, path: String, out: MutableList<Problem>) {
        val type = schema["type"]
        if (type != null) {
            val allowed = when (type) {
                is Json.Str -> listOf(type.value)
                is Json.Arr -> type.items.mapNotNull { (it as? Json.Str)?.value }
                else -> emptyList()
            }
            if (allowed.isNotEmpty() && allowed.none { matches(it, value) }) {
                // For example, type ["integer","null"] with "x" at path lights[0] gives
                // "lights[0]: expected integer or null, found string".
                out += Problem(value.line, "${prefix(path)}expected ${allowed.joinToString(" or ")}, found ${typeName(value)}")
                return
            }
        }
        (schema["enum"] as? Json.Arr)?.let { options ->
            if (options.items.none { same(it, value) }) {
                // Membership uses same, which compares only scalars. Object and array values never
                // match an option.
                out += Problem(value.line, "${prefix(path)}not one of the allowed values")
            }
        }
        // Bounds are inclusive, so a value equal to minimum or maximum passes.
        if (value is Json.Num) {
            (schema["minimum"] as? Json.Num)?.let { if (value.value < it.value) out += Problem(value.line, "${prefix(path)}${value.value} is below the minimum ${it.value}") }
            (schema["maximum"] as? Json.Num)?.let { if (value.value > it.value) out += Problem(value.line, "${prefix(path)}${value.value} is above the maximum ${it.value}") }
        }
        if (value is Json.Obj) {
            (schema["required"] as? Json.Arr)?.items?.forEach { name ->
                val key = (name as? Json.Str)?.value ?: return@forEach
                // A field present with JSON null still counts as present, since it is a Null node.
                if (value[key] == null) out += Problem(value.line, "${prefix(path)}missing \"$key\"")
            }
            val properties = schema["properties"] as? Json.Obj
            // Iterates the value's fields, not the schema's properties. Properties absent from the
            // value are caught only through required.
            for ((key, child) in value.fields) {
                val childSchema = properties?.get(key) as? Json.Obj
                if (childSchema != null) {
                    // Paths build up as "lights", then "lights[0]", then "lights[0].colour".
                    check(childSchema, child, if (path.isEmpty()) key else "$path.$key", out)
                } else if ((schema["additionalProperties"] as? Json.Bool)?.value == false) {
                    // Only an explicit false rejects unknown fields; a missing or true
                    // additionalProperties accepts them silently.
                    out += Problem(child.line, "${prefix(path)}unknown field \"$key\"")
                }
            }
        }
        // The Int size is compared against the Double limit, so minItems 2 rejects a one-item
        // array. At the root, item paths start as "[0]".
        if (value is Json.Arr) {
            (schema["minItems"] as? Json.Num)?.let { if (value.items.size < it.value) out += Problem(value.line, "${prefix(path)}needs at least ${it.value.toInt()} items") }
            (schema["maxItems"] as? Json.Num)?.let { if (value.items.size > it.value) out += Problem(value.line, "${prefix(path)}allows at most ${it.value.toInt()} items") }
            (schema["items"] as? Json.Obj)?.let { itemSchema ->
                for ((i, item) in value.items.withIndex()) check(itemSchema, item, "$path[$i]", out)
            }
        }
    }

    private fun prefix(path: String) = if (path.isEmpty()) "" else "$path: "

    /**
     * "integer" accepts any number with no fractional part, so 4.0 passes and 4.5 fails. Unknown
     * type names match anything.
     */
    private fun matches(type: String, value: Json): Boolean = when (type) {
        "object" -> value is Json.Obj
        "array" -> value is Json.Arr
        "string" -> value is Json.Str
        "boolean" -> value is Json.Bool
        "null" -> value is Json.Null
        "number" -> value is Json.Num
        "integer" -> value is Json.Num && value.value == Math.rint(value.value)
        else -> true
    }

    /**
     * The when is exhaustive over the sealed class, so it needs no else branch.
     */
    private fun typeName(value: Json) = when (value) {
        is Json.Obj -> "object"
        is Json.Arr -> "array"
        is Json.Str -> "string"
        is Json.Bool -> "boolean"
        is Json.Null -> "null"
        is Json.Num -> "number"
    }

    /**
     * Values of different kinds never match, so enum [1] rejects "1".
     */
    private fun same(a: Json, b: Json): Boolean = when {
        a is Json.Str && b is Json.Str -> a.value == b.value
        a is Json.Num && b is Json.Num -> a.value == b.value
        a is Json.Bool && b is Json.Bool -> a.value == b.value
        a is Json.Null && b is Json.Null -> true
        else -> false
    }
}
