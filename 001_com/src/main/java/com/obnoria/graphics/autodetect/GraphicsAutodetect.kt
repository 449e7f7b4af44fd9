package com.obnoria.graphics.autodetect

import com.obnoria.ClientHome
import com.obnoria.onboarding.OnboardingClient
import com.allabex.game.runetek5.cinematic.CinematicDirector
import com.allabex.game.runetek5.cinematic.IntroMoviePlayback
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.sanctum.SanctumFlyby
import com.allabex.game.runetek5.sanctum.SanctumTour
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.io.File
import java.util.concurrent.locks.LockSupport
import javax.swing.SwingUtilities

/**
 * Detects a graphics tier for the machine, offers it to the player and watches the frame rate in play.
 *
 * Three modes:
 *  - **on**: measures, offers a card, applies what was answered.
 *  - **passive**: no card, no stored tier re-applied and no frame-rate guard; the settings screen's own
 *    buttons still go through here.
 *  - **off**: nothing runs, the settings screen behaves as it does without this feature.
 */
object GraphicsAutodetect {
  enum class Mode { ON, PASSIVE, OFF }

  /**
   * Resolved once. `-Dns99.autodetect=on|off` (or `true|false`) wins; otherwise anything carrying
   * `-Dautologin` or `-Dns99.qa` gets passive and everyone else gets on.
   */
  @JvmStatic val mode: Mode = when (System.getProperty("ns99.autodetect")?.trim()?.lowercase()) {
    "on", "true" -> Mode.ON
    "off", "false" -> Mode.OFF
    else -> if (System.getProperty("autologin") == null &&
      !System.getProperty("ns99.qa", "false").toBoolean()
    ) Mode.ON else Mode.PASSIVE
  }

  private val store: TierStore by lazy { TierStore(File(ClientHome.getUserFolder(), "graphics-tier.properties")) }

  /** Loaded at preferences time and read every frame, so volatile. */
  @Volatile private var state: TierStore.State? = null

  /** Set when there is no stored tier but the preferences already carry a graphics level. */
  private var existingProfile = false

  /** Set by [detectAgain] so [pendingOffer] offers a card even after an answer; cleared by [choose]. */
  @Volatile private var forceCard = false

  private var loaded = false

  @Volatile private var failed = false

  /** `-Dns99.autodetect.apply=auto` makes the card answer itself with the recommendation. */
  private val AUTO_APPLY = System.getProperty("ns99.autodetect.apply") == "auto"

  // The last logged pick, so a pick is logged only when it changes.
  @Volatile private var loggedPick: Recommendation? = null

  // The frame-rate guard and the timing of the current frame.
  private val guard = RuntimeGuard()
  private var guardOffered: QualityTier? = null
  private var frameStart = 0L
  private var swapNanos = 0L
  private const val RESULT_SECONDS = 5.0
  private const val GUARD_SECONDS = 25.0

  /**
   * `-Dns99.autodetect.slowms` adds a delay to every game frame, for testing the guard. A bare number of
   * milliseconds applies to every tier; otherwise comma-separated `tier:ms` pairs apply per tier.
   */
  private val SLOWDOWN: Slowdown? = Slowdown.parse(System.getProperty("ns99.autodetect.slowms"))

  private class Slowdown(private val perTier: Map<QualityTier, Double>) {
    /** Tiers without an entry get no delay. */
    fun delay(tier: QualityTier) {
      val ms = perTier[tier] ?: return
      val until = System.nanoTime() + (ms * 1_000_000.0).toLong()
      while (true) {
        val left = until - System.nanoTime()
        if (left <= 0L) return
        // Park for the bulk of the wait and spin through the last millisecond, since parkNanos can overshoot.
        if (left > 1_500_000L) LockSupport.parkNanos(left - 1_000_000L) else Thread.onSpinWait()
      }
    }

    companion object {
      /** Bare milliseconds applies to every tier; otherwise `tier:ms` pairs, comma-separated. */
      fun parse(spec: String?): Slowdown? {
        val s = spec?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A bare number applies to every tier. For example, "20" adds 20 ms to every tier, while
        // "high:30,balanced:10" slows only those two tiers.
        s.toDoubleOrNull()?.let { ms -> return Slowdown(QualityTier.entries.associateWith { ms }) }
        val pairs = s.split(',').mapNotNull { part ->
          val tier = QualityTier.parse(part.substringBefore(':')) ?: return@mapNotNull null
          // A pair without a colon, or with a value that is not a number, is skipped.
          val ms = part.substringAfter(':', "").trim().toDoubleOrNull() ?: return@mapNotNull null
          tier to ms
        }.toMap()
        // A spec whose pairs all failed to parse turns the slowdown off entirely, instead of
        // leaving an empty map.
        return if (pairs.isEmpty()) null else Slowdown(pairs)
      }
    }
  }

  init {
    if (SLOWDOWN != null) {
      println("[Autodetect] test slowdown on: ${System.getProperty("ns99.autodetect.slowms")} ms per frame")
    }
  }

  private fun getActive(): Boolean = mode == Mode.ON && !failed

  /**
   * Runs [block]; after any error turns the feature off for the session and returns [fallback]. Once
   * failed, returns [fallback] without running [block].
   */
  private inline fun <T> guarded(fallback: T, block: () -> T): T {
    if (failed) return fallback
    return try {
      block()
    } catch (t: Throwable) {
      // VM errors such as out-of-memory are rethrown rather than swallowed, so only ordinary
      // failures turn the feature off.
      if (t is VirtualMachineError) throw t
      fail(t)
      fallback
    }
  }

  private fun fail(t: Throwable) {
    failed = true
    System.err.println("[Autodetect] turned off for this session after an error: $t")
    t.printStackTrace()
    runCatching { AutodetectToast.clear() }
  }

  // ─── Startup ────────────────────────────────────────────────────────────────

  /** Loads the stored tier and, in on mode, re-applies it unless the player kept their own settings. */
  @JvmStatic fun onPreferencesLoaded(prefs: GamePreferences?) {
    guarded(Unit) {
      if (mode == Mode.OFF) return@guarded
      state = store.load()
      loaded = true
      // Only a first run with no stored state counts as an existing profile. The check is whether
      // a non-zero graphics level was already saved in the preferences.
      existingProfile = state == null && (prefs?.graphics?.value ?: 0) != 0
      if (mode == Mode.ON) {
        state?.let { s ->
          s.tier?.let { t ->
            if (s.source != TierStore.Source.KEPT) {
              TierApplier.applyTexturePack(s.texturePackOff)
              TierApplier.applyEffects(t)
              TierApplier.applyFpsCap(storedCap(t))
              println("[Autodetect] ${t.label} (${s.source.name.lowercase()})")
            }
          }
        }
      }
    }
  }

  /** The fps cap for a stored tier, using the screen's refresh rate when no hardware profile is known. */
  private fun storedCap(tier: QualityTier): Int {
    val p = HardwareProbe.profile()
    return TierPicker.fpsCap(tier, p?.refreshHz ?: screenRefresh())
  }

  /** The default screen's refresh rate, or 0 when it cannot be read. */
  private fun screenRefresh(): Int = try {
    // A negative refresh rate, meaning an unknown one, is clamped to 0.
    GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.displayMode.refreshRate.coerceAtLeast(0)
  } catch (t: Throwable) {
    0
  }

  // ─── The offer ────────────────────────────────────────────────────────────

  private fun ensureLoaded() {
    // In off mode nothing is ever read from disk.
    if (loaded || mode == Mode.OFF) return
    state = store.load()
    loaded = true
  }

  /**
   * What the title screen should show, or null.
   *
   * Null until the probe has answered, and null once a tier is stored, unless the hardware changed or
   * [detectAgain] asked for a card. With [AUTO_APPLY] the card is answered here and null returned.
   */
  @JvmStatic fun pendingOffer(): GraphicsOffer? {
    if (mode != Mode.ON || !HardwareProbe.ready()) return null
    ensureLoaded()
    val p = HardwareProbe.profile() ?: return null
    val s = state
    // A changed fingerprint brings the card back even after the player answered.
    val changed = s != null && !p.sameHardware(s.fingerprint)
    if (!forceCard && s != null && !changed) return null
    val card = offer(p, changed)
    // Answers the card with its recommendation, as a click on it would.
    if (AUTO_APPLY) {
      // Auto-apply waits until the preferences have loaded, so `choose` has something to save
      // into. Until then it returns null and tries again on a later call.
      if (PreferenceManager.preferences == null) return null
      println("[Autodetect] card answered by -Dns99.autodetect.apply=auto: ${card.recommended.label}")
      choose(card.recommended, auto = true)
      return null
    }
    return card
  }

  /** The settings screen's offer, shown even when the player has already answered. */
  @JvmStatic fun settingsOffer(): GraphicsOffer? {
    if (mode == Mode.OFF || !HardwareProbe.ready()) return null
    ensureLoaded()
    val p = HardwareProbe.profile() ?: return null
    return offer(p, changed = false)
  }

  private fun offer(p: HardwareProfile, changed: Boolean): GraphicsOffer {
    val pick = TierPicker.pick(p)
    logPick(p, pick)
    return GraphicsOffer(
      recommended = pick.tier,
      current = currentTier(),
      hardwareChanged = changed,
      existingProfile = existingProfile || state?.tier != null,
    )
  }

  /** Logs a pick only when it differs from the last one, since [pendingOffer] runs every title-screen frame. */
  private fun logPick(p: HardwareProfile, pick: Recommendation) {
    if (pick == loggedPick) return
    loggedPick = pick
    println("[Autodetect] recommends ${pick.tier.label} for ${p.summaryLine()}: ${pick.reasons.joinToString(" ")}")
    pick.warning?.let { println("[Autodetect] note: $it") }
  }

  /** The stored tier unless the player kept their own settings, otherwise the tier matching the graphics preference. */
  @JvmStatic fun currentTier(): QualityTier? {
    val s = state
    if (s?.tier != null && s.source != TierStore.Source.KEPT) return s.tier
    val level = PreferenceManager.preferences?.graphics?.value ?: 0
    return QualityTier.fromLegacyLevel(level)
  }

  // ─── Applying ───────────────────────────────────────────────────────────────

  /**
   * Every apply path converges here. A null tier records that the player kept their current settings.
   */
  @JvmStatic @JvmOverloads
  fun choose(tier: QualityTier?, auto: Boolean, switchToolkit: Boolean = false) {
    if (mode == Mode.OFF) return
    ensureLoaded()
    val p = HardwareProbe.profile()
    // Any answer, including keeping the current settings, clears a pending request from
    // detectAgain.
    forceCard = false

    if (tier == null) {
      // The previous tier and the declined set carry over. Only the source and the fingerprint
      // change, and the fingerprint is empty when no profile is known.
      save((state ?: TierStore.State()).copy(source = TierStore.Source.KEPT, fingerprint = p?.fingerprint ?: ""))
      println("[Autodetect] player kept their current graphics settings")
      return
    }

    val pick = p?.let { TierPicker.pick(it) }
    // A failed renderer switch is only logged, and the tier is still applied on the current
    // renderer.
    if (switchToolkit) runCatching { TierApplier.ensureModernToolkit() }
      .onFailure { System.err.println("[Autodetect] could not switch to the modern renderer: $it") }
    // With no profile the refresh rate is taken as 0 here. storedCap falls back to the screen's
    // rate instead.
    TierApplier.apply(tier, TierPicker.fpsCap(tier, p?.refreshHz ?: 0))
    PreferenceManager.savePreferences()
    // Marks the preferences as not yet saved on the server.
    Client.preferencesSavedOnServer = false

    val packOff = pick?.texturePackOff ?: false
    save(
      TierStore.State(
        tier = tier,
        source = if (auto) TierStore.Source.AUTO else TierStore.Source.MANUAL,
        fingerprint = p?.fingerprint ?: "",
        texturePackOff = packOff,
        declined = state?.declined ?: emptySet(),
      ),
    )
    // Runs after the save, so the stored `texturePackOff` matches what was applied.
    if (packOff) TierApplier.applyTexturePack(true)
  }

  /**
   * “Detect my hardware again”. Forces a re-measure rather than reading back the probe cached at launch,
   * forgets the declined tiers and asks for a card.
   */
  @JvmStatic fun detectAgain() {
    if (mode == Mode.OFF) return
    ensureLoaded()
    // Declined tiers are cleared only when a state already exists. With no state, nothing is
    // written here.
    state?.let { save(it.copy(declined = emptySet())) }
    HardwareProbe.refresh()
    forceCard = true
  }

  private fun save(next: TierStore.State) {
    state = next
    store.save(next)
  }

  // ─── The legacy toolkit's own buttons ───────────────────────────────────────

  /** Whether Auto Setup goes through [autoSetup] instead of the game's own. */
  @JvmStatic fun handlesAutoSetup(): Boolean = mode != Mode.OFF && !GameShell.modernOpenglTried

  /** Picks and applies a tier for Auto Setup, switching to the modern renderer, and returns its legacy level. */
  @JvmStatic fun autoSetup(): Int {
    val p = HardwareProbe.profile()
    val pick = p?.let { TierPicker.pick(it) }
    // Falls back to BALANCED when the probe has no profile.
    val tier = pick?.tier ?: QualityTier.BALANCED
    choose(tier, auto = true, switchToolkit = true)
    println("[Autodetect] Auto Setup: ${tier.label}${pick?.let { " (ceiling ${it.ceiling.label})" } ?: ""}")
    return tier.legacyLevel
  }

  @JvmStatic fun handlesPresetButtons(): Boolean = mode != Mode.OFF && TierApplier.isModernToolkit()

  /**
   * A preset button is an answer too: it stores the tier as a manual choice and sets the graphics
   * preference.
   */
  @JvmStatic fun presetButton(legacyLevel: Int) {
    // Legacy levels 4 and 3 map to HIGH and BALANCED. Every other level, including 0 and anything
    // out of range, maps to PERFORMANCE.
    val tier = when (legacyLevel) {
      4 -> QualityTier.HIGH
      3 -> QualityTier.BALANCED
      else -> QualityTier.PERFORMANCE
    }
    choose(tier, auto = false)
    PreferenceManager.preferences?.let { p ->
      p.setValue(p.graphics!!, legacyLevel)
    }
  }

  /** No screen cap on the modern toolkit; elsewhere the legacy cap stands. */
  @JvmStatic fun screenCap(legacyCap: Int): Int =
    if (mode == Mode.OFF || !TierApplier.isModernToolkit()) legacyCap else 0

  // ─── The guard ──────────────────────────────────────────────────────────────

  /** Loading and a movie both look like a low frame rate, so the guard is paused for them. */
  private fun loading(): Boolean =
    Client.gameState != GameState.LOGGED_INGAME ||
      PlayerUpdate.MY_PLAYER == null ||
      Resource.mapRegion == null

  private fun cinematic(): Boolean =
    CinematicDirector.active() ||
      CinematicDirector.locksInput() ||
      IntroMoviePlayback.active() ||
      SanctumTour.active() ||
      SanctumFlyby.active() ||
      OnboardingClient.session || OnboardingClient.hudHidden || OnboardingClient.curtain() > 0.01

  /** Adds time spent presenting, so it is left out of the frame's work time. */
  @JvmStatic fun onPresent(nanos: Long) {
    if (nanos > 0L) swapNanos += nanos
  }

  /**
   * Once per frame: applies the test slowdown, then feeds the frame's work time to the guard and offers a
   * lower tier when the guard asks for one.
   */
  @JvmStatic fun onFrameWorked() {
    if (failed) return
    try {
      val t0 = frameStart
      // A zero `frameStart` means no frame has begun yet, so there is no start time to measure
      // from.
      if (t0 == 0L || !getActive()) return
      // The test delay runs before `now` is read, so it counts as frame work and can push the
      // guard into offering a lower tier.
      SLOWDOWN?.let { currentTier()?.let(it::delay) }
      val now = System.nanoTime()
      // Present time is taken out so that a blocking buffer swap, for example during vsync, does
      // not count as slow work. The value is clamped to at least 1 ns, because a swap counted
      // larger than the frame would otherwise give zero or a negative work time.
      val work = (now - t0 - swapNanos).coerceAtLeast(1L)
      // While a guard card is waiting for an answer, or the game is not logged in, timing still
      // runs but nothing is fed to the guard. This keeps a second card from stacking on the first.
      if (guardOffered != null || Client.gameState != GameState.LOGGED_INGAME) return
      // A player who kept their own settings is never offered a lower tier.
      if (state?.source == TierStore.Source.KEPT) return
      if (guard.onFrame(work, now, windowShown)) offerLower(work)
    } catch (t: Throwable) {
      if (t is VirtualMachineError) throw t
      fail(t)
    }
  }

  /** Marks the top of a frame and clears the present time counted for it. */
  @JvmStatic fun onFrameStart() {
    frameStart = System.nanoTime()
    swapNanos = 0L
  }

  /**
   * Once per tick: freezes the guard while a map region is loading or a movie is playing, and hands the
   * card's clicks on.
   */
  @JvmStatic fun tick(): Unit = guarded(Unit) {
    if (!getActive()) return@guarded
    windowShown = gameWindowShown()
    // The guard is interrupted every tick during loading or a movie, so those slow frames never
    // build up into a card.
    if (loading() || cinematic()) guard.interrupt(System.nanoTime())
    // With auto-apply and no stored tier yet, the card is answered in-game as well as on the title
    // screen.
    if (AUTO_APPLY && state?.tier == null) pendingOffer()
    val click = AutodetectToast.takeClick()
    val card = AutodetectToast.getCurrent()
    // A click arrives as the index of the button pressed, and a negative value means no click. On
    // a guard card, 0 is "Switch" and any other index is "Keep".
    if (click >= 0 && card != null) answer(card.kind, click)
  }

  /** Whether the game window is on screen and not minimised. */
  @Volatile private var windowShown = true

  private fun gameWindowShown(): Boolean {
    val canvas = GameShell.gameCanvas ?: return true
    // A canvas not inside a Frame has no minimised state, so its own showing flag decides.
    val window = SwingUtilities.getWindowAncestor(canvas) as? Frame ?: return canvas.isShowing
    // A minimised window shows no frames, so the guard is told the window is hidden.
    return window.isShowing && (window.extendedState and java.awt.Frame.ICONIFIED) == 0
  }

  private fun offerLower(workNanos: Long) {
    val from = currentTier() ?: return
    // When there is no current tier or no lower tier exists, nothing is offered.
    val to = from.lower() ?: return
    if (to in (state?.declined ?: emptySet())) return
    guardOffered = to
    val fps = (1_000_000_000.0 / workNanos.coerceAtLeast(1)).toInt()
    println("[Autodetect] frame rate stays low on ${from.label} (~$fps fps): offering ${to.label}")
    AutodetectToast.show(
      AutodetectToast.Card(
        kind = AutodetectToast.Kind.GUARD,
        kicker = "Frame rate",
        title = "Running below 36 fps",
        line = "${to.label} would keep play smooth.",
        buttons = listOf("Switch to ${to.label}", "Keep ${from.label}"),
        seconds = GUARD_SECONDS,
      ),
    )
  }

  private fun answer(kind: AutodetectToast.Kind, button: Int) {
    when (kind) {
      AutodetectToast.Kind.GUARD -> {
        // A click with no guard offer outstanding is ignored.
        val to = guardOffered ?: return
        AutodetectToast.clear()
        if (button == 0) {
          choose(to, auto = false)
          // After switching, the guard starts over so the new tier is judged on fresh frames.
          // Clearing `guardOffered` lets it offer again later.
          guard.reset()
          guardOffered = null
          AutodetectToast.show(
            AutodetectToast.Card(AutodetectToast.Kind.RESULT, "Graphics", "${to.label} on", "Settings changes it any time.", seconds = RESULT_SECONDS),
          )
        } else {
          // Remembers that this lower tier was turned down so it is not offered again.
          state?.let { save(it.copy(declined = it.declined + to)) }
        }
      }
      AutodetectToast.Kind.RESULT -> AutodetectToast.clear()
    }
  }

  // ─── Input ──────────────────────────────────────────────────────────────────

  /** Draws the card while the feature is active. */
  @JvmStatic fun drawScreen(): Unit = guarded(Unit) {
    if (getActive()) AutodetectToast.draw()
  }

  /** Lets the card take a click; true when it did. */
  @JvmStatic fun mousePressed(x: Int, y: Int, button: Int): Boolean = guarded(false) {
    getActive() && AutodetectToast.mousePressed(x, y, button)
  }

  /** Clears the card, releases it and resets the guard. */
  @JvmStatic fun reset(): Unit = guarded(Unit) {
    AutodetectToast.clear()
    AutodetectToast.release()
    guard.reset()
  }

}
