/*
 * Wraps one plugin's registration and forwards its calls to PluginRuntime, InfoBoxes and the
 * colour picker, passing the registration so the runtime can tell which plugin each item belongs
 * to. The shared state is the closed flag. Methods that add something check it first and return
 * early, false or -1. The removal methods and accessors skip that check, so a plugin can still
 * clean up after closing. Each context creates its own config, which reads the plugin's settings
 * file at construction.
 */
package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.client.features.PluginManagerScreen
import com.allabex.game.runetek5.plugin.api.ActorFilter
import com.allabex.game.runetek5.plugin.api.AnimationFilter
import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.ColourCallback
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.InfoBox
import com.allabex.game.runetek5.plugin.api.InfoBoxFilter
import com.allabex.game.runetek5.plugin.api.MenuAction
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.ProjectileFilter
import com.allabex.game.runetek5.plugin.api.SettingsSchema
import com.allabex.game.runetek5.plugin.api.Task
import com.allabex.game.runetek5.plugin.api.events.EventBus
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.EventType

import kotlin.jvm.JvmField

import lang.printlnErr

//A plugin's handle into the runtime. Once `closed` is set, new registrations through it
//are ignored.
class PluginContextImpl(private val registration: PluginRegistration) : PluginContext {
    /**
     * Nothing in this class sets it. Every adding method reads it, and so does the colour callback
     * when it fires.
     */
    @JvmField var closed = false
    /**
     * Keyed by the descriptor id, so the settings file is read as soon as the context is created.
     */
    private val config = PluginConfigImpl(registration.descriptor.id)

    @JvmField val schema = PluginSchemaImpl()

    //Subscriptions are tagged with this registration; a closed context ignores new ones.
    private val events = object : EventBus {
        override fun <E> subscribe(type: EventType<E>, listener: EventListener<E>) {
            if (closed) return
            // The registration goes along with the listener so the bus can link the subscription
            // to this plugin.
            PluginRuntime.bus.subscribe(type, listener, registration)
        }

        override fun <E> unsubscribe(type: EventType<E>, listener: EventListener<E>) {
            // Not gated by closed, so listeners can be removed during shutdown.
            PluginRuntime.bus.unsubscribe(type, listener)
        }
    }

    override fun descriptor(): PluginDescriptor = registration.descriptor
    /**
     * The same ClientApiImpl object is returned for every plugin.
     */
    override fun client(): ClientApi = ClientApiImpl
    override fun events(): EventBus = events
    override fun config(): PluginConfig = config

    override fun addOverlay(overlay: Overlay) {
        if (closed) return
        PluginRuntime.addOverlay(registration, overlay)
    }

    override fun addActorFilter(filter: ActorFilter) {
        if (closed) return
        PluginRuntime.addActorFilter(registration, filter)
    }

    override fun addProjectileFilter(filter: ProjectileFilter) {
        if (closed) return
        PluginRuntime.addProjectileFilter(registration, filter)
    }

    override fun setAnimationFilter(filter: AnimationFilter?) {
        if (closed) return
        PluginRuntime.setAnimationFilter(registration, filter)
    }

    override fun removeOverlay(overlay: Overlay) {
        PluginRuntime.removeOverlay(overlay)
    }

    override fun registerCommand(name: String, handler: CommandHandler): Boolean {
        if (closed) return false
        // Passes through the runtime's result, for example when it refuses the name.
        return PluginRuntime.registerCommand(registration, name, handler)
    }

    override fun registerMenuAction(action: MenuAction): Int {
        // -1 is the result when closed; otherwise the runtime supplies the value.
        if (closed) return -1
        return PluginRuntime.registerMenuAction(registration, action)
    }

    override fun settings(): SettingsSchema = schema
    /**
     * Not gated: a closed plugin can still log, prefixed with its id.
     */
    override fun log(message: String) = printlnErr("[${registration.descriptor.id}] $message")
    override fun invokeLater(task: Task) {
        if (closed) return
        PluginRuntime.invokeLater(registration, task)
    }

    override fun schedule(ticks: Int, task: Task): Boolean {
        if (closed) return false
        PluginRuntime.schedule(registration, ticks, task)
        // True whenever the context is open; the runtime call gives no result to pass on.
        return true
    }

    override fun startThread(name: String, task: Task) {
        if (closed) return
        PluginRuntime.startThread(registration, name, task)
    }

    override fun pickColour(initial: Int, alpha: Boolean, callback: ColourCallback): Boolean {
        if (closed) return false
        // Returns true only when PluginManagerScreen.pickColour returns null.
        return PluginManagerScreen.pickColour(initial, alpha) { argb ->
            //the context may have closed while the dialog was open; a throwing callback is
            //reported against this plugin
            if (!closed) {
                try {
                    callback.picked(argb)
                } catch (t: Throwable) {
                    // The failure is charged to this plugin's registration, so the picker itself
                    // is not affected.
                    PluginRuntime.fail(registration, t)
                }
            }
        } == null
    }

    override fun addInfoBox(box: InfoBox) {
        if (closed) return
        InfoBoxes.add(registration, box)
    }

    override fun removeInfoBox(box: InfoBox) {
        InfoBoxes.remove(box)
    }

    override fun removeInfoBoxIf(filter: InfoBoxFilter) {
        // The registration is passed along with the filter; like the other removals this is not
        // gated by closed.
        InfoBoxes.removeIf(registration, filter)
    }
}
