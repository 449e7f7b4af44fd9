package com.allabex.game.runetek5.preference.impl

/** The toolkit preference, under the name some callers use. */
typealias ToolkitOption = ToolkitPreference
