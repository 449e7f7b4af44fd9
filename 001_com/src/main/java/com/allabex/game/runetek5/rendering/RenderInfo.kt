package com.allabex.game.runetek5.rendering

/** Renderer vendor, name, version, device and driver version. */
public class RenderInfo(
    @JvmField public val vendor: Int,
    @JvmField public val name: String,
    @JvmField public val version: Int,
    @JvmField public val device: String,
    @JvmField public val driverVersion: Long,
)
