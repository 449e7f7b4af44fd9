/*
 * Holds one game's set of preference objects, each built in its field initialiser with this set as
 * owner, and drives them as a group. A constructor assigns the game, fills every value with its
 * default, optionally overlays values read from a packet, then validates them all; encode writes
 * them back out in the same order. setValue and verifySettings re-run validation across the whole
 * set, since one preference's allowed range can depend on another's value. The companion keeps no
 * state and forwards to PreferenceManager and Client.
 */
package com.allabex.game.runetek5.preference

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.preference.impl.AntiAliasingPreference
import com.allabex.game.runetek5.preference.impl.BasicPreference
import com.allabex.game.runetek5.preference.impl.BrightnessOption
import com.allabex.game.runetek5.preference.impl.FlickeringEffectPreference
import com.allabex.game.runetek5.preference.impl.FogOption
import com.allabex.game.runetek5.preference.impl.GroundBlendingOption
import com.allabex.game.runetek5.preference.impl.GroundDecorationPreference
import com.allabex.game.runetek5.preference.impl.HardShadowsOption
import com.allabex.game.runetek5.preference.impl.IdleAnimationsOption
import com.allabex.game.runetek5.preference.impl.LightDetailPreference
import com.allabex.game.runetek5.preference.impl.MapSizePreference
import com.allabex.game.runetek5.preference.impl.MaxScreenSizePreference
import com.allabex.game.runetek5.preference.impl.MonoStereoPreference
import com.allabex.game.runetek5.preference.impl.ParticlePreference
import com.allabex.game.runetek5.preference.impl.RoofPreference
import com.allabex.game.runetek5.preference.impl.SafeModePreference
import com.allabex.game.runetek5.preference.impl.SceneryShadowPreference
import com.allabex.game.runetek5.preference.impl.ScreenSizePreference
import com.allabex.game.runetek5.preference.impl.SkyboxPreference
import com.allabex.game.runetek5.preference.impl.SoundLevelPreference
import com.allabex.game.runetek5.preference.impl.TexturesPreference
import com.allabex.game.runetek5.preference.impl.ToolkitOption
import com.allabex.game.runetek5.preference.impl.WaterPreference
import com.allabex.game.runetek5.systeminfo.ProcessorSpecs

/**
 * The client's preferences for one game. They are stored as a version byte followed by one byte
 * per preference, in the order of [all]; a file of another version, or one cut short, leaves the
 * defaults for what it does not hold. Every value is validated after loading and after a change.
 */
class GamePreferences {

    /**
     * Assigned in the constructor bodies, which run after every preference field below has been
     * built, so a preference must not read it while being constructed; getDefaultValue and
     * validate are called later and can.
     */
    @JvmField
    val game: Game

    /**
     * The last argument is true when os.arch, lowercased, contains arm or aarch, so aarch64 gives
     * true and amd64 gives false.
     */
    @JvmField
    val processorSpecs: ProcessorSpecs = ProcessorSpecs(
        GameShell.maxMemory, GameShell.availableProcessors,
        System.getProperty("os.arch", "").lowercase().contains("arm") || System.getProperty("os.arch", "").lowercase().contains("aarch")
    )

    // The toolkits come first: the defaults of other preferences look at them. [toolkit] is the
    // one running (Renderers sets it), [toolkitDefault] the one chosen, which a start loads.
    @JvmField var toolkit: ToolkitOption? = ToolkitOption(this)
    @JvmField var toolkitDefault: ToolkitOption? = ToolkitOption(this)
    @JvmField var graphics: GraphicsQuality? = GraphicsQuality(this)
    @JvmField var cpu: CpuUsageOption? = CpuUsageOption(this)
    @JvmField var groundBlending: GroundBlendingOption? = GroundBlendingOption(this)
    @JvmField var textures: TexturesPreference? = TexturesPreference(this)
    /**
     * Same type as textures but a separate value, with its own byte in the stored set.
     */
    @JvmField var smallTextures: TexturesPreference? = TexturesPreference(this)
    @JvmField var groundDecoration: GroundDecorationPreference? = GroundDecorationPreference(this)
    @JvmField var removeRoofs: RoofPreference? = RoofPreference(this)
    /**
     * Stored right after removeRoofs; lb and removeRoofsOverride both return this field.
     */
    @JvmField var removeRoofsOptionOverride: RoofPreference? = RoofPreference(this)
    @JvmField var fog: FogOption? = FogOption(this)
    @JvmField var idleAnimations: IdleAnimationsOption? = IdleAnimationsOption(this)
    @JvmField var flickeringEffects: FlickeringEffectPreference? = FlickeringEffectPreference(this)
    @JvmField var characterShadows: CharacterShadowPreference? = CharacterShadowPreference(this)
    @JvmField var sceneryShadows: SceneryShadowPreference? = SceneryShadowPreference(this)
    @JvmField var hardShadows: HardShadowsOption? = HardShadowsOption(this)
    @JvmField var lightDetail: LightDetailPreference? = LightDetailPreference(this)
    @JvmField var water: WaterPreference? = WaterPreference(this)
    @JvmField var antiAliasing: AntiAliasingPreference? = AntiAliasingPreference(this)
    @JvmField var antiAliasingPreview: AntiAliasingPreference? = AntiAliasingPreference(this)
    @JvmField var particles: ParticlePreference? = ParticlePreference(this)
    @JvmField var mapSize: MapSizePreference? = MapSizePreference(this)
    @JvmField var bloom: BloomOption? = BloomOption(this)
    @JvmField var skyboxes: SkyboxPreference? = SkyboxPreference(this)
    @JvmField var brightness: BrightnessOption? = BrightnessOption(this)
    @JvmField var maxScreenSize: MaxScreenSizePreference? = MaxScreenSizePreference(this)
    @JvmField var fixedScreen: ScreenSizePreference? = ScreenSizePreference(this)
    @JvmField var fullScreen: ScreenSizePreference? = ScreenSizePreference(this)
    @JvmField var animateBackground: AnimateBackgroundOption? = AnimateBackgroundOption(this)
    @JvmField var animateBackgroundOverride: AnimateBackgroundOption? = AnimateBackgroundOption(this)
    @JvmField var customCursor: CustomCursorsPreference? = CustomCursorsPreference(this)
    @JvmField var safeMode: SafeModePreference? = SafeModePreference(this)
    @JvmField var startupSafeMode: SafeModePreference? = SafeModePreference(this)
    @JvmField var monoStereo: MonoStereoPreference? = MonoStereoPreference(this)
    @JvmField var soundEffectVolume: SoundLevelPreference? = SoundLevelPreference(this)
    @JvmField var ambientSoundVolume: SoundLevelPreference? = SoundLevelPreference(this)
    @JvmField var musicVolume: SoundLevelPreference? = SoundLevelPreference(this)
    @JvmField var voiceOverVolume: SoundLevelPreference? = SoundLevelPreference(this)
    @JvmField var soundLevel: SoundLevelPreference? = SoundLevelPreference(this)
    /**
     * Accepts 0 to 255 and falls back to the default 0; canSet refuses (3) anything outside that
     * range.
     */
    @JvmField var gametipStartStagePreference: BasicPreference? = BasicPreference(this, 0, 255)

    // The same preferences under the names other callers use.
    val activeToolkit: ToolkitOption? get() = toolkit
    val defaultToolkit: ToolkitOption? get() = toolkitDefault
    val goundBlending: GroundBlendingOption? get() = groundBlending
    val groundDecor: GroundDecorationPreference? get() = groundDecoration
    val removeRoofsOverride: RoofPreference? get() = removeRoofsOptionOverride
    val ingameMusicVolume: SoundLevelPreference? get() = musicVolume
    val lb: RoofPreference? get() = removeRoofsOptionOverride
    val buildArea: MapSizePreference? get() = mapSize

    /** Every preference, in stored order. */
    private val all: Array<Preference>
        get() = arrayOf(
            toolkit!!, toolkitDefault!!, graphics!!, cpu!!, groundBlending!!, textures!!, smallTextures!!,
            groundDecoration!!, removeRoofs!!, removeRoofsOptionOverride!!, fog!!, idleAnimations!!,
            flickeringEffects!!, characterShadows!!, sceneryShadows!!, hardShadows!!, lightDetail!!, water!!,
            antiAliasing!!, antiAliasingPreview!!, particles!!, mapSize!!, bloom!!, skyboxes!!, brightness!!,
            maxScreenSize!!, fixedScreen!!, fullScreen!!, animateBackground!!, animateBackgroundOverride!!,
            customCursor!!, safeMode!!, startupSafeMode!!, monoStereo!!, soundEffectVolume!!,
            ambientSoundVolume!!, musicVolume!!, voiceOverVolume!!, soundLevel!!,
            gametipStartStagePreference!!
        )

    /**
     * The game is set before setDefaults because defaults and validation may read it, as
     * GroundDecorationPreference does; validateAll then corrects any default that another
     * preference's value puts out of range.
     */
    constructor(game: Game) {
        this.game = game
        setDefaults()
        validateAll()
    }

    /**
     * Same steps with decode in between, so bytes from the packet overwrite the defaults and
     * validation still runs on whatever was loaded, out-of-range bytes included.
     */
    constructor(packet: Packet, game: Game) {
        this.game = game
        setDefaults()
        decode(packet)
        validateAll()
    }

    private fun setDefaults() {
        // all builds a fresh array on each read and unwraps every field with !!, so a preference
        // field left null makes this throw; its order is the stored order, so a new preference
        // belongs at the end, where files saved before it are just short and it keeps its default.
        for (preference in all) {
            // Defaults are computed in stored order after every preference exists, so a default
            // may look at toolkit values already set earlier in this loop.
            preference.value = preference.getDefaultValue()
        }
    }

    private fun decode(packet: Packet) {
        val length = packet.buffer.size
        // The length check comes first so an empty buffer is never read; a different version byte
        // returns at once, keeping every default.
        if (length < 1 || packet.readUByte() != VERSION) {
            return
        }
        for (preference in all) {
            // Stops at the buffer's end: a 3-byte packet read from its start, version plus two
            // values, loads only toolkit and toolkitDefault, and the other 38 keep their defaults.
            if (packet.currentPosition >= length) {
                break
            }
            preference.value = packet.readUByte()
        }
    }

    private fun validateAll() {
        for (preference in all) {
            // Runs each preference's own validate in stored order, so a later one sees the already
            // corrected values of earlier ones.
            preference.validate()
        }
    }

    fun encode(): Packet {
        val preferences = all
        // 40 preferences plus the version byte make a 41-byte packet.
        val packet = Packet(preferences.size + 1)
        packet.writeByte(VERSION)
        for (preference in preferences) {
            // Writes the raw field, not getValue(), mirroring decode, which assigns the field
            // directly.
            packet.writeByte(preference.value)
        }
        return packet
    }

    /**
     * Sets [preference] to [value] (an int, however the caller types it) and brings the others back
     * into range; the server is told again.
     */
    fun <T> setValue(preference: Preference?, value: T) {
        // A null preference or a value that is not a Number throws here; canModify is not
        // consulted, so any int is stored and only the validation below can change it.
        preference!!.setValue((value as Number).toInt())
        validateAll()
        Client.preferencesSavedOnServer = false
    }

    /**
     * Re-validates every preference after the toolkit changed, when the toolkit asks for it or
     * [force] is set.
     */
    fun verifySettings(toolkit: ToolkitOption, force: Boolean) {
        // force is tested first, so with force set the toolkit's verifySettings is never called.
        if (force || toolkit.verifySettings()) {
            validateAll()
        }
    }

    /** A Java heap of less than 96 MB. */
    fun isLowMemoryJava(): Boolean = processorSpecs.maxMemory < 96

    /**
     * Renames this getter on the JVM, where it would otherwise clash with the isLowMemoryJava()
     * function above; both give the same answer.
     */
    @get:JvmName("lowMemoryJava")
    val isLowMemoryJava: Boolean
        get() = isLowMemoryJava()

    /**
     * Keeps no state: each property and function below forwards to PreferenceManager or Client.
     */
    companion object {
        // Changing it makes decode reject every file written under the old value, so all
        // preferences load as defaults.
        private const val VERSION: Int = 1

        /** The client's preferences. */
        @JvmStatic
        var uid: GamePreferences?
            get() = PreferenceManager.preferences
            set(value) {
                PreferenceManager.preferences = value
            }

        @JvmStatic
        var preferencesSavedOnServer: Boolean
            get() = Client.preferencesSavedOnServer
            set(value) {
                Client.preferencesSavedOnServer = value
            }

        @JvmStatic
        fun savePreferences() {
            PreferenceManager.savePreferences()
        }

        /** The CPU usage default for this machine: more with more than one processor. */
        @JvmStatic
        fun applyDefaultCpuUsage() {
            PreferenceManager.setCpuPreference()
        }

        @JvmStatic
        fun setBloom(enabled: Boolean): Boolean {
            // Returns whatever PreferenceManager.setBloom reports.
            return PreferenceManager.setBloom(enabled)
        }
    }
}
