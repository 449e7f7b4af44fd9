package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.plugin.loader.PluginDirectory
import com.allabex.game.runetek5.plugin.loader.PluginLoader

//Loads the plugins from the resolved plugin directory, or none when there is no directory.
fun discoverPlugins(): Array<PluginRegistration> {
    val dir = PluginDirectory.resolve() ?: return emptyArray()
    // Recorded before loading so the source is known even if loading yields no plugins.
    PluginRuntime.sourceDescription = dir.path
    return PluginLoader.load(dir)
}
