package com.allabex.game.runetek5.client

import com.allabex.game.runetek5.client.login.PregameHost
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.graphics.loginscreen.AssetLoadingScreenRenderer
import com.allabex.game.runetek5.graphics.loginscreen.LoginScreenComponent
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.utils.Utils

/**
 * Identifies the individual stages the client goes through during its lifecycle
 * in terms of loading resources and initializing subsystems.
 */
class LoadingStage(
    /**
     * The position of this loading stage within the ordered sequence.
     */
    @JvmField val number: Int,
    /**
     * The text to display on the loading screen while this stage progresses
     * towards its starting percentage.
     */
    @JvmField val primaryTextDisplay: LocalizedText,
    /**
     * The text to display on the loading screen while this stage progresses
     * towards its ending percentage.
     */
    @JvmField val secondaryTextDisplay: LocalizedText,
    /**
     * The percentage completion at which this loading stage starts.
     */
    @JvmField val primaryCompletionDisplay: Int,
    /**
     * The percentage completion at which this loading stage ends.
     */
    @JvmField val secondaryCompletionDisplay: Int,
    /**
     * A flag indicating whether percentage completion values should be
     * displayed in the loading text.
     */
    @JvmField val showPercentage: Boolean = true,
    /**
     * A flag indicating whether the percentage completion values given are
     * updated in response to changes associated with progress tracking.
     */
    @JvmField val hasProgressTracking: Boolean = false,
) {

    /**
     * Creates a stage with a fixed percentage and a single text, shown as a single point on the
     * progress bar.
     */
    constructor(number: Int, textDisplay: LocalizedText, completionDisplay: Int) : this(
        /* number = */ number,
        /* primaryTextDisplay = */ textDisplay,
        /* secondaryTextDisplay = */ textDisplay,
        /* primaryCompletionDisplay = */ completionDisplay,
        /* secondaryCompletionDisplay = */ completionDisplay,
        /* showPercentage = */ true,
        /* hasProgressTracking = */ false,
    )

    /**
     * Creates a stage that moves from one percentage to another without progress tracking. Its
     * displayed value jumps to the end value when the stage completes.
     */
    constructor(
        number: Int,
        primaryTextDisplay: LocalizedText,
        secondaryTextDisplay: LocalizedText,
        primaryCompletionDisplay: Int,
        secondaryCompletionDisplay: Int,
    ) : this(
        /* number = */ number,
        /* primaryTextDisplay = */ primaryTextDisplay,
        /* secondaryTextDisplay = */ secondaryTextDisplay,
        /* primaryCompletionDisplay = */ primaryCompletionDisplay,
        /* secondaryCompletionDisplay = */ secondaryCompletionDisplay,
        /* showPercentage = */ true,
        /* hasProgressTracking = */ false,
    )

    /**
     * The stage numbers match each stage's index in getValues(). Percentages may go back down
     * between stages: LOAD_NATIVES restarts at 0 under a new text after
     * PREPARE_NATIVE_LIBRARY_LOADER reaches 100.
     */
    /** The stage's place in the loading order; it is [number]. */
    val step: Int
        get() = number

    companion object {

        /**
         * Initializes the JS5 subsystem.
         */
        @JvmField
        val INITIALIZE_JS5: LoadingStage = LoadingStage(
            number = 0,
            textDisplay = LocalizedText.CHECKING_FOR_UPDATES,
            completionDisplay = 2,
        )

        /**
         * Loads Game Tips.
         */
        @JvmField
        val LOAD_TIPS: LoadingStage = LoadingStage(
            number = 1,
            primaryTextDisplay = LocalizedText.CHECKING_FOR_UPDATES,
            secondaryTextDisplay = LocalizedText.CHECKING_FOR_UPDATES,
            primaryCompletionDisplay = 2,
            secondaryCompletionDisplay = 3,
        )

        /**
         * Creates the fonts.
         */
        @JvmField
        val CREATE_FONTS: LoadingStage = LoadingStage(
            number = 2,
            textDisplay = LocalizedText.CHECKING_FOR_UPDATES,
            completionDisplay = 3,
        )

        /**
         * Caches fonts.
         */
        @JvmField
        val CACHE_FONTS: LoadingStage = LoadingStage(
            number = 3,
            primaryTextDisplay = LocalizedText.CHECKING_FOR_UPDATES,
            secondaryTextDisplay = LocalizedText.CHECKING_FOR_UPDATES,
            primaryCompletionDisplay = 3,
            secondaryCompletionDisplay = 4,
        )

        /**
         * Prepares fonts.
         */
        @JvmField
        val PREPARE_FONTS: LoadingStage = LoadingStage(
            number = 4,
            textDisplay = LocalizedText.CHECKING_FOR_UPDATES,
            completionDisplay = 4,
        )

        /**
         * Creates the primary JS5 subsystem.
         */
        @JvmField
        val CREATE_JS5: LoadingStage = LoadingStage(
            number = 5,
            primaryTextDisplay = LocalizedText.CHECKING_FOR_UPDATES,
            secondaryTextDisplay = LocalizedText.CHECKING_FOR_UPDATES,
            primaryCompletionDisplay = 4,
            secondaryCompletionDisplay = 5,
        )

        /**
         * Loads sprites.
         */
        @JvmField
        val LOAD_SPRITES: LoadingStage = LoadingStage(
            number = 6,
            primaryTextDisplay = LocalizedText.CHECKING_FOR_UPDATES,
            secondaryTextDisplay = LocalizedText.CHECKING_FOR_UPDATES,
            primaryCompletionDisplay = 5,
            secondaryCompletionDisplay = 98,
            showPercentage = true,
            hasProgressTracking = true,
        )

        /**
         * Initializes audio subsystems.
         */
        @JvmField
        val INITIALIZE_AUDIO: LoadingStage = LoadingStage(
            number = 7,
            textDisplay = LocalizedText.CHECKING_FOR_UPDATES,
            completionDisplay = 99,
        )

        /**
         * Prepares native library loaders.
         */
        @JvmField
        val PREPARE_NATIVE_LIBRARY_LOADER: LoadingStage = LoadingStage(
            number = 8,
            textDisplay = LocalizedText.CHECKING_FOR_UPDATES,
            completionDisplay = 100,
        )

        /**
         * Loads native libraries.
         */
        @JvmField
        val LOAD_NATIVES: LoadingStage = LoadingStage(
            number = 9,
            primaryTextDisplay = LocalizedText.FETCHING_UPDATES,
            secondaryTextDisplay = LocalizedText.FETCHING_UPDATES,
            primaryCompletionDisplay = 0,
            secondaryCompletionDisplay = 92,
            showPercentage = true,
            hasProgressTracking = true,
        )

        /**
         * Loads type lists.
         */
        @JvmField
        val LOAD_TYPELISTS: LoadingStage = LoadingStage(
            number = 10,
            primaryTextDisplay = LocalizedText.FETCHING_UPDATES,
            secondaryTextDisplay = LocalizedText.FETCHING_UPDATES,
            primaryCompletionDisplay = 92,
            secondaryCompletionDisplay = 93,
        )

        /**
         * Caches static media components.
         */
        @JvmField
        val CACHE_STATIC_MEDIA: LoadingStage = LoadingStage(
            number = 11,
            primaryTextDisplay = LocalizedText.FETCHING_UPDATES,
            secondaryTextDisplay = LocalizedText.FETCHING_UPDATES,
            primaryCompletionDisplay = 94,
            secondaryCompletionDisplay = 95,
        )

        /**
         * Initializes the world map.
         */
        @JvmField
        val INITIALIZE_WORLDMAP: LoadingStage = LoadingStage(
            number = 12,
            primaryTextDisplay = LocalizedText.FETCHING_UPDATES,
            secondaryTextDisplay = LocalizedText.FETCHING_UPDATES,
            primaryCompletionDisplay = 96,
            secondaryCompletionDisplay = 97,
        )

        /**
         * Discards unpacked items.
         */
        @JvmField
        val DISCARD_UNPACKED: LoadingStage = LoadingStage(
            number = 13,
            textDisplay = LocalizedText.FETCHING_UPDATES,
            completionDisplay = 97,
        )

        /**
         * Displays the login window.
         */
        @JvmField
        val DISPLAY_LOGIN_WINDOW: LoadingStage = LoadingStage(
            number = 14,
            textDisplay = LocalizedText.FETCHING_UPDATES,
            completionDisplay = 97,
        )

        /**
         * Initializes player assets.
         */
        @JvmField
        val INITIALIZE_PLAYER: LoadingStage = LoadingStage(
            number = 15,
            textDisplay = LocalizedText.FETCHING_UPDATES,
            completionDisplay = 100,
        )

        /**
         * Prepares the toolkit.
         */
        @JvmField
        val PREPARE_TOOLKIT: LoadingStage = LoadingStage(
            number = 16,
            textDisplay = LocalizedText.FETCHING_UPDATES,
            completionDisplay = 100,
        )

        /**
         * Prepares the player.
         */
        @JvmField
        val PREPARE_PLAYER: LoadingStage = LoadingStage(
            number = 17,
            textDisplay = LocalizedText.FETCHING_UPDATES,
            completionDisplay = 100,
        )

        /**
         * An array containing the ordered sequence of loading stages the client
         * goes through during startup.
         */
        @JvmField
        var LOADING_STAGES: Array<LoadingStage>? = null

        /**
         * The completion percentage currently shown on the loading screen.
         */
        @JvmField
        var displayedLoadingPercentage: Int = 0

        /**
         * The localized text to display for the current loading stage.
         */
        @JvmField
        var LOADING_TEXT: String? = null

        /**
         * The array containing the loading screen components associated with
         * each gametip that should be displayed.
         */
        @JvmField
        var gametipsToDisplay: Array<LoginScreenComponent>? = null

        /**
         * The position of the last gametip that was already displayed.
         */
        @JvmField
        var lastDisplayedGametip: Int = -1

        /**
         * The thread running the [AssetLoadingScreenRenderer]
         * that draws the asset-loading login screen.
         */
        @JvmField
        var loginScreenRendererThread: Thread? = null

        /**
         * The time associated with the last modification to the current loading
         * stage.
         */
        @JvmField
        var LOADING_STAGE_CHANGED: Long = 0L

        /**
         * The current loading stage, taken from the [LOADING_STAGES] array,
         * or `null` if the asset-loading phase has not started.
         */
        @JvmField
        var LOADING_STAGE: LoadingStage? = null

        /**
         * The asset-loading login screen renderer used while the boot-time
         * loading screen is shown.
         */
        @JvmField
        var plainLoginScreenRenderer: AssetLoadingScreenRenderer? = null

        /**
         * When non-null, overrides the localized language text used in the
         * loading banner. Set by [restart] and cleared once the
         * [PREPARE_PLAYER] stage is reached.
         */
        @JvmField
        var bannerOverride: String? = null

        /** Set when holding s at startup chose safe mode; it is [Client.safemodeForcedDuringStartup]. */
        @JvmStatic
        var safeModeChosenAtStartup: Boolean
            get() = Client.safemodeForcedDuringStartup
            set(value) {
                Client.safemodeForcedDuringStartup = value
            }

        /** Each cache index's share of the reference table progress; it is ClientStartup's. */
        @JvmStatic
        val JS5_ARCHIVE_LOAD_WEIGHTS: IntArray
            get() = ClientStartup.PERCENT_SPLIT_REFERENCE_TABLE_SIZE

        /** When loading began waiting for the garbage collector, and when it last asked for one. */
        @JvmField
        var gcWaitStartTime: Long = 0L

        @JvmField
        var lastGcTime: Long = 0L

        /** The reference table progress already made when the index stage began (-1: not yet). */
        @JvmField
        var js5IndexPercentBaseline: Int = -1

        /** Shows the loading screen again (with its tips) on the toolkit just made. */
        @JvmStatic
        fun initializeTips() {
            initialize(true)
        }

        /**
         * Resets all boot-time loading state and prepares for a fresh loading
         * cycle that shows [banner] on the loading screen.
         */
        @JvmStatic
        fun restart(banner: String) {
            // The old renderer is told to stop, but its thread is not joined here. The reference
            // is simply dropped, and that thread may keep running until it notices the stop.
            plainLoginScreenRenderer?.stop()
            plainLoginScreenRenderer = null
            loginScreenRendererThread = null
            gametipsToDisplay = null
            lastDisplayedGametip = -1
            displayedLoadingPercentage = 0
            bannerOverride = banner
            // The text starts as the banner followed by "0%", matching displayedLoadingPercentage
            // reset to 0 just above.
            LOADING_TEXT = bannerOverride + "0%"
            LOADING_STAGES = getValues()
            // Every restart begins again at INITIALIZE_JS5, no matter which stage was reached
            // before.
            LOADING_STAGE = LOADING_STAGES!![0]
            LOADING_STAGE_CHANGED = Utils.time()
        }

        /**
         * Starts the asset-loading renderer if it is not running yet. When
         * [requestBackgroundFillrect] is true the renderer is also asked to
         * fill its background.
         */
        @JvmStatic
        fun initialize(requestBackgroundFillrect: Boolean) {
            // The renderer is only created when none exists, so repeated calls do not start extra
            // threads.
            if (plainLoginScreenRenderer == null) {
                initialize()
            }
            if (requestBackgroundFillrect) {
                // When the renderer is null this does nothing. That happens when initialize()
                // returned early because no stage was set.
                plainLoginScreenRenderer?.requestFillrect()
            }
        }

        /**
         * Starts the asset-loading renderer on a new rendering thread and
         * initializes it based on the properties of the current loading stage.
         */
        @JvmStatic
        fun initialize() {
            // Nothing is started until a stage exists, meaning restart or cycle has set up
            // LOADING_STAGES.
            val stage = LOADING_STAGE ?: return
            val existing = loginScreenRendererThread
            if (existing != null) {
                // Joining the current thread would block forever, so only another, still-running
                // renderer thread is stopped and waited on. The wait is capped at 2 seconds; after
                // that the old thread is left running and a new renderer replaces it anyway.
                if (existing.isAlive && existing !== Thread.currentThread()) {
                    plainLoginScreenRenderer?.stop()
                    try {
                        existing.join(2000L)
                    } catch (_: InterruptedException) {
                    }
                    if (existing.isAlive) {
                        println("[LoadingStage] WARNING: previous login-screen renderer thread did not stop; abandoning it")
                    }
                }
            }
            plainLoginScreenRenderer = AssetLoadingScreenRenderer()
            plainLoginScreenRenderer!!.initialize(
                LOADING_STAGE_CHANGED,
                bannerFor(stage),
                stage.primaryCompletionDisplay,
                stage,
            )
            // Each call creates a fresh renderer and thread. The old references are overwritten,
            // so any earlier thread must already have been dealt with above.
            loginScreenRendererThread = Thread(plainLoginScreenRenderer!!, "")
            loginScreenRendererThread!!.start()
        }

        /**
         * Computes the localized banner text for [stage]. If
         * [secondary] is true, uses [secondaryTextDisplay]
         * instead of the primary one. If [bannerOverride] is set,
         * returns that instead of translating the stage text.
         */
        @JvmStatic
        fun bannerFor(stage: LoadingStage, secondary: Boolean = false): String {
            // A banner set by restart takes priority over both the primary and secondary stage
            // text until PREPARE_PLAYER clears it.
            val override = bannerOverride
            if (override != null) {
                return override
            }
            val text = if (secondary) stage.secondaryTextDisplay else stage.primaryTextDisplay
            // This requires Client.CURRENT_LANGUAGE to be set whenever no override is active;
            // otherwise it throws.
            return text.translate(Client.CURRENT_LANGUAGE!!)
        }

        /**
         * Periodic callback used to update the current loading stage based on
         * the amount of progress that the current stage has made and then
         * update the currently rendered loading screen.
         */
        @JvmStatic
        fun cycle() {
            // This lazily sets up the stage list on the first cycle when restart has not been
            // called.
            if (LOADING_STAGES == null) {
                LOADING_STAGES = getValues()
                LOADING_STAGE = LOADING_STAGES!![0]
                LOADING_STAGE_CHANGED = Utils.time()
            }
            // The renderer is not recreated while a cache switch is in progress. Without this, it
            // would be restarted on every cycle during the switch.
            if (plainLoginScreenRenderer == null && !CacheSwitch.getInProgress()) {
                initialize()
            }
            val stageBefore = LOADING_STAGE
            val loadingPercent = ClientStartup.initialize()
            // ClientStartup.initialize may move LOADING_STAGE forward. Comparing by identity with
            // the value captured just before the call is how this method tells "still in the same
            // stage" apart from "a stage just finished".
            if (stageBefore === LOADING_STAGE) {
                val stage = LOADING_STAGE!!
                LOADING_TEXT = bannerFor(stage)
                if (LOADING_STAGE!!.hasProgressTracking) {
                    // Maps the 0..100 progress from ClientStartup.initialize into this stage's own
                    // range. For LOAD_SPRITES (5 to 98), 50% gives 50 * 93 / 100 + 5 = 51. Integer
                    // division truncates, so the result never passes the stage's secondary value
                    // while the input stays within 0..100.
                    displayedLoadingPercentage = (loadingPercent
                            * (LOADING_STAGE!!.secondaryCompletionDisplay - LOADING_STAGE!!.primaryCompletionDisplay) / 100
                            + LOADING_STAGE!!.primaryCompletionDisplay)
                }
                if (LOADING_STAGE!!.showPercentage) {
                    LOADING_TEXT += displayedLoadingPercentage.toString() + "%"
                }
            } else if (LOADING_STAGE === PREPARE_PLAYER) {
                // Reaching PREPARE_PLAYER ends the boot-time loading screen. The renderer is
                // stopped and dropped here, so the renderer block below is skipped on this cycle.
                // The override is also cleared so later banners use the translated stage text
                // again.
                plainLoginScreenRenderer?.stop()
                plainLoginScreenRenderer = null
                bannerOverride = null
                // When CacheSwitch.finish returns false, the client moves to GameState.UNK_5.
                if (!CacheSwitch.finish()) {
                    Client.setGameState(GameState.UNK_5)
                }
            } else {
                // The stage just completed; show its final text and percentage.
                val previousStage = stageBefore!!
                // The banner text comes from the stage that just ended (its secondary text), but
                // whether to show a percentage is decided by the stage just entered.
                LOADING_TEXT = bannerFor(previousStage, secondary = true)
                if (LOADING_STAGE!!.showPercentage) {
                    LOADING_TEXT += previousStage.secondaryCompletionDisplay.toString() + "%"
                }
                displayedLoadingPercentage = previousStage.secondaryCompletionDisplay
                // The timestamp is only reset when tracked progress starts or ends. Plain stage
                // changes keep the old time, so the renderer sees a single continuous period
                // across untracked stages.
                if (LOADING_STAGE!!.hasProgressTracking || previousStage.hasProgressTracking) {
                    LOADING_STAGE_CHANGED = Utils.time()
                }
            }
            if (LOADING_STAGE !== PREPARE_PLAYER) PregameHost.loading(LOADING_STAGE!!, displayedLoadingPercentage)
            val renderer = plainLoginScreenRenderer
            if (renderer != null) {
                renderer.initialize(
                    LOADING_STAGE_CHANGED,
                    LOADING_TEXT,
                    displayedLoadingPercentage,
                    LOADING_STAGE,
                )
                val tips = gametipsToDisplay
                if (tips != null) {
                    var index: Int = lastDisplayedGametip + 1
                    while (index < tips.size) {
                        // A tip is shown only when it is fully loaded, it is the one right after
                        // the last tip shown, the game is not in UNK_4, and the renderer accepts a
                        // replacement. Because of the index - 1 check, at most one tip can advance
                        // per pass through this loop.
                        if (tips[index].calculateLoadingPercent() >= 100 &&
                                index - 1 == lastDisplayedGametip && Client.gameState !== GameState.UNK_4 &&
                                renderer.replaceComponent()) {
                            try {
                                tips[index].initialize()
                            } catch (exception: Exception) {
                                // A tip that fails to initialize turns off tips for the rest of
                                // this loading cycle. The early return skips any further tip
                                // handling on this call.
                                gametipsToDisplay = null
                                return
                            }
                            renderer.setDisplayedGametip(tips[index])
                            lastDisplayedGametip++
                            if (lastDisplayedGametip >= tips.size - 1 && tips.size > 1) {
                                // After the last tip in a list of more than one, the cycle wraps.
                                // If a tips file exists, it restarts so that index 1 comes next
                                // (lastDisplayedGametip set to 0); otherwise it resets to -1. A
                                // single-tip list never wraps.
                                lastDisplayedGametip = if (TypeLists.GAME_TIPS!!.hasTipsFile()) 0 else -1
                            }
                        }
                        index++
                    }
                }
            }
        }

        /**
         * Stops the login screen background thread and waits for it to exit.
         * Two guards keep this deadlock-free:
         *
         * 1. **Self-deadlock guard** — if this is called from the renderer
         *    thread itself, `join` would wait forever. Detect via
         *    `Thread.currentThread() == loginScreenRendererThread`, log a
         *    warning and return.
         *
         * 2. **Renderer-null fallback** — if [plainLoginScreenRenderer] has
         *    already been nulled but a stale [loginScreenRendererThread] is
         *    still alive, no stop can be signalled, so after 2 seconds of join
         *    we log a warning and give up, leaving the thread field set.
         *
         * Otherwise, sends `stop` to the renderer, then `join`s with a
         * 500ms checkpoint loop. Each iteration tests `isAlive` first so a
         * normal exit returns immediately.
         */
        @JvmStatic
        fun killLoginscreenThread() {
            plainLoginScreenRenderer?.stop()
            val thread = loginScreenRendererThread
            if (thread != null) {
                if (thread === Thread.currentThread()) {
                    println("[LoadingStage] WARNING: killLoginscreenThread called from the login-screen thread itself; skipping self-join")
                    return
                }

                // This is captured before the wait loop. It is null either because stop could not
                // be sent, or because it was already sent above; in both cases only the 2-second
                // limit ends the wait early.
                val rendererAlreadyNull = plainLoginScreenRenderer == null
                var msWaited = 0L
                while (thread.isAlive) {
                    try {
                        thread.join(500L)
                    } catch (_: InterruptedException) {
                        // An interrupt retries the join without counting toward msWaited, so
                        // interrupts stretch out the wait rather than cutting it short.
                        continue
                    }
                    msWaited += 500L
                    // When a renderer existed, there is no time limit: the loop waits as long as
                    // it takes for the thread to exit after stop.
                    if (thread.isAlive && rendererAlreadyNull && msWaited >= 2000L) {
                        println("[LoadingStage] WARNING: orphaned login-screen renderer thread cannot be stopped (renderer ref lost); abandoning join to avoid deadlock")
                        break
                    }
                }
                // The references are cleared only once the thread is confirmed dead, so a later
                // initialize can still find an abandoned live thread through the field.
                if (!thread.isAlive) {
                    // Thread exited (either we stopped it or it exited
                    // on its own before we got here). Safe to clear refs.
                    loginScreenRendererThread = null
                    plainLoginScreenRenderer = null
                }
                // else: the orphaned thread is still alive; the field stays set.
                return
            }
        }

        /**
         * The complete list of loading stages in the order that they are
         * encountered.
         */
        @JvmStatic
        fun getValues(): Array<LoadingStage> = arrayOf(
            INITIALIZE_JS5,
            LOAD_TIPS,
            CREATE_FONTS,
            CACHE_FONTS,
            PREPARE_FONTS,
            CREATE_JS5,
            LOAD_SPRITES,
            INITIALIZE_AUDIO,
            PREPARE_NATIVE_LIBRARY_LOADER,
            LOAD_NATIVES,
            LOAD_TYPELISTS,
            CACHE_STATIC_MEDIA,
            INITIALIZE_WORLDMAP,
            DISCARD_UNPACKED,
            DISPLAY_LOGIN_WINDOW,
            INITIALIZE_PLAYER,
            PREPARE_TOOLKIT,
            PREPARE_PLAYER,
        )
    }
}
