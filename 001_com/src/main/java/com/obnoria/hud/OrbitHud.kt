/*
 * Replaces part of the native 746 top-level interface with a custom-drawn circular HUD anchored at
 * the top-right of the canvas. While active() holds, prepareComponent moves selected native
 * components into the HUD area, skipRender and allowsNativePointer suppress the components the HUD
 * owns, and minimapMask clips the minimap to a circle. In each cycle, minimapDrawn must record
 * Client.cycles before draw and frame run, because both act only on the cycle in which the minimap
 * was drawn, while addHoverMenu accepts a lag of two cycles. Hover hit-tests map HUD-local points
 * to OrbitHudControl values, and each control's menu entries come from matching native components.
 * Once 200 HUD frames have been drawn and a QA directory property is set, frame writes a single
 * screenshot and a JSON state file.
 */
package com.obnoria.hud

import com.allabex.game.runetek5.cinematic.CinematicDirector
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.interfaceComponentHovered
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentContentType
import com.allabex.game.runetek5.config.rsinterface.ComponentType
import com.allabex.game.runetek5.config.rsinterface.InteractiveComponentSprite
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.varc.VarcTypeList
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.vardomain.VarProviders
import java.awt.Rectangle
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

/** Client integration for the custom-drawn Orbit HUD. */
object OrbitHud {

    private const val TOP = 746
    const val WIDTH = 300
    const val HEIGHT = 292
    const val MAP_SIZE = 184

    /**
     * Read once when the object is initialised; any value other than a case-insensitive "true"
     * leaves the HUD disabled for the whole run.
     */
    private val enabled: Boolean = System.getProperty("ns99.orbit", "false").toBoolean()

    /**
     * Client.cycles value at which the minimap component was last drawn; the initial -1 keeps draw
     * and frame inert until the first minimapDrawn call.
     */
    private var mapSeenCycle = -1
    /**
     * The mask is cached per toolkit and rebuilt whenever a different toolkit instance is passed
     * to minimapMask.
     */
    private var maskToolkit: AbstractToolkit? = null
    private var mask: InteractiveComponentSprite? = null
    /**
     * Counts the cycles in which the HUD was actually drawn; frame waits for 200 of them before
     * capturing.
     */
    private var readyFrames = 0
    /**
     * Set before the capture is attempted, so the capture runs at most once even if it fails.
     */
    private var captured = false

    /** True when the Orbit HUD is enabled and the 746 top-level interface is shown. */
    fun active(): Boolean =
        enabled &&
            Client.BASE_WINDOW_ID == TOP &&
            OrbitHudArt.assetsAvailable &&
            !CinematicDirector.uiLocked()

    /** Top-right placement with an 8px margin. */
    fun originX(): Int = (GameShell.screenCanvasWidth - WIDTH - 8).coerceAtLeast(0)

    /**
     * Fixed 8px top margin, matching the right margin in originX; on a 765px-wide canvas, for
     * example, the HUD spans x 457 to 756.
     */
    fun originY(): Int = 8

    /**
     * Screen-space square around a control's circle, 2*radius+1 pixels wide so both edge pixels
     * are included; HP at (69, 69) with radius 18 gives x = originX()+51 and a width of 37.
     */
    fun controlBounds(control: OrbitHudControl): Rectangle =
        Rectangle(
            originX() + control.centerX - control.radius,
            originY() + control.centerY - control.radius,
            control.radius * 2 + 1,
            control.radius * 2 + 1,
        )

    /**
     * Takes HUD-local coordinates and returns the first control, in enum declaration order, whose
     * circle (edge inclusive) contains the point, or null when none does.
     */
    fun hitTestLocal(x: Int, y: Int): OrbitHudControl? =
        OrbitHudControl.entries.firstOrNull { control ->
            val dx = x - control.centerX
            val dy = y - control.centerY
            dx * dx + dy * dy <= control.radius * control.radius
        }

    /** Per-row start and width of a filled circle, used for the minimap mask. */
    fun circularRows(size: Int): Pair<IntArray, IntArray> {
        require(size > 0)
        val starts = IntArray(size)
        val widths = IntArray(size)
        val center = size / 2.0
        for (row in 0 until size) {
            // For size 4 the centre is 2.0; row 0 has dy -1.5 and a half-width of about 1.32,
            // giving start 1 and width 2, while row 1 has dy -0.5, start 0 and width 4.
            val dy = row + 0.5 - center
            val half = sqrt((center * center - dy * dy).coerceAtLeast(0.0))
            // Sampling at pixel centres (the 0.5 offsets) and clamping keep every row inside the
            // square with a width of at least 1, even where the circle does not reach the row.
            val start = ceil(center - half - 0.5).toInt().coerceIn(0, size - 1)
            val end = floor(center + half - 0.5).toInt().coerceIn(start, size - 1)
            starts[row] = start
            widths[row] = end - start + 1
        }
        return starts to widths
    }

    /** Repositions native 746 components around the Orbit HUD. */
    fun prepareComponent(component: Component, parentX: Int, parentY: Int) {
        // Only components of interface 746 are touched, and their geometry is rewritten on every
        // call, so positions follow canvas resizes through originX(); subtracting parentX and
        // parentY makes the positions parent-relative.
        if (!active() || component.idHash ushr 16 != TOP) return
        when (component.idHash and 0xffff) {
            31 -> {
                // Components 31 and 205 start 80px left of the HUD origin; 31 is 380px wide,
                // covering those 80px plus the 300px HUD.
                component.x = originX() - 80 - parentX
                component.y = originY() - parentY
                component.width = 380
                component.height = HEIGHT
            }
            14 -> {
                component.x = originX() - parentX
                component.y = originY() - parentY
                component.width = WIDTH
                component.height = HEIGHT
            }
            205 -> {
                component.x = originX() - 80 - parentX
                component.y = originY() + 250 - parentY
            }
            190 -> {
                // Placing the MAP_SIZE square at (58, 45) puts its centre at HUD-local (150, 137),
                // the same centre addHoverMenu uses for its ring test.
                component.x = originX() + 58 - parentX
                component.y = originY() + 45 - parentY
                component.width = MAP_SIZE
                component.height = MAP_SIZE
            }
        }
    }

    fun minimapMask(
        component: Component,
        toolkit: AbstractToolkit,
    ): InteractiveComponentSprite? {
        // Only component 746:190 gets a mask; the expression reads as (746 shl 16) or 190 because
        // infix functions bind left to right.
        if (!active() || component.idHash != 746 shl 16 or 190) return null
        if (mask == null || maskToolkit !== toolkit) {
            // circularRows returns row starts first and widths second, so bounds holds the starts
            // and coverage the widths; the sprite id comes from whichever component triggered the
            // rebuild.
            val (bounds, coverage) = circularRows(MAP_SIZE)
            mask = InteractiveComponentSprite(
                MAP_SIZE,
                MAP_SIZE,
                coverage,
                bounds,
                toolkit.createComponentSurface(MAP_SIZE, MAP_SIZE, bounds, coverage),
                component.spriteId,
            )
            maskToolkit = toolkit
        }
        return mask
    }

    /**
     * Decides whether the HUD draws a component in place of the native renderer: everything in
     * interfaces 747 to 750, and in 746 any non-minimap component whose own id or nearest marked
     * ancestor is 40, 31 or 14, unless 205 is reached first.
     */
    private fun owns(component: Component): Boolean {
        val inter = component.idHash ushr 16
        if (inter in 747..750) return true
        if (inter != TOP) return false
        if (component.contentType == ComponentContentType.MINIMAP) {
            return false
        }
        var current: Component? = component
        // The parent walk is capped at 16 levels; a deeper chain, a missing interface or reaching
        // a parentId of -1 all count as not owned.
        repeat(16) {
            val node = current ?: return false
            when (node.idHash and 0xffff) {
                40, 31, 14 -> return true
                205 -> return false
            }
            current = Interface.INTERFACES?.get(TOP)?.components?.getOrNull(node.parentId and 0xffff)
            if (node.parentId == -1) return false
        }
        return false
    }

    /**
     * Only non-container components are skipped, so an owned container still goes through normal
     * rendering.
     */
    fun skipRender(component: Component): Boolean =
        active() && owns(component) && component.type != ComponentType.CONTAINER

    /**
     * Keeps native mouse handling for everything the HUD does not draw, and for all components
     * while the HUD is inactive.
     */
    fun allowsNativePointer(component: Component): Boolean =
        !active() || !owns(component)

    /**
     * Must run when the minimap is drawn, in the same cycle and before draw and frame, which
     * compare mapSeenCycle with Client.cycles for equality.
     */
    fun minimapDrawn(component: Component) {
        if (active() && component.idHash == TOP shl 16 or 190) {
            mapSeenCycle = Client.cycles
        }
    }

    /**
     * Native component for each control, packed as (interface shl 16) or component id;
     * addHoverMenu uses all of interface 747 for SUMMON rather than this hash.
     */
    fun nativeHash(control: OrbitHudControl): Int =
        when (control) {
            OrbitHudControl.HP -> 748 shl 16 or 2
            OrbitHudControl.PRAYER -> 749 shl 16 or 4
            OrbitHudControl.RUN -> 750 shl 16 or 4
            OrbitHudControl.SUMMON -> 747 shl 16 or 19
            OrbitHudControl.COMPASS -> 746 shl 16 or 194
            OrbitHudControl.XP -> 746 shl 16 or 55
            OrbitHudControl.MAP -> 746 shl 16 or 200
            OrbitHudControl.POUCH -> 746 shl 16 or 208
            OrbitHudControl.EXIT -> 746 shl 16 or 195
        }

    fun nativeComponent(control: OrbitHudControl): Component? {
        val hash = nativeHash(control)
        return Interface.INTERFACES?.getOrNull(hash ushr 16)?.getComponent(hash)
    }

    /** Adds the native menu entries of the hovered Orbit control. */
    fun addHoverMenu(mouseX: Int, mouseY: Int) {
        // Skips while a menu is open or when the minimap was last drawn more than two cycles ago;
        // at cycle 100, a mapSeenCycle of 98 passes but 97 returns.
        if (!active() || MiniMenu.isOpen || mapSeenCycle < Client.cycles - 2) return
        val localX = mouseX - originX()
        val localY = mouseY - originY()
        val control = hitTestLocal(localX, localY)
        if (control == null) {
            // Offsets are measured from the minimap centre at HUD-local (150, 137); 92 is half of
            // MAP_SIZE.
            val compassX = localX - 150
            val compassY = localY - 137
            val compassRadiusSq = compassX * compassX + compassY * compassY
            // Clear native entries on the ring between the minimap edge and the HUD rim.
            if (compassRadiusSq > 92 * 92 && compassRadiusSq <= 123 * 123) MiniMenu.resetEntries()
            return
        }

        // Native entries gathered so far are dropped so that only the hovered control's entries
        // remain, and the cursor is reset to -1.
        MiniMenu.resetEntries()
        Client.setDefaultMenuCursor(-1)

        // Summon adds every visible component of interface 747 that has options, not a single
        // mapped component.
        if (control == OrbitHudControl.SUMMON) {
            Interface.INTERFACES?.getOrNull(747)?.components?.forEach { component ->
                if (component != null && visibleWithParents(component) && component.options != null) {
                    interfaceComponentHovered(component)
                }
            }
            return
        }

        val component = nativeComponent(control)
        if (component != null && visibleWithParents(component)) {
            interfaceComponentHovered(component)
        }
    }

    /**
     * Walks from a component up through Interface.getSub for at most 32 steps; returns true only
     * on reaching a root of 746 with nothing hidden along the way, and false if any level is
     * hidden, a link is missing or the chain is longer.
     */
    private fun visibleWithParents(component: Component): Boolean {
        var current: Component? = component
        repeat(32) {
            val node = current ?: return true
            if (InterfaceRenderer.isComponentHidden(node)) return false
            val interId = node.idHash ushr 16
            if (node.parentId == -1 && interId == TOP) return true
            val inter = Interface.INTERFACES?.getOrNull(interId) ?: return false
            current = Interface.getSub(inter, node) ?: return false
        }
        return false
    }

    /** Samples current game state for the HUD. */
    fun state(): OrbitHudState {
        val vars = VarProviders.PLAYER_VAR_PROVIDER
        val mouse = MouseRecord.recorder
        val skills = Client.SKILL_LEVEL_ACTUAL
        // Negative readings are clamped to 0; each maximum is the actual level times 10 and at
        // least 1, so level 99 at index 3 gives 990 and level 0 gives 1.
        val hitpoints = vars.getVarBitValue(7198).coerceAtLeast(0)
        val maxHitpoints = (skills[3] * 10).coerceAtLeast(1)
        val prayer = vars.getVarValue(2382).coerceAtLeast(0)
        val maxPrayer = (skills[5] * 10).coerceAtLeast(1)
        val run = Client.RUN_ENERGY.coerceIn(0, 100)
        val summoning = Client.SKILL_LEVEL_VISIBLE[23].coerceAtLeast(0)
        val maxSummoning = skills[23].coerceAtLeast(1)
        // Run counts as active only when VARC_INT entry 182 is exactly 1, and prayer whenever var
        // 173 is non-zero.
        val runActive = VarcTypeList.VARC_INT?.getOrNull(182) == 1
        val prayerActive = vars.getVarValue(173) != 0
        // The hovered control comes from the recorded mouse position and is null when no recorder
        // exists.
        val control = mouse?.let { hitTestLocal(it.mouseX - originX(), it.mouseY - originY()) }
        return OrbitHudState(
            hitpoints,
            maxHitpoints,
            prayer,
            maxPrayer,
            run,
            summoning,
            maxSummoning,
            runActive,
            prayerActive,
            control,
        )
    }

    fun draw(toolkit: AbstractToolkit) {
        // Draws only on the exact cycle in which the minimap was drawn, after clearing any clip
        // left by earlier rendering.
        if (!active() || mapSeenCycle != Client.cycles) return
        toolkit.resetClipping()
        OrbitHudArt.draw(toolkit, originX(), originY(), state())
        readyFrames++
    }

    fun frame(toolkit: AbstractToolkit) {
        // The capture waits for 200 drawn HUD frames on a cycle with a fresh minimap;
        // OrbitHudQa.tick runs every frame whether or not the HUD is active.
        if (active() && mapSeenCycle == Client.cycles && readyFrames >= 200) {
            captureQa(toolkit, state())
        }
        OrbitHudQa.tick(toolkit)
    }

    private fun captureQa(toolkit: AbstractToolkit, state: OrbitHudState) {
        val outputPath = System.getProperty("ns99.orbit.qaDir") ?: return
        if (captured || ComponentMinimap.minimapBackground == null) return
        // Without the qaDir property nothing happens; because captured is set before the work
        // starts, an exception or a missing canvas still ends capturing for good.
        captured = true
        try {
            val output = java.io.File(outputPath).apply { mkdirs() }
            val canvas = GameShell.gameCanvas ?: return
            val width = canvas.getWidth()
            val height = canvas.getHeight()
            val pixels = toolkit.copyPixelRectangle(0, 0, width, height)
            java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB).apply {
                setRGB(0, 0, width, height, pixels, 0, width)
                javax.imageio.ImageIO.write(this, "png", java.io.File(output, "orbit-in-game.png"))
            }
            // Each control's JSON entry holds its screen bounds from controlBounds and the idHash
            // of its native component, or -1 when that component cannot be found.
            val controls = OrbitHudControl.entries.joinToString(",\n") { control ->
                val rect = controlBounds(control)
                "\"${control.name}\":{\"x\":${rect.x},\"y\":${rect.y},\"width\":${rect.width},\"height\":${rect.height},\"nativeHash\":${nativeComponent(control)?.idHash ?: -1}}"
            }
            java.io.File(output, "orbit-state.json").writeText(
                "{\"mapPresent\":true,\"topInterface\":${Client.BASE_WINDOW_ID},\"hitpoints\":${state.hitpoints}," +
                    "\"maxHitpoints\":${state.maxHitpoints},\"prayer\":${state.prayer},\"maxPrayer\":${state.maxPrayer}," +
                    "\"run\":${state.run},\"summoning\":${state.summoning},\"maxSummoning\":${state.maxSummoning}," +
                    "\"runActive\":${state.runActive},\"prayerActive\":${state.prayerActive},\"controls\":{$controls}}",
            )
            println("[NS99-ORBIT-QA] native map and HUD captured: orbit-state.json")
        } catch (throwable: Throwable) {
            println("[NS99-ORBIT-QA] capture failed: ${throwable.javaClass.simpleName}")
        }
    }
}
