package com.obnoria.bot.ui

import com.obnoria.bot.scripts.ConfigItem
import com.obnoria.bot.scripts.Script
import com.obnoria.bot.scripts.ScriptConfigStore
import com.obnoria.bot.scripts.ScriptExecutor
import com.obnoria.bot.scripts.ScriptMetadata

/**
 * Per-class script instances that hold configuration before a script is started.
 * [current] prefers the live running instance once one exists.
 */
internal object ScriptInstances {
    private val configured = HashMap<Class<*>, Script>()

    /**
     * A running instance takes priority, so config edits made while it runs reach the live script.
     */
    fun current(metadata: ScriptMetadata): Script {
        val clazz = metadata.load()
        ScriptExecutor.getScriptInstance(clazz)?.let { return it }
        return configured.getOrPut(clazz) { instantiate(clazz) }
    }

    /**
     * A not-yet-started instance for run paths. The configured instance is reused while it has
     * neither started nor stopped; otherwise a new instance is created, receives a copy of the
     * previous instance's config items and replaces it.
     */
    fun startable(metadata: ScriptMetadata): Script {
        val clazz = metadata.load()
        val previous = configured[clazz]
        // A null flag counts as not yet, because only true disqualifies reuse.
        if (previous != null && previous.stopped != true && previous.started != true) return previous
        val instance = instantiate(clazz)
        // Carries the user's edits over; otherwise the new instance has only what applyTo loads
        // from the store.
        if (previous != null) copyConfig(previous, instance)
        configured[clazz] = instance
        return instance
    }

    private fun instantiate(clazz: Class<out Script>): Script {
        // Needs a no-argument constructor; isAccessible allows private ones.
        val ctor = clazz.getDeclaredConstructor().also { it.isAccessible = true }
        return ctor.newInstance().also(ScriptConfigStore::applyTo)
    }

    fun copyConfig(from: Any, to: Any) {
        // declaredFields skips inherited fields, and `to` must be the same class or get throws.
        val fields = from.javaClass.declaredFields
        for (field in fields) {
            if (!ConfigItem::class.java.isAssignableFrom(field.type)) continue
            field.isAccessible = true
            // Fields holding null on either side are skipped.
            val source = field.get(from) as? ConfigItem<Any?> ?: continue
            val target = field.get(to) as? ConfigItem<Any?> ?: continue
            target.value = source.value
        }
    }
}
