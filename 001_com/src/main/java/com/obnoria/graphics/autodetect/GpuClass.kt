package com.obnoria.graphics.autodetect

/**
 * A coarse classification of the graphics hardware. [GpuCatalog] maps a reported renderer string
 * to a class from the model name rather than the brand alone.
 */
public enum class GpuClass(public val description: String) {
    /** GDI generic or another software rasteriser. */
    SOFTWARE("software renderer (no graphics driver)"),
    /** Older or weak integrated graphics, e.g. Vega 3-11 integrated, Intel UHD/HD graphics. */
    OLD_INTEGRATED("older integrated graphics"),
    /** Newer integrated graphics, e.g. Iris Xe, plain Radeon Graphics, Apple M, 680M. */
    MODERN_INTEGRATED("modern integrated graphics"),
    /** Entry-level discrete graphics card, e.g. GT/MX series, older GTX, R5/R7/R9/HD. */
    DISCRETE_ENTRY("entry-level graphics card"),
    /** Mid-range discrete graphics card, e.g. GTX 1060/16-series, Quadro, Vega 56/64, lower Arc A-series. */
    DISCRETE_MID("mid-range graphics card"),
    /** High-end discrete graphics card, e.g. any RTX, Titan, RX 7600 and up, Arc B-series. */
    DISCRETE_HIGH("high-end graphics card"),
    /** Renderer string not recognised. */
    UNKNOWN("unrecognised graphics adapter");

    /**
     * SOFTWARE and UNKNOWN are neither integrated nor discrete, so both flags can be false.
     */
    public val integrated: Boolean get() = this == OLD_INTEGRATED || this == MODERN_INTEGRATED
    public val discrete: Boolean get() = this == DISCRETE_ENTRY || this == DISCRETE_MID || this == DISCRETE_HIGH
}
