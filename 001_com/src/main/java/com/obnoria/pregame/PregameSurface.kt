/*
 * Draws the whole pre-game screen and turns user input into PregameAction values. A host pushes
 * each new PregameSnapshot through updateSnapshot. That restarts the fade when the stage changes,
 * syncs the world list and text fields, points the atmosphere at the stage's scene and calls
 * refresh. refresh asks controls() which components belong to the stage, hides the rest, updates
 * button states and lays everything out again. doLayout and paintStage both place things relative
 * to card() and multiply every size by scale(), so painted labels line up with the Swing controls,
 * while clicks, slider moves and list picks all leave through send.
 */
package com.obnoria.pregame

import com.obnoria.graphics.autodetect.QualityTier
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSlider
import javax.swing.ListSelectionModel
import javax.swing.ScrollPaneConstants
import kotlin.math.min

/**
 * The whole pre-game screen: the painted backdrop and card for the current [PregameStage], with the
 * Swing controls that stage needs laid out on the card. It shows a [PregameSnapshot] and raises
 * [PregameAction]s; it never talks to the game itself.
 */
class PregameSurface(private val onAction: (PregameAction) -> Unit) : JPanel(null) {

    /** Seconds, for the animations; previews drive it by hand. */
    var clock: () -> Double = { System.nanoTime() / 1_000_000_000.0 }

    /**
     * Last snapshot given to updateSnapshot. Every control state, label and painted text is read
     * from it, and only updateSnapshot replaces it.
     */
    var snapshot: PregameSnapshot = PregameSnapshot()
        private set

    /**
     * Backdrop painter. It is handed repaint() as a callback so it can ask the panel to redraw
     * itself.
     */
    private val atmosphere = Atmosphere { repaint() }
    /**
     * Clock time at which the current stage first appeared. It stays NaN until the first
     * updateSnapshot, and reveal() treats NaN as fully shown.
     */
    private var stageShownAt = Double.NaN
    /**
     * True while the graphics card shows one button per QualityTier. The Choose myself button
     * flips it, and every stage change resets it to false.
     */
    private var choosing = false
    /**
     * Tier marked active on the graphics card. Tier buttons set it, Choose myself sets it to the
     * current tier, and previewGraphicsChoosing sets it directly.
     */
    private var chosenTier: QualityTier? = null

    /**
     * Buttons by string id. Lookups use getValue, which throws for an unknown id, so every id
     * named in controls() and refresh() must be registered in init.
     */
    private val buttons = LinkedHashMap<String, NsButton>()

    // — login —
    private val username = NsTextField(Glyph.USER, "Username or email")
    private val password = NsPasswordField("Password")
    private val remember = NsCheckBox("Remember username")

    // — account, recovery, display name, social —
    private val email = NsTextField(Glyph.MAIL, "Email address")
    private val newPassword = NsPasswordField("Choose a password")
    private val age = NsTextField(Glyph.CALENDAR, "Age")
    private val recoverEmail = NsTextField(Glyph.MAIL, "Email address")
    private val displayName = NsTextField(Glyph.USER, "Display name")
    private val socialName = NsTextField(Glyph.FRIENDS, "Name")

    // — worlds —
    private val worldModel = DefaultListModel<PregameWorld>()
    private val worldList = JList(worldModel)
    private val worldScroll: JScrollPane

    // — settings: a slider for each volume, over the game's levels (a byte) —
    private val volumes = listOf("music", "effects", "ambience", "voice").associateWith { kind ->
        JSlider(0, 255).also {
            // The title-cased kind becomes the component name, which paintStage draws as the row
            // label on the settings card; for example "effects" gives "Effects".
            it.name = kind.replaceFirstChar(Char::titlecase)
            it.isOpaque = false
            it.setUI(NsSliderUI(it) { scale() })
            // Only values that differ from the snapshot are sent. When refresh() sets the value
            // from the snapshot, this listener fires too, but the values match and nothing is sent
            // back.
            it.addChangeListener { _ -> if (it.value != volume(kind)) send(PregameAction.SetVolume(kind, it.value)) }
        }
    }

    /**
     * The eight text and password fields in one list, so init can add them all in one loop.
     */
    private val fields: List<JComponent> = listOf(username, password, email, newPassword, age, recoverEmail, displayName, socialName)

    /**
     * Registers every button with its action, then adds the fields, checkbox, world list and
     * sliders to the null-layout panel. It wires their listeners and ends with refresh, so only
     * the default stage's controls start visible.
     */
    init {
        isOpaque = true
        background = Pal.INK
        // Makes Tab traversal cycle among this panel's controls.
        isFocusCycleRoot = true

        // submitLogin checks the fields first, so an empty form never sends Login.
        button("login", "Log in", Look.PRIMARY) { submitLogin() }.pulse = true
        button("create", "Create account", Look.SECONDARY) { send(PregameAction.Navigate(PregameStage.CREATE_ACCOUNT)) }
        button("toLogin", "Log in", Look.PRIMARY) { send(PregameAction.Navigate(PregameStage.LOGIN)) }
        button("recover", "Forgot your password?", Look.LINK) { send(PregameAction.Navigate(PregameStage.RECOVER)) }
        button("cancel", "Cancel", Look.SECONDARY) { send(PregameAction.CancelLogin) }
        // The target is chosen by home() at click time: the lobby once authenticated, otherwise
        // login.
        button("back", "Back", Look.GHOST, Glyph.HOME) { send(PregameAction.Navigate(home())) }
        // Sends the selected world id as it stands at click time; refresh keeps this button
        // disabled while that id is null.
        button("enter", "Enter world", Look.PRIMARY, Glyph.PLAY) { send(PregameAction.EnterWorld(snapshot.selectedWorld)) }.pulse = true
        button("refresh", "Refresh", Look.SECONDARY, Glyph.REFRESH) { send(PregameAction.RefreshWorlds) }
        button("logout", "Log out", Look.GHOST, Glyph.EXIT) { send(PregameAction.Logout) }
        button("signup", "Create account", Look.PRIMARY) { submitSignup() }
        button("sendRecovery", "Send recovery email", Look.PRIMARY) { send(PregameAction.RequestRecovery(recoverEmail.text.trim())) }
        button("checkName", "Check", Look.SECONDARY) { send(PregameAction.CheckDisplayName(displayName.text.trim())) }
        button("setName", "Use this name", Look.PRIMARY) { send(PregameAction.SetDisplayName(displayName.text.trim())) }
        button("addFriend", "Add friend", Look.SECONDARY, Glyph.FRIENDS) { send(PregameAction.AddFriend(socialName.text.trim())) }
        button("joinFriends", "Join channel", Look.SECONDARY, Glyph.CHAT) { send(PregameAction.JoinFriendsChat(socialName.text.trim())) }
        button("joinClan", "Join clan", Look.SECONDARY, Glyph.SHIELD) { send(PregameAction.JoinClanChat(socialName.text.trim())) }
        button("navLobby", "Lobby", Look.NAV, Glyph.HOME) { send(PregameAction.Navigate(PregameStage.LOBBY)) }
        button("navWorlds", "Worlds", Look.NAV, Glyph.GLOBE) { send(PregameAction.Navigate(PregameStage.WORLDS)) }
        button("navFriends", "Friends", Look.NAV, Glyph.FRIENDS) { send(PregameAction.Navigate(PregameStage.FRIENDS)) }
        button("navFriendsChat", "Chat", Look.NAV, Glyph.CHAT) { send(PregameAction.Navigate(PregameStage.FRIENDS_CHAT)) }
        button("navClan", "Clan", Look.NAV, Glyph.SHIELD) { send(PregameAction.Navigate(PregameStage.CLAN_CHAT)) }
        button("navSettings", "Settings", Look.NAV, Glyph.GEAR) { send(PregameAction.Navigate(PregameStage.SETTINGS)) }
        // Toggles send the inverse of the snapshot's flag instead of flipping local state, so the
        // switch changes look only when the next snapshot arrives.
        button("animated", "Animated background", Look.TOGGLE) { send(PregameAction.SetAnimatedBackground(!snapshot.animatedBackground)) }
        button("detail", "High detail", Look.TOGGLE) { send(PregameAction.SetHighDetail(!snapshot.highDetail)) }
        button("audio", "Sound", Look.TOGGLE) { send(PregameAction.ToggleAudio(snapshot.muted)) }
        button("detect", "Detect graphics", Look.SECONDARY, Glyph.STAR) { send(PregameAction.DetectGraphics) }
        button("save", "Save", Look.PRIMARY, Glyph.CHECK) { send(PregameAction.SaveSettings) }
        button("recommended", "Use recommended", Look.PRIMARY) {
            // Does nothing when the snapshot has no graphics offer; the true flag marks the pick
            // as the recommended one.
            snapshot.graphics?.let { send(PregameAction.SetGraphicsTier(it.recommended, true)) }
        }.pulse = true
        // Handled locally, with no action sent, so refresh must run here to show or hide the tier
        // row.
        button("choose", "Choose myself", Look.SECONDARY) { choosing = !choosing; chosenTier = snapshot.graphics?.current; refresh() }
        button("keep", "Keep my settings", Look.GHOST) { send(PregameAction.KeepGraphics) }
        // One button per QualityTier, with id "tier" plus the enum name; controls() and refresh()
        // rebuild the same ids.
        for (tier in QualityTier.entries) {
            button("tier${tier.name}", tier.label, Look.SECONDARY) {
                chosenTier = tier
                // The second argument is true only when the picked tier equals the recommended
                // one.
                send(PregameAction.SetGraphicsTier(tier, tier == snapshot.graphics?.recommended))
            }
        }

        for (field in fields) add(field)
        add(remember)
        remember.isOpaque = false
        remember.foreground = Pal.PARCH
        remember.reveal = PregameSurfacePlaceClosure(this)
        username.chrome.reveal = PregameSurfaceFieldClosure(this)
        password.chrome.reveal = PregameSurfacePasswordClosure(this)
        for (field in listOf(email, age, recoverEmail, displayName, socialName)) field.chrome.reveal = PregameSurfaceFieldClosure(this)
        newPassword.chrome.reveal = PregameSurfacePasswordClosure(this)

        // Enter in the password field logs in, as the Log in button does.
        password.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_ENTER) submitLogin()
            }
        })

        worldList.isOpaque = false
        worldList.selectionMode = ListSelectionModel.SINGLE_SELECTION
        worldList.cellRenderer = WorldCell { scale() }
        worldList.addMouseListener(PregameSurfaceBuildLobbyListClosure1x3(worldList, this))
        // Skips events fired while the selection is still changing. It sends SelectWorld only for
        // an id that differs from the snapshot, so updateSnapshot setting selectedIndex does not
        // echo back to the host.
        worldList.addListSelectionListener { e ->
            if (!e.valueIsAdjusting) worldList.selectedValue?.let { if (it.id != snapshot.selectedWorld) send(PregameAction.SelectWorld(it.id)) }
        }
        // The pane is transparent and borderless so the card shows through, and horizontal
        // scrolling is turned off.
        worldScroll = JScrollPane(worldList).apply {
            isOpaque = false
            viewport.isOpaque = false
            border = null
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            verticalScrollBar.setUI(NsScrollBarUI { scale() })
        }
        add(worldScroll)
        volumes.values.forEach(::add)
        // Hides every control not used by the default snapshot's stage before the first paint.
        refresh()
    }

    /**
     * Creates a button, runs action on each click, registers it under id and adds it to the panel.
     * It returns the button so callers can set pulse.
     */
    private fun button(id: String, label: String, look: Look, glyph: Glyph? = null, action: () -> Unit): NsButton {
        val b = NsButton(label, look, glyph)
        b.reveal = PregameSurfaceButtonButtonClosure1x2(this)
        b.addActionListener { action() }
        buttons[id] = b
        add(b)
        return b
    }

    /** Raises [action] to the host. */
    fun send(action: PregameAction) = onAction(action)

    /** How far the current stage has faded in, 0 to 1. */
    fun reveal(): Float {
        // Before any stage has been shown there is nothing to fade.
        if (stageShownAt.isNaN()) return 1f
        // Time since the stage appeared over a 0.6 second fade, clamped to 0..1.
        val x = ((clock() - stageShownAt) / 0.6).toFloat().coerceIn(0f, 1f)
        // Smoothstep easing: x=0.5 gives 0.25*2=0.5 and x=0.25 gives 0.0625*2.5=0.156, so the fade
        // starts and ends slowly.
        return x * x * (3 - 2 * x)
    }

    /**
     * Reads one of the four audio levels from the snapshot; any kind other than music, effects or
     * ambience maps to voice.
     */
    private fun volume(kind: String): Int = snapshot.audio.run {
        when (kind) { "music" -> music; "effects" -> effects; "ambience" -> ambience; else -> voice }
    }

    /**
     * Scales against a 1280x720 design size using the tighter axis, clamped to 0.6..2. For example
     * 1920x1080 gives 1.5, and 800x600 gives min(0.625, 0.833)=0.625. Before the panel has a size
     * it returns 1.
     */
    private fun scale(): Float = if (width <= 0 || height <= 0) 1f else min(width / 1280f, height / 720f).coerceIn(0.6f, 2f)

    private fun home(): PregameStage = if (snapshot.authenticated) PregameStage.LOBBY else PregameStage.LOGIN

    /** Shows [next]. A new stage fades in from the start. */
    fun updateSnapshot(next: PregameSnapshot) {
        val previous = snapshot
        snapshot = next
        // A stage change, or the very first snapshot, restarts the fade and closes the tier
        // chooser.
        if (next.stage != previous.stage || stageShownAt.isNaN()) {
            stageShownAt = clock()
            choosing = false
            // Leaving the login stage masks the password again.
            if (previous.stage == PregameStage.LOGIN) password.conceal()
        }
        // The snapshot's username only fills an empty field, so it never overwrites what the user
        // has typed.
        if (username.text.isEmpty() && next.username.isNotEmpty()) username.text = next.username
        remember.isSelected = next.rememberUsername
        // Rebuilds the model only when the size or some element differs, so an unchanged list
        // keeps its current selection instead of being cleared.
        if (worldModel.size() != next.worlds.size || (0 until worldModel.size()).any { worldModel[it] != next.worlds[it] }) {
            worldModel.clear()
            next.worlds.forEach(worldModel::addElement)
        }
        // When no world has the selected id, indexOfFirst gives -1 and the list's selection is
        // left as it is.
        val selected = next.worlds.indexOfFirst { it.id == next.selectedWorld }
        if (selected >= 0 && worldList.selectedIndex != selected) worldList.selectedIndex = selected
        // Hands the atmosphere the scene art and mood for the snapshot's stage, with the current
        // time.
        atmosphere.scene(sceneName(), mood(), clock())
        refresh()
    }

    /**
     * Picks the backdrop mood by stage; stages not listed, such as the lobby, worlds, friends and
     * chat pages, fall to HALL.
     */
    private fun mood(): Mood = when (snapshot.stage) {
        PregameStage.BOOT -> Mood.BOOT
        PregameStage.LOADING, PregameStage.WORLD_LOADING, PregameStage.READY -> Mood.KINGDOM
        PregameStage.WELCOME, PregameStage.LOGIN, PregameStage.AUTHENTICATING, PregameStage.RECOVER -> Mood.GATE
        PregameStage.CREATE_ACCOUNT, PregameStage.DISPLAY_NAME -> Mood.WILDS
        PregameStage.SETTINGS, PregameStage.GRAPHICS_SETUP -> Mood.SANCTUM
        PregameStage.ERROR -> Mood.SHADOW
        PregameStage.QUEUE, PregameStage.CONNECTING -> Mood.FROST
        else -> Mood.HALL
    }

    /**
     * Colour grade passed to paintGrade; stages not listed get CENTER.
     */
    private fun grade(): Grade = when (snapshot.stage) {
        PregameStage.BOOT -> Grade.BOOT
        PregameStage.LOADING -> Grade.LOADING
        PregameStage.WORLD_LOADING, PregameStage.READY, PregameStage.CONNECTING -> Grade.WORLD
        PregameStage.LOBBY, PregameStage.WORLDS, PregameStage.FRIENDS, PregameStage.FRIENDS_CHAT, PregameStage.CLAN_CHAT -> Grade.LOBBY
        else -> Grade.CENTER
    }

    /** The artwork behind the stage: the snapshot's loading art, else one per mood. */
    private fun sceneName(): String = snapshot.loadingArt.ifBlank { "scene-${mood().name.lowercase()}.jpg" }

    /** The controls shown on the current stage, top to bottom. */
    private fun controls(): List<Component> {
        val b = buttons
        // Tab buttons in a fixed order, put first on every lobby-side stage; doLayout splits them
        // out again by their NAV look.
        val nav = listOf("navLobby", "navWorlds", "navFriends", "navFriendsChat", "navClan", "navSettings").map { b.getValue(it) }
        // This when has no else branch, so adding a PregameStage value requires a branch here, as
        // it does in title().
        return when (snapshot.stage) {
            PregameStage.WELCOME -> listOf(b.getValue("toLogin"), b.getValue("create"))
            PregameStage.LOGIN -> listOf(username, password, remember, b.getValue("login"), b.getValue("create"), b.getValue("recover"))
            PregameStage.AUTHENTICATING, PregameStage.CONNECTING, PregameStage.QUEUE -> listOf(b.getValue("cancel"))
            PregameStage.LOBBY -> nav + listOf(b.getValue("enter"), b.getValue("logout"))
            PregameStage.WORLDS -> nav + listOf(worldScroll, b.getValue("enter"), b.getValue("refresh"))
            PregameStage.FRIENDS -> nav + listOf(socialName, b.getValue("addFriend"))
            PregameStage.FRIENDS_CHAT -> nav + listOf(socialName, b.getValue("joinFriends"))
            PregameStage.CLAN_CHAT -> nav + listOf(socialName, b.getValue("joinClan"))
            PregameStage.CREATE_ACCOUNT -> listOf(email, newPassword, age, b.getValue("signup"), b.getValue("back"))
            PregameStage.RECOVER -> listOf(recoverEmail, b.getValue("sendRecovery"), b.getValue("back"))
            PregameStage.DISPLAY_NAME -> listOf(displayName, b.getValue("checkName"), b.getValue("setName"))
            // Settings order is three toggles, the four sliders in map order, then Detect and
            // Save; paintStage labels each toggle and slider at its laid-out y.
            PregameStage.SETTINGS -> nav + listOf(b.getValue("animated"), b.getValue("detail"), b.getValue("audio")) + volumes.values + listOf(b.getValue("detect"), b.getValue("save"))
            PregameStage.GRAPHICS_SETUP -> buildList {
                add(b.getValue("recommended"))
                add(b.getValue("choose"))
                // Tier buttons appear only after Choose myself.
                if (choosing) QualityTier.entries.forEach { add(b.getValue("tier${it.name}")) }
                // Keep is offered only when a current tier is known.
                if (snapshot.graphics?.current != null) add(b.getValue("keep"))
            }
            PregameStage.ERROR -> listOf(b.getValue("back"))
            // These stages show no controls; the card and status text are still painted, except on
            // BOOT.
            PregameStage.BOOT, PregameStage.LOADING, PregameStage.WORLD_LOADING, PregameStage.READY -> emptyList()
        }
    }

    /** Brings the controls in line with the snapshot and lays them out again. */
    private fun refresh() {
        // A set for membership tests. Every child of the panel not listed for the stage is hidden,
        // whether button, field, checkbox, scroll pane or slider.
        val shown = controls().toSet()
        for (c in components) c.isVisible = c in shown
        val b = buttons
        // The Log in button stays enabled throughout the login stage, even when canLogin is false.
        b.getValue("login").isEnabled = snapshot.canLogin || snapshot.stage == PregameStage.LOGIN
        b.getValue("enter").text = "Enter ${snapshot.selectedWorldName}"
        b.getValue("enter").isEnabled = snapshot.selectedWorld != null
        b.getValue("setName").isEnabled = snapshot.nameAvailable
        b.getValue("animated").on = snapshot.animatedBackground
        b.getValue("detail").on = snapshot.highDetail
        // The Sound switch shows as on when the snapshot is not muted.
        b.getValue("audio").on = !snapshot.muted
        // A slider being dragged keeps its place until the host has its value.
        for ((kind, slider) in volumes) if (!slider.valueIsAdjusting) slider.value = volume(kind)
        // Shows "Use " plus the recommended tier's label, falling back to "Use recommended" when
        // there is no graphics offer.
        b.getValue("recommended").text = snapshot.graphics?.let { "Use ${it.recommended.label}" } ?: "Use recommended"
        for (tier in QualityTier.entries) b.getValue("tier${tier.name}").active = tier == chosenTier
        val navFor = mapOf(
            PregameStage.LOBBY to "navLobby", PregameStage.WORLDS to "navWorlds", PregameStage.FRIENDS to "navFriends",
            PregameStage.FRIENDS_CHAT to "navFriendsChat", PregameStage.CLAN_CHAT to "navClan", PregameStage.SETTINGS to "navSettings",
        )
        // Highlights the tab for the current stage and clears the rest.
        for ((stage, id) in navFor) b.getValue(id).active = snapshot.stage == stage
        // revalidate only queues validation. Calling doLayout directly sets the new bounds at
        // once, so the next paint sees them.
        revalidate()
        doLayout()
        repaint()
    }

    /** The card the stage is drawn on. */
    private fun card(): Rectangle2D.Float {
        // The card is 560x520 scaled, capped to leave 20 px on each side, centred and pushed 30*s
        // down. At 1280x720, s=1 gives w=560, h=520, x=(1280-560)/2=360 and y=(720-520)/2+30=130.
        val s = scale()
        val w = min(width - 40f, 560f * s)
        val h = min(height - 40f, 520f * s)
        return Rectangle2D.Float((width - w) / 2f, (height - h) / 2f + 30f * s, w, h)
    }

    /**
     * Positions every shown control relative to card() and passes the scale to each. Swing calls
     * it, and so does refresh.
     */
    override fun doLayout() {
        val s = scale()
        atmosphere.resize(width, height)
        val card = card()
        val shown = controls()
        // Tabs are told apart from other controls by their NAV look.
        val nav = shown.filter { it is NsButton && it.look == Look.NAV }
        val rest = shown - nav.toSet()
        // Tabs run in a row above the card.
        if (nav.isNotEmpty()) {
            // Equal widths: six tabs on a 560-wide card are 93.3 each, truncated to 93 px.
            val tabW = card.width / nav.size
            // Tabs sit in a strip 44*s above the card top, 36*s tall.
            nav.forEachIndexed { i, c -> c.setBounds((card.x + i * tabW).toInt(), (card.y - 44f * s).toInt(), tabW.toInt(), (36f * s).toInt()) }
        }
        // Everything else stacks in a column in the lower part of the card.
        var y = card.y + 150f * s
        // The column starts 150*s below the card top, below the painted title, divider and status
        // text, with 40*s padding at each side.
        val x = card.x + 40f * s
        val w = card.width - 80f * s
        for (c in rest) {
            val h = when (c) {
                // The world list takes the space left down to 110*s above the card bottom, which
                // holds the two 44*s buttons and gaps below it, but never less than 60*s. At s=1
                // on a 520-high card that is 520-150-110=260.
                worldScroll -> (card.y + card.height - 110f * s - y).coerceAtLeast(60f * s)
                is NsTextField, is NsPasswordField -> 46f * s
                is NsCheckBox, is JSlider -> 26f * s
                else -> if ((c as NsButton).look == Look.LINK || c.look == Look.TOGGLE) 26f * s else 44f * s
            }
            // A slider takes the right half of its row; its name is painted on the left, as a switch's is.
            val left = if (c is JSlider) w / 2f else 0f
            // Sliders start halfway across their row; at s=1 the column is 560-80=480 wide, so a
            // slider starts 240 px in and is 240 wide.
            c.setBounds((x + left).toInt(), y.toInt(), (w - left).toInt(), h.toInt())
            // Each kind takes the scale its own way: fields through rescale, the checkbox and
            // buttons through uiScale.
            when (c) {
                is NsTextField -> c.rescale(s)
                is NsPasswordField -> c.rescale(s)
                is NsCheckBox -> c.uiScale = s
                is NsButton -> c.uiScale = s
            }
            // 10*s gap between rows.
            y += h + 10f * s
        }
        // Tabs skipped the loop above, so their scale is set here.
        for (c in nav) (c as NsButton).uiScale = s
        // Row height tracks the scale: 52 px at s=1 and 31 px at s=0.6.
        worldList.fixedCellHeight = (52f * s).toInt()
        // The list sits in a scroll pane that is laid out here too, so a render without a visible
        // window (previews) still shows its rows.
        worldScroll.doLayout()
        worldScroll.viewport.doLayout()
    }

    /**
     * Paints onto a copy of the Graphics so hints and paint changes stay local. Layers go scene,
     * air, grade, then the card and its text.
     */
    override fun paintComponent(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        try {
            Ornament.hints(g)
            // One clock reading per frame keeps every layer in step.
            val t = clock()
            val w = width
            val h = height
            val animated = snapshot.animatedBackground
            atmosphere.paintScene(g, w, h, t, animated)
            atmosphere.paintAir(g, w, h, t, animated)
            atmosphere.paintGrade(g, w, h, grade())
            paintStage(g, t)
        } finally {
            // The copy is disposed even if a painter throws.
            g.dispose()
        }
    }

    /**
     * Draws the logo title, card, heading, status lines, progress, queue and error text, then the
     * stage's extras. Every alpha is scaled by reveal(), so the whole card fades in together.
     */
    private fun paintStage(g: Graphics2D, t: Double) {
        val s = scale()
        val r = reveal()
        val card = card()
        val cx = width / 2f
        // The logo sits higher when tabs occupy the strip above the card.
        Type.gold(g, "New School 99", cx, card.y - (if (hasNav()) 64f else 24f) * s, NsFonts.display(44f * s, true, 0.04f), Align.CENTER, alpha = r, glow = 0.4f)
        // On BOOT only the logo and status line are drawn, with no card.
        if (snapshot.stage == PregameStage.BOOT) {
            Type.shadowed(g, snapshot.status, cx, card.y + card.height / 2f, NsFonts.body(18f * s), Pal.a(Pal.PARCH, r), Align.CENTER)
            return
        }
        Ornament.panel(g, card.x, card.y, card.width, card.height, corner = 16f * s, alpha = 0.78f * r)
        Type.gold(g, title(), cx, card.y + 52f * s, NsFonts.label(22f * s, true, 0.2f), Align.CENTER, alpha = r)
        Ornament.divider(g, cx, card.y + 70f * s, card.width * 0.5f, r)
        // Text starts 104*s below the card top. paragraph returns the next free y, so each block
        // stacks under the one before.
        var y = card.y + 104f * s
        val textW = card.width - 80f * s
        val left = card.x + 40f * s
        val body = NsFonts.body(16f * s)
        // A non-blank status takes the place of the stage's default subtitle.
        val line = snapshot.status.ifBlank { subtitle() }
        if (line.isNotBlank()) y = Type.paragraph(g, line, cx, y, textW, body, Pal.a(Pal.IVORY, r), align = Align.CENTER, maxLines = 2, shadow = true)
        if (snapshot.detail.isNotBlank()) y = Type.paragraph(g, snapshot.detail, cx, y, textW, NsFonts.body(14f * s), Pal.a(Pal.MUTED, r), align = Align.CENTER, maxLines = 2)
        snapshot.progress?.let { percent -> paintProgress(g, left, y + 10f * s, textW, percent, s, r, t) }
        snapshot.queuePosition?.let {
            Type.shadowed(g, "You are number $it in the queue", cx, y + 40f * s, NsFonts.body(16f * s), Pal.a(Pal.GOLD_HI, r), Align.CENTER)
        }
        // Error text goes at a fixed 120*s below the card top, not after the status lines, and may
        // run to four lines.
        snapshot.error?.let {
            Type.paragraph(g, it, cx, card.y + 120f * s, textW, body, Pal.a(Pal.RUBY, r), align = Align.CENTER, maxLines = 4, shadow = true)
        }
        when (snapshot.stage) {
            // Each friend row is the name and status joined by a middle dot.
            PregameStage.FRIENDS -> paintNames(g, snapshot.friends.map { "${it.name}  ·  ${it.status}" }, card, s, r)
            PregameStage.FRIENDS_CHAT, PregameStage.CLAN_CHAT -> paintNames(g, snapshot.channelMembers, card, s, r)
            PregameStage.DISPLAY_NAME -> snapshot.nameFeedback?.let {
                // Green when the name is available, red otherwise.
                Type.shadowed(g, it, cx, card.y + card.height - 30f * s, body, Pal.a(if (snapshot.nameAvailable) Pal.EMERALD_HI else Pal.RUBY, r), Align.CENTER)
            }
            PregameStage.GRAPHICS_SETUP -> snapshot.graphics?.let { offer ->
                Type.paragraph(g, offer.recommended.summary, cx, y + 4f * s, textW, NsFonts.body(14f * s), Pal.a(Pal.PARCH, r), align = Align.CENTER, maxLines = 3)
            }
            // Labels each slider and toggle on the left at its laid-out row, at the row's middle
            // plus 5*s; a slider leaves that left half free.
            PregameStage.SETTINGS -> for (c in controls()) if (c is JSlider || (c as? NsButton)?.look == Look.TOGGLE) {
                Type.shadowed(g, c.name, card.x + 40f * s, c.y + c.height / 2f + 5f * s, NsFonts.body(15f * s), Pal.a(Pal.PARCH, r))
            }
            else -> Unit
        }
    }

    /**
     * Uses the same NAV test as doLayout, so the logo moves up exactly when tabs are laid out.
     */
    private fun hasNav(): Boolean = controls().any { it is NsButton && it.look == Look.NAV }

    /**
     * A bar 10*s tall with fully rounded ends. The fill clamps the percent, so 150 fills the whole
     * track, but the label prints the raw value.
     */
    private fun paintProgress(g: Graphics2D, x: Float, y: Float, w: Float, percent: Int, s: Float, r: Float, t: Double) {
        val h = 10f * s
        val track = RoundRectangle2D.Float(x, y, w, h, h, h)
        g.color = Color(0, 0, 0, (160 * r).toInt())
        g.fill(track)
        val share = percent.coerceIn(0, 100) / 100f
        if (share > 0f) {
            // The third argument to metal swings between 0.1 and 0.5 with sin(3t), once about
            // every 2.1 seconds.
            g.paint = Ornament.metal(y, y + h, (0.3f + 0.2f * kotlin.math.sin(t * 3.0).toFloat()).coerceIn(0f, 1f))
            g.fill(RoundRectangle2D.Float(x, y, w * share, h, h, h))
        }
        g.color = Pal.a(Pal.GOLD, 0.5f * r)
        g.draw(track)
        Type.draw(g, "$percent%", x + w / 2f, y + h + 22f * s, NsFonts.label(13f * s), Pal.a(Pal.PARCH, r), Align.CENTER)
    }

    /**
     * Lists names from 270*s below the card top, 24*s apart, stopping before a row would pass 16*s
     * above the bottom. On a 520-high card at s=1, rows at 270 through 486 fit, which is ten
     * names.
     */
    private fun paintNames(g: Graphics2D, names: List<String>, card: Rectangle2D.Float, s: Float, r: Float) {
        var y = card.y + 270f * s
        val font = NsFonts.body(15f * s)
        if (names.isEmpty()) {
            Type.shadowed(g, "Nobody here yet.", card.x + card.width / 2f, y, font, Pal.a(Pal.DIM, r), Align.CENTER)
            return
        }
        for (name in names) {
            if (y > card.y + card.height - 16f * s) break
            Type.shadowed(g, name, card.x + 48f * s, y, font, Pal.a(Pal.PARCH, r))
            y += 24f * s
        }
    }

    /**
     * Covers every stage without an else branch, like controls().
     */
    private fun title(): String = when (snapshot.stage) {
        PregameStage.BOOT, PregameStage.LOADING -> "Loading"
        PregameStage.WELCOME -> "Welcome"
        PregameStage.LOGIN -> "Log in"
        PregameStage.AUTHENTICATING -> "Logging in"
        PregameStage.LOBBY -> "Welcome, ${snapshot.playerName}"
        PregameStage.WORLDS -> "Choose a world"
        PregameStage.CONNECTING, PregameStage.WORLD_LOADING, PregameStage.READY -> snapshot.selectedWorldName
        PregameStage.CREATE_ACCOUNT -> "Create your account"
        PregameStage.RECOVER -> "Recover your account"
        PregameStage.DISPLAY_NAME -> "Choose a display name"
        PregameStage.SETTINGS -> "Settings"
        PregameStage.QUEUE -> "The world is busy"
        PregameStage.ERROR -> "Something went wrong"
        PregameStage.FRIENDS -> "Friends"
        PregameStage.FRIENDS_CHAT -> snapshot.channelName ?: "Friends chat"
        PregameStage.CLAN_CHAT -> snapshot.clanName ?: "Clan chat"
        PregameStage.GRAPHICS_SETUP -> "Graphics"
    }

    /**
     * Fallback line under the heading when the status is blank; most stages show the snapshot's
     * feedback.
     */
    private fun subtitle(): String = when (snapshot.stage) {
        PregameStage.LOBBY -> "${snapshot.selectedWorldName} is ready for you."
        PregameStage.GRAPHICS_SETUP -> snapshot.graphics?.let { "We recommend ${it.recommended.label} for this computer." } ?: ""
        PregameStage.SETTINGS -> snapshot.feedback
        else -> snapshot.feedback
    }

    /**
     * Sends Login only when both fields are filled; otherwise focus moves to the first empty one,
     * username before password. The username is trimmed, and the password is used as typed.
     */
    private fun submitLogin() {
        val user = username.text.trim()
        val pass = String(password.password)
        if (user.isEmpty() || pass.isEmpty()) {
            (if (user.isEmpty()) username else password).requestFocusInWindow()
            return
        }
        send(PregameAction.Login(user, pass, remember.isSelected))
    }

    private fun submitSignup() {
        val mail = email.text.trim()
        // An age that is not a whole number becomes 0.
        val years = age.text.trim().toIntOrNull() ?: 0
        send(PregameAction.CreateAccount(mail, String(newPassword.password), mail, years, agreedToTerms = true))
    }

    /** Moves the scene animation on; called by the window's frame timer. */
    fun animate() = repaint()

    /** The logo for the window icon, when bundled. */
    fun logoImage(): Image? = Ornament.art("logo.png")

    /** Empties and masks every password field. */
    fun clearPasswords() {
        password.text = ""
        newPassword.text = ""
        password.conceal()
        newPassword.conceal()
    }

    /** Gives the keyboard to the stage's first field, if it has one. */
    fun restoreFocus() {
        // controls() lists top to bottom, so the stage's first field gets focus; stages with no
        // field are left alone.
        controls().firstOrNull { it is NsTextField || it is NsPasswordField }?.requestFocusInWindow()
    }

    /** Loads the current artwork at once, so a headless render does not paint before it arrives. */
    fun preloadForPreview() {
        // Sizes the atmosphere to the panel, as doLayout does, before loading the art.
        atmosphere.resize(width, height)
        atmosphere.prepareNow(sceneName())
    }

    /** Shows button [id] as hovered (null: none), for previews. */
    fun previewHover(id: String?) {
        // Sets rollover on each button's model directly, clearing it on every button but the named
        // one.
        for ((key, b) in buttons) b.model.isRollover = key == id
    }

    /** Opens the choose-yourself graphics card with [tier] marked, for previews. */
    fun previewGraphicsChoosing(tier: QualityTier?) {
        // Sets the same state as the Choose myself button, without sending anything.
        choosing = true
        chosenTier = tier
        refresh()
    }

    /**
     * Fills the login fields and runs the same checks as the Log in button.
     */
    fun qaSubmitLogin(user: String, pass: String) {
        username.text = user
        password.text = pass
        submitLogin()
    }

    /**
     * Sends the same action as the Enter world button, whether or not that button is enabled.
     */
    fun qaEnterWorld() = send(PregameAction.EnterWorld(snapshot.selectedWorld))

    /**
     * Fills the signup form and submits it as the Create account button does.
     */
    fun qaSubmitSignup(mail: String, pass: String, years: Int) {
        email.text = mail
        newPassword.text = pass
        age.text = years.toString()
        submitSignup()
    }

    /**
     * Sends the name as given; the Use this name button trims it first.
     */
    fun qaSubmitDisplayName(name: String) {
        displayName.text = name
        send(PregameAction.SetDisplayName(name))
    }
}
