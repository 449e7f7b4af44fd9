package com.allabex.game.runetek5.plugin.api.events

/** The toolkit changed. */
public class ToolkitChanged internal constructor(@JvmField public val toolkitId: Int)
