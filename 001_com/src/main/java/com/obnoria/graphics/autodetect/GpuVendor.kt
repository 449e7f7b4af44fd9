package com.obnoria.graphics.autodetect

/**
 * The vendor of the GPU, with a display label.
 */
public enum class GpuVendor(public val label: String) {
    /** NVIDIA, including GeForce and Quadro. */
    NVIDIA("NVIDIA"),
    /** AMD; "ATI Technologies" and Radeon also map here. */
    AMD("AMD"),
    /** Intel integrated and Arc discrete. */
    INTEL("Intel"),
    /** Apple silicon. */
    APPLE("Apple"),
    /** Microsoft render paths such as GDI generic. */
    MICROSOFT("Microsoft"),
    /** Mesa and its software renderers. */
    MESA("Mesa"),
    /** Unknown or unable to classify. */
    OTHER("Unknown");

    public companion object {
        /** Classify from the raw vendor and renderer strings by case-insensitive substring match. */
        @JvmStatic
        public fun of(vendor: String?, renderer: String?): GpuVendor {
            // The renderer is searched as well, so a generic vendor string still resolves by a
            // model word such as "radeon" or "geforce".
            val s = "${vendor.orEmpty()} ${renderer.orEmpty()}".lowercase()
            return when {
                // The first match wins. A string naming both NVIDIA and AMD terms maps to NVIDIA,
                // and Intel is tested before Apple, Microsoft and Mesa.
                s.contains("nvidia") || s.contains("geforce") || s.contains("quadro") -> NVIDIA
                s.contains("amd") || s.contains("ati technologies") || s.contains("radeon") -> AMD
                s.contains("intel") -> INTEL
                s.contains("apple") -> APPLE
                s.contains("microsoft") || s.contains("gdi generic") -> MICROSOFT
                s.contains("mesa") || s.contains("llvmpipe") || s.contains("softpipe") -> MESA
                else -> OTHER
            }
        }

        /** Classify from a PCI vendor id: Intel 0x8086, NVIDIA 0x10DE, AMD 0x1002/0x1022, Microsoft 0x1414. */
        @JvmStatic
        public fun ofPciId(id: Int): GpuVendor = when (id) {
            // Any id not listed, including zero, gives OTHER. APPLE and MESA are never produced on
            // this path.
            0x8086 -> INTEL
            0x10DE -> NVIDIA
            0x1002, 0x1022 -> AMD
            0x1414 -> MICROSOFT
            else -> OTHER
        }
    }
}
