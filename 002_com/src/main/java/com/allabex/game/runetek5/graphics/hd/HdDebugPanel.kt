/*
 * Shows a separate Swing window that displays renderer statistics, switches HD settings, selects a
 * debug overlay and edits the environment and light the renderer reports as current. The renderer
 * writes plain values into the shared data object, and a 250 ms Swing timer copies them into
 * labels and text fields on the event thread. Feature controls write through HdSettings.set, and
 * syncFeatures reads the settings back whenever HdSettings.version changes. The editor tabs write
 * straight into the environment or light object they were last filled from, and save through
 * HdContent. Every window method must run on the event thread; setOpen and dispose queue
 * themselves there.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.graphics.hd.content.HdContent
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.Insets
import java.awt.image.BufferedImage
import java.io.File
import java.util.Locale
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.Timer

/**
 * The HD debug panel: stats, feature switches, overlays and live editing of
 * environments and lights, in a window of its own.
 */
class HdDebugPanel(private val content: HdContent) {

    /**
     * enabled is read once, when the class is first loaded, so setting the property later has no
     * effect.
     */
    companion object {
        /** True when the client.debug system property is set. */
        val enabled: Boolean = System.getProperty("client.debug") != null

        /**
         * overlay stores an index into this array, because the overlay combo's selectedIndex is
         * copied straight into it. Reordering or inserting entries changes which number means
         * which overlay.
         */
        val OVERLAYS = arrayOf(
            "none", "normals", "texture ids", "light count", "shadow map", "chunk bounds",
            "occlusion only", "shadows only", "light grid", "water", "fog",
        )
    }

    /** Values the renderer writes for the panel to show; every field is volatile. */
    class Data {
        @Volatile var fps = 0
        @Volatile var frameMs = 0f
        @Volatile var gpuMs = 0f
        @Volatile var drawCalls = 0
        @Volatile var triangles = 0
        @Volatile var modelDraws = 0
        @Volatile var groundDraws = 0
        @Volatile var otherDraws = 0
        @Volatile var lights = 0
        @Volatile var casters = 0
        @Volatile var regionBuildMs = 0
        @Volatile var regionHitchMs = 0
        @Volatile var chunkRebuilds = 0
        @Volatile var mapsMb = 0L
        /**
         * refresh compares this by identity with the editor's current subject, so assigning a
         * different object reloads the Environment tab's fields.
         */
        @Volatile var environment: HdContent.EnvironmentDef? = null
        /**
         * Compared by identity in the same way to decide when the Lights tab is refilled.
         */
        @Volatile var nearestLight: HdContent.LightDef? = null
        @Volatile var playerTile = ""
        @Volatile var hoveredTexture = ""
        @Volatile var menuTargets = ""
        /**
         * Until the renderer writes the mouse position, the Inspect tab shows "-1,-1".
         */
        @Volatile var mouseX = -1
        @Volatile var mouseY = -1
    }

    /**
     * One instance, written by the renderer and read by refresh on the event thread. Each field is
     * read on its own, so one refresh can mix values from different frames.
     */
    val data = Data()

    /** System property seeds the initial overlay; the combo sets it after. */
    @Volatile var overlay = System.getProperty("client.test.hdOverlay")?.toIntOrNull() ?: 0

    /**
     * Created lazily by build on the first open, and set back to null by dispose.
     */
    private var frame: JFrame? = null
    private var refreshTimer: javax.swing.Timer? = null

    /**
     * Keyed by the exact stat names, leading spaces included. refresh looks labels up with the
     * same literals, so the two lists must match.
     */
    private val labels = HashMap<String, JLabel>()
    /**
     * Pairs of a setting name and its combo or checkbox, in row order. syncFeatures walks this
     * list.
     */
    private val featureBoxes = ArrayList<Pair<String, JComponent>>()
    /**
     * The environment the editor fields were last filled from. applyEnvironment writes into this
     * object, not into the data object.
     */
    private var shownEnvironment: HdContent.EnvironmentDef? = null
    private var shownLight: HdContent.LightDef? = null
    /**
     * Insertion order follows the names passed to editor. applyEnvironment and refresh index it by
     * the same names with !!, so a renamed field throws.
     */
    private val envFields = LinkedHashMap<String, JTextField>()
    private val lightFields = LinkedHashMap<String, JTextField>()
    private val envTitle = JLabel()
    private val lightTitle = JLabel()
    /**
     * A single space keeps the status label at text height before any message is shown.
     */
    private val status = JLabel(" ")
    private val warnings = JTextArea(8, 40)
    private val inspect = JTextArea(10, 40)

    /**
     * False before the first open, after the window is closed, and after dispose.
     */
    val isOpen: Boolean get() = frame?.isVisible == true

    /**
     * Starts at -1, so the first refresh resyncs the controls unless HdSettings.version is itself
     * -1.
     */
    private var syncedVersion = -1

    /**
     * Stops the timer before disposing the frame. A later setOpen(true) finds frame null and runs
     * build again.
     */
    fun dispose() {
        // May be called off the event thread; the window work runs on it.
        SwingUtilities.invokeLater {
            refreshTimer?.stop()
            refreshTimer = null
            frame?.dispose()
            frame = null
        }
    }

    /**
     * Queued on the event thread. Opening builds the window only once and afterwards just shows it
     * again.
     */
    fun setOpen(open: Boolean) = SwingUtilities.invokeLater {
        if (open) {
            if (frame == null) build()
            frame!!.isVisible = true
        } else {
            frame?.isVisible = false
        }
    }

    // ---- build ----

    private fun build() {
        val f = JFrame("634HD debug")
        // Closing only hides the frame. The refresh timer keeps running while the window is
        // hidden.
        f.defaultCloseOperation = JFrame.HIDE_ON_CLOSE
        f.addWindowListener(HdDebugPanelWindowListener())

        val tabs = JTabbedPane()
        tabs.addTab("Stats", stats())
        tabs.addTab("Features", features())
        // Save applies the field text first, so text typed but not yet applied is still saved. The
        // string returned by saveEnvironments becomes the status text.
        tabs.addTab("Environment", editor(envFields, envTitle, arrayOf(
            "sky top", "sky horizon", "fog colour", "fog depth", "fog end",
            "ground fog start", "ground fog end", "ground fog opacity", "lut", "water tint", "sun colour", "sun intensity",
        ), ::applyEnvironment) { applyEnvironment(); status.text = content.saveEnvironments() })
        // Same pattern for lights: apply, then put the result of saveLights in the status bar.
        tabs.addTab("Lights", editor(lightFields, lightTitle, arrayOf(
            "colour", "radius", "intensity", "offset x", "offset height", "offset z", "flicker",
        ), ::applyLight) { applyLight(); status.text = content.saveLights() })
        tabs.addTab("Inspect", inspectTab())
        tabs.addTab("Content", contentTab())

        f.contentPane.add(tabs, BorderLayout.CENTER)
        f.contentPane.add(status, BorderLayout.SOUTH)
        f.minimumSize = Dimension(460, 560)
        f.pack()
        f.setLocation(40, 40)
        frame = f

        // javax.swing.Timer fires on the event thread, so refresh can touch Swing components
        // directly.
        refreshTimer = javax.swing.Timer(250) { refresh() }.also { it.start() }

        // Test hook: after a delay, paint every tab side by side into a PNG at the given path.
        System.getProperty("client.test.hdPanelShot")?.let { path ->
            val timer = Timer(6000) {
                val pane = f.contentPane
                // Each tab gets one slot the size of the content pane. For example, six tabs on a
                // 460-pixel-wide pane give an image 2760 pixels wide.
                val image = BufferedImage(
                    pane.width * tabs.tabCount, pane.height,
                    BufferedImage.TYPE_INT_RGB,
                )
                val g = image.createGraphics()
                for (i in 0 until tabs.tabCount) {
                    tabs.selectedIndex = i
                    pane.validate()
                    // The child graphics is translated and clipped to slot i, so the pane paints
                    // at its usual origin.
                    val g2 = g.create(pane.width * i, 0, pane.width, pane.height)
                    pane.paint(g2)
                    g2.dispose()
                }
                g.dispose()
                // Returns the window to the first tab once every tab has been painted.
                tabs.selectedIndex = 0
                ImageIO.write(image, "png", File(path))
                println("634HD: debug panel painted to $path")
            }
            timer.isRepeats = false
            timer.start()
        }
    }

    // ---- small helpers ----

    private fun row(panel: JPanel, y: Int, name: String, component: JComponent) {
        // The name label goes in column 0, anchored left. Column 1 takes all the extra width and
        // stretches the component across it.
        val c = GridBagConstraints().apply { gridx = 0; gridy = y; anchor = GridBagConstraints.WEST; insets = Insets(2, 6, 2, 6) }
        panel.add(JLabel(name), c)
        c.gridx = 1; c.weightx = 1.0; c.fill = GridBagConstraints.HORIZONTAL
        panel.add(component, c)
    }

    // ---- stats ----

    private fun stats(): JPanel {
        val p = JPanel(GridBagLayout())
        val names = arrayOf(
            "FPS", "Frame (CPU)", "3D view (GPU)", "Draw calls", "  models", "  ground",
            "  2D and other", "Triangles", "Point lights", "Shadow casters",
            "Region build", "Region worst frame", "Chunk rebuilds", "Material maps",
            "Environment", "Player tile",
        )
        // The array index is the grid row, so stats appear in this order.
        names.forEachIndexed { i, n ->
            val value = JLabel("-").apply { font = Font(Font.MONOSPACED, Font.PLAIN, 12) }
            labels[n] = value
            row(p, i, n, value)
        }
        return p
    }

    // ---- feature switches ----

    private fun features(): JPanel {
        val p = JPanel(GridBagLayout())
        var y = 0
        // Only settings listed here get combo boxes; the others get on/off checkboxes. Each option
        // string is passed to HdSettings.set as it is, and it must equal what currentValue returns
        // for syncFeatures to select it. For example, shadows 0 shows as "off".
        val choices = mapOf(
            "tonemap" to arrayOf("off", "aces", "agx"),
            "anisotropy" to arrayOf("0", "2", "4", "8", "16"),
            "shadows" to arrayOf("off", "1024", "2048", "4096"),
            "water" to arrayOf("0", "1", "2"),
            "interfaceScale" to arrayOf("off", "2", "3", "4"),
        )
        // This order is the row order on the Features tab.
        for (name in arrayOf(
            "tonemap", "dither", "anisotropy", "mipmaps", "fog", "fade", "ambientOcclusion", "pixelLighting",
            "shadows", "lights", "lightGrid", "terrainBlend", "water", "foliage", "sky", "softParticles", "fxaa", "bloom", "colourGrading", "materials", "particles",
            "smoothInterface",
        )) {
            val options = choices[name]
            if (options != null) {
                val box = JComboBox(options)
                // The combos hold only Strings, so the cast cannot fail.
                box.addActionListener { report(HdSettings.set(name, box.selectedItem as String)) }
                featureBoxes += name to box
                row(p, y++, name, box)
            } else {
                val box = JCheckBox()
                box.addActionListener { report(HdSettings.set(name, if (box.isSelected) "on" else "off")) }
                featureBoxes += name to box
                row(p, y++, name, box)
            }
        }

        // The combo's index is kept in step with overlay and the OVERLAYS order.
        val overlays = JComboBox(OVERLAYS)
        overlays.selectedIndex = overlay
        overlays.addActionListener { overlay = overlays.selectedIndex }
        row(p, y++, "Overlay", overlays)

        val all = JPanel(GridLayout(1, 2))
        // Setting "all" changes many switches at once, so syncFeatures redraws every control
        // afterwards.
        val on = JButton("All on"); on.addActionListener { report(HdSettings.set("all", "on")); syncFeatures() }
        val off = JButton("All off"); off.addActionListener { report(HdSettings.set("all", "off")); syncFeatures() }
        all.add(on); all.add(off)
        row(p, y, "", all)

        // Fills the controls from the current settings before the tab is first shown.
        syncFeatures()
        return p
    }

    /**
     * The description is cut to 160 characters so the status bar stays one short line.
     */
    private fun report(error: String?) {
        // The error if there is one, otherwise the effective state of every switch.
        status.text = error ?: "634HD: ${HdSettings.describe().joinToString("; ").take(160)}"
    }

    /** Pulls the current settings back into the controls. */
    private fun syncFeatures() {
        // Setting a checkbox this way fires no action event, but changing a combo's selectedIndex
        // does, and the combo's listener then writes the same value back through HdSettings.set.
        // The index check skips combos that are already correct, and a value that matches no item
        // leaves the combo unchanged.
        for ((name, component) in featureBoxes) {
            val value = currentValue(name)
            when (component) {
                is JCheckBox -> component.isSelected = value == "on"
                is JComboBox<*> -> for (i in 0 until component.itemCount)
                    if (component.getItemAt(i) == value && component.selectedIndex != i) component.selectedIndex = i
            }
        }
    }

    /**
     * Must return the same strings the controls offer. Any name not listed yields "", which
     * unchecks a checkbox and matches no combo item.
     */
    private fun currentValue(name: String): String = when (name) {
        "fog" -> onOff(HdSettings.fog)
        "fxaa" -> onOff(HdSettings.fxaa)
        "materials" -> onOff(HdSettings.materials)
        "mipmaps" -> onOff(HdSettings.mipmaps)
        "pixelLighting" -> onOff(HdSettings.pixelLighting)
        "bloom" -> onOff(HdSettings.bloom)
        "water" -> HdSettings.water.toString()
        "ambientOcclusion" -> onOff(HdSettings.ambientOcclusion)
        "dither" -> onOff(HdSettings.dither)
        "anisotropy" -> HdSettings.anisotropy.toString()
        "fade" -> onOff(HdSettings.fade)
        "shadows" -> if (HdSettings.shadows == 0) "off" else HdSettings.shadows.toString()
        "lights" -> onOff(HdSettings.lights)
        "tonemap" -> arrayOf("off", "aces", "agx")[HdSettings.tonemap]
        "sky" -> onOff(HdSettings.sky)
        "softParticles" -> onOff(HdSettings.softParticles)
        "particles" -> onOff(HdSettings.particles)
        "terrainBlend" -> onOff(HdSettings.terrainBlend)
        "colourGrading" -> onOff(HdSettings.colourGrading)
        "foliage" -> onOff(HdSettings.foliage)
        "smoothInterface" -> onOff(HdSettings.smoothInterface)
        "lightGrid" -> onOff(HdSettings.lightGrid)
        "interfaceScale" -> if (HdSettings.interfaceScale == 0) "off" else HdSettings.interfaceScale.toString()
        else -> ""
    }

    private fun onOff(b: Boolean) = if (b) "on" else "off"

    // ---- content editors ----

    private fun editor(
        fields: LinkedHashMap<String, JTextField>, title: JLabel, names: Array<String>,
        onApply: () -> Unit, onSave: () -> Unit,
    ): JPanel {
        val p = JPanel(BorderLayout())
        p.add(title.apply { border = BorderFactory.createEmptyBorder(6, 6, 6, 6) }, BorderLayout.NORTH)
        val form = JPanel(GridBagLayout())
        // Each name becomes a label and a 14-column text field. The field is stored under that
        // name for apply and refresh to use.
        names.forEachIndexed { i, name ->
            val field = JTextField(14)
            // Pressing Enter in any field applies the whole form, not just that field.
            field.addActionListener { onApply() }
            fields[name] = field
            row(form, i, name, field)
        }
        p.add(form, BorderLayout.CENTER)

        val buttons = JPanel(GridLayout(1, 2))
        buttons.add(JButton("Apply").also { it.addActionListener { onApply() } })
        buttons.add(JButton("Save to file").also { it.addActionListener { onSave() } })
        p.add(buttons, BorderLayout.SOUTH)
        return p
    }

    // ---- inspect ----

    private fun inspectTab(): JPanel {
        val p = JPanel(BorderLayout())
        p.add(
            JLabel(
                "<html>Choose the <b>texture ids</b> overlay to read the texture under the mouse.<br>" +
                    "Objects and NPCs come from the mini menu at the mouse.</html>",
            ).apply { border = BorderFactory.createEmptyBorder(6, 6, 6, 6) },
            BorderLayout.NORTH,
        )
        inspect.isEditable = false
        inspect.font = Font(Font.MONOSPACED, Font.PLAIN, 12)
        p.add(JScrollPane(inspect), BorderLayout.CENTER)
        return p
    }

    // ---- content ----

    private fun contentTab(): JPanel {
        val p = JPanel()
        p.layout = BoxLayout(p, BoxLayout.Y_AXIS)
        // A null folder means the data came from the jar; the label then says hot reload is
        // unavailable.
        p.add(JLabel("Data: " + (content.folder?.toString() ?: "the jar (no hot reload: run from the repository with client.debug)")).apply {
            border = BorderFactory.createEmptyBorder(6, 6, 6, 6)
        })
        // Runs loadAll on the event thread and reports "reloaded" without checking for errors.
        p.add(JButton("Reload now").apply { addActionListener { content.loadAll(); status.text = "reloaded" } })
        warnings.isEditable = false
        // Dark orange-red text for the warnings list.
        warnings.foreground = Color(0xA0, 0x28, 0x00)
        p.add(JScrollPane(warnings))
        return p
    }

    // ---- refresh ----

    private fun hex(c: FloatArray?): String =
        if (c == null) "" else "#%02x%02x%02x".format(
            (c[0] * 255 + 0.5f).toInt(), (c[1] * 255 + 0.5f).toInt(), (c[2] * 255 + 0.5f).toInt(),
        )

    /**
     * Accepts only "#" plus exactly six hex digits after trimming. "ff8000" without the "#", or a
     * three-digit form, gives null.
     */
    private fun colour(text: String): FloatArray? {
        val t = text.trim()
        if (!t.matches(Regex("^#[0-9a-fA-F]{6}$"))) return null
        return HdContent.colour(t)
    }

    /**
     * Blank or non-numeric text gives NaN, which the apply methods treat as "did not parse".
     */
    private fun number(text: String) = text.trim().toFloatOrNull() ?: Float.NaN

    /** A colour that does not parse becomes null and a number NaN; the ground
     *  fog fields fall back to 0 and the sun intensity to 1. */
    private fun applyEnvironment() {
        // Does nothing when no environment is shown, so Apply and Save act only on the current
        // subject.
        val env = shownEnvironment ?: return
        // A blank or malformed colour field stores null into the environment rather than keeping
        // the old colour.
        env.skyTop = colour(envFields["sky top"]!!.text)
        env.skyHorizon = colour(envFields["sky horizon"]!!.text)
        env.fogColour = colour(envFields["fog colour"]!!.text)
        // NaN is stored as it is for the two fog distances.
        env.fogDepth = number(envFields["fog depth"]!!.text)
        env.fogEnd = number(envFields["fog end"]!!.text)
        // The text is parsed twice: once for the check and once for the value.
        envFields["ground fog start"]!!.text.let { if (!number(it).isNaN()) env.groundFogStart = number(it) else env.groundFogStart = 0f }
        envFields["ground fog end"]!!.text.let { if (!number(it).isNaN()) env.groundFogEnd = number(it) else env.groundFogEnd = 0f }
        envFields["ground fog opacity"]!!.text.let { if (!number(it).isNaN()) env.groundFogOpacity = number(it) else env.groundFogOpacity = 0f }
        // Blank text becomes null, not an empty name.
        env.lut = envFields["lut"]!!.text.trim().takeIf { it.isNotEmpty() }
        env.waterTint = colour(envFields["water tint"]!!.text)
        env.sunColour = colour(envFields["sun colour"]!!.text)
        // A sun intensity that does not parse becomes 1, unlike the fog distances, which keep NaN.
        env.sunIntensity = number(envFields["sun intensity"]!!.text).let { if (it.isNaN()) 1f else it }
        status.text = "applied to ${env.name}"
    }

    /** A field that does not parse leaves the light's value alone. */
    private fun applyLight() {
        val light = shownLight ?: return
        // The colour is written only if it parses; the three channels come from index 0, 1 and 2.
        colour(lightFields["colour"]!!.text)?.let {
            light.red = it[0]; light.green = it[1]; light.blue = it[2]
        }
        number(lightFields["radius"]!!.text).let { if (!it.isNaN()) light.radius = it }
        number(lightFields["intensity"]!!.text).let { if (!it.isNaN()) light.intensity = it }
        number(lightFields["offset x"]!!.text).let { if (!it.isNaN()) light.offsetX = it }
        number(lightFields["offset height"]!!.text).let { if (!it.isNaN()) light.offsetY = it }
        number(lightFields["offset z"]!!.text).let { if (!it.isNaN()) light.offsetZ = it }
        // The flicker field is not guarded like the others: "none", blank or any unknown word sets
        // 0. The names match what refresh writes for indexes 0–2, so a refilled field applies back
        // unchanged.
        light.flicker = when (lightFields["flicker"]!!.text.trim()) {
            "flicker" -> 1
            "pulse" -> 2
            else -> 0
        }
        status.text = "applied to ${light.name}"
    }

    /**
     * NaN gives an empty field. Whole numbers drop the decimals, so 3.0 gives "3" and 2.5 gives
     * "2.50". Locale.ROOT keeps the "." separator that number() can parse back.
     */
    private fun fmt(v: Float): String = when {
        v.isNaN() -> ""
        v == Math.round(v).toFloat() -> Math.round(v).toString()
        else -> "%.2f".format(Locale.ROOT, v)
    }

    /**
     * Runs every 250 ms on the event thread while the timer exists, whether or not the window is
     * visible.
     */
    private fun refresh() {
        val d = data
        // Each lookup uses the exact key stored by stats(); a mismatch throws here on every tick.
        labels["FPS"]!!.text = "${d.fps}"
        labels["Frame (CPU)"]!!.text = "%.2f ms".format(Locale.ROOT, d.frameMs)
        labels["3D view (GPU)"]!!.text = "%.2f ms".format(Locale.ROOT, d.gpuMs)
        labels["Draw calls"]!!.text = "${d.drawCalls}"
        labels["  models"]!!.text = "${d.modelDraws}"
        labels["  ground"]!!.text = "${d.groundDraws}"
        labels["  2D and other"]!!.text = "${d.otherDraws}"
        labels["Triangles"]!!.text = "${d.triangles}"
        labels["Point lights"]!!.text = "${d.lights}"
        labels["Shadow casters"]!!.text = "${d.casters}"
        labels["Region build"]!!.text = "${d.regionBuildMs} ms"
        labels["Region worst frame"]!!.text = "${d.regionHitchMs} ms"
        labels["Chunk rebuilds"]!!.text = "${d.chunkRebuilds}"
        labels["Material maps"]!!.text = "${d.mapsMb} MB"
        labels["Environment"]!!.text = d.environment?.name ?: "(none)"
        labels["Player tile"]!!.text = d.playerTile

        // Only when the subject changed, so a field being typed into is never
        // overwritten by the 250ms refresh underneath it.
        val e = d.environment
        // A null subject clears every field, because hex(null) and fmt(NaN) both return "".
        if (e !== shownEnvironment) {
            shownEnvironment = e
            envTitle.text = if (e == null) "No environment here" else "Environment: ${e.name} (environments.json line ${e.line})"
            envFields["sky top"]!!.text = hex(e?.skyTop)
            envFields["sky horizon"]!!.text = hex(e?.skyHorizon)
            envFields["fog colour"]!!.text = hex(e?.fogColour)
            envFields["fog depth"]!!.text = fmt(e?.fogDepth ?: Float.NaN)
            envFields["fog end"]!!.text = fmt(e?.fogEnd ?: Float.NaN)
            envFields["ground fog start"]!!.text = fmt(e?.groundFogStart ?: Float.NaN)
            envFields["ground fog end"]!!.text = fmt(e?.groundFogEnd ?: Float.NaN)
            envFields["ground fog opacity"]!!.text = fmt(e?.groundFogOpacity ?: Float.NaN)
            envFields["lut"]!!.text = e?.lut ?: ""
            envFields["water tint"]!!.text = hex(e?.waterTint)
            envFields["sun colour"]!!.text = hex(e?.sunColour)
            envFields["sun intensity"]!!.text = fmt(e?.sunIntensity ?: Float.NaN)
        }
        val l = d.nearestLight
        if (l !== shownLight) {
            shownLight = l
            lightTitle.text = if (l == null) "No light near the player (turn lights on)" else "Nearest light: ${l.name}"
            // The light keeps separate channels, so they are packed into an array for hex.
            lightFields["colour"]!!.text = if (l == null) "" else hex(floatArrayOf(l.red, l.green, l.blue))
            lightFields["radius"]!!.text = fmt(l?.radius ?: Float.NaN)
            lightFields["intensity"]!!.text = fmt(l?.intensity ?: Float.NaN)
            lightFields["offset x"]!!.text = fmt(l?.offsetX ?: Float.NaN)
            lightFields["offset height"]!!.text = fmt(l?.offsetY ?: Float.NaN)
            lightFields["offset z"]!!.text = fmt(l?.offsetZ ?: Float.NaN)
            // l.flicker indexes the names directly, so only values 0–2 can be shown.
            lightFields["flicker"]!!.text = if (l == null) "" else arrayOf("none", "flicker", "pulse")[l.flicker]
        }

        // Rewritten on every tick, unlike the warnings box below.
        inspect.text = "Mouse: ${d.mouseX},${d.mouseY}\n" +
            d.hoveredTexture + "\n\n" + d.menuTargets
        // Each HdContent warning goes on its own line, or a fixed message appears when the list is
        // empty.
        val text = if (content.warnings.isEmpty()) "No warnings."
        else content.warnings.joinToString("\n")
        if (warnings.text != text) {
            warnings.text = text // only on change
        }
        // Picks up settings changed outside this panel. syncFeatures runs only when the version
        // number moves, not every tick.
        if (HdSettings.version != syncedVersion) {
            syncedVersion = HdSettings.version
            syncFeatures()
        }
    }
}
