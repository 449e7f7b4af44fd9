package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.PluginConfigImpl
import com.allabex.game.runetek5.plugin.PluginPaths
import com.allabex.game.runetek5.plugin.PluginSchemaImpl
import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.MenuAction
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.Task
import com.allabex.game.runetek5.plugin.api.events.EventBus
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.EventType
import java.lang.reflect.Proxy
import java.nio.file.Files

/** An object of interface [T] whose methods answer from [answers] by name, else a zero value of their type. */
@Suppress("UNCHECKED_CAST")
fun <T> fake(type: Class<T>, answers: Map<String, (Array<out Any?>) -> Any?>): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, m, args ->
        val a = args ?: arrayOf()
        // A named answer takes precedence over every default, including equals and hashCode.
        answers[m.name]?.let { return@newProxyInstance it(a) }
        when (m.returnType) {
            // Unanswered primitives are zero and other booleans false, but equals is identity with
            // the proxy itself, so proxies behave as distinct keys and can be removed from lists.
            Int::class.java -> 0; Long::class.java -> 0L; Boolean::class.java -> m.name == "equals" && a[0] === proxy
            Double::class.java -> 0.0; Float::class.java -> 0f; String::class.java -> ""
            else -> if (m.name == "hashCode") System.identityHashCode(proxy) else null
        }
    } as T

/**
 * Starts a feature the way the plugin runtime does (its own context, config and settings schema), on a
 * client whose answers the test gives; events the test posts reach the listeners the feature subscribed.
 */
class FeatureHarness(val id: String, client: Map<String, (Array<out Any?>) -> Any?> = mapOf()) {
    /**
     * A copy the test may edit at any time; the client proxy looks names up on each call, so an
     * edit takes effect on the next call.
     */
    val answers = HashMap(client)
    val said = ArrayList<String>()
    val commands = HashMap<String, CommandHandler>()
    /**
     * Listeners keyed by EventType id and stored erased to Any?, so one map holds every event
     * type.
     */
    private val listeners = HashMap<Int, ArrayList<EventListener<Any?>>>()
    val config: PluginConfigImpl
    val schema = PluginSchemaImpl()
    /**
     * A live view over `answers` rather than a copy, so entries added to `answers` later are still
     * seen by the client proxy.
     */
    val client: ClientApi = fake(ClientApi::class.java, object : AbstractMap<String, (Array<out Any?>) -> Any?>() {
        override val entries get() = answers.entries
        // With no explicit answer, chatMessage and consolePrint record their first argument's text
        // in `said` and return null; any other missing name yields null, so the proxy falls back
        // to its zero values.
        override fun get(key: String) = answers[key] ?: if (key == "chatMessage" || key == "consolePrint") { a -> said.add(a[0].toString()); null } else null
    })
    /** The menu actions the feature registered, by the id it was given less one. */
    val actions = ArrayList<MenuAction>()
    val context: PluginContext

    init {
        // Global and left set after the test, so it is in force when the config below is built and
        // for anything built later in the JVM.
        PluginPaths.homeOverride = Files.createTempDirectory("features").toString()
        config = PluginConfigImpl(id)
        val bus = object : EventBus {
            @Suppress("UNCHECKED_CAST")
            override fun <E> subscribe(type: EventType<E>, listener: EventListener<E>) {
                // Kept in subscription order and never deduplicated, so a listener subscribed
                // twice runs twice per event.
                listeners.getOrPut(type.id) { ArrayList() }.add(listener as EventListener<Any?>)
            }
            override fun <E> unsubscribe(type: EventType<E>, listener: EventListener<E>) { listeners[type.id]?.remove(listener as Any) }
        }
        // registerMenuAction returns the new list size, so the first action gets id 1 and sits at
        // actions[0]. A later registerCommand replaces an earlier handler of the same name.
        // invokeLater and startThread run the task at once on the caller's thread. schedule only
        // reports success and never runs its task.
        context = fake(PluginContext::class.java, mapOf(
            "client" to { _ -> this.client }, "events" to { _ -> bus }, "config" to { _ -> config },
            "settings" to { _ -> schema }, "registerMenuAction" to { a -> actions.add(a[0] as MenuAction); actions.size },
            "registerCommand" to { a -> commands[a[0] as String] = a[1] as CommandHandler; true },
            "schedule" to { _ -> true }, "pickColour" to { _ -> false },
            "invokeLater" to { a -> (a[0] as Task).run() }, "startThread" to { a -> (a[1] as Task).run() }))
    }

    fun start(plugin: Plugin): FeatureHarness { plugin.start(context); return this }

    /**
     * Delivers over a snapshot, so a listener may subscribe or unsubscribe while an event is
     * delivered; a type with no listeners is ignored.
     */
    fun <E> post(type: EventType<E>, event: E) { listeners[type.id]?.toList()?.forEach { it.on(event) } }
}
