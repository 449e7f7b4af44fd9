package com.allabex.game.runetek5.graphics.modern.material

enum class CombineMode(val id: Int) {
    MODULATE(0),
    REPLACE(1),
    ADD(2),
    INTERPOLATE(3);

    companion object {
        /**
         * Duplicate ids would keep only the last entry, so ids must stay unique.
         */
        private val byId = entries.associateBy { it.id }

        /**
         * Returns the default combine mode for invalid values.
         */
        fun fromId(id: Int): CombineMode = byId[id] ?: MODULATE

        /**
         * Returns GLSL code for the combine mode.
         */
        fun describeGlsl(mode: CombineMode): String = when (mode) {
            MODULATE -> "texColor * vertexColor"
            REPLACE -> "texColor"
            ADD -> "texColor + vertexColor"
            // factor must be a variable in scope in the shader that uses this expression.
            INTERPOLATE -> "mix(vertexColor, texColor, factor)"
        }
    }
}
