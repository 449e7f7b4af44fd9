package com.allabex.game.runetek5.plugin.api

import com.allabex.game.runetek5.plugin.api.events.EventBus

/** Everything a plugin may touch: identity, the API surface, events, settings, and scheduling. */
interface PluginContext {
    /**
     * This plugin's own id, name, version and author.
     */
    fun descriptor(): PluginDescriptor

    fun client(): ClientApi

    fun events(): EventBus

    fun config(): PluginConfig

    /** Registers [overlay] so it is drawn. */
    fun addOverlay(overlay: Overlay)

    /** Registers an actor [filter]. */
    fun addActorFilter(filter: ActorFilter)

    /** Registers [filter] to decide which projectiles are drawn. */
    fun addProjectileFilter(filter: ProjectileFilter)

    /** Sets the animation [filter]; passing null clears it. */
    fun setAnimationFilter(filter: AnimationFilter?)

    /** Removes [overlay] previously added with [addOverlay]. */
    fun removeOverlay(overlay: Overlay)

    /**
     * Registers [handler] for the chat command [name]. Returns true if the
     * command was registered.
     */
    fun registerCommand(name: String, handler: CommandHandler): Boolean

    /** Registers a menu [action], returning an id for it. */
    fun registerMenuAction(action: MenuAction): Int

    /**
     * Writes a message to the plugin log.
     */
    fun log(message: String)

    /** Returns the settings schema for this plugin. */
    fun settings(): SettingsSchema

    /** Queues [task] to run later. */
    fun invokeLater(task: Task)

    /** Schedules [task] to run after [ticks] ticks. */
    fun schedule(ticks: Int, task: Task): Boolean

    /** Starts [task] on a new thread named [name]. */
    fun startThread(name: String, task: Task)

    /**
     * Opens a colour picker starting at [initial], reporting the chosen colour
     * to [callback].
     */
    fun pickColour(initial: Int, alpha: Boolean, callback: ColourCallback): Boolean

    /** Adds [box] to the InfoBox overlay. */
    fun addInfoBox(box: InfoBox)

    /** Removes [box] from the InfoBox overlay. */
    fun removeInfoBox(box: InfoBox)

    /** Removes every InfoBox that matches [filter]. */
    fun removeInfoBoxIf(filter: InfoBoxFilter)
}
