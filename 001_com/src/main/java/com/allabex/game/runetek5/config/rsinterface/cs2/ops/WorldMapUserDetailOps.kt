/*
 * Implements a group of client-script operations that work on the executor's int and string
 * stacks. These cover world-list settings, interface debug queries and simulated option clicks,
 * map-element config lookups, lobby account details, graphics auto-setup presets, vorbis sound
 * control and advert queries. dispatch sends each opcode to one handler and throws
 * IllegalStateException for any opcode outside this group. Each handler pops its arguments by
 * moving intStackPtr or stringStackPtr back first, reads them at the new pointer, and pushes
 * results with a post-increment, so every opcode's pop and push counts must match what the calling
 * script expects. The graphics handlers share global preference state, and computeGraphicsMode
 * reads the mode that enterDisplaymode last stored in CS2Interpreter.lastEnteredGraphicsMode.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.obnoria.graphics.autodetect.GraphicsAutodetect
import com.allabex.game.runetek5.cache.FileOnDisk
import com.allabex.game.runetek5.cache.node.QueueIterator
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.mec.MECType
import com.allabex.game.runetek5.config.mec.MECTypeList
import com.allabex.game.runetek5.config.param.ParamType
import com.allabex.game.runetek5.config.param.ParamTypeList
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.IFEvents
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Interpreter
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.network.WorldConnection
import com.allabex.game.runetek5.network.packet.PacketDecoder
import com.allabex.game.runetek5.network.world.WorldDescriptor
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.impl.GraphicsPreference
import com.allabex.game.runetek5.preference.impl.ToolkitPreference
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.sound.VorbisSoundManager
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.utils.Utils

import kotlin.jvm.JvmStatic

/**
 * Holds no state of its own; every handler reads or writes the executor's stacks or global client
 * singletons.
 */
object WorldMapUserDetailOps {

    /**
     * Routes one opcode to its handler; the handlers do all stack work, and an opcode outside this
     * group makes the else branch throw instead of being silently ignored.
     */
    @JvmStatic
    fun dispatch(operation: ClientScriptOpCode, exec: CS2Executor) {
        when (operation) {
            ClientScriptOpCode.WORLDLIST_PINGWORLDS -> setPingWorlds(exec)
            ClientScriptOpCode.WORLDLIST_SPECIFIC_THISWORLD -> worldlistSpecificThisWorld(exec)
            ClientScriptOpCode.IF_DEBUG_GETOPENIFCOUNT -> ifDebugGetOpenIfCount(exec)
            ClientScriptOpCode.IF_DEBUG_GETOPENIFID -> ifDebugGetOpenIfId(exec)
            ClientScriptOpCode.IF_DEBUG_GETNAME -> ifDebugGetName(exec)
            ClientScriptOpCode.IF_DEBUG_GETCOMCOUNT -> ifDebugGetComCount(exec)
            ClientScriptOpCode.IF_DEBUG_GETCOMNAME -> ifDebugGetComName(exec)
            ClientScriptOpCode.IF_DEBUG_GETSERVERTRIGGERS -> ifDebugGetServerTriggers(exec)
            // NOOP leaves both stacks and all client state unchanged.
            ClientScriptOpCode.NOOP -> noop()
            ClientScriptOpCode.IF_DEBUG_BUTTON1 -> ifButton1(exec)
            ClientScriptOpCode.IF_DEBUG_BUTTON2 -> ifButton2(exec)
            ClientScriptOpCode.IF_DEBUG_BUTTON3 -> ifButton3(exec)
            ClientScriptOpCode.IF_DEBUG_BUTTON4 -> ifButton4(exec)
            ClientScriptOpCode.IF_DEBUG_BUTTON5 -> ifButton5(exec)
            ClientScriptOpCode.IF_DEBUG_BUTTON6 -> ifButton6(exec)
            ClientScriptOpCode.IF_DEBUG_BUTTON7 -> ifButton7(exec)
            ClientScriptOpCode.IF_DEBUG_BUTTON8 -> ifButton8(exec)
            ClientScriptOpCode.IF_DEBUG_BUTTON9 -> ifButton9(exec)
            ClientScriptOpCode.IF_DEBUG_BUTTON10 -> ifButton10(exec)
            // IF_DEBUG_TARGET starts target selection through ifButtonT instead of sending an
            // option click like the ten button opcodes above it.
            ClientScriptOpCode.IF_DEBUG_TARGET -> ifButtonT(exec)
            ClientScriptOpCode.OPCOUNT -> opcount(exec)
            ClientScriptOpCode.MEC_TEXT -> mecText(exec)
            ClientScriptOpCode.MEC_GRAPHIC -> mecGraphic(exec)
            ClientScriptOpCode.MEC_TEXTSIZE -> mecTextSize(exec)
            ClientScriptOpCode.MEC_CATEGORY -> mecCategory(exec)
            ClientScriptOpCode.MEC_PARAM -> getWorldMapParam(exec)
            ClientScriptOpCode.USERDETAIL_QUICKCHAT -> userDetailQuickchat(exec)
            ClientScriptOpCode.USERDETAIL_LOBBY_MEMBERSHIP -> userDetailLobbyMembership(exec)
            ClientScriptOpCode.USERDETAIL_LOBBY_RECOVERYDAY -> userDetailLobbyRecoveryDay(exec)
            ClientScriptOpCode.USERDETAIL_LOBBY_UNREADMESSAGES -> userDetailLobbyUnreadMessages(exec)
            ClientScriptOpCode.USERDETAIL_LOBBY_LASTLOGINDAY -> userDetailLobbyLastLoginDay(exec)
            ClientScriptOpCode.USERDETAIL_LOBBY_LASTLOGINADDRESS -> userDetailLobbyLastLoginAddress(exec)
            ClientScriptOpCode.USERDETAIL_LOBBY_EMAILSTATUS -> userDetailLobbyEmailStatus(exec)
            ClientScriptOpCode.USERDETAIL_LOBBY_CCEXPIRY -> userDetailLobbyCcExpiry(exec)
            ClientScriptOpCode.USERDETAIL_LOBBY_GRACEEXPIRY -> userDetailLobbyGraceExpiry(exec)
            ClientScriptOpCode.USERDETAIL_LOBBY_DOBREQUESTED -> userDetailLobbyDobRequested(exec)
            ClientScriptOpCode.USERDETAIL_DOB -> userDetailDob(exec)
            ClientScriptOpCode.USERDETAIL_LOBBY_MEMBERSSTATS -> userDetailLobbyMembersStats(exec)
            ClientScriptOpCode.USERDETAIL_LOBBY_PLAYAGE -> userDetailLobbyPlayage(exec)
            ClientScriptOpCode.USERDETAIL_LOBBY_JCOINS_BALANCE -> getJcoins(exec)
            ClientScriptOpCode.USERDETAIL_LOBBY_LOYALTY_ENABLED -> userDetailLobbyLoyaltyEnabled(exec)
            ClientScriptOpCode.USERDETAIL_LOBBY_LOYALTY_BALANCE -> userDetailLobbyLoyaltyBalance(exec)
            ClientScriptOpCode.AUTOSETUP_DOSETUP -> enterDisplaymode(exec)
            ClientScriptOpCode.AUTOSETUP_SETHIGH -> autoSetupSetHigh()
            ClientScriptOpCode.AUTOSETUP_SETMEDIUM -> autoSetupSetMedium()
            ClientScriptOpCode.AUTOSETUP_SETLOW -> autoSetupSetlow()
            ClientScriptOpCode.AUTOSETUP_SETMIN -> autoSetupSetmin()
            ClientScriptOpCode.AUTOSETUP_SETCUSTOM -> autoSetupSetCustom()
            // Pushes nothing; it only reads the mode saved by an earlier AUTOSETUP_DOSETUP call.
            ClientScriptOpCode.AUTOSETUP_BLACKFLAGLAST -> computeGraphicsMode()
            ClientScriptOpCode.AUTOSETUP_GETLEVEL -> autoSetupGetLevel(exec)
            ClientScriptOpCode.SOUND_VORBIS_PRELOAD -> soundVorbisPreload(exec)
            ClientScriptOpCode.SOUND_VORBIS_STOP -> soundVorbisStop(exec)
            ClientScriptOpCode.SOUND_VORBIS_PLAY -> soundVorbisPlay(exec)
            ClientScriptOpCode.VIDEOADVERT_ISSUPPORTED -> videoAdvertIsSupported(exec)
            ClientScriptOpCode.VIDEO_ADVERT_PLAY -> videoAdvertPlay(exec)
            ClientScriptOpCode.VIDEO_ADVERT_FORCE_REMOVE -> videoAdvertForceRemove()
            ClientScriptOpCode.VIDEO_ADVERT_ALLOW_SKIP -> videoAdvertAllowSkip()
            ClientScriptOpCode.VIDEO_ADVERT_HAS_FINISHED -> videoAdvertHasFinished(exec)
            ClientScriptOpCode.BOOST_ADVERT_EXISTS -> boostAdvertExists(exec)
            ClientScriptOpCode.BOOST_ADVERT_AVAILABLE -> boostAdvertAvailable(exec)
            ClientScriptOpCode.BOOST_ADVERT_LAUNCH -> boostAdvertLaunch(exec)
            else -> throw IllegalStateException("opcode $operation is not handled by WorldMapUserDetailOps")
        }
    }

    /**
     * Pops one string and pushes nothing, so the string stack shrinks by one; a null slot makes
     * the String cast throw.
     */
    @JvmStatic
    fun boostAdvertLaunch(executor: CS2Executor) {
        executor.stringStackPtr--
        val pageUrl: String = executor.stringStack[executor.stringStackPtr] as String
    }

    /**
     * Pops a map-element id and pushes that type's defaultIconArchive into the same slot, so the
     * int stack depth is unchanged; an unloaded MEC list or an unknown id throws through the !!
     * checks.
     */
    @JvmStatic
    fun mecGraphic(executor: CS2Executor) {
        executor.intStackPtr--
        val mecId = executor.intStack[executor.intStackPtr]
        val mecTypeList: MECTypeList = TypeLists.MEC!!
        val mecType: MECType = mecTypeList.list(mecId)!!
        executor.intStack[executor.intStackPtr++] = mecType.defaultIconArchive
    }

    @JvmStatic
    fun setPingWorlds(executor: CS2Executor) {
        // The argument is always popped, but it is applied only in this game state.
        executor.intStackPtr--
        val pingWorlds = executor.intStack[executor.intStackPtr] == 1
        if (Client.gameState == GameState.UNK_0) {
            WorldConnection.PING_WORLDS = pingWorlds
        }
    }

    /**
     * Pops interface, component and slot ids and sends option 4 on the component packed as
     * (interfaceId shl 16) or componentId; nothing is pushed.
     */
    @JvmStatic
    fun ifButton4(executor: CS2Executor) {
        executor.intStackPtr -= 3
        val interfaceId = executor.intStack[executor.intStackPtr]
        val componentId = executor.intStack[executor.intStackPtr + 1]
        val slotId = executor.intStack[executor.intStackPtr + 2]
        Interface.ifOptionInteract(4, (interfaceId shl 16) or componentId, slotId, "")
    }

    /**
     * Runs graphics setup through the autodetect helper when it handles setup, otherwise through
     * GameShell, and pushes two ints: the active toolkit value first, then the chosen graphics
     * preference, so the script pops them in reverse order.
     */
    @JvmStatic
    fun enterDisplaymode(executor: CS2Executor) {
        val graphicsPreference: Int = if (GraphicsAutodetect.handlesAutoSetup()) {
            GraphicsAutodetect.autoSetup()
        } else {
            GameShell.calculateGraphics()
        }

        val preferences: GamePreferences = PreferenceManager.preferences!!
        val activeToolkit: ToolkitPreference = preferences.activeToolkit!!
        // Stored for computeGraphicsMode, which is reached through AUTOSETUP_BLACKFLAGLAST after
        // this opcode has run.
        CS2Interpreter.lastEnteredGraphicsMode = activeToolkit.getValue()
        executor.intStack[executor.intStackPtr++] = CS2Interpreter.lastEnteredGraphicsMode
        executor.intStack[executor.intStackPtr++] = graphicsPreference
        val mapRegion: MapRegion = Resource.mapRegion!!
        // The map region is reloaded before saving so that the new graphics settings apply to the
        // loaded scene; the saved-on-server flag is then cleared to mark the server copy as out of
        // date.
        mapRegion.reload()
        PreferenceManager.savePreferences()
        Client.preferencesSavedOnServer = false
    }

    /**
     * Pops one int and pushes 0 in its place, whatever value was passed.
     */
    @JvmStatic
    fun videoAdvertPlay(executor: CS2Executor) {
        executor.intStackPtr--
        val age = executor.intStack[executor.intStackPtr]
        executor.intStack[executor.intStackPtr++] = 0
    }

    /**
     * Always pushes exactly one string: the type's areaName, or "" when it is null, so scripts
     * never receive a null.
     */
    @JvmStatic
    fun mecText(executor: CS2Executor) {
        executor.intStackPtr--
        val mecId = executor.intStack[executor.intStackPtr]
        val mecTypeList: MECTypeList = TypeLists.MEC!!
        val mecType: MECType = mecTypeList.list(mecId)!!
        if (mecType.areaName == null) {
            executor.stringStack[executor.stringStackPtr++] = ""
        } else {
            executor.stringStack[executor.stringStackPtr++] = mecType.areaName
        }
    }

    /**
     * Pushes the stored email status converted to Int.
     */
    @JvmStatic
    fun userDetailLobbyEmailStatus(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = LoginManager.EMAIL_STATUS.toInt()
    }

    @JvmStatic
    fun userDetailLobbyLastLoginDay(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = LoginManager.LASTLOGINLDAY
    }

    @JvmStatic
    fun userDetailLobbyGraceExpiry(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = FileOnDisk.lobbyGraceExpiry
    }

    /**
     * Pops file id and priority; an id of -1 does nothing, otherwise the priority is clamped into
     * 0..255 before preloading, for example 300 becomes 255, -5 becomes 0 and 100 is kept.
     */
    @JvmStatic
    fun soundVorbisPreload(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val fileId = executor.intStack[executor.intStackPtr]
        var priority = executor.intStack[executor.intStackPtr + 1]
        if (fileId != -1) {
            if (priority > 255) {
                priority = 255
            } else if (priority < 0) {
                priority = 0
            }
            VorbisSoundManager.preloadVorbisSound(fileId, priority, false)
        }
    }

    /**
     * Pushes 1 only when quick-chat is flagged and the email address is not verified; any other
     * combination pushes 0.
     */
    @JvmStatic
    fun userDetailQuickchat(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] =
            if (Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS) 1 else 0
    }

    /**
     * Pops one string and pushes 0 whatever it holds, so scripts always see this as unavailable.
     */
    @JvmStatic
    fun boostAdvertAvailable(executor: CS2Executor) {
        executor.stringStackPtr--
        val pluginName: String = executor.stringStack[executor.stringStackPtr] as String
        executor.intStack[executor.intStackPtr++] = 0
    }

    /**
     * Pops an interface id and pushes one string; an unloaded interface gives "", as does a root
     * component (index 0) without a name. The id must be a valid index into INTERFACES, and a
     * loaded interface must have a non-null root component.
     */
    @JvmStatic
    fun ifDebugGetName(executor: CS2Executor) {
        executor.intStackPtr--
        val interfaceId = executor.intStack[executor.intStackPtr]
        if (Interface.INTERFACES!![interfaceId] == null) {
            executor.stringStack[executor.stringStackPtr++] = ""
            return
        }
        val iface = Interface.INTERFACES!![interfaceId]!!
        val component = iface.components!![0]!!
        val name = component.name
        if (name == null) {
            executor.stringStack[executor.stringStackPtr++] = ""
        } else {
            // The interface name is the part of the root component's name before the ':'
            executor.stringStack[executor.stringStackPtr++] = name.substring(0, name.indexOf(':'))
        }
    }

    /**
     * Same three-int pop as the other button handlers, sending option 2.
     */
    @JvmStatic
    fun ifButton2(executor: CS2Executor) {
        executor.intStackPtr -= 3
        val interfaceId = executor.intStack[executor.intStackPtr]
        val componentId = executor.intStack[executor.intStackPtr + 1]
        val slotId = executor.intStack[executor.intStackPtr + 2]
        Interface.ifOptionInteract(2, (interfaceId shl 16) or componentId, slotId, "")
    }

    /**
     * Pushes the length of the interface's component array, which counts every slot including null
     * ones, or 0 when the interface is not loaded.
     */
    @JvmStatic
    fun ifDebugGetComCount(executor: CS2Executor) {
        executor.intStackPtr--
        val interfaceId = executor.intStack[executor.intStackPtr]
        if (Interface.INTERFACES!![interfaceId] == null) {
            executor.intStack[executor.intStackPtr++] = 0
            return
        }
        executor.intStack[executor.intStackPtr++] = Interface.INTERFACES!![interfaceId]!!.components!!.size
    }

    /**
     * Pops a file id and stops that vorbis stream; -1 is accepted and ignored.
     */
    @JvmStatic
    fun soundVorbisStop(executor: CS2Executor) {
        executor.intStackPtr--
        val fileId = executor.intStack[executor.intStackPtr]
        if (fileId != -1) {
            StaticMethods.stopVorbisStream(fileId)
        }
    }

    /**
     * Applies preset 2 through the autodetect helper when it handles preset buttons, otherwise
     * loads the low-detail preferences; then, like the other presets, reloads the map region,
     * saves, and clears the saved-on-server flag.
     */
    @JvmStatic
    fun autoSetupSetlow() {
        if (GraphicsAutodetect.handlesPresetButtons()) {
            GraphicsAutodetect.presetButton(2)
        } else {
            PreferenceManager.loadLowDetailPreferences()
        }
        val mapRegion: MapRegion = Resource.mapRegion!!
        mapRegion.reload()
        PreferenceManager.savePreferences()
        Client.preferencesSavedOnServer = false
    }

    /**
     * Pops a map-element id (pushed first) and a param id, and reads that param from the element
     * with the param's default as fallback. The param's type picks the result stack: a string
     * param leaves the int stack two shorter and the string stack one longer, while an int param
     * leaves the int stack one shorter overall.
     */
    @JvmStatic
    fun getWorldMapParam(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val mecId = executor.intStack[executor.intStackPtr]
        val paramId = executor.intStack[executor.intStackPtr + 1]
        val paramTypeList: ParamTypeList = TypeLists.PARAMS!!
        val paramType: ParamType = paramTypeList.list(paramId)!!
        // A string param must have a non-null defaultString or the !! throws, even when the
        // element defines the value.
        if (paramType.isString) {
            executor.stringStack[executor.stringStackPtr++] =
                TypeLists.MEC!!.list(mecId).getStringParameter(paramId, paramType.defaultString!!)
        } else {
            executor.intStack[executor.intStackPtr++] =
                TypeLists.MEC!!.list(mecId).getIntParameter(paramId, paramType.defaultInt)
        }
    }

    /**
     * Pops one string and always pushes 1, whatever the string is.
     */
    @JvmStatic
    fun boostAdvertExists(executor: CS2Executor) {
        executor.stringStackPtr--
        val pageUrl: String = executor.stringStack[executor.stringStackPtr] as String
        executor.intStack[executor.intStackPtr++] = 1
    }

    /**
     * Pops a map-element id and pushes its categoryId in the same slot; unknown ids throw through
     * !!.
     */
    @JvmStatic
    fun mecCategory(executor: CS2Executor) {
        executor.intStackPtr--
        val mecId = executor.intStack[executor.intStackPtr]
        val mecTypeList: MECTypeList = TypeLists.MEC!!
        val mecType: MECType = mecTypeList.list(mecId)!!
        executor.intStack[executor.intStackPtr++] = mecType.categoryId
    }

    /**
     * Pushes the executor's instruction counter as it stands when this opcode runs.
     */
    @JvmStatic
    fun opcount(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = CS2Executor.instructionCount
    }

    @JvmStatic
    fun userDetailLobbyCcExpiry(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = LoginManager.lobbyCreditCardExpiry
    }

    /**
     * Pops a map-element id and pushes its baseTextzoom in the same slot.
     */
    @JvmStatic
    fun mecTextSize(executor: CS2Executor) {
        executor.intStackPtr--
        val mecId = executor.intStack[executor.intStackPtr]
        val mecTypeList: MECTypeList = TypeLists.MEC!!
        val mecType: MECType = mecTypeList.list(mecId)!!
        executor.intStack[executor.intStackPtr++] = mecType.baseTextzoom
    }

    /**
     * Pushes the loyalty-enabled flag as 1 or 0.
     */
    @JvmStatic
    fun userDetailLobbyLoyaltyEnabled(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = if (QueueIterator.LOYALTY_ENABLED) 1 else 0
    }

    /**
     * Pops interface, component and slot ids, finds that component instance, and switches it into
     * target mode using the use-option flags and interface id from its settings.
     */
    @JvmStatic
    fun ifButtonT(executor: CS2Executor) {
        executor.intStackPtr -= 3
        val interfaceId = executor.intStack[executor.intStackPtr]
        val componentId = executor.intStack[executor.intStackPtr + 1]
        val slotId = executor.intStack[executor.intStackPtr + 2]
        val component: Component? = Component.listIcomponent((interfaceId shl 16) or componentId, slotId)
        // Any current selection is cancelled before the new target flags are set, so only one
        // selection is active.
        InterfaceComponentRenderer.cancelInterfaceSelection()
        // The assert checks only when JVM assertions are enabled; otherwise a missing component
        // fails at the !! on the next line, after the selection has already been cancelled.
        assert(component != null)
        val targetParams: IFEvents = Client.getComponentSettings(component!!)!!
        InterfaceRenderer.setUseOptionFlags(
            component,
            targetParams.getUseOptionFlags(),
            targetParams.interfaceId
        )
    }

    /**
     * Marks a toolkit as tried based on the last mode that enterDisplaymode stored: 1 sets
     * legacyOpenglTried, 3 sets modernOpenglTried, and any other value changes neither flag.
     */
    @JvmStatic
    fun computeGraphicsMode() {
        if (1 == CS2Interpreter.lastEnteredGraphicsMode) {
            GameShell.legacyOpenglTried = true
        } else if (CS2Interpreter.lastEnteredGraphicsMode == 3) {
            GameShell.modernOpenglTried = true
        }
    }

    /**
     * Sends option 10, the highest of the button opcodes, using the same packed component id.
     */
    @JvmStatic
    fun ifButton10(executor: CS2Executor) {
        executor.intStackPtr -= 3
        val interfaceId = executor.intStack[executor.intStackPtr]
        val componentId = executor.intStack[executor.intStackPtr + 1]
        val slotId = executor.intStack[executor.intStackPtr + 2]
        Interface.ifOptionInteract(10, (interfaceId shl 16) or componentId, slotId, "")
    }

    /**
     * Sets the graphics level to 0 and saves, but unlike the four presets it does not reload the
     * map region or use the autodetect helper.
     */
    @JvmStatic
    fun autoSetupSetCustom() {
        val preferences: GamePreferences = PreferenceManager.preferences!!
        val graphics: GraphicsPreference = preferences.graphics!!
        graphics.setValue(0)
        PreferenceManager.savePreferences()
        Client.preferencesSavedOnServer = false
    }

    /**
     * Medium preset, which uses preset number 3 or the mid-detail preferences, followed by the
     * same reload, save and flag reset.
     */
    @JvmStatic
    fun autoSetupSetMedium() {
        if (GraphicsAutodetect.handlesPresetButtons()) {
            GraphicsAutodetect.presetButton(3)
        } else {
            PreferenceManager.loadMidDetailPreferences()
        }
        val mapRegion: MapRegion = Resource.mapRegion!!
        mapRegion.reload()
        PreferenceManager.savePreferences()
        Client.preferencesSavedOnServer = false
    }

    /**
     * Pops three ints in push order (interface at the new pointer, component at +1, slot at +2)
     * and sends option 1. For example, interface 548 and component 7 pack to 548 * 65536 + 7 =
     * 35913735; a componentId above 0xFFFF would overlap the interface bits.
     */
    @JvmStatic
    fun ifButton1(executor: CS2Executor) {
        executor.intStackPtr -= 3
        val interfaceId = executor.intStack[executor.intStackPtr]
        val componentId = executor.intStack[executor.intStackPtr + 1]
        val slotId = executor.intStack[executor.intStackPtr + 2]
        Interface.ifOptionInteract(1, (interfaceId shl 16) or componentId, slotId, "")
    }

    /**
     * Pops a file id and starts that vorbis sound; -1 is skipped.
     */
    @JvmStatic
    fun soundVorbisPlay(executor: CS2Executor) {
        executor.intStackPtr--
        val fileId = executor.intStack[executor.intStackPtr]
        if (fileId != -1) {
            StaticMethods.setVorbisSound(fileId)
        }
    }

    /**
     * Counts the open sub-interfaces, plus one when a base window is set (-1 means none); for
     * example, three sub-interfaces with a base window push 4. This matches the indexing in
     * ifDebugGetOpenIfId.
     */
    @JvmStatic
    fun ifDebugGetOpenIfCount(executor: CS2Executor) {
        var count = Client.OPEN_INTERFACES!!.size()
        if (Client.BASE_WINDOW_ID != -1) {
            count++
        }
        executor.intStack[executor.intStackPtr++] = count
    }

    /**
     * Pushes the stored graphics level; after autoSetupSetCustom this is 0.
     */
    @JvmStatic
    fun autoSetupGetLevel(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = PreferenceManager.preferences!!.graphics!!.getValue()
    }

    /**
     * Pops interface and component ids and pushes the component's serverTriggers value, or 0 for
     * an unloaded interface; the component slot must be non-null.
     */
    @JvmStatic
    fun ifDebugGetServerTriggers(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val interfaceId = executor.intStack[executor.intStackPtr]
        val componentId = executor.intStack[executor.intStackPtr + 1]
        if (Interface.INTERFACES!![interfaceId] == null) {
            executor.intStack[executor.intStackPtr++] = 0
            return
        }
        executor.intStack[executor.intStackPtr++] =
            Interface.INTERFACES!![interfaceId]!!.components!![componentId]!!.serverTriggers
    }

    /**
     * Pushes the stored date-of-birth value unchanged.
     */
    @JvmStatic
    fun userDetailDob(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = LoginManager.PLAYER_DOB
    }

    /**
     * High preset, which uses preset number 4 or the high-detail preferences, then reloads, saves
     * and resets the flag.
     */
    @JvmStatic
    fun autoSetupSetHigh() {
        if (GraphicsAutodetect.handlesPresetButtons()) {
            GraphicsAutodetect.presetButton(4)
        } else {
            PreferenceManager.loadHighDetailPreferences()
        }
        val mapRegion: MapRegion = Resource.mapRegion!!
        mapRegion.reload()
        PreferenceManager.savePreferences()
        Client.preferencesSavedOnServer = false
    }

    /**
     * Pushes three ints. First is MEMBERSHIP_END / 60000. Second is the remaining time
     * (MEMBERSHIP_END minus Utils.time() minus the correction) / 60000, which truncates toward
     * zero, so 150000 gives 2 and -90000 gives -1. Third is 1 for a subscription, otherwise 0.
     */
    @JvmStatic
    fun userDetailLobbyMembership(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = (LoginManager.MEMBERSHIP_END / 60000L).toInt()
        executor.intStack[executor.intStackPtr++] =
            ((LoginManager.MEMBERSHIP_END - Utils.time() - LoginManager.membershipTimeCorrection) / 60000L).toInt()
        executor.intStack[executor.intStackPtr++] = if (LoginManager.IS_MEMBER_SUBSCRIPTION) 1 else 0
    }

    /**
     * Sends option 9 on the packed component and slot.
     */
    @JvmStatic
    fun ifButton9(executor: CS2Executor) {
        executor.intStackPtr -= 3
        val interfaceId = executor.intStack[executor.intStackPtr]
        val componentId = executor.intStack[executor.intStackPtr + 1]
        val slotId = executor.intStack[executor.intStackPtr + 2]
        Interface.ifOptionInteract(9, (interfaceId shl 16) or componentId, slotId, "")
    }

    /**
     * Sends option 5 on the packed component and slot.
     */
    @JvmStatic
    fun ifButton5(executor: CS2Executor) {
        executor.intStackPtr -= 3
        val interfaceId = executor.intStack[executor.intStackPtr]
        val componentId = executor.intStack[executor.intStackPtr + 1]
        val slotId = executor.intStack[executor.intStackPtr + 2]
        Interface.ifOptionInteract(5, (interfaceId shl 16) or componentId, slotId, "")
    }

    /**
     * Pushes the JCOINS balance converted to Int.
     */
    @JvmStatic
    fun getJcoins(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = Client.JCOINS.toInt()
    }

    /**
     * Minimum preset, which uses preset number 1 or the minimum-detail preferences, then reloads,
     * saves and resets the flag.
     */
    @JvmStatic
    fun autoSetupSetmin() {
        if (GraphicsAutodetect.handlesPresetButtons()) {
            GraphicsAutodetect.presetButton(1)
        } else {
            PreferenceManager.loadMinDetailPreferences()
        }
        val mapRegion: MapRegion = Resource.mapRegion!!
        mapRegion.reload()
        PreferenceManager.savePreferences()
        Client.preferencesSavedOnServer = false
    }

    /**
     * Pushes the stored recovery-questions date value.
     */
    @JvmStatic
    fun userDetailLobbyRecoveryDay(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = LoginManager.RECOVERYQUESTIONSSETDATE
    }

    /**
     * Pushes the current world's flags, or 0 when no current world descriptor is available.
     */
    @JvmStatic
    fun worldlistSpecificThisWorld(executor: CS2Executor) {
        val world: WorldDescriptor? = WorldDescriptor.get_world()
        executor.intStack[executor.intStackPtr++] = if (world == null) 0 else world.flags
    }

    /**
     * Sends option 8 on the packed component and slot.
     */
    @JvmStatic
    fun ifButton8(executor: CS2Executor) {
        executor.intStackPtr -= 3
        val interfaceId = executor.intStack[executor.intStackPtr]
        val componentId = executor.intStack[executor.intStackPtr + 1]
        val slotId = executor.intStack[executor.intStackPtr + 2]
        Interface.ifOptionInteract(8, (interfaceId shl 16) or componentId, slotId, "")
    }

    /**
     * Pushes the stored unread message count.
     */
    @JvmStatic
    fun userDetailLobbyUnreadMessages(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = LoginManager.MESSAGES
    }

    /**
     * Pops interface and component ids and pushes the component's full name, without the ':'
     * trimming done in ifDebugGetName; "" is pushed when the interface is not loaded or the name
     * is null.
     */
    @JvmStatic
    fun ifDebugGetComName(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val interfaceId = executor.intStack[executor.intStackPtr]
        val componentId = executor.intStack[executor.intStackPtr + 1]
        if (Interface.INTERFACES!![interfaceId] == null) {
            executor.stringStack[executor.stringStackPtr++] = ""
            return
        }
        val iface = Interface.INTERFACES!![interfaceId]!!
        val component = iface.components!![componentId]!!
        val name = component.name
        if (name == null) {
            executor.stringStack[executor.stringStackPtr++] = ""
        } else {
            executor.stringStack[executor.stringStackPtr++] = name
        }
    }

    @JvmStatic
    fun ifButton6(executor: CS2Executor) {
        executor.intStackPtr -= 3
        val interfaceId = executor.intStack[executor.intStackPtr]
        val componentId = executor.intStack[executor.intStackPtr + 1]
        val slotId = executor.intStack[executor.intStackPtr + 2]
        Interface.ifOptionInteract(6, (interfaceId shl 16) or componentId, slotId, "")
    }

    /**
     * Pops an index in the same numbering as ifDebugGetOpenIfCount and pushes the id at that
     * position. For example, with a base window open, index 2 becomes 1, so first() is followed by
     * one next() call and the second sub-interface is returned.
     */
    @JvmStatic
    fun ifDebugGetOpenIfId(executor: CS2Executor) {
        executor.intStackPtr--
        var index = executor.intStack[executor.intStackPtr]
        // When a base window is open it takes index 0, ahead of the open sub-interfaces
        if (Client.BASE_WINDOW_ID != -1) {
            if (index == 0) {
                executor.intStack[executor.intStackPtr++] = Client.BASE_WINDOW_ID
                return
            }
            index--
        }
        var subInterface = Client.OPEN_INTERFACES!!.first() as SubInterface?
        while (index-- > 0) {
            subInterface = Client.OPEN_INTERFACES!!.next() as SubInterface?
        }
        executor.intStack[executor.intStackPtr++] = subInterface!!.subInterfaceId
    }

    /**
     * Pushes the stored play-age value.
     */
    @JvmStatic
    fun userDetailLobbyPlayage(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = LoginManager.lobbyPlayAge
    }

    /**
     * Pushes 1 when a date of birth has been requested, otherwise 0.
     */
    @JvmStatic
    fun userDetailLobbyDobRequested(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = if (LoginManager.isDobRequested) 1 else 0
    }

    /**
     * Leaves both stacks and all state unchanged.
     */
    @JvmStatic
    fun videoAdvertForceRemove() {}

    @JvmStatic
    fun noop() {}

    /**
     * Pushes the stored loyalty balance.
     */
    @JvmStatic
    fun userDetailLobbyLoyaltyBalance(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = LoginManager.LOYALTY_BALANCE
    }

    /**
     * NATIVE_LIBRARY_LOADER must be set before this runs, or the !! throws.
     */
    @JvmStatic
    fun videoAdvertIsSupported(executor: CS2Executor) {
        // This pushes 1 only when the Pridalix native library is loaded.
        executor.intStack[executor.intStackPtr++] = if (Resource.NATIVE_LIBRARY_LOADER!!.isPridalixLoaded) 1 else 0
    }

    /**
     * Leaves both stacks and all state unchanged.
     */
    @JvmStatic
    fun videoAdvertAllowSkip() {}

    /**
     * Pushes one string: the host name from HOSTNAME_IDENTIFIER, or "" when there is no identifier
     * or it gives no host name.
     */
    @JvmStatic
    fun userDetailLobbyLastLoginAddress(executor: CS2Executor) {
        var hostName: String? = null
        if (PacketDecoder.HOSTNAME_IDENTIFIER != null) {
            hostName = PacketDecoder.HOSTNAME_IDENTIFIER!!.getHostName()
        }
        if (hostName == null) {
            hostName = ""
        }
        executor.stringStack[executor.stringStackPtr++] = hostName
    }

    /**
     * Sends option 3 on the packed component and slot.
     */
    @JvmStatic
    fun ifButton3(executor: CS2Executor) {
        executor.intStackPtr -= 3
        val interfaceId = executor.intStack[executor.intStackPtr]
        val componentId = executor.intStack[executor.intStackPtr + 1]
        val slotId = executor.intStack[executor.intStackPtr + 2]
        Interface.ifOptionInteract(3, (interfaceId shl 16) or componentId, slotId, "")
    }

    /**
     * Always pushes 1, so scripts always see the advert as finished.
     */
    @JvmStatic
    fun videoAdvertHasFinished(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = 1
    }

    /**
     * Pushes the lobby membership status from Client.
     */
    @JvmStatic
    fun userDetailLobbyMembersStats(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = Client.lobbyMembershipStatus
    }

    /**
     * Sends option 7 on the packed component and slot; like every button handler, it pushes
     * nothing.
     */
    @JvmStatic
    fun ifButton7(executor: CS2Executor) {
        executor.intStackPtr -= 3
        val interfaceId = executor.intStack[executor.intStackPtr]
        val componentId = executor.intStack[executor.intStackPtr + 1]
        val slotId = executor.intStack[executor.intStackPtr + 2]
        Interface.ifOptionInteract(7, (interfaceId shl 16) or componentId, slotId, "")
    }
}
