/*
 * Implements the client-script (CS2) instructions for quick-chat phrases, world-map queries and
 * flags, window and fullscreen modes, camera splines and movement, mini-menu styling and assorted
 * client utilities, all reached through dispatch. Every handler works on the CS2Executor's int and
 * string stacks: arguments are popped by lowering intStackPtr or stringStackPtr, and results are
 * pushed by writing at the pointer and then raising it, so a block of n arguments is read with the
 * first argument at the lowest index. Sending a quick-chat phrase depends on
 * ACTIVECHATPHRASE_PREPARE having stored exec.currentQuickChatMessage. The phrase search, the
 * world-map element listing and the directory picker each keep state that scripts step through
 * across several opcodes. Coordinates arrive packed in one int, with x in bits 14 to 27, y in bits
 * 0 to 13 and, where used, plane from bit 28.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientStartup
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.console.CommandExecutor
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.material.texture.operation.TextureOpIrregularBricks
import com.allabex.game.runetek5.config.quickchat.QuickChatMessage
import com.allabex.game.runetek5.config.quickchat.QuickchatMessageType
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2QueryResults
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapCategory
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapDisplay
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapElement
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapInteraction
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.network.PingRequester
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketDecoder
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.systeminfo.SystemInfo
import com.allabex.game.runetek5.tools.Browser
import com.allabex.game.runetek5.utils.ColorUtil
import com.allabex.game.runetek5.utils.DirectoryPicker

import java.awt.datatransfer.DataFlavor
import java.io.File

import kotlin.jvm.JvmStatic

/**
 * CS2 ops for QuickChat, dynamic commands, chat-phrase search, key-held,
 * worldmap, fullscreen, splines, console, mini-menu formatting and
 * misc interface utility ops.
 */
object QuickChatDisplayOps {

  /**
   * Routes one opcode to its handler. Any opcode without a branch here throws
   * IllegalStateException, so a new opcode needs both a branch and a handler. Handlers that read
   * or write no stack take no executor argument.
   */
  @JvmStatic
  fun dispatch(operation: ClientScriptOpCode, exec: CS2Executor) {
    when (operation) {
      ClientScriptOpCode.CHATCAT_GETDESC -> chatCatGetDesc(exec)
      ClientScriptOpCode.CHATCAT_GETSUBCATCOUNT -> chatCatGetSubCatCount(exec)
      ClientScriptOpCode.CHATCAT_GETSUBCAT -> chatCatGetSubCat(exec)
      ClientScriptOpCode.CHATCAT_GETPHRASECOUNT -> chatCatGetPhraseCount(exec)
      ClientScriptOpCode.CHATCAT_GETPHRASE -> chatCatGetPhrase(exec)
      ClientScriptOpCode.CHATPHRASE_GETTEXT -> chatPhraseGetText(exec)
      ClientScriptOpCode.CHATPHRASE_GETAUTORESPONSECOUNT -> chatPhraseGetAutoResponseCount(exec)
      ClientScriptOpCode.CHATPHRASE_GETAUTORESPONSE -> chatPhraseGetAutoResponse(exec)
      ClientScriptOpCode.ACTIVECHATPHRASE_PREPARE -> activeChatPhrasePrepare(exec)
      ClientScriptOpCode.ACTIVECHATPHRASE_SENDPUBLIC -> activeChatPhraseSendPublic(exec)
      ClientScriptOpCode.ACTIVECHATPHRASE_SENDPRIVATE -> activeChatPhraseSendPrivate(exec)
      ClientScriptOpCode.ACTIVECHATPHRASE_SENDCLAN -> activeChatPhraseSendClan(exec)
      ClientScriptOpCode.CHATCAT_GETSUBCATSHORTCUT -> chatCatGetSubCatShortcut(exec)
      ClientScriptOpCode.CHATCAT_GETPHRASESHORTCUT -> chatCatGetPhraseShortcut(exec)
      ClientScriptOpCode.CHATCAT_FINDSUBCATBYSHORTCUT -> chatCatFindSubCatByShortcut(exec)
      ClientScriptOpCode.CHATCAT_FINDPHRASEBYSHORTCUT -> chatCatFindPhraseByShortcut(exec)
      ClientScriptOpCode.CHATPHRASE_GETDYNAMICCOMMANDCOUNT -> chatPhraseGetDynamicCommandCount(exec)
      ClientScriptOpCode.CHATPHRASE_GETDYNAMICCOMMAND -> chatPhraseGetDynamicCommand(exec)
      ClientScriptOpCode.ACTIVECHATPHRASE_SETDYNAMICINT -> activeChatPhraseSetDynamicInt(exec)
      ClientScriptOpCode.ACTIVECHATPHRASE_SETDYNAMICOBJ -> activeChatPhraseSetDynamicObj(exec)
      ClientScriptOpCode.CHATPHRASE_GETDYNAMICCOMMANDPARAM_ENUM -> chatPhraseGetDynamicCommandParamEnum(exec)
      ClientScriptOpCode.CHATPHRASE_FIND -> chatPhraseFind(exec)
      ClientScriptOpCode.CHATPHRASE_FINDNEXT -> chatPhraseFindnext(exec)
      ClientScriptOpCode.CHATPHRASE_FINDRESTART -> chatPhraseFindrestart()
      ClientScriptOpCode.ACTIVECHATPHRASE_SENDCLANCHANNEL_AFFINED -> activeChatPhraseSendClanChannelAffined(exec)
      ClientScriptOpCode.ACTIVECHATPHRASE_SENDCLANCHANNEL_LISTENED -> activeChatPhraseSendClanChannelListened(exec)
      ClientScriptOpCode.KEYHELD_ALT -> keyHeldAlt(exec)
      ClientScriptOpCode.KEYHELD_CTRL -> keyHeldCtrl(exec)
      ClientScriptOpCode.KEYHELD_SHIFT -> keyHeldShift(exec)
      ClientScriptOpCode.WORLDMAP_SETZOOM -> zoomWorldmap(exec)
      ClientScriptOpCode.WORLDMAP_GETZOOM -> worldMapGetZoom(exec)
      ClientScriptOpCode.WORLDMAP_SETMAP -> worldMapSetMap(exec)
      ClientScriptOpCode.WORLDMAP_GETMAP -> worldMapGetMap(exec)
      ClientScriptOpCode.WORLDMAP_GETMAPNAME -> worldMapGetMapName(exec)
      ClientScriptOpCode.WORLDMAP_GETSIZE -> worldMapGetSize(exec)
      ClientScriptOpCode.WORLDMAP_GETDISPLAYPOSITION -> worldMapGetDisplayPosition(exec)
      ClientScriptOpCode.WORLDMAP_GETCONFIGORIGIN -> worldMapGetConfigOrigin(exec)
      ClientScriptOpCode.WORLDMAP_GETCONFIGSIZE -> worldMapGetConfigSize(exec)
      ClientScriptOpCode.WORLDMAP_LISTELEMENT_START -> worldMapListElementStart(exec)
      ClientScriptOpCode.WORLDMAP_LISTELEMENT_NEXT -> worldMapListElementNext(exec)
      ClientScriptOpCode.WORLDMAP_JUMPTOSOURCECOORD -> worldMapJumpToSourceCoord(exec)
      ClientScriptOpCode.WORLDMAP_COORDINMAP -> worldMapCoordInMap(exec)
      ClientScriptOpCode.WORLDMAP_GETCONFIGZOOM -> worldMapGetConfigZoom(exec)
      ClientScriptOpCode.WORLDMAP_ISLOADED -> worldMapIsLoaded(exec)
      ClientScriptOpCode.WORLDMAP_JUMPTODISPLAYCOORD -> worldMapJumpToDisplayCoord(exec)
      ClientScriptOpCode.WORLDMAP_GETSOURCEPOSITION -> worldMapGetSourcePosition(exec)
      ClientScriptOpCode.WORLDMAP_SETMAP_COORD -> worldMapSetMapCoord(exec)
      ClientScriptOpCode.WORLDMAP_GETDISPLAYCOORD -> worldMapGetDisplayCoord(exec)
      ClientScriptOpCode.WORLDMAP_GETSOURCECOORD -> worldMapGetSourceCoord(exec)
      ClientScriptOpCode.WORLDMAP_FLASHELEMENT -> worldMapFlashElement(exec)
      ClientScriptOpCode.WORLDMAP_SETMAP_COORD_OVERRIDE -> worldMapSetMapCoordOverride(exec)
      ClientScriptOpCode.WORLDMAP_DISABLEELEMENTS -> worldMapDisableElements(exec)
      ClientScriptOpCode.WORLDMAP_GETDISABLEELEMENTS -> worldMapGetDisableElements(exec)
      ClientScriptOpCode.WORLDMAP_FLASHELEMENTCATEGORY -> worldMapFlashElementCategory(exec)
      ClientScriptOpCode.WORLDMAP_DISABLEELEMENTCATEGORY -> worldMapDisableElementCategory(exec)
      ClientScriptOpCode.WORLDMAP_GETDISABLEELEMENTCATEGORY -> worldMapGetDisableElementCategory(exec)
      ClientScriptOpCode.WORLDMAP_DISABLEELEMENT -> worldMapDisableElement(exec)
      ClientScriptOpCode.WORLDMAP_GETDISABLEELEMENT -> worldMapGetDisableElement(exec)
      ClientScriptOpCode.WORLDMAP_GETCURRENTMAP -> worldMapGetCurrentMap(exec)
      ClientScriptOpCode.WORLDMAP_FINDNEARESTELEMENT -> worldMapFindNearestElement(exec)
      ClientScriptOpCode.WORLDMAP_CLOSEMAP -> worldmapCloseMap()
      ClientScriptOpCode.FULLSCREEN_ENTER -> fullscreenEnter(exec)
      ClientScriptOpCode.FULLSCREEN_EXIT -> fullscreenExit()
      ClientScriptOpCode.FULLSCREEN_MODECOUNT -> fullscreenModeCount(exec)
      ClientScriptOpCode.FULLSCREEN_GETMODE -> fullscreenGetMode(exec)
      ClientScriptOpCode.FULLSCREEN_LASTMODE -> fullscreenLastMode(exec)
      ClientScriptOpCode.GETWINDOWMODE -> getWindowMode(exec)
      ClientScriptOpCode.SETWINDOWMODE -> setWindowMode(exec)
      ClientScriptOpCode.GETDEFAULTWINDOWMODE -> getDefaultWindowMode(exec)
      ClientScriptOpCode.SETDEFAULTWINDOWMODE -> setDefaultWindowMode(exec)
      ClientScriptOpCode.OPENURL -> openUrl(exec)
      ClientScriptOpCode.SETRECOLPALETTE -> setRecolPalette(exec)
      ClientScriptOpCode.SPLINE_NEW -> splineNew(exec)
      ClientScriptOpCode.SPLINE_ADDPOINT -> splineSetPoint(exec)
      ClientScriptOpCode.SPLINE_LENGTH -> camGetSplineLength(exec)
      // QUIT calls WindowMode.notifyError directly; it pops and pushes nothing.
      ClientScriptOpCode.QUIT -> WindowMode.notifyError()
      ClientScriptOpCode.GETHOSTNAME -> opGetHostName(exec)
      ClientScriptOpCode.OPENURL_NOLOGIN -> openUrlNoLogin(exec)
      ClientScriptOpCode.WRITECONSOLE -> writeConsole(exec)
      ClientScriptOpCode.FORMATMINIMENU -> formatMiniMenu(exec)
      ClientScriptOpCode.DEFAULTMINIMENU -> resetChatMediaAndFont()
      ClientScriptOpCode.SETDEFAULTCURSORS -> setDefaultCursors(exec)
      ClientScriptOpCode.SETHARDCODEDOPCURSORS -> setHardcodedOpCursors(exec)
      ClientScriptOpCode.MINIMENUOPEN -> miniMenuOpen(exec)
      ClientScriptOpCode.DOCHEAT -> doCheat(exec)
      ClientScriptOpCode.NOTIFY_ACCOUNTCREATED -> notifyAccountCreated()
      ClientScriptOpCode.NOTIFY_ACCOUNTCREATESTARTED -> notifyAccountCreateStarted()
      ClientScriptOpCode.GETCLIPBOARD -> getClipboard(exec)
      ClientScriptOpCode.MINIMENU_SETMAXENTRIES -> miniMenuSetMaxEntries(exec)
      ClientScriptOpCode.OPENURL_SHIM -> openUrlShim(exec)
      ClientScriptOpCode.IS_APPLET -> opIsApplet(exec)
      ClientScriptOpCode.JAVA_VERSION_SUPPORTED -> javaVersionSupported(exec)
      ClientScriptOpCode.IS_GAMESCREEN_STATE -> isGameScreenState(exec)
      ClientScriptOpCode.GETPREFERENCEFILE -> getPreferenceFile(exec)
      ClientScriptOpCode.OPENDIRECTORYPICKER -> openDirectoryPicker(exec)
      ClientScriptOpCode.GETDIRECTORYPICKERRESULT -> getDirectoryPickerResult(exec)
      ClientScriptOpCode.VALIDATECACHEDIRECTORY -> opValidateCacheDirectory(exec)
      ClientScriptOpCode.CAM_MOVETO -> camMoveTo(exec)
      ClientScriptOpCode.CAM_LOOKAT -> camLookat(exec)
      ClientScriptOpCode.CAM_MOVEALONG -> camMoveAlong(exec)
      ClientScriptOpCode.CAM_RESET -> camReset()
      ClientScriptOpCode.CAM_FORCEANGLE -> camForceAngle(exec)
      ClientScriptOpCode.CAM_GETANGLE_XA -> camGetAngleXa(exec)
      ClientScriptOpCode.CAM_GETANGLE_YA -> camGetAngleYa(exec)
      ClientScriptOpCode.CAM_INC_X -> camIncX()
      ClientScriptOpCode.CAM_DEC_X -> camDecX()
      ClientScriptOpCode.CAM_INC_Y -> camIncY()
      ClientScriptOpCode.CAM_DEC_Y -> camDecY()
      ClientScriptOpCode.CAM_SETFOLLOWHEIGHT -> camSetFollowHeight(exec)
      ClientScriptOpCode.CAM_GETFOLLOWHEIGHT -> camGetFollowHeight(exec)
      ClientScriptOpCode.CAM_FOLLOWCOORD -> camFollowCoord(exec)
      ClientScriptOpCode.CAM_SMOOTHRESET -> camSmoothReset()
      ClientScriptOpCode.COORD_CLAMPTOSCENE_ORDEFAULT -> coordClampToSceneOrDefault(exec)
      else -> throw IllegalStateException("opcode $operation is not handled by QuickChatDisplayOps")
    }
  }

  /**
   * Pops a category id and pushes that quick-chat category's name onto the string stack.
   */
  @JvmStatic
  fun chatCatGetDesc(exec: CS2Executor) {
    val categoryId = exec.intStack[--exec.intStackPtr]
    exec.stringStack[exec.stringStackPtr++] =
        TypeLists.QUICK_CHAT_CATEGORY!!.list(categoryId).name
  }

  /**
   * Pushes 0 when the category has no sub-category array. A script loop bounded by this count
   * therefore never reaches CHATCAT_GETSUBCAT for a category that has no array.
   */
  @JvmStatic
  fun chatCatGetSubCatCount(exec: CS2Executor) {
    val categoryId = exec.intStack[--exec.intStackPtr]
    val category =
        TypeLists.QUICK_CHAT_CATEGORY!!.list(categoryId)!!
    if (category.subCategories == null) {
      exec.intStack[exec.intStackPtr++] = 0
    } else {
      exec.intStack[exec.intStackPtr++] = category.subCategories!!.size
    }
  }

  /**
   * Pops a category id and an index, with the category below the index on the stack, and pushes
   * the sub-category id at that index. The index must be below the count from
   * CHATCAT_GETSUBCATCOUNT, and a category without sub-categories throws at the !! check.
   */
  @JvmStatic
  fun chatCatGetSubCat(exec: CS2Executor) {
    // Both arguments are dropped at once and then read upward from the new pointer. The push
    // reuses the category's slot, so the stack ends one int lower than before the call.
    exec.intStackPtr -= 2
    val categoryId = exec.intStack[exec.intStackPtr]
    val subCatIndex = exec.intStack[exec.intStackPtr + 1]
    val subCatId =
        TypeLists.QUICK_CHAT_CATEGORY!!.list(categoryId)!!.subCategories!![subCatIndex]
    exec.intStack[exec.intStackPtr++] = subCatId
  }

  /**
   * Pushes 0 when the category has no message array; otherwise pushes the number of phrases that
   * CHATCAT_GETPHRASE can index.
   */
  @JvmStatic
  fun chatCatGetPhraseCount(exec: CS2Executor) {
    val categoryId = exec.intStack[--exec.intStackPtr]
    val category =
        TypeLists.QUICK_CHAT_CATEGORY!!.list(categoryId)!!
    if (category.messages == null) {
      exec.intStack[exec.intStackPtr++] = 0
    } else {
      exec.intStack[exec.intStackPtr++] = category.messages!!.size
    }
  }

  /**
   * Pops a category id and a phrase index and pushes the message id stored at that index. Valid
   * indices run from 0 to the count pushed by CHATCAT_GETPHRASECOUNT, minus one.
   */
  @JvmStatic
  fun chatCatGetPhrase(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val categoryId = exec.intStack[exec.intStackPtr]
    val messageIndex = exec.intStack[exec.intStackPtr + 1]
    exec.intStack[exec.intStackPtr++] =
        TypeLists.QUICK_CHAT_CATEGORY!!.list(categoryId).messages!![messageIndex]
  }

  /**
   * Pops a message id and pushes its placeholderText. This is the template text, not a phrase with
   * its dynamic values filled in.
   */
  @JvmStatic
  fun chatPhraseGetText(exec: CS2Executor) {
    val messageId = exec.intStack[--exec.intStackPtr]
    exec.stringStack[exec.stringStackPtr++] =
        TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(messageId).placeholderText
  }

  /**
   * Pushes the number of auto-response message ids, or 0 when the message has no response array.
   */
  @JvmStatic
  fun chatPhraseGetAutoResponseCount(exec: CS2Executor) {
    val messageId = exec.intStack[--exec.intStackPtr]
    val message =
        TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(messageId)!!
    if (message.responses == null) {
      exec.intStack[exec.intStackPtr++] = 0
    } else {
      exec.intStack[exec.intStackPtr++] = message.responses!!.size
    }
  }

  /**
   * Pops a message id and a response index and pushes the response message id at that index. The
   * index is bounded by CHATPHRASE_GETAUTORESPONSECOUNT.
   */
  @JvmStatic
  fun chatPhraseGetAutoResponse(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val messageId = exec.intStack[exec.intStackPtr]
    val responseIndex = exec.intStack[exec.intStackPtr + 1]
    exec.intStack[exec.intStackPtr++] =
        TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(messageId).responses!![responseIndex]
  }

  /**
   * Starts the phrase that the SEND and SETDYNAMIC ops work on. It pops a message id, stores the
   * matching message type, and allocates one int slot per dynamic value, all zero until set. Each
   * call replaces the previous phrase, so values set for an earlier phrase are discarded.
   */
  @JvmStatic
  fun activeChatPhrasePrepare(exec: CS2Executor) {
    exec.currentQuickChatMessage = QuickChatMessage()
    exec.currentQuickChatMessage!!.id = exec.intStack[--exec.intStackPtr]
    exec.currentQuickChatMessage!!.message =
        TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(exec.currentQuickChatMessage!!.id)
    exec.currentQuickChatMessage!!.dynamicValues = IntArray(exec.currentQuickChatMessage!!.message!!.valueTypeCount)
  }

  /**
   * Queues a QUICKCHAT_PUBLIC packet whose channel byte is 1. The public, affined and listened
   * variants differ only in that byte (0, 2 and 3). A prepared phrase and a connection context are
   * both required; otherwise the !! checks throw.
   */
  @JvmStatic
  fun activeChatPhraseSendClan(exec: CS2Executor) {
    val connectionContext = Client.connectionContext
    val packet = PacketEncoder.createPacket(ClientProt.QUICKCHAT_PUBLIC, connectionContext!!.isaac)!!
    // A zero byte is written first and sizeStart is taken just after it. The later writeIndex call
    // therefore receives the number of bytes written past that placeholder: the channel byte, the
    // 2-byte id and the encoded values. For a phrase with no dynamic values that count is 3.
    packet.buffer.writeByte(0)
    val sizeStart = packet.buffer.currentPosition
    packet.buffer.writeByte(1)
    packet.buffer.writeShort(exec.currentQuickChatMessage!!.id)
    exec.currentQuickChatMessage!!.message!!.encodeValues(
        packet.buffer, exec.currentQuickChatMessage!!.dynamicValues!!)
    // This must come after encodeValues, because the length is measured from the buffer's current
    // position.
    packet.buffer.writeIndex(packet.buffer.currentPosition - sizeStart)
    connectionContext.queuePacket(packet)
  }

  /**
   * Pops a recipient name from the string stack and queues a QUICKCHAT_PRIVATE packet. The packet
   * holds the name, the phrase id and the phrase's encoded dynamic values. Like the other send
   * ops, it needs ACTIVECHATPHRASE_PREPARE to have run first.
   */
  @JvmStatic
  fun activeChatPhraseSendPrivate(exec: CS2Executor) {
    val player = exec.stringStack[--exec.stringStackPtr] as String?
    val connectionContext = Client.connectionContext
    val packet = PacketEncoder.createPacket(ClientProt.QUICKCHAT_PRIVATE, connectionContext!!.isaac)!!
    packet.buffer.writeByte(0)
    val sizeStart = packet.buffer.currentPosition
    // The name stands where the channel byte stands in the other send ops, so the measured length
    // here grows with the name's encoded size.
    packet.buffer.writeString(player!!)
    packet.buffer.writeShort(exec.currentQuickChatMessage!!.id)
    exec.currentQuickChatMessage!!.message!!.encodeValues(
        packet.buffer, exec.currentQuickChatMessage!!.dynamicValues!!)
    packet.buffer.writeIndex(packet.buffer.currentPosition - sizeStart)
    connectionContext.queuePacket(packet)
  }

  /**
   * Channel byte 0 marks the plain public form of QUICKCHAT_PUBLIC. The layout otherwise matches
   * the clan variants: placeholder, channel byte, id, values, then length.
   */
  @JvmStatic
  fun activeChatPhraseSendPublic(exec: CS2Executor) {
    val connectionContext = Client.connectionContext
    val packet = PacketEncoder.createPacket(ClientProt.QUICKCHAT_PUBLIC, connectionContext!!.isaac)!!
    packet.buffer.writeByte(0)
    val sizeStart = packet.buffer.currentPosition
    packet.buffer.writeByte(0)
    packet.buffer.writeShort(exec.currentQuickChatMessage!!.id)
    exec.currentQuickChatMessage!!.message!!.encodeValues(
        packet.buffer, exec.currentQuickChatMessage!!.dynamicValues!!)
    packet.buffer.writeIndex(packet.buffer.currentPosition - sizeStart)
    connectionContext.queuePacket(packet)
  }

  /**
   * Pops a category id and a sub-category slot and pushes that slot's shortcut character as its
   * integer char code; for example, 'a' is pushed as 97.
   */
  @JvmStatic
  fun chatCatGetSubCatShortcut(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val categoryId = exec.intStack[exec.intStackPtr]
    val subCatIndex = exec.intStack[exec.intStackPtr + 1]
    exec.intStack[exec.intStackPtr++] =
        TypeLists.QUICK_CHAT_CATEGORY!!.list(categoryId).subCategoryHotkeys!![subCatIndex].code.toInt()
  }

  /**
   * Same as the sub-category shortcut, but it reads messageHotkeys, so the index is a phrase slot
   * within the category.
   */
  @JvmStatic
  fun chatCatGetPhraseShortcut(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val categoryId = exec.intStack[exec.intStackPtr]
    val messageIndex = exec.intStack[exec.intStackPtr + 1]
    exec.intStack[exec.intStackPtr++] =
        TypeLists.QUICK_CHAT_CATEGORY!!.list(categoryId).messageHotkeys!![messageIndex].code.toInt()
  }

  /**
   * Maps a shortcut char code back to a sub-category. A hotkey of -1 means no key: it pushes -1
   * without consulting the category list. Any other value is converted with toChar and passed to
   * subCategoryForHotkey, whose answer is pushed unchanged.
   */
  @JvmStatic
  fun chatCatFindSubCatByShortcut(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val categoryId = exec.intStack[exec.intStackPtr]
    val hotkey = exec.intStack[exec.intStackPtr + 1]
    if (hotkey == -1) {
      exec.intStack[exec.intStackPtr++] = -1
      return
    }
    exec.intStack[exec.intStackPtr++] =
        TypeLists.QUICK_CHAT_CATEGORY!!.list(categoryId).subCategoryForHotkey(hotkey.toChar())
  }

  /**
   * Phrase counterpart of the sub-category lookup: -1 short-circuits to -1, and other codes go to
   * messageForHotkey.
   */
  @JvmStatic
  fun chatCatFindPhraseByShortcut(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val categoryId = exec.intStack[exec.intStackPtr]
    val hotkey = exec.intStack[exec.intStackPtr + 1]
    if (hotkey == -1) {
      exec.intStack[exec.intStackPtr++] = -1
      return
    }
    exec.intStack[exec.intStackPtr++] =
        TypeLists.QUICK_CHAT_CATEGORY!!.list(categoryId).messageForHotkey(hotkey.toChar())
  }

  /**
   * Pushes valueTypeCount. This is the same size that ACTIVECHATPHRASE_PREPARE gives
   * dynamicValues, so valid dynamic indices run from 0 to this count minus one.
   */
  @JvmStatic
  fun chatPhraseGetDynamicCommandCount(exec: CS2Executor) {
    val messageId = exec.intStack[--exec.intStackPtr]
    exec.intStack[exec.intStackPtr++] =
        TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(messageId).valueTypeCount
  }

  /**
   * Pops a message id and a value index and pushes the id of that value's type. A null value type
   * fails the !! check and throws.
   */
  @JvmStatic
  fun chatPhraseGetDynamicCommand(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val messageId = exec.intStack[exec.intStackPtr]
    val index = exec.intStack[exec.intStackPtr + 1]
    val message =
        TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(messageId)
    val valueType = message.getValueType(index)!!
    exec.intStack[exec.intStackPtr++] = valueType.id
  }

  /**
   * Pops a message id, a value index and an enum index, and pushes getValueConfig(valueIndex,
   * enumIndex). It only answers for value types whose id is 0; any other id throws a
   * RuntimeException with an empty message.
   */
  @JvmStatic
  fun chatPhraseGetDynamicCommandParamEnum(exec: CS2Executor) {
    exec.intStackPtr -= 3
    val messageId = exec.intStack[exec.intStackPtr]
    val valueIndex = exec.intStack[exec.intStackPtr + 1]
    val enumIndex = exec.intStack[exec.intStackPtr + 2]
    val message =
        TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(messageId)!!
    val valueType = message.getValueType(valueIndex)!!
    if (valueType.id != 0) {
      throw RuntimeException("")
    }
    exec.intStack[exec.intStackPtr++] = message.getValueConfig(valueIndex, enumIndex)
  }

  /**
   * Stores an int into the prepared phrase's dynamic slot. The index must be below valueTypeCount,
   * or the array access throws.
   */
  @JvmStatic
  fun activeChatPhraseSetDynamicInt(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val index = exec.intStack[exec.intStackPtr]
    val value = exec.intStack[exec.intStackPtr + 1]
    exec.currentQuickChatMessage!!.dynamicValues!![index] = value
  }

  /**
   * Performs exactly the same store as SETDYNAMICINT, so object-typed values are held as plain
   * ints in dynamicValues as well.
   */
  @JvmStatic
  fun activeChatPhraseSetDynamicObj(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val index = exec.intStack[exec.intStackPtr]
    val value = exec.intStack[exec.intStackPtr + 1]
    exec.currentQuickChatMessage!!.dynamicValues!![index] = value
  }

  /**
   * Runs a phrase search and pushes the number of hits. The query and the flag come from separate
   * stacks, so the order of their two pops does not matter. Results are kept in CS2QueryResults;
   * CHATPHRASE_FINDNEXT then walks them and CHATPHRASE_FINDRESTART rewinds them.
   */
  @JvmStatic
  fun chatPhraseFind(exec: CS2Executor) {
    val query = exec.stringStack[--exec.stringStackPtr] as String?
    val showMenu = exec.intStack[--exec.intStackPtr] == 1
    // The flag counts as set only when the popped int equals 1; any other value, 2 included, is
    // false.
    QuickchatMessageType.searchQuickchatMessages(query!!, showMenu)
    exec.intStack[exec.intStackPtr++] = CS2QueryResults.count
  }

  /**
   * Pushes the next result id, or -1 once the cursor has passed the last result. Script loops stop
   * when they see -1.
   */
  @JvmStatic
  fun chatPhraseFindnext(exec: CS2Executor) {
    if (CS2QueryResults.hasNext()) {
      exec.intStack[exec.intStackPtr++] = CS2QueryResults.next()
    } else {
      exec.intStack[exec.intStackPtr++] = -1
    }
  }

  /**
   * Sets the cursor back to 0, so FINDNEXT starts again at the first result of the last search
   * without running the search again.
   */
  @JvmStatic
  fun chatPhraseFindrestart() {
    CS2QueryResults.cursor = 0
  }

  /**
   * Same layout as the other quick-chat sends, with channel byte 2.
   */
  @JvmStatic
  fun activeChatPhraseSendClanChannelAffined(exec: CS2Executor) {
    val connectionContext = Client.connectionContext
    val packet = PacketEncoder.createPacket(ClientProt.QUICKCHAT_PUBLIC, connectionContext!!.isaac)!!
    packet.buffer.writeByte(0)
    val sizeStart = packet.buffer.currentPosition
    packet.buffer.writeByte(2)
    packet.buffer.writeShort(exec.currentQuickChatMessage!!.id)
    exec.currentQuickChatMessage!!.message!!.encodeValues(
        packet.buffer, exec.currentQuickChatMessage!!.dynamicValues!!)
    packet.buffer.writeIndex(packet.buffer.currentPosition - sizeStart)
    connectionContext.queuePacket(packet)
  }

  /**
   * Same layout as the other quick-chat sends, with channel byte 3.
   */
  @JvmStatic
  fun activeChatPhraseSendClanChannelListened(exec: CS2Executor) {
    val connectionContext = Client.connectionContext
    val packet = PacketEncoder.createPacket(ClientProt.QUICKCHAT_PUBLIC, connectionContext!!.isaac)!!
    packet.buffer.writeByte(0)
    val sizeStart = packet.buffer.currentPosition
    packet.buffer.writeByte(3)
    packet.buffer.writeShort(exec.currentQuickChatMessage!!.id)
    exec.currentQuickChatMessage!!.message!!.encodeValues(
        packet.buffer, exec.currentQuickChatMessage!!.dynamicValues!!)
    packet.buffer.writeIndex(packet.buffer.currentPosition - sizeStart)
    connectionContext.queuePacket(packet)
  }

  /**
   * Pushes 1 if the key recorder reports key code 86 held, else 0. The two ops below differ only
   * in the code they ask about (82 and 81). The recorder must exist, or the !! check throws.
   */
  @JvmStatic
  fun keyHeldAlt(exec: CS2Executor) {
    val recorder = KeyRecorder.keyRecorder
    if (recorder!!.held(86)) {
      exec.intStack[exec.intStackPtr++] = 1
    } else {
      exec.intStack[exec.intStackPtr++] = 0
    }
  }

  @JvmStatic
  fun keyHeldCtrl(exec: CS2Executor) {
    val recorder = KeyRecorder.keyRecorder
    if (recorder!!.held(82)) {
      exec.intStack[exec.intStackPtr++] = 1
    } else {
      exec.intStack[exec.intStackPtr++] = 0
    }
  }

  @JvmStatic
  fun keyHeldShift(exec: CS2Executor) {
    val recorder = KeyRecorder.keyRecorder
    if (recorder!!.held(81)) {
      exec.intStack[exec.intStackPtr++] = 1
    } else {
      exec.intStack[exec.intStackPtr++] = 0
    }
  }

  /**
   * Passes the popped value unchanged to WorldMapInteraction.requestZoomChange; nothing here
   * checks its range.
   */
  @JvmStatic
  fun zoomWorldmap(exec: CS2Executor) {
    val delta = exec.intStack[--exec.intStackPtr]
    WorldMapInteraction.requestZoomChange(delta)
  }

  @JvmStatic
  fun worldMapGetZoom(exec: CS2Executor) {
    exec.intStack[exec.intStackPtr++] = StaticMethods.getWorldMapZoomLevel()
  }

  /**
   * Switches the world map to the popped map id, with -1 for both coordinates and the flag false.
   * WORLDMAP_SETMAP_COORD passes real coordinates instead, and the override op also passes the
   * flag as true.
   */
  @JvmStatic
  fun worldMapSetMap(exec: CS2Executor) {
    val mecId = exec.intStack[--exec.intStackPtr]
    WorldMapDisplay.reset(mecId, -1, -1, false)
  }

  /**
   * Decodes x and y from a packed coordinate, ignoring any plane bits, and pushes the elementId of
   * the map definition found there, or -1 if there is none. For example, coord 52432000 equals
   * (3200 shl 14) or 3200, which gives x 3200 and y 3200.
   */
  @JvmStatic
  fun worldMapGetMap(exec: CS2Executor) {
    val coord = exec.intStack[--exec.intStackPtr]
    val mapElement =
        WorldMap.getMapDef(coord shr 14 and 0x3FFF, coord and 0x3FFF)
    if (mapElement == null) {
      exec.intStack[exec.intStackPtr++] = -1
    } else {
      exec.intStack[exec.intStackPtr++] = mapElement.elementId
    }
  }

  /**
   * Pushes an empty string both for an unknown map id and for a map with no display name, so
   * scripts cannot tell these two cases apart.
   */
  @JvmStatic
  fun worldMapGetMapName(exec: CS2Executor) {
    val mecId = exec.intStack[--exec.intStackPtr]
    val mapElement = WorldMap.poll(mecId)
    if (mapElement == null || mapElement.displayName == null) {
      exec.stringStack[exec.stringStackPtr++] = ""
    } else {
      exec.stringStack[exec.stringStackPtr++] = mapElement.displayName
    }
  }

  /**
   * Pushes two ints, worldMapViewWidth first and then mapViewportScale.
   */
  @JvmStatic
  fun worldMapGetSize(exec: CS2Executor) {
    exec.intStack[exec.intStackPtr++] = StaticMethods.worldMapViewWidth
    exec.intStack[exec.intStackPtr++] = ComponentMinimap.mapViewportScale
  }

  /**
   * Pushes the map centre offset by the map square's absolute origin, x first and then y.
   */
  @JvmStatic
  fun worldMapGetDisplayPosition(exec: CS2Executor) {
    exec.intStack[exec.intStackPtr++] = WorldMapDisplay.mapCenterX + WorldMap.mapSquareAbsX
    exec.intStack[exec.intStackPtr++] = WorldMapDisplay.mapCenterY + WorldMap.mapSquareAbsY
  }

  /**
   * Splits the stored bitpackedPlacement into its 14-bit x and y halves. An unknown map id pushes
   * 0 and 0, which reads the same as a placement at 0,0.
   */
  @JvmStatic
  fun worldMapGetConfigOrigin(exec: CS2Executor) {
    val mecId = exec.intStack[--exec.intStackPtr]
    val mapElement = WorldMap.poll(mecId)
    if (mapElement == null) {
      exec.intStack[exec.intStackPtr++] = 0
      exec.intStack[exec.intStackPtr++] = 0
    } else {
      exec.intStack[exec.intStackPtr++] = mapElement.bitpackedPlacement shr 14 and 0x3FFF
      exec.intStack[exec.intStackPtr++] = mapElement.bitpackedPlacement and 0x3FFF
    }
  }

  /**
   * Pushes width and height as max bound minus min bound; for example, boundsMinX 10 and
   * boundsMaxX 74 give 64. An unknown map id pushes 0 and 0.
   */
  @JvmStatic
  fun worldMapGetConfigSize(exec: CS2Executor) {
    val mecId = exec.intStack[--exec.intStackPtr]
    val mapElement = WorldMap.poll(mecId)
    if (mapElement == null) {
      exec.intStack[exec.intStackPtr++] = 0
      exec.intStack[exec.intStackPtr++] = 0
    } else {
      exec.intStack[exec.intStackPtr++] = mapElement.boundsMaxX - mapElement.boundsMinX
      exec.intStack[exec.intStackPtr++] = mapElement.boundsMaxY - mapElement.boundsMinY
    }
  }

  /**
   * Begins the list of active map elements. It pushes the first category's mecId and a packed
   * coordinate, or -1 and -1 when there is none. WORLDMAP_LISTELEMENT_NEXT continues from here, so
   * scripts call START once and then NEXT until it pushes -1.
   */
  @JvmStatic
  fun worldMapListElementStart(exec: CS2Executor) {
    val category = WorldMapDisplay.getFirstActiveCategory()
    if (category == null) {
      exec.intStack[exec.intStackPtr++] = -1
      exec.intStack[exec.intStackPtr++] = -1
    } else {
      exec.intStack[exec.intStackPtr++] = category.mecId
      // Packs the plane into bits 28 and up, x into bits 14 to 27 and y below that, after adding
      // the map square origin to each relative position. For example, plane 1, x 3200 and y 3200
      // give 268435456 + 52428800 + 3200 = 320867456.
      exec.intStack[exec.intStackPtr++] =
          category.plane shl 28 or
              ((category.absX + WorldMap.mapSquareAbsX) shl 14) or
              (category.absY + WorldMap.mapSquareAbsY)
    }
  }

  /**
   * Continues the listing begun by WORLDMAP_LISTELEMENT_START and uses the same packing; a pair of
   * -1 values marks the end.
   */
  @JvmStatic
  fun worldMapListElementNext(exec: CS2Executor) {
    val category = WorldMap.getNextActiveCategory()
    if (category == null) {
      exec.intStack[exec.intStackPtr++] = -1
      exec.intStack[exec.intStackPtr++] = -1
    } else {
      exec.intStack[exec.intStackPtr++] = category.mecId
      exec.intStack[exec.intStackPtr++] =
          category.plane shl 28 or
              ((category.absX + WorldMap.mapSquareAbsX) shl 14) or
              (category.absY + WorldMap.mapSquareAbsY)
    }
  }

  /**
   * Converts a packed game coordinate into the shown map's coordinates and scrolls there. The
   * plane is taken from bits 28 and 29, masked with 3. Nothing happens when no map is shown or
   * when gameToMapCoordsForPlane reports failure.
   */
  @JvmStatic
  fun worldMapJumpToSourceCoord(exec: CS2Executor) {
    val gameCoord = exec.intStack[--exec.intStackPtr]
    val mapElement = WorldMapDisplay.getStaticElement()
    if (mapElement == null) {
      return
    }
    val success =
        mapElement.gameToMapCoordsForPlane(
            gameCoord shr 28 and 3, gameCoord shr 14 and 0x3FFF, gameCoord and 0x3FFF,
            CS2Executor.coordConversionBuffer)
    if (success) {
      // Slots 1 and 2 of CS2Executor.coordConversionBuffer hold the converted pair that the
      // conversion just wrote; they are read immediately, before any other op can fill the buffer
      // again.
      StaticMethods.setWorldMapScrollTarget(
          CS2Executor.coordConversionBuffer!![1], CS2Executor.coordConversionBuffer!![2])
    }
  }

  /**
   * Pops a packed coordinate and a map id, and pushes 1 if any element rendered at that x and y
   * has the same elementId, else 0.
   */
  @JvmStatic
  fun worldMapCoordInMap(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val coord = exec.intStack[exec.intStackPtr]
    val mecId = exec.intStack[exec.intStackPtr + 1]
    val queue = WorldMap.getRenderedElements(coord shr 14 and 0x3FFF, coord and 0x3FFF)
    var found = false
    // A null queue leaves mapElement null, so the loop is skipped and 0 is pushed.
    var mapElement = queue?.next as WorldMapElement?
    while (mapElement != null) {
      if (mecId == mapElement.elementId) {
        found = true
        break
      }
      mapElement = queue?.directNext as WorldMapElement?
    }
    exec.intStack[exec.intStackPtr++] = if (found) 1 else 0
  }

  /**
   * Pushes the map's defaultZoomLevel, or -1 for an unknown map id.
   */
  @JvmStatic
  fun worldMapGetConfigZoom(exec: CS2Executor) {
    val mecId = exec.intStack[--exec.intStackPtr]
    val mapElement = WorldMap.poll(mecId)
    if (mapElement == null) {
      exec.intStack[exec.intStackPtr++] = -1
    } else {
      exec.intStack[exec.intStackPtr++] = mapElement.defaultZoomLevel
    }
  }

  /**
   * Pushes 1 only when the asset loading percentage is exactly 100; any lower or other value gives
   * 0.
   */
  @JvmStatic
  fun worldMapIsLoaded(exec: CS2Executor) {
    exec.intStack[exec.intStackPtr++] =
        if (ComponentMinimap.mapAssetLoadingPercentage == 100) 1 else 0
  }

  /**
   * Scrolls straight to a coordinate that is already in map terms. Unlike JUMPTOSOURCECOORD, there
   * is no conversion and no plane.
   */
  @JvmStatic
  fun worldMapJumpToDisplayCoord(exec: CS2Executor) {
    val coord = exec.intStack[--exec.intStackPtr]
    StaticMethods.setWorldMapScrollTarget(coord shr 14 and 0x3FFF, coord and 0x3FFF)
  }

  /**
   * Converts the current map centre, offset by the map square origin, back into game coordinates
   * and pushes the pair. It pushes -1 and -1 when no map is shown or when mapToGameCoords fails.
   * Every path pushes exactly two ints.
   */
  @JvmStatic
  fun worldMapGetSourcePosition(exec: CS2Executor) {
    val mapElement = WorldMapDisplay.getStaticElement()
    if (mapElement != null) {
      val success =
          mapElement.mapToGameCoords(
              WorldMap.mapSquareAbsX + WorldMapDisplay.mapCenterX,
              WorldMap.mapSquareAbsY + WorldMapDisplay.mapCenterY,
              CS2Executor.coordConversionBuffer)
      if (success) {
        exec.intStack[exec.intStackPtr++] = CS2Executor.coordConversionBuffer!![1]
        exec.intStack[exec.intStackPtr++] = CS2Executor.coordConversionBuffer!![2]
      } else {
        exec.intStack[exec.intStackPtr++] = -1
        exec.intStack[exec.intStackPtr++] = -1
      }
      return
    }
    exec.intStack[exec.intStackPtr++] = -1
    exec.intStack[exec.intStackPtr++] = -1
  }

  /**
   * Pops a map id and a packed coordinate and resets the display to that map at x and y, with the
   * override flag false.
   */
  @JvmStatic
  fun worldMapSetMapCoord(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val mecId = exec.intStack[exec.intStackPtr]
    val coord = exec.intStack[exec.intStackPtr + 1]
    WorldMapDisplay.reset(mecId, coord shr 14 and 0x3FFF, coord and 0x3FFF, false)
  }

  /**
   * Same conversion as WORLDMAP_JUMPTOSOURCECOORD, but it pushes the converted pair instead of
   * scrolling. Both the missing-map case and the failed-conversion case push -1 and -1.
   */
  @JvmStatic
  fun worldMapGetDisplayCoord(exec: CS2Executor) {
    val gameCoord = exec.intStack[--exec.intStackPtr]
    val mapElement = WorldMapDisplay.getStaticElement()
    if (mapElement == null) {
      exec.intStack[exec.intStackPtr++] = -1
      exec.intStack[exec.intStackPtr++] = -1
      return
    }
    val success =
        mapElement.gameToMapCoordsForPlane(
            gameCoord shr 28 and 3, gameCoord shr 14 and 0x3FFF, gameCoord and 0x3FFF,
            CS2Executor.coordConversionBuffer)
    if (success) {
      exec.intStack[exec.intStackPtr++] = CS2Executor.coordConversionBuffer!![1]
      exec.intStack[exec.intStackPtr++] = CS2Executor.coordConversionBuffer!![2]
    } else {
      exec.intStack[exec.intStackPtr++] = -1
      exec.intStack[exec.intStackPtr++] = -1
    }
  }

  /**
   * Reverse of GETDISPLAYCOORD: it turns a packed map coordinate into a game coordinate pair. The
   * missing-map case and the failed case both fall through to -1 and -1.
   */
  @JvmStatic
  fun worldMapGetSourceCoord(exec: CS2Executor) {
    val coord = exec.intStack[--exec.intStackPtr]
    val mapElement = WorldMapDisplay.getStaticElement()
    if (mapElement != null) {
      val success =
          mapElement.mapToGameCoords(
              coord shr 14 and 0x3FFF, coord and 0x3FFF, CS2Executor.coordConversionBuffer)
      if (success) {
        exec.intStack[exec.intStackPtr++] = CS2Executor.coordConversionBuffer!![1]
        exec.intStack[exec.intStackPtr++] = CS2Executor.coordConversionBuffer!![2]
        return
      }
    }
    exec.intStack[exec.intStackPtr++] = -1
    exec.intStack[exec.intStackPtr++] = -1
  }

  /**
   * Pops a map element id and hands it to StaticMethods.selectWorldMapElement.
   */
  @JvmStatic
  fun worldMapFlashElement(exec: CS2Executor) {
    val mecId = exec.intStack[--exec.intStackPtr]
    StaticMethods.selectWorldMapElement(mecId)
  }

  /**
   * Identical to WORLDMAP_SETMAP_COORD except that it passes true as the last argument of
   * WorldMapDisplay.reset.
   */
  @JvmStatic
  fun worldMapSetMapCoordOverride(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val mecId = exec.intStack[exec.intStackPtr]
    val coord = exec.intStack[exec.intStackPtr + 1]
    WorldMapDisplay.reset(mecId, coord shr 14 and 0x3FFF, coord and 0x3FFF, true)
  }

  /**
   * Only a value of exactly 1 hides the icons; any other value shows them.
   */
  @JvmStatic
  fun worldMapDisableElements(exec: CS2Executor) {
    val disable = exec.intStack[--exec.intStackPtr]
    WorldMapDisplay.hideIcons = disable == 1
  }

  @JvmStatic
  fun worldMapGetDisableElements(exec: CS2Executor) {
    exec.intStack[exec.intStackPtr++] = if (WorldMapDisplay.hideIcons) 1 else 0
  }

  @JvmStatic
  fun worldMapFlashElementCategory(exec: CS2Executor) {
    val category = exec.intStack[--exec.intStackPtr]
    WorldMapDisplay.highlightCategory(category)
  }

  /**
   * Adds a category id to the hidden set or removes it. A marker node is inserted only when none
   * exists and disable is 1. It is unlinked only when one exists and disable is anything else.
   * Repeating the same request therefore changes nothing.
   */
  @JvmStatic
  fun worldMapDisableElementCategory(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val category = exec.intStack[exec.intStackPtr]
    val disable = exec.intStack[exec.intStackPtr + 1] == 1
    val node = WorldMapDisplay.hiddenCategoryIds.get(category.toLong())
    if (node != null && !disable) {
      node.unlink()
    } else if (node == null && disable) {
      // The empty anonymous Node only marks presence under the category id key; its contents are
      // never read.
      WorldMapDisplay.hiddenCategoryIds.put(object : Node<Any>() {}, category.toLong())
    }
  }

  /**
   * Pushes 1 when a marker node exists for the category id, which matches what
   * WORLDMAP_DISABLEELEMENTCATEGORY last stored.
   */
  @JvmStatic
  fun worldMapGetDisableElementCategory(exec: CS2Executor) {
    val category = exec.intStack[--exec.intStackPtr]
    val node = WorldMapDisplay.hiddenCategoryIds.get(category.toLong())
    exec.intStack[exec.intStackPtr++] = if (node != null) 1 else 0
  }

  /**
   * Same add-or-remove rule as the category version, applied to individual map element ids in
   * hiddenMecIds.
   */
  @JvmStatic
  fun worldMapDisableElement(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val mecId = exec.intStack[exec.intStackPtr]
    val disable = exec.intStack[exec.intStackPtr + 1] == 1
    val node = WorldMapDisplay.hiddenMecIds.get(mecId.toLong())
    if (node != null && !disable) {
      node.unlink()
    } else if (node == null && disable) {
      WorldMapDisplay.hiddenMecIds.put(object : Node<Any>() {}, mecId.toLong())
    }
  }

  @JvmStatic
  fun worldMapGetDisableElement(exec: CS2Executor) {
    val mecId = exec.intStack[--exec.intStackPtr]
    val node = WorldMapDisplay.hiddenMecIds.get(mecId.toLong())
    exec.intStack[exec.intStackPtr++] = if (node != null) 1 else 0
  }

  /**
   * Pushes the elementId of WorldMap.staticElement, or -1 when no map is set.
   */
  @JvmStatic
  fun worldMapGetCurrentMap(exec: CS2Executor) {
    exec.intStack[exec.intStackPtr++] =
        if (WorldMap.staticElement != null) WorldMap.staticElement!!.elementId else -1
  }

  /**
   * Pops a map element id and a packed coordinate and pushes the result of findNearestElement. Any
   * negative result, such as -5, is pushed as -1.
   */
  @JvmStatic
  fun worldMapFindNearestElement(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val mecId = exec.intStack[exec.intStackPtr]
    val coord = exec.intStack[exec.intStackPtr + 1]
    val result =
        WorldMapCategory.findNearestElement(
            mecId, coord shr 14 and 0x3FFF, coord and 0x3FFF)
    if (result < 0) {
      exec.intStack[exec.intStackPtr++] = -1
    } else {
      exec.intStack[exec.intStackPtr++] = result
    }
  }

  /**
   * Closing the map is delegated entirely to Client.setLoadingWorldMap.
   */
  @JvmStatic
  fun worldmapCloseMap() {
    Client.setLoadingWorldMap()
  }

  /**
   * Requests window mode 3 at the popped width and height, then pushes 1 if a fullscreen frame
   * exists afterwards, else 0. Without fullscreen support it pushes 0 and requests nothing.
   */
  @JvmStatic
  fun fullscreenEnter(exec: CS2Executor) {
    // Both arguments are popped as width and height; the push below keeps the stack one int deeper.
    exec.intStackPtr -= 2
    val width = exec.intStack[exec.intStackPtr]
    val height = exec.intStack[exec.intStackPtr + 1]
    if (!WindowMode.fullScreenSupported) {
      exec.intStack[exec.intStackPtr++] = 0
      return
    }
    WindowMode.requestWindowMode(3, width, height, false)
    exec.intStack[exec.intStackPtr++] = if (WindowMode.fullScreenFrame != null) 1 else 0
  }

  /**
   * Returns to the mode stored in the fixedScreen preference. It does nothing when fullscreen is
   * unsupported or no fullscreen frame exists.
   */
  @JvmStatic
  fun fullscreenExit() {
    if (!WindowMode.fullScreenSupported) {
      return
    }
    if (WindowMode.fullScreenFrame != null) {
      WindowMode.requestWindowMode(PreferenceManager.preferences!!.fixedScreen!!.getValue(), -1, -1, false)
    }
  }

  /**
   * Pushes the number of available display modes, or 0 without fullscreen support. This count
   * bounds the index for FULLSCREEN_GETMODE.
   */
  @JvmStatic
  fun fullscreenModeCount(exec: CS2Executor) {
    if (WindowMode.fullScreenSupported) {
      val activeDisplayModeDetails =
          WindowMode.activeDisplayModeDetails
      exec.intStack[exec.intStackPtr++] = activeDisplayModeDetails!!.size
    } else {
      exec.intStack[exec.intStackPtr++] = 0
    }
  }

  /**
   * Pops a mode index and pushes that mode's width and then its height. The index should run from
   * 0 to FULLSCREEN_MODECOUNT minus one. Without support, any index gives 0 and 0.
   */
  @JvmStatic
  fun fullscreenGetMode(exec: CS2Executor) {
    val modeIndex = exec.intStack[--exec.intStackPtr]
    if (WindowMode.fullScreenSupported) {
      val activeDisplayModeDetails =
          WindowMode.activeDisplayModeDetails
      exec.intStack[exec.intStackPtr++] = activeDisplayModeDetails!![modeIndex].width
      exec.intStack[exec.intStackPtr++] = activeDisplayModeDetails[modeIndex].height
    } else {
      exec.intStack[exec.intStackPtr++] = 0
      exec.intStack[exec.intStackPtr++] = 0
    }
  }

  /**
   * Searches the mode list for the entry matching the stored fullscreen width and height and
   * pushes its index. It pushes -1 when nothing matches or fullscreen is unsupported. For example,
   * a stored 1024 by 768 with modes [800x600, 1024x768] gives 1.
   */
  @JvmStatic
  fun fullscreenLastMode(exec: CS2Executor) {
    val targetWidth = WindowMode.fullScreenWidth
    val targetHeight = WindowMode.fullScreenHeight
    var foundIndex = -1
    if (WindowMode.fullScreenSupported) {
      val activeDisplayModeDetails =
          WindowMode.activeDisplayModeDetails
      val totalModes = activeDisplayModeDetails!!.size
      var i = 0
      while (i < totalModes) {
        val displayModeDetails = activeDisplayModeDetails[i]!!
        if (targetWidth == displayModeDetails.width && targetHeight == displayModeDetails.height) {
          foundIndex = i
          break
        }
        i++
      }
    }
    exec.intStack[exec.intStackPtr++] = foundIndex
  }

  /**
   * Pushes the id of the current window mode.
   */
  @JvmStatic
  fun getWindowMode(exec: CS2Executor) {
    exec.intStack[exec.intStackPtr++] = WindowMode.windowMode.id
  }

  /**
   * Accepts only modes 1 and 2. Any other value, including mode 3 used by FULLSCREEN_ENTER, is
   * ignored.
   */
  @JvmStatic
  fun setWindowMode(exec: CS2Executor) {
    val mode = exec.intStack[--exec.intStackPtr]
    if (mode < 1 || mode > 2) {
      return
    }
    WindowMode.requestWindowMode(mode, -1, -1, false)
  }

  /**
   * Pushes the fixedScreen preference value, which is also the mode that FULLSCREEN_EXIT returns
   * to.
   */
  @JvmStatic
  fun getDefaultWindowMode(exec: CS2Executor) {
    exec.intStack[exec.intStackPtr++] = PreferenceManager.preferences!!.fixedScreen!!.getValue()
  }

  /**
   * Writes the same mode into both the fixedScreen and fullScreen preferences and then saves them.
   * Values outside 1 and 2 leave the preferences untouched.
   */
  @JvmStatic
  fun setDefaultWindowMode(exec: CS2Executor) {
    val mode = exec.intStack[--exec.intStackPtr]
    if (mode < 1 || mode > 2) {
      return
    }
    PreferenceManager.preferences!!.fixedScreen!!.setValue(mode)
    PreferenceManager.preferences!!.fullScreen!!.setValue(mode)
    PreferenceManager.savePreferences()
  }

  /**
   * Pops a URL and a target from the string stack and a flag from the int stack. It passes an
   * empty third string and false as the last argument to sendLobbyHyperlink.
   */
  @JvmStatic
  fun openUrl(exec: CS2Executor) {
    exec.stringStackPtr -= 2
    val url = exec.stringStack[exec.stringStackPtr] as String?
    val target = exec.stringStack[exec.stringStackPtr + 1] as String?
    val loginOnly = exec.intStack[--exec.intStackPtr] == 1
    PacketEncoder.sendLobbyHyperlink(url, target, "", loginOnly, false)
  }

  /**
   * Pops three strings, with the URL lowest, then shim, then target. Unlike OPENURL, the shim goes
   * second and the target third, and the last argument is true.
   */
  @JvmStatic
  fun openUrlShim(exec: CS2Executor) {
    exec.stringStackPtr -= 3
    val url = exec.stringStack[exec.stringStackPtr] as String?
    val shim = exec.stringStack[exec.stringStackPtr + 1] as String?
    val target = exec.stringStack[exec.stringStackPtr + 2] as String?
    val loginOnly = exec.intStack[--exec.intStackPtr] == 1
    PacketEncoder.sendLobbyHyperlink(url, shim, target, loginOnly, true)
  }

  /**
   * Converts the popped RGB value to 24-bit HSL and stores it as a short in the recolour palette.
   * It then clears the object model, object recolour and NPC body caches, so nothing built with
   * the old palette entry is reused.
   */
  @JvmStatic
  fun setRecolPalette(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val paletteIndex = exec.intStack[exec.intStackPtr]
    val rgbValue = exec.intStack[exec.intStackPtr + 1]
    Client.recolorPalette!![paletteIndex] = ColorUtil.rgbToHsl24(rgbValue).toShort()
    TypeLists.OBJ!!.resetModelCache()
    TypeLists.OBJ!!.resetRecolorCache()
    TypeLists.NPC!!.resetBodyCaches()
    GameShell.setComponentsOnTop()
  }

  /**
   * Allocates camera spline path 0 or 1 with two four-int slots per keyframe; other path indices
   * are ignored. For example, length 3 gives six slots, and SPLINE_LENGTH later reports 3. Calling
   * it again replaces the path and every point set in it.
   */
  @JvmStatic
  fun splineNew(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val pathIndex = exec.intStack[exec.intStackPtr]
    val length = exec.intStack[exec.intStackPtr + 1]
    if (pathIndex >= 0 && pathIndex < 2) {
      // each keyframe takes two slots: position and look-at
      val path = arrayOfNulls<IntArray>(length shl 1)
      for (i in 0 until (length shl 1)) {
        path[i] = IntArray(4)
      }
      Client.cameraSplinePaths!![pathIndex] = path
    }
  }

  /**
   * Pops seven ints: path, keyframe, packed position, height, packed target, target height and
   * pitch. Keyframe k writes slots 2k and 2k+1. Points for an unallocated path or an out-of-range
   * slot are ignored.
   */
  @JvmStatic
  fun splineSetPoint(exec: CS2Executor) {
    exec.intStackPtr -= 7
    val pathIndex = exec.intStack[exec.intStackPtr]
    val index = exec.intStack[exec.intStackPtr + 1] shl 1
    val position = exec.intStack[exec.intStackPtr + 2]
    val height = exec.intStack[exec.intStackPtr + 3]
    val targetPosition = exec.intStack[exec.intStackPtr + 4]
    val targetHeight = exec.intStack[exec.intStackPtr + 5]
    val pitch = exec.intStack[exec.intStackPtr + 6]
    if (pathIndex >= 0 && pathIndex < 2 && Client.cameraSplinePaths[pathIndex] != null && index >= 0 && index < Client.cameraSplinePaths[pathIndex]!!.size) {
      // Coordinates are multiplied by 512 (shl 9) and heights by 4 (shl 2); for example, x 3200
      // becomes 1638400 and height 100 becomes 400. Only the first slot stores the pitch as a
      // fourth value; the second slot's array has three ints.
      Client.cameraSplinePaths[pathIndex]!![index] =
          intArrayOf(
              (position shr 14 and 0x3FFF) shl 9,
              height shl 2,
              (position and 0x3FFF) shl 9,
              pitch)
      Client.cameraSplinePaths[pathIndex]!![index + 1] =
          intArrayOf(
              (targetPosition shr 14 and 0x3FFF) shl 9,
              targetHeight shl 2,
              (targetPosition and 0x3FFF) shl 9)
    }
  }

  /**
   * Pops a path index and pushes its keyframe count, which is half the slot count. The path must
   * already be allocated, or the !! check throws.
   */
  @JvmStatic
  fun camGetSplineLength(exec: CS2Executor) {
    val splinePaths = Client.cameraSplinePaths!!
    val keyframeCount = splinePaths[exec.intStack[--exec.intStackPtr]]!!.size shr 1
    exec.intStack[exec.intStackPtr++] = keyframeCount
  }

  /**
   * Pops a packed location, a height and two speeds, converts the location to scene-local by
   * subtracting the map region's base, multiplies the height by 4, and starts the camera move. For
   * example, x 3210 with base x 3200 becomes 10.
   */
  @JvmStatic
  fun camMoveTo(exec: CS2Executor) {
    exec.intStackPtr -= 4
    val location = exec.intStack[exec.intStackPtr]
    val height = exec.intStack[exec.intStackPtr + 1]
    val constantSpeed = exec.intStack[exec.intStackPtr + 2]
    val variableSpeed = exec.intStack[exec.intStackPtr + 3]
    val base = Resource.mapRegion!!.baseCoordinates
    Camera.moveCamera(
        (location shr 14 and 0x3FFF) - base!!.x,
        (location and 0x3FFF) - base.y,
        height shl 2,
        constantSpeed,
        variableSpeed,
        false)
  }

  /**
   * Uses the same base subtraction and height scaling as CAM_MOVETO, then passes the popped speed
   * and angle to Camera.lookat.
   */
  @JvmStatic
  fun camLookat(exec: CS2Executor) {
    exec.intStackPtr -= 4
    val position = exec.intStack[exec.intStackPtr]
    val height = exec.intStack[exec.intStackPtr + 1]
    val speed = exec.intStack[exec.intStackPtr + 2]
    val angle = exec.intStack[exec.intStackPtr + 3]
    val base = Resource.mapRegion!!.baseCoordinates
    Camera.lookat(
        (position shr 14 and 0x3FFF) - base!!.x,
        (position and 0x3FFF) - base.y,
        height shl 2,
        speed,
        angle)
  }

  /**
   * Starts camera motion along the spline paths using six popped ints: position path, position
   * keyframe, start speed, end speed, look-at path and look-at keyframe. Each path index must be
   * below 2, and each keyframe plus one must be below its path's keyframe count; otherwise a
   * RuntimeException is thrown. With 3 keyframes, keyframes 0 and 1 pass and 2 throws.
   */
  @JvmStatic
  fun camMoveAlong(exec: CS2Executor) {
    exec.intStackPtr -= 6
    val positionPathIndex = exec.intStack[exec.intStackPtr]
    if (positionPathIndex >= 2) {
      throw RuntimeException()
    }
    // Fields are assigned as each check passes, so a throw partway through leaves the fields
    // already assigned changed.
    Client.cameraPositionPathIndex = positionPathIndex
    val positionKeyframe = exec.intStack[exec.intStackPtr + 1]
    if (positionKeyframe + 1 >= Client.cameraSplinePaths[Client.cameraPositionPathIndex]!!.size shr 1) {
      throw RuntimeException()
    }
    Client.cameraPositionKeyframe = positionKeyframe
    // Progress restarts at 0 for every call, so the motion begins at the chosen keyframes.
    Client.cameraSplineProgress = 0
    Client.cameraSplineSpeedStart = exec.intStack[exec.intStackPtr + 2]
    Client.cameraSplineSpeedEnd = exec.intStack[exec.intStackPtr + 3]
    val lookAtPathIndex = exec.intStack[exec.intStackPtr + 4]
    if (lookAtPathIndex >= 2) {
      throw RuntimeException()
    }
    Client.cameraLookAtPathIndex = lookAtPathIndex
    val lookAtKeyframe = exec.intStack[exec.intStackPtr + 5]
    if (lookAtKeyframe + 1
        >= Client.cameraSplinePaths[Client.cameraLookAtPathIndex]!!.size shr 1) {
      throw RuntimeException()
    }
    Client.cameraLookAtKeyframe = lookAtKeyframe
    // Sets calculation type 3 (CAM_FOLLOWCOORD uses 4). It also clears to -1 both target fields
    // that COORD_CLAMPTOSCENE_ORDEFAULT sets.
    Camera.cameraCalculationType = 3
    StaticMethods.cameraTargetAbsY = -1
    PingRequester.cameraTargetAbsX = -1
  }

  /**
   * CAM_RESET calls Camera.smoothReset, while CAM_SMOOTHRESET calls Camera.startSmoothTransition;
   * the two opcodes do not share a path.
   */
  @JvmStatic
  fun camReset() {
    Camera.smoothReset()
  }

  /**
   * Passes the two popped ints in stack order, with 0 as the third argument to Camera.setAngle.
   */
  @JvmStatic
  fun camForceAngle(exec: CS2Executor) {
    exec.intStackPtr -= 2
    Camera.setAngle(
        exec.intStack[exec.intStackPtr], exec.intStack[exec.intStackPtr + 1], 0)
  }

  /**
   * Divides the camera angle by 8 through shr 3; for example, 2048 is pushed as 256.
   */
  @JvmStatic
  fun camGetAngleXa(exec: CS2Executor) {
    exec.intStack[exec.intStackPtr++] = Camera.camAngleX.toInt() shr 3
  }

  @JvmStatic
  fun camGetAngleYa(exec: CS2Executor) {
    exec.intStack[exec.intStackPtr++] = Camera.camAngleY.toInt() shr 3
  }

  /**
   * These four nudge ops take no arguments. CAM_INC_Y goes through Client, while the other three
   * go through StaticMethods.
   */
  @JvmStatic
  fun camIncX() {
    StaticMethods.applyCameraPitchUp()
  }

  @JvmStatic
  fun camDecX() {
    StaticMethods.applyCameraPitchDown()
  }

  @JvmStatic
  fun camIncY() {
    Client.applyCameraYawRight()
  }

  @JvmStatic
  fun camDecY() {
    StaticMethods.applyCameraYawLeft()
  }

  /**
   * Negative heights are clamped to 0, and the result is stored as an offset above cameraBaseZoom.
   * For example, a base of 100 with height 40 stores 140.
   */
  @JvmStatic
  fun camSetFollowHeight(exec: CS2Executor) {
    var height = exec.intStack[--exec.intStackPtr]
    if (height < 0) {
      height = 0
    }
    Client.cameraMaxZoom = Client.cameraBaseZoom + height
  }

  /**
   * Reverses the offset, so a set followed by a get returns the stored non-negative height.
   */
  @JvmStatic
  fun camGetFollowHeight(exec: CS2Executor) {
    exec.intStack[exec.intStackPtr++] = Client.cameraMaxZoom - Client.cameraBaseZoom
  }

  /**
   * Makes the camera follow a fixed scene tile: it unpacks x and y, makes them scene-local and
   * clamps them, sets calculation type 4, and clears the two secondary targets to -1.
   */
  @JvmStatic
  fun camFollowCoord(exec: CS2Executor) {
    val coord = exec.intStack[--exec.intStackPtr]
    var x = coord shr 14 and 0x3FFF
    var y = coord and 0x3FFF
    val base = Resource.mapRegion!!.baseCoordinates
    x -= base!!.x
    // Values below 0 become 0, and values at or past the scene edge become sceneSizeX itself
    // rather than sceneSizeX minus one; y is treated the same way against sceneSizeY.
    x = if (x < 0) 0 else if (x >= Resource.mapRegion!!.sceneSizeX) Resource.mapRegion!!.sceneSizeX else x
    y -= base!!.y
    y = if (y < 0) 0 else if (y >= Resource.mapRegion!!.sceneSizeY) Resource.mapRegion!!.sceneSizeY else y
    // Tiles step by 512 units and 256 is added, half a step; for example, local x 10 gives 5120 +
    // 256 = 5376.
    Client.cameraTargetAbsX = (x shl 9) + 256
    Client.cameraTargetAbsY = (y shl 9) + 256
    Camera.cameraCalculationType = 4
    StaticMethods.cameraTargetAbsY = -1
    PingRequester.cameraTargetAbsX = -1
  }

  @JvmStatic
  fun camSmoothReset() {
    Camera.startSmoothTransition()
  }

  /**
   * Sets the secondary camera targets that CAM_MOVEALONG and CAM_FOLLOWCOORD clear. A coordinate
   * of -1 clears them; any other value is clamped to the scene and scaled exactly as in
   * CAM_FOLLOWCOORD.
   */
  @JvmStatic
  fun coordClampToSceneOrDefault(exec: CS2Executor) {
    val coord = exec.intStack[--exec.intStackPtr]
    if (coord != -1) {
      var x = coord shr 14 and 0x3FFF
      var y = coord and 0x3FFF
      val base = Resource.mapRegion!!.baseCoordinates
      x -= base!!.x
      x = if (x < 0) 0 else if (x >= Resource.mapRegion!!.sceneSizeX) Resource.mapRegion!!.sceneSizeX else x
      y -= base!!.y
      y = if (y < 0) 0 else if (y >= Resource.mapRegion!!.sceneSizeY) Resource.mapRegion!!.sceneSizeY else y
      PingRequester.cameraTargetAbsX = (x shl 9) + 256
      StaticMethods.cameraTargetAbsY = (y shl 9) + 256
    } else {
      PingRequester.cameraTargetAbsX = -1
      StaticMethods.cameraTargetAbsY = -1
    }
  }

  /**
   * Polls the picker opened by OPENDIRECTORYPICKER and pushes a completion flag and a path. On
   * completion it drops the picker, so the next poll pushes 0 and an empty string. A completed
   * pick with no directory chosen also pushes an empty path.
   */
  @JvmStatic
  fun getDirectoryPickerResult(exec: CS2Executor) {
    var completed = false
    var path = ""
    if (exec.filePicker != null && exec.filePicker!!.fileChoserOpen()) {
      val pickedDirectory = exec.filePicker!!.pickedDirectory
      if (pickedDirectory != null) {
        path = pickedDirectory.path
      }
      completed = true
      exec.filePicker = null
    }
    exec.intStack[exec.intStackPtr++] = if (completed) 1 else 0
    exec.stringStack[exec.stringStackPtr++] = path
  }

  /**
   * Creates a picker with the popped title, replacing any earlier one. The title must be non-null,
   * since the cast to String throws on null.
   */
  @JvmStatic
  fun openDirectoryPicker(exec: CS2Executor) {
    val title = exec.stringStack[--exec.stringStackPtr] as String
    exec.filePicker = DirectoryPicker(title)
  }

  /**
   * Pushes 1 when Client.isApplet is set, else 0.
   */
  @JvmStatic
  fun opIsApplet(exec: CS2Executor) {
    exec.intStack[exec.intStackPtr++] = if (Client.isApplet) 1 else 0
  }

  /**
   * Pushes 0 for Java builds below 6 and for build 6 with update below 10, and 1 otherwise. For
   * example, 6 update 9 gives 0, 6 update 10 gives 1, and build 7 gives 1 at any update.
   */
  @JvmStatic
  fun javaVersionSupported(exec: CS2Executor) {
    if (SystemInfo.SYSTEM_INFO!!.javaBuild < 6) {
      exec.intStack[exec.intStackPtr++] = 0
    } else if (SystemInfo.SYSTEM_INFO!!.javaBuild == 6 &&
        SystemInfo.SYSTEM_INFO!!.javaUpdate < 10) {
      exec.intStack[exec.intStackPtr++] = 0
    } else {
      exec.intStack[exec.intStackPtr++] = 1
    }
  }

  @JvmStatic
  fun writeConsole(exec: CS2Executor) {
    // Prints the popped string to standard output, not to the in-game console.
    System.out.println(exec.stringStack[--exec.stringStackPtr])
  }

  @JvmStatic
  fun miniMenuSetMaxEntries(exec: CS2Executor) {
    // Stores the popped value as the visible entry limit without checking its range.
    MiniMenu.maxVisibleEntries = exec.intStack[--exec.intStackPtr]
  }

  /**
   * Pops a component hash and an op index and pushes 1 if Interface reports an active menu entry
   * for that pair, else 0.
   */
  @JvmStatic
  fun miniMenuOpen(exec: CS2Executor) {
    exec.intStackPtr -= 2
    val hash = exec.intStack[exec.intStackPtr]
    val opIndex = exec.intStack[exec.intStackPtr + 1]
    exec.intStack[exec.intStackPtr++] = if (Interface.hasActiveMenuEntry(hash, opIndex)) 1 else 0
  }

  /**
   * Undoes part of FORMATMINIMENU: chat media and icons are reset and the bold-font flag is
   * cleared again.
   */
  @JvmStatic
  fun resetChatMediaAndFont() {
    StaticMedia.resetChatMediaAndIcons()
    FontMetrics.useBoldFont = false
  }

  /**
   * Pops twelve ints that restyle the mini menu, in order: background colour, transparency, hover
   * colour, alpha, four sprite ids, corner sprite id, text colour, hover text colour and font
   * index. The open menu is closed first, before any value changes.
   */
  @JvmStatic
  fun formatMiniMenu(exec: CS2Executor) {
    exec.intStackPtr -= 12
    MiniMenu.close()
    StaticMedia.resetChatMedia()
    TextureOpIrregularBricks.backgroundColor = exec.intStack[exec.intStackPtr]
    NativeSprite.backgroundTransparency = exec.intStack[exec.intStackPtr + 1]
    MiniMenu.menuHoverHighlightColor = exec.intStack[exec.intStackPtr + 2]
    StaticMethods.menuBackgroundAlpha = exec.intStack[exec.intStackPtr + 3]
    StaticMethods.loadingBarBackgroundSpriteId = exec.intStack[exec.intStackPtr + 4]
    NativeSprite.loadingBarTileSpriteId = exec.intStack[exec.intStackPtr + 5]
    StaticMethods.menuTopBorderSpriteId = exec.intStack[exec.intStackPtr + 6]
    StaticMethods.menuSideBorderSpriteId = exec.intStack[exec.intStackPtr + 7]
    StaticMethods.menuCornerSpriteId = exec.intStack[exec.intStackPtr + 8]
    MiniMenu.menuTextColor = exec.intStack[exec.intStackPtr + 9]
    StaticMethods.menuHoverTextColor = exec.intStack[exec.intStackPtr + 10]
    StaticMethods.menuFontIndex = exec.intStack[exec.intStackPtr + 11]
    // Each new sprite id, and the font index in both archives, is passed to isFileCached; the
    // returned values are not kept.
    Resource.SPRITES!!.isFileCached(StaticMethods.loadingBarBackgroundSpriteId)
    Resource.SPRITES!!.isFileCached(NativeSprite.loadingBarTileSpriteId)
    Resource.SPRITES!!.isFileCached(StaticMethods.menuTopBorderSpriteId)
    Resource.SPRITES!!.isFileCached(StaticMethods.menuSideBorderSpriteId)
    Resource.SPRITES!!.isFileCached(StaticMethods.menuCornerSpriteId)
    Resource.SPRITES!!.isFileCached(StaticMethods.menuFontIndex)
    Resource.FONT_METRICS!!.isFileCached(StaticMethods.menuFontIndex)
    // Clears the held sprite objects so that none loaded for the previous ids remain in use.
    StaticMethods.menuTopBorderSprite = null
    StaticMethods.menuBottomRightCornerSprite = null
    StaticMethods.menuBottomLeftCornerSprite = null
    StaticMethods.loadingBarTileSprite = null
    StaticMedia.loadingBarEdgeSprite = null
    StaticMedia.loadingBarBackgroundSprite = null
    StaticMedia.menuRightSideBorderSprite = null
    StaticMedia.menuLeftSideBorderSprite = null
    FontMetrics.useBoldFont = true
  }

  @JvmStatic
  fun doCheat(exec: CS2Executor) {
    // Pops a command string and runs it through CommandExecutor with both flags false. The cast
    // throws if the popped value is null.
    CommandExecutor.executeCommand(exec.stringStack[--exec.stringStackPtr] as String, false, false)
  }

  /**
   * Accepted opcode that reads and writes no stack.
   */
  @JvmStatic
  fun notifyAccountCreated() {
    // no-op
  }

  /**
   * Accepted opcode that reads and writes no stack.
   */
  @JvmStatic
  fun notifyAccountCreateStarted() {
    // no-op
  }

  /**
   * Pushes the host name from HOSTNAME_IDENTIFIER, or an empty string when it is null.
   */
  @JvmStatic
  fun opGetHostName(exec: CS2Executor) {
    var hostName: String?
    hostName = PacketDecoder.HOSTNAME_IDENTIFIER!!.hostName
    if (hostName == null) {
      hostName = ""
    }
    exec.stringStack[exec.stringStackPtr++] = hostName
  }

  /**
   * Leaves fullscreen first when a fullscreen frame exists, returning to the fixedScreen mode. It
   * then opens the server base URL with the popped path appended.
   */
  @JvmStatic
  fun openUrlNoLogin(exec: CS2Executor) {
    if (WindowMode.fullScreenSupported && WindowMode.fullScreenFrame != null) {
      WindowMode.requestWindowMode(PreferenceManager.preferences!!.fixedScreen!!.getValue(), -1, -1, false)
    }
    val path = exec.stringStack[--exec.stringStackPtr] as String?
    val loginOnly = exec.intStack[--exec.intStackPtr] == 1
    // The two strings are joined directly, so a base "B" and a path "p" give "Bp"; the path must
    // supply any separator itself.
    val full = ServerEnvironment.getUrl() + path
    Browser.openOpenjs(full, loginOnly, Client.useBrowserAppletMode)
  }

  @JvmStatic
  fun getPreferenceFile(exec: CS2Executor) {
    // Pushes the preference file's toString form.
    exec.stringStack[exec.stringStackPtr++] = GameShell.preferenceFile.toString()
  }

  @JvmStatic
  fun opValidateCacheDirectory(exec: CS2Executor) {
    // Pops a directory path and pushes 1 if the active client accepts it as a cache directory,
    // else 0.
    val path = exec.stringStack[--exec.stringStackPtr] as String
    val client = ClientStartup.activeClient
    val valid = client!!.validateCacheDirectory(File(path))
    exec.intStack[exec.intStackPtr++] = if (valid) 1 else 0
  }

  @JvmStatic
  fun getClipboard(exec: CS2Executor) {
    // Starts as an empty string, which is pushed when there is no clipboard, the clipboard has no
    // contents, or reading the data throws. If the data read is not a String, the as? cast makes
    // the pushed value null.
    var clipboard: String? = ""
    if (Console.clipboard != null) {
      val transferable = Console.clipboard!!.getContents(null)
      if (transferable != null) {
        try {
          val data = transferable.getTransferData(DataFlavor.stringFlavor) as? String
          clipboard = data
        } catch (e: Exception) {
          // ignore
        }
      }
    }
    exec.stringStack[exec.stringStackPtr++] = clipboard
  }

  @JvmStatic
  fun isGameScreenState(exec: CS2Executor) {
    // Pushes 1 when the current game state renders the scene, else 0.
    exec.intStack[exec.intStackPtr++] = if (GameState.isRenderingScene(Client.gameState)) 1 else 0
  }

  @JvmStatic
  fun setDefaultCursors(exec: CS2Executor) {
    // Pops two ints: the default cursor id, then the default attack cursor.
    exec.intStackPtr -= 2
    CursorManager.defaultCursorId = exec.intStack[exec.intStackPtr]
    CursorManager.defaultAttackCursor = exec.intStack[exec.intStackPtr + 1]
  }

  @JvmStatic
  fun setHardcodedOpCursors(exec: CS2Executor) {
    // Consumes the two arguments by lowering the pointer and stores neither.
    exec.intStackPtr -= 2
  }
}
