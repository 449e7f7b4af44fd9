package example

import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginContext

/** The smallest plugin: it says hello in the console when it starts. */
class HelloPlugin : Plugin {
    /**
     * Logs the descriptor's name through the context and does nothing else.
     */
    override fun start(context: PluginContext) {
        context.log("Hello from ${context.descriptor().name}")
    }
}
