/*
 * Builds the bot sidebar: a dockable pane with fixed Scripts, Logs, Skills, Vars and Settings
 * tabs, plus one closable settings tab per launched script. Construction first redirects
 * System.out and System.err into a per-run log file, then builds the panels, adds them and
 * restores the saved layout. Per-script tabs are tracked in configTabs by an id derived from the
 * script's metadata, and the dock's close callback removes them from it. A one-second Swing timer
 * keeps the Scripts tab title showing how many scripts are running.
 */
package com.obnoria.bot

import com.obnoria.bot.scripts.ScriptMetadata
import com.obnoria.bot.ui.BotWorkspace
import com.obnoria.bot.ui.Dockable
import com.obnoria.bot.ui.DockablePane
import com.obnoria.bot.ui.LogBus
import com.obnoria.bot.ui.LogsPanel
import com.obnoria.bot.ui.ScriptConfigWrapper
import com.obnoria.bot.ui.ScriptsPanel
import com.obnoria.bot.ui.SettingsPanel
import com.obnoria.bot.ui.SkillsPanel
import com.obnoria.bot.ui.UiPreferences
import com.obnoria.bot.ui.VarsPanel
import com.obnoria.bot.utils.Skill

import java.awt.BorderLayout
import java.awt.Dimension
import java.io.File
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer

class BotUI : JPanel(BorderLayout()) {

    /**
     * Captured before redirectSystemOut replaces System.out and handed to the replacement stream.
     */
    val originalOut: PrintStream = System.out
    /**
     * Stays null if building the log path fails; LogsPanel reads it through a lambda, so it sees
     * the value at call time.
     */
    var logFile: File? = null
        private set

    // Optional workspace; null until set. Settings shows its side once it is set.
    var workspace: BotWorkspace? = null
        set(value) {
            field = value
            // Runs on every assignment, including null.
            settingsPanel.showSide()
        }

    // The sidebar is a dockable pane: each feature is a movable/floatable tab.
    val dock: DockablePane = DockablePane { SwingUtilities.getWindowAncestor(this) }

    val scriptsPanel: ScriptsPanel
    val logsPanel: LogsPanel
    val skillsPanel: SkillsPanel = SkillsPanel()
    val varsPanel: VarsPanel = VarsPanel()
    internal val settingsPanel: SettingsPanel

    /**
     * Holds at most one wrapper per tab id; entries leave through dock.onClosed.
     */
    private val configTabs = HashMap<String, ScriptConfigWrapper>()
    private val scriptsDockable: Dockable

    init {
        preferredSize = Dimension(520, 600)

        // Done first so output from the rest of construction already reaches the log.
        redirectSystemOut()
        // Restores the saved log line limit, keeping the current capacity as the default.
        LogBus.capacity = UiPreferences.getInt("logs.maxLines", LogBus.capacity)

        // Bound references let launching or restarting a script open or rebind its tab here.
        scriptsPanel = ScriptsPanel(::addConfigTab, ::rebindConfigTab)
        logsPanel = LogsPanel { logFile }
        settingsPanel = SettingsPanel(this)

        scriptsDockable = Dockable("scripts", "Scripts", scriptsPanel, tooltip = "Browse, configure and run scripts")
        dock.add(scriptsDockable)
        dock.add(Dockable("logs", "Logs", logsPanel, tooltip = "Console output"))
        dock.add(Dockable("skills", "Skills", skillsPanel, tooltip = "XP gained this session"))
        dock.add(Dockable("vars", "Vars", varsPanel, tooltip = "Watch varp / varc changes"))
        dock.add(Dockable("settings", "Settings", settingsPanel, tooltip = "Sidebar layout and preferences"))

        // Forget a config tab once it is closed.
        dock.onClosed = { configTabs.remove(it.id) }

        // Runs after every fixed tab is added, so the saved layout can place each of them.
        dock.restoreLayout()

        add(dock, BorderLayout.CENTER)

        // Running-script count on the Scripts tab.
        Timer(1000) { val n = scriptsPanel.runningCount; scriptsDockable.title = if (n > 0) "Scripts ($n)" else "Scripts" }.start()
    }

    // Per-script settings tab for a launched script, closeable.
    fun addConfigTab(scriptMetadata: ScriptMetadata, script: Any) {
        val id = configTabId(scriptMetadata)
        val existing = configTabs[id]
        // The same instance only brings its tab forward; a different instance replaces the tab,
        // and closing it also drops the old entry through onClosed.
        if (existing != null) {
            if (existing.script === script) {
                dock.select(id)
                return
            }
            dock.close(id)
        }
        val wrapper = ScriptConfigWrapper(script)
        // Recorded before the tab is added, so the map has the entry once the tab appears.
        configTabs[id] = wrapper
        dock.add(Dockable(id, "${scriptMetadata.name} settings", wrapper.configPanel, closable = true, tooltip = "Settings for ${scriptMetadata.name}"), select = true)
    }

    // Closes a script's settings tab.
    fun closeConfigTab(scriptMetadata: ScriptMetadata) = dock.close(configTabId(scriptMetadata))

    // Re-point an open settings tab at a new script instance.
    fun rebindConfigTab(scriptMetadata: ScriptMetadata, script: Any) {
        val id = configTabId(scriptMetadata)
        val existing = configTabs[id] ?: return
        if (existing.script === script) return
        // Read before closing, because close removes the tab and addConfigTab selects the new one;
        // afterwards a popped-out tab is popped out again, and an unselected one returns focus to
        // Scripts.
        val wasSelected = dock.current()?.id == id
        val wasPoppedOut = dock.isPoppedOut(id)
        // Closing drops the configTabs entry through onClosed, so addConfigTab builds a new
        // wrapper instead of finding the old one.
        dock.close(id)
        addConfigTab(scriptMetadata, script)
        if (wasPoppedOut) dock.popOut(id) else if (!wasSelected) dock.select(scriptsDockable.id)
    }

    /**
     * A script with id foo gets the tab id config:foo, which cannot clash with the fixed tab ids.
     */
    private fun configTabId(scriptMetadata: ScriptMetadata) = "config:${scriptMetadata.id}"

    fun updateXpTable(skill: Skill, xpGained: Int) = skillsPanel.addXp(skill, xpGained)
    fun updateAllXPPerHour() {}
    fun addVarcTableEntry(type: String, id: Int, prevValue: Int, newValue: Int) = varsPanel.record(type, id, prevValue, newValue)

    // Swap System.out/err to also mirror into the Logs panel and a per-run log file.
    private fun redirectSystemOut() {
        try {
            val logDir = File(UiPreferences.dataDir, "logs")
            if (!logDir.exists()) logDir.mkdirs()
            val dtf = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS")
            // A timestamp down to milliseconds plus the pid keeps two clients started at once from
            // sharing a file.
            val logName = "cheddarcheese-${dtf.format(Date())}-${ProcessHandle.current().pid()}.log"
            logFile = File(logDir, logName)
            // Printed before the redirect, so this line goes only to the original stdout.
            println("Attaching to logfile at $logFile")
            if (!logFile!!.exists()) logFile!!.createNewFile()
        } catch (e: Throwable) {
            // On failure logFile may be null or name a file that was not created; the redirect
            // below still happens.
            e.printStackTrace()
        }

        // Both streams write into the same log file and differ only in the last flag; autoflush
        // pushes each println through at once.
        System.setOut(PrintStream(TextPaneOutputStream(originalOut, logFile, false), true))
        val originalErr = System.err
        System.setErr(PrintStream(TextPaneOutputStream(originalErr, logFile, true), true))
    }
}
