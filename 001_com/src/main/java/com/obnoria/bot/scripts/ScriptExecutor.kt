package com.obnoria.bot.scripts

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Loads the bot's scripts from the scripts folder and runs them, one coroutine per running script
 * class. Compiled scripts (jars and class files) are listed with their classes; `.kts` scripts are
 * listed from their headers and compiled when first needed.
 */
object ScriptExecutor {
    /** Every listed script, by id, in the order loaded. */
    @Volatile
    var scripts: Map<String, ScriptMetadata> = emptyMap()
        /**
         * Replaced as a whole by loadScripts, so readers see either the old map or the new one.
         */
        private set

    private class Running(val instance: Script, val job: Job, val startedAt: Long)

    /**
     * One entry per class: through activate, a class runs at most one instance.
     */
    private val running = ConcurrentHashMap<Class<out Script>, Running>()
    private val reloadListeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * SupervisorJob keeps one script's failure from cancelling the others; daemon threads do not
     * keep the JVM alive.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Executors.newCachedThreadPool { task ->
            Thread(task, "bot-script").apply { isDaemon = true }
        }.asCoroutineDispatcher()
    )

    /** Called after every [loadScripts]. */
    fun addReloadListener(listener: () -> Unit) {
        reloadListeners.add(listener)
    }

    /**
     * (Re)reads the scripts folder. Running scripts keep running; a reloaded script whose old class
     * still runs remembers it, so it still counts as running and can be stopped.
     */
    @Synchronized
    fun loadScripts() {
        val directory = getScriptsDirectory()
        val loaded = LinkedHashMap<String, ScriptMetadata>()

        @Suppress("UNCHECKED_CAST")
        ClassScannerFactory.create(directory.path, ScannerType.BOTH).scan()
            .filter { Script::class.java.isAssignableFrom(it) && !java.lang.reflect.Modifier.isAbstract(it.modifiers) }
            .mapNotNull { ScriptMetadata.of(it as Class<out Script>) }
            .forEach { loaded.putIfAbsent(it.id, it) }

        KotlinScriptScanner(directory).catalog().forEach { loaded.putIfAbsent(it.id, it) }

        for (metadata in loaded.values) {
            val previous = scripts[metadata.id] ?: continue
            val old = previous.runningClass() ?: continue
            // Records the old class when the running class differs from the reloaded one.
            if (old != metadata.scriptClass) metadata.replacedClass = old
        }
        scripts = loaded
        println("Loaded ${loaded.size} script(s) from ${directory.absolutePath}")
        // Listeners run on the caller's thread while the lock is held.
        reloadListeners.forEach { it() }
    }

    /** Starts [instance]; another instance of the same class that runs is stopped first. */
    fun activate(instance: Script) {
        val clazz = instance.javaClass
        // Stops a running instance first, so its entry is gone before the new one is put.
        deactivate(clazz)
        instance.started = true
        // Started lazily so the entry is in running before run begins; a run that returned at once
        // would otherwise find nothing to remove and leave its entry behind.
        val job = scope.launch(start = kotlinx.coroutines.CoroutineStart.LAZY) {
            try {
                instance.run()
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so a stop is not logged as a failure.
                throw e
            } catch (e: Throwable) {
                println("Script ${clazz.simpleName} failed: $e")
                e.printStackTrace()
            } finally {
                instance.stopped = true
                // Removes the entry only if it is still this instance's, so a newer instance of
                // the class started meanwhile stays listed.
                running.computeIfPresent(clazz) { _, entry -> if (entry.instance === instance) null else entry }
                println("Script ${clazz.simpleName} stopped")
            }
        }
        running[clazz] = Running(instance, job, System.currentTimeMillis())
        println("Script ${clazz.simpleName} started")
        job.start()
    }

    /** Stops the running instance of [clazz], if any. */
    fun deactivate(clazz: Class<out Script>) {
        // Removed before cancelling, so isScriptRunning is false at once though run may go on to
        // its next suspension point.
        val entry = running.remove(clazz) ?: return
        entry.instance.stopped = true
        entry.job.cancel()
    }

    fun isScriptRunning(clazz: Class<out Script>): Boolean = running.containsKey(clazz)

    fun getScriptInstance(clazz: Class<out Script>): Script? = running[clazz]?.instance

    /** How long [clazz] has been running, as `HH:MM:SS`. */
    fun getScriptRuntimeFormatted(clazz: Class<out Script>): String {
        val started = running[clazz]?.startedAt ?: return "00:00:00"
        val seconds = (System.currentTimeMillis() - started) / 1000
        return "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /** Hands a game event to every running script. */
    fun pushEvent(event: Any) {
        for (entry in running.values) {
            try {
                entry.instance.onEvent(event)
            } catch (e: Exception) {
                // One script's exception does not keep the event from the rest; Errors are not
                // caught.
                e.printStackTrace()
            }
        }
    }
}
