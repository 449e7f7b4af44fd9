/*
 * Implements the client-script opcodes for enum lookups, email-validation requests, friend and
 * ignore lists, friends chat and the player's country. Each handler pops its arguments from a
 * CS2Executor's int and string stacks and pushes its results back. dispatch maps each
 * ClientScriptOpCode to its handler, and opcodes it does not list fail through check. Enum
 * handlers read definitions from TypeLists.ENUM, and list handlers read shared static state in
 * FriendList, IgnoreList and FriendsChat. Email handlers build packets and queue them on the lobby
 * connection.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode.*
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.interaction.FriendList
import com.allabex.game.runetek5.interaction.IgnoreList
import com.allabex.game.runetek5.interaction.chat.friendschat.FriendsChat
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.network.packet.TcpPacket
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.utils.TextUtils

import java.io.Serializable

import kotlin.jvm.JvmStatic

/**
 * Holds no state of its own. Every value it reads or writes lives in the executor or in other
 * objects' static fields. Handlers that take several ints lower the pointer first and read upward,
 * so the argument a script pushed first is read first.
 */
object EnumEmailFriendOps {
  /**
   * Pops an enum id and a key, with the key on top, and pushes the enum's string value for that
   * key. It does not check the enum's key or value types. For example, with the int pointer at 6
   * it reads slots 4 and 5 and leaves the pointer at 4.
   */
  @JvmStatic
  fun enumString(executor: CS2Executor) {
    executor.`intStackPtr` -= 2
    val enumId = executor.`intStack`[executor.`intStackPtr`]
    val enumKey = executor.`intStack`[executor.`intStackPtr` + 1]
    val `enum` = TypeLists.ENUM!!.list(enumId)
    executor.`stringStack`[executor.`stringStackPtr`++] = `enum`!!.getStringValue(enumKey)
  }

  /**
   * Pops value type, enum id and key in push order, and pushes 1 when the enum holds the key, else
   * 0. An enum id of -1, or a value type other than the enum's declared one, throws
   * RuntimeException. The int key is boxed to Serializable for containsKey. Trace: pointer 10
   * drops to 7, slots 7, 8 and 9 are read, the answer goes into slot 7 and the pointer ends at 8,
   * so three arguments become one result.
   */
  @JvmStatic
  fun enumHasOutput(executor: CS2Executor) {
    executor.`intStackPtr` -= 3
    val valueType = executor.`intStack`[executor.`intStackPtr`]
    val enumId = executor.`intStack`[executor.`intStackPtr` + 1]
    val keyRef = executor.`intStack`[executor.`intStackPtr` + 2]
    if (enumId == -1) throw RuntimeException()
    val `enum` = TypeLists.ENUM!!.list(enumId)!!
    if (valueType != `enum`.valueType.code) throw RuntimeException()
    executor.`intStack`[executor.`intStackPtr`++] = if (`enum`.containsKey(keyRef as Serializable)) 1 else 0
  }

  /**
   * String-keyed form of enumHasOutput. It pops the enum id from the int stack and the key from
   * the string stack, and requires the enum's value type to be 's'. A null key fails at the !!
   * before containsKey runs.
   */
  @JvmStatic
  fun enumHasOutputString(executor: CS2Executor) {
    val enumId = executor.`intStack`[--executor.`intStackPtr`]
    val keyRef = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    if (enumId == -1) throw RuntimeException()
    val `enum` = TypeLists.ENUM!!.list(enumId)!!
    if (`enum`.valueType != 's') throw RuntimeException()
    executor.`intStack`[executor.`intStackPtr`++] = if (`enum`.containsKey(keyRef!! as Serializable)) 1 else 0
  }

  /**
   * Pops value type, enum id and a value, and pushes how many keys map to that value. A null
   * result from getValueReferences counts as 0. The -1 id check and the value-type check throw
   * before any lookup.
   */
  @JvmStatic
  fun enumGetReverseCount(executor: CS2Executor) {
    executor.`intStackPtr` -= 3
    val valueType = executor.`intStack`[executor.`intStackPtr`]
    val enumId = executor.`intStack`[executor.`intStackPtr` + 1]
    val valueRef = executor.`intStack`[executor.`intStackPtr` + 2]
    if (enumId == -1) throw RuntimeException()
    val `enum` = TypeLists.ENUM!!.list(enumId)!!
    if (valueType != `enum`.valueType.code) throw RuntimeException()
    val keys = `enum`.getValueReferences(valueRef as Serializable)
    executor.`intStack`[executor.`intStackPtr`++] = keys?.size ?: 0
  }

  /**
   * String-value variant of enumGetReverseCount. The enum must have value type 's', and the value
   * to look up comes off the string stack while the enum id comes off the int stack.
   */
  @JvmStatic
  fun enumGetReverseCountString(executor: CS2Executor) {
    val enumId = executor.`intStack`[--executor.`intStackPtr`]
    val valueRef = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    if (enumId == -1) throw RuntimeException()
    val `enum` = TypeLists.ENUM!!.list(enumId)!!
    if (`enum`.valueType != 's') throw RuntimeException()
    val keys = `enum`.getValueReferences(valueRef!! as Serializable)
    executor.`intStack`[executor.`intStackPtr`++] = keys?.size ?: 0
  }

  /**
   * Pops five ints: value type, key type, enum id, value and index. It pushes the index-th key
   * that maps to the value, and both declared types must match the enum. The index must lie in 0
   * until the key count. With three matching keys, index 2 returns the last one, while index 3,
   * index -1 or no match at all throws RuntimeException.
   */
  @JvmStatic
  fun enumGetReverseIndex(executor: CS2Executor) {
    executor.`intStackPtr` -= 5
    val valueType = executor.`intStack`[executor.`intStackPtr`]
    val keyType = executor.`intStack`[executor.`intStackPtr` + 1]
    val enumId = executor.`intStack`[executor.`intStackPtr` + 2]
    val valueRef = executor.`intStack`[executor.`intStackPtr` + 3]
    val index = executor.`intStack`[executor.`intStackPtr` + 4]
    if (enumId == -1) throw RuntimeException()
    val `enum` = TypeLists.ENUM!!.list(enumId)!!
    if (keyType != `enum`.keyType.code) throw RuntimeException()
    if (valueType != `enum`.valueType.code) throw RuntimeException()
    val keys = `enum`.getValueReferences(valueRef as Serializable)
    if (index >= 0 && keys != null && keys.size > index) {
      executor.`intStack`[executor.`intStackPtr`++] = keys[index]
    } else {
      throw RuntimeException()
    }
  }

  /**
   * String-value form of enumGetReverseIndex. Key type, enum id and index come off the int stack,
   * and the value comes off the string stack, so the two stacks are popped independently. Range
   * and type failures throw as in the int form.
   */
  @JvmStatic
  fun enumGetReverseIndexString(executor: CS2Executor) {
    executor.`intStackPtr` -= 3
    val keyType = executor.`intStack`[executor.`intStackPtr`]
    val enumId = executor.`intStack`[executor.`intStackPtr` + 1]
    val index = executor.`intStack`[executor.`intStackPtr` + 2]
    val valueRef = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    if (enumId == -1) throw RuntimeException()
    val `enum` = TypeLists.ENUM!!.list(enumId)!!
    if (keyType != `enum`.keyType.code) throw RuntimeException()
    if (`enum`.valueType != 's') throw RuntimeException()
    val keys = `enum`.getValueReferences(valueRef!! as Serializable)
    if (index >= 0 && keys != null && keys.size > index) {
      executor.`intStack`[executor.`intStackPtr`++] = keys[index]
    } else {
      throw RuntimeException()
    }
  }

  /**
   * Pops an enum id and pushes the enum's size, with no check of the id or its types.
   */
  @JvmStatic
  fun getEnumSize(executor: CS2Executor) {
    val enumValue = executor.`intStack`[--executor.`intStackPtr`]
    val `enum` = TypeLists.ENUM!!.list(enumValue)
    executor.`intStack`[executor.`intStackPtr`++] = `enum`!!.size
  }

  /**
   * Pops a code string and pushes nothing. It queues a packet built with the lobby connection's
   * isaac: one byte holding TextUtils.getLength of the code, then the code itself.
   */
  @JvmStatic
  fun emailValidationSubmitCode(executor: CS2Executor) {
    val code = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    val packetHolder: TcpPacket = PacketEncoder.createPacket(ClientProt.EMAIL_VALIDATION_SUBMIT_CODE, Client.LOBBY_CONNECTION_CONTEXT.isaac)!!
    val packet = packetHolder.buffer
    packet.writeByte(TextUtils.getLength(code!!))
    packetHolder.buffer.writeString(code)
    Client.LOBBY_CONNECTION_CONTEXT.queuePacket(packetHolder)
  }

  /**
   * Pops two strings. The top one is the confirmation and the one beneath is the new address, so a
   * script pushes the address first. The packet holds a short equal to the sum of both lengths,
   * then the confirmation, then the address, in that order.
   */
  @JvmStatic
  fun emailValidationChangeAddress(executor: CS2Executor) {
    val confirmNew = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    val newAddress = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    val packetHolder: TcpPacket = PacketEncoder.createPacket(ClientProt.EMAIL_VALIDATION_CHANGE_ADDRESS, Client.LOBBY_CONNECTION_CONTEXT.isaac)!!
    packetHolder.buffer.writeShort(TextUtils.getLength(confirmNew!!) + TextUtils.getLength(newAddress!!))
    packetHolder.buffer.writeString(confirmNew)
    packetHolder.buffer.writeString(newAddress)
    Client.LOBBY_CONNECTION_CONTEXT.queuePacket(packetHolder)
  }

  /**
   * Pops the address string, then three ints. An int counts as on only when it is exactly 1, so a
   * value such as 2 or -1 counts as off.
   */
  @JvmStatic
  fun emailValidationAddNewAddress(executor: CS2Executor) {
    val address = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    executor.`intStackPtr` -= 3
    val betaGameServerPtr = executor.`intStack`[executor.`intStackPtr`] == 1
    val friendFinderPtr = executor.`intStack`[executor.`intStackPtr` + 1] == 1
    val inviteManagerPtr = executor.`intStack`[executor.`intStackPtr` + 2] == 1
    val packetHolder: TcpPacket = PacketEncoder.createPacket(ClientProt.EMAIL_VALIDATION_ADD_NEW_ADDRESS, Client.LOBBY_CONNECTION_CONTEXT.isaac)!!
    // Payload: the address plus one flags byte
    packetHolder.buffer.writeShort(TextUtils.getLength(address!!) + 1)
    packetHolder.buffer.writeString(address)
    // Builds the flags byte. Bits 0x1, 0x2 and 0x4 come from the first, second and third int in
    // push order. For example, 1,0,1 gives 5, and all three set gives 7.
    var packet = 0
    if (betaGameServerPtr) {
      packet = packet or 0x1
    }
    if (friendFinderPtr) {
      packet = packet or 0x2
    }
    if (inviteManagerPtr) {
      packet = packet or 0x4
    }
    packetHolder.buffer.writeByte(packet)
    Client.LOBBY_CONNECTION_CONTEXT.queuePacket(packetHolder)
  }

  /**
   * Pushes -2 while FriendList.LOADED is 0, -1 while it is 1, and FRIEND_COUNT for any other
   * value. This lets scripts tell the two not-ready states apart from an empty list's 0.
   */
  @JvmStatic
  fun friendCount(executor: CS2Executor) {
    if (FriendList.LOADED == 0) {
      executor.`intStack`[executor.`intStackPtr`++] = -2
    } else if (FriendList.LOADED == 1) {
      executor.`intStack`[executor.`intStackPtr`++] = -1
    } else {
      executor.`intStack`[executor.`intStackPtr`++] = FriendList.FRIEND_COUNT
    }
  }

  /**
   * Pops a slot index and always pushes two strings: the display name, then the previous display
   * name. A missing previous name becomes "". Both strings are "" when LOADED is not 2 or the
   * index is not below FRIEND_COUNT. The fixed count of two keeps the string stack balanced for
   * the calling script.
   */
  @JvmStatic
  fun friendGetName(executor: CS2Executor) {
    val friend = executor.`intStack`[--executor.`intStackPtr`]
    if (FriendList.LOADED == 2 && friend < FriendList.FRIEND_COUNT) {
      val pl = FriendList.FRIENDS[friend]
      executor.`stringStack`[executor.`stringStackPtr`++] = pl!!.displayName
      if (pl.previousDisplayName != null) {
        executor.`stringStack`[executor.`stringStackPtr`++] = pl.previousDisplayName
      } else {
        executor.`stringStack`[executor.`stringStackPtr`++] = ""
      }
    } else {
      executor.`stringStack`[executor.`stringStackPtr`++] = ""
      executor.`stringStack`[executor.`stringStackPtr`++] = ""
    }
  }

  /**
   * Pops a name and passes it to FriendList.add as is, with no null check here. Nothing is pushed.
   */
  @JvmStatic
  fun friendAdd(executor: CS2Executor) {
    val name = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    FriendList.add(name)
  }

  /**
   * Pops a name and passes it to FriendList.remove as is. Nothing is pushed.
   */
  @JvmStatic
  fun friendDel(executor: CS2Executor) {
    val name = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    FriendList.remove(name)
  }

  /**
   * Pops a name and pushes 1 if FriendList.contains it, else 0. The name must be non-null. When it
   * starts with either crown string, its first seven characters are removed before the lookup.
   */
  @JvmStatic
  fun friendTest(executor: CS2Executor) {
    var name = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    // Drop a leading crown icon tag
    if (name!!.startsWith(TextUtils.getCrown(0)) || name.startsWith(TextUtils.getCrown(1))) {
      name = name.substring(7)
    }
    executor.`intStack`[executor.`intStackPtr`++] = if (FriendList.contains(name)) 1 else 0
  }

  /**
   * Pops a slot index. It pushes that friend's friendsChatRank when LOADED is 2 and the index is
   * below FRIEND_COUNT, else 0.
   */
  @JvmStatic
  fun friendGetRank(executor: CS2Executor) {
    val index = executor.`intStack`[--executor.`intStackPtr`]
    if (FriendList.LOADED == 2 && index < FriendList.FRIEND_COUNT) {
      executor.`intStack`[executor.`intStackPtr`++] = FriendList.FRIENDS[index]!!.friendsChatRank
    } else {
      executor.`intStack`[executor.`intStackPtr`++] = 0
    }
  }

  /**
   * Pops the name from the string stack and the rank from the int stack, then passes both to
   * FriendsChat.setRank. The name must not be null.
   */
  @JvmStatic
  fun friendSetRank(executor: CS2Executor) {
    val name = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    val rank = executor.`intStack`[--executor.`intStackPtr`]
    FriendsChat.setRank(name!!, rank)
  }

  /**
   * Pops a slot index and pushes the friend's worldId. It pushes 0 when LOADED is not 2 or the
   * index is not below FRIEND_COUNT.
   */
  @JvmStatic
  fun friendGetWorld(executor: CS2Executor) {
    val index = executor.`intStack`[--executor.`intStackPtr`]
    if (FriendList.LOADED == 2 && index < FriendList.FRIEND_COUNT) {
      executor.`intStack`[executor.`intStackPtr`++] = FriendList.FRIENDS[index]!!.worldId
    } else {
      executor.`intStack`[executor.`intStackPtr`++] = 0
    }
  }

  /**
   * Same guard as friendGetWorld, but it pushes the friend's worldFlags, or 0.
   */
  @JvmStatic
  fun friendGetWorldFlags(executor: CS2Executor) {
    val index = executor.`intStack`[--executor.`intStackPtr`]
    if (FriendList.LOADED == 2 && index < FriendList.FRIEND_COUNT) {
      executor.`intStack`[executor.`intStackPtr`++] = FriendList.FRIENDS[index]!!.worldFlags
    } else {
      executor.`intStack`[executor.`intStackPtr`++] = 0
    }
  }

  /**
   * Same guard, but it pushes the friend's worldName onto the string stack, or "".
   */
  @JvmStatic
  fun friendGetWorldName(executor: CS2Executor) {
    val index = executor.`intStack`[--executor.`intStackPtr`]
    if (FriendList.LOADED == 2 && index < FriendList.FRIEND_COUNT) {
      executor.`stringStack`[executor.`stringStackPtr`++] = FriendList.FRIENDS[index]!!.worldName
    } else {
      executor.`stringStack`[executor.`stringStackPtr`++] = ""
    }
  }

  /**
   * Applies the same crown-prefix handling as friendTest, then pushes whatever FriendList.getIndex
   * returns for the name.
   */
  @JvmStatic
  fun friendGetSlotFromName(executor: CS2Executor) {
    var name = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    // Drop a leading crown icon tag
    if (name!!.startsWith(TextUtils.getCrown(0)) || name.startsWith(TextUtils.getCrown(1))) {
      name = name.substring(7)
    }
    executor.`intStack`[executor.`intStackPtr`++] = FriendList.getIndex(name)
  }

  /**
   * Pops a slot index and pushes 1 when that friend's referrer flag is set. It pushes 0 for a
   * clear flag, an unloaded list or an index not below FRIEND_COUNT.
   */
  @JvmStatic
  fun friendIsReferrer(executor: CS2Executor) {
    val index = executor.`intStack`[--executor.`intStackPtr`]
    if (FriendList.LOADED == 2 && index < FriendList.FRIEND_COUNT) {
      executor.`intStack`[executor.`intStackPtr`++] = if (FriendList.FRIENDS[index]!!.referrer) 1 else 0
    } else {
      executor.`intStack`[executor.`intStackPtr`++] = 0
    }
  }

  /**
   * Pushes the friend's platform only when LOADED is 2 and the index lies in 0 until FRIEND_COUNT.
   * Every other case pushes 0.
   */
  @JvmStatic
  fun friendPlatform(executor: CS2Executor) {
    val index = executor.`intStack`[--executor.`intStackPtr`]
    if (FriendList.LOADED == 2 && index >= 0 && index < FriendList.FRIEND_COUNT) {
      executor.`intStack`[executor.`intStackPtr`++] = FriendList.FRIENDS[index]!!.platform
    } else {
      executor.`intStack`[executor.`intStackPtr`++] = 0
    }
  }

  /**
   * Pops a name and adds it with the temporary flag false. Nothing is pushed.
   */
  @JvmStatic
  fun ignoreAdd(executor: CS2Executor) {
    val name = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    IgnoreList.add(name, false)
  }

  /**
   * Pops a name and adds it with the temporary flag true. ignoreIsTemp later reports such entries
   * as 1.
   */
  @JvmStatic
  fun ignoreAddTemp(executor: CS2Executor) {
    val name = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    IgnoreList.add(name, true)
  }

  /**
   * Pops a name and passes it to IgnoreList.remove. Nothing is pushed.
   */
  @JvmStatic
  fun ignoreDel(executor: CS2Executor) {
    val name = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    IgnoreList.remove(name)
  }

  /**
   * Applies the same crown-prefix handling as friendTest, then pushes 1 if IgnoreList.contains the
   * name, else 0.
   */
  @JvmStatic
  fun ignoreTest(executor: CS2Executor) {
    var name = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    // Drop a leading crown icon tag
    if (name!!.startsWith(TextUtils.getCrown(0)) || name.startsWith(TextUtils.getCrown(1))) {
      name = name.substring(7)
    }
    executor.`intStack`[executor.`intStackPtr`++] = if (IgnoreList.contains(name)) 1 else 0
  }

  /**
   * Pops an index and pushes 1 if the ignore entry in that slot is temporary, else 0. The index is
   * used directly, with no count or loaded-state check here.
   */
  @JvmStatic
  fun ignoreIsTemp(executor: CS2Executor) {
    val index = executor.`intStack`[--executor.`intStackPtr`]
    executor.`intStack`[executor.`intStackPtr`++] = if (IgnoreList.IGNORED!![index]!!.temporary) 1 else 0
  }

  /**
   * Reads FriendList.LOADED, not an ignore-list field. A value of 0 pushes -1, and any other value
   * pushes IGNORE_COUNT. For the same state, friendCount pushes -2.
   */
  @JvmStatic
  fun ignoreCount(executor: CS2Executor) {
    if (FriendList.LOADED == 0) {
      executor.`intStack`[executor.`intStackPtr`++] = -1
    } else {
      executor.`intStack`[executor.`intStackPtr`++] = IgnoreList.IGNORE_COUNT
    }
  }

  /**
   * Always pushes two strings: the unfiltered username, then the display name or "". Both are ""
   * while FriendList.LOADED is 0 or the index is not below IGNORE_COUNT.
   */
  @JvmStatic
  fun ignoreGetName(executor: CS2Executor) {
    val index = executor.`intStack`[--executor.`intStackPtr`]
    if (FriendList.LOADED != 0 && index < IgnoreList.IGNORE_COUNT) {
      val ignore = IgnoreList.IGNORED[index]
      executor.`stringStack`[executor.`stringStackPtr`++] = ignore!!.unfilteredUsername
      if (ignore.displayName != null) {
        executor.`stringStack`[executor.`stringStackPtr`++] = ignore.displayName
      } else {
        executor.`stringStack`[executor.`stringStackPtr`++] = ""
      }
    } else {
      executor.`stringStack`[executor.`stringStackPtr`++] = ""
      executor.`stringStack`[executor.`stringStackPtr`++] = ""
    }
  }

  /**
   * One-string form of ignoreGetName. It pushes only the unfiltered username, or "" under the same
   * guard.
   */
  @JvmStatic
  fun ignoreGetNameUnfiltered(executor: CS2Executor) {
    val index = executor.`intStack`[--executor.`intStackPtr`]
    if (FriendList.LOADED != 0 && index < IgnoreList.IGNORE_COUNT) {
      executor.`stringStack`[executor.`stringStackPtr`++] = IgnoreList.IGNORED!![index]!!.unfilteredUsername
    } else {
      executor.`stringStack`[executor.`stringStackPtr`++] = ""
    }
  }

  /**
   * Pushes FC_NAME after passing it through StaticMethods.decodeFriendchatName, or "" when FC_NAME
   * is null.
   */
  @JvmStatic
  fun loadFriendchatName(executor: CS2Executor) {
    if (FriendsChat.FC_NAME != null) {
      executor.`stringStack`[executor.`stringStackPtr`++] = StaticMethods.decodeFriendchatName(FriendsChat.FC_NAME!!)
    } else {
      executor.`stringStack`[executor.`stringStackPtr`++] = ""
    }
  }

  /**
   * Pushes FC_OWNER_NAME, or "" when it is null.
   */
  @JvmStatic
  fun clanGetChatOwnerName(executor: CS2Executor) {
    if (FriendsChat.FC_OWNER_NAME != null) {
      executor.`stringStack`[executor.`stringStackPtr`++] = FriendsChat.FC_OWNER_NAME
    } else {
      executor.`stringStack`[executor.`stringStackPtr`++] = ""
    }
  }

  /**
   * Treats a non-null FC_NAME as being in a chat. In that case it pushes FC_PLAYER_COUNT,
   * otherwise 0.
   */
  @JvmStatic
  fun clanGetChatCount(executor: CS2Executor) {
    if (FriendsChat.FC_NAME != null) {
      executor.`intStack`[executor.`intStackPtr`++] = FriendsChat.FC_PLAYER_COUNT
    } else {
      executor.`intStack`[executor.`intStackPtr`++] = 0
    }
  }

  /**
   * Pops a slot index. It pushes that member's displayName when FC_NAME is set and the index is
   * below FC_PLAYER_COUNT, otherwise "".
   */
  @JvmStatic
  fun clanGetChatUserName(executor: CS2Executor) {
    val index = executor.`intStack`[--executor.`intStackPtr`]
    if (FriendsChat.FC_NAME != null && index < FriendsChat.FC_PLAYER_COUNT) {
      executor.`stringStack`[executor.`stringStackPtr`++] = FriendsChat.FC_PLAYERS!![index]!!.displayName
    } else {
      executor.`stringStack`[executor.`stringStackPtr`++] = ""
    }
  }

  /**
   * Same guard as clanGetChatUserName, but it pushes the member's username, otherwise "".
   */
  @JvmStatic
  fun clanGetChatUserNameUnfiltered(executor: CS2Executor) {
    val index = executor.`intStack`[--executor.`intStackPtr`]
    if (FriendsChat.FC_NAME != null && index < FriendsChat.FC_PLAYER_COUNT) {
      executor.`stringStack`[executor.`stringStackPtr`++] = FriendsChat.FC_PLAYERS!![index]!!.username
    } else {
      executor.`stringStack`[executor.`stringStackPtr`++] = ""
    }
  }

  /**
   * Same guard, but it pushes the member's worldId, or 0.
   */
  @JvmStatic
  fun clanGetChatUserWorld(executor: CS2Executor) {
    val index = executor.`intStack`[--executor.`intStackPtr`]
    if (FriendsChat.FC_NAME != null && index < FriendsChat.FC_PLAYER_COUNT) {
      executor.`intStack`[executor.`intStackPtr`++] = FriendsChat.FC_PLAYERS!![index]!!.worldId
    } else {
      executor.`intStack`[executor.`intStackPtr`++] = 0
    }
  }

  /**
   * Same guard, but it pushes the member's worldName, or "".
   */
  @JvmStatic
  fun clanGetChatUserWorldName(executor: CS2Executor) {
    val index = executor.`intStack`[--executor.`intStackPtr`]
    if (FriendsChat.FC_NAME != null && index < FriendsChat.FC_PLAYER_COUNT) {
      executor.`stringStack`[executor.`stringStackPtr`++] = FriendsChat.FC_PLAYERS!![index]!!.worldName
    } else {
      executor.`stringStack`[executor.`stringStackPtr`++] = ""
    }
  }

  /**
   * Same guard, but it pushes the member's rank converted with toInt, or 0.
   */
  @JvmStatic
  fun clanGetChatUserRank(executor: CS2Executor) {
    val index = executor.`intStack`[--executor.`intStackPtr`]
    if (FriendsChat.FC_NAME != null && index < FriendsChat.FC_PLAYER_COUNT) {
      executor.`intStack`[executor.`intStackPtr`++] = FriendsChat.FC_PLAYERS!![index]!!.rank.toInt()
    } else {
      executor.`intStack`[executor.`intStackPtr`++] = 0
    }
  }

  /**
   * Pushes FC_MIN_RANK_CAN_KICK as an Int, with no check that a chat is joined.
   */
  @JvmStatic
  fun clanGetChatMinKick(executor: CS2Executor) {
    executor.`intStack`[executor.`intStackPtr`++] = FriendsChat.FC_MIN_RANK_CAN_KICK.toInt()
  }

  /**
   * Pushes the local player's MY_PLAYER_FC_RANK as an Int, with no chat check.
   */
  @JvmStatic
  fun clanGetChatRank(executor: CS2Executor) {
    executor.`intStack`[executor.`intStackPtr`++] = FriendsChat.MY_PLAYER_FC_RANK.toInt()
  }

  /**
   * Pops a name and passes it to PacketEncoder.sendJoinFriendchat. Nothing is pushed.
   */
  @JvmStatic
  fun clanJoinChat(executor: CS2Executor) {
    val name = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    PacketEncoder.sendJoinFriendchat(name)
  }

  /**
   * Uses the popped int as a slot index. It pushes 1 only when FC_PLAYERS exists, the index is
   * below FC_PLAYER_COUNT, and that member's username equals the local player's displayName
   * ignoring case, so "Abc" matches "abc". Otherwise it pushes 0.
   */
  @JvmStatic
  fun clanIsSelf(executor: CS2Executor) {
    val username = executor.`intStack`[--executor.`intStackPtr`]
    executor.`intStack`[executor.`intStackPtr`++] = if (FriendsChat.FC_PLAYERS != null && username < FriendsChat.FC_PLAYER_COUNT && FriendsChat.FC_PLAYERS!![username]!!.username.equals(PlayerUpdate.MY_PLAYER!!.displayName, ignoreCase = true)) {
      1
    } else {
      0
    }
  }

  /**
   * Takes no executor, so it neither pops nor pushes. It only sends the leave packet.
   */
  @JvmStatic
  fun clanLeaveChat() {
    PacketEncoder.sendLeaveFriendsChatPacket()
  }

  /**
   * Pops a name, which must be non-null, and passes it to FriendsChat.kickPlayer.
   */
  @JvmStatic
  fun clanKickUser(executor: CS2Executor) {
    val username = executor.`stringStack`[--executor.`stringStackPtr`] as String?
    FriendsChat.kickPlayer(username!!)
  }

  /**
   * Pushes Client.COUNTRY and pops nothing.
   */
  @JvmStatic
  fun playerCountry(executor: CS2Executor) {
    executor.`intStack`[executor.`intStackPtr`++] = Client.COUNTRY
  }

  /**
   * Pops key type, value type, enum id and key. If either declared type mismatches, it throws
   * RuntimeException with the message "enumId key", such as "42 7". A value type equal to 's'.code
   * pushes getStringValue onto the string stack. Any other value type pushes getIntValue onto the
   * int stack, so which stack grows depends on the enum.
   */
  @JvmStatic
  fun enumLookup(executor: CS2Executor) {
    executor.`intStackPtr` -= 4
    val keyType = executor.`intStack`[executor.`intStackPtr`]
    val valueType = executor.`intStack`[executor.`intStackPtr` + 1]
    val enumId = executor.`intStack`[executor.`intStackPtr` + 2]
    val key = executor.`intStack`[executor.`intStackPtr` + 3]
    val `enum` = TypeLists.ENUM!!.list(enumId)!!
    if (!(keyType == `enum`.keyType.code && valueType == `enum`.valueType.code)) throw RuntimeException("$enumId $key")
    if (valueType == 's'.code) {
      executor.`stringStack`[executor.`stringStackPtr`++] = `enum`.getStringValue(key)
    } else {
      executor.`intStack`[executor.`intStackPtr`++] = `enum`.getIntValue(key)
    }
  }

  /**
   * Routes each opcode to its handler, passing the executor along. ENUM goes to enumLookup and
   * ENUM_GETOUTPUTCOUNT goes to getEnumSize. An opcode not listed reaches check(false), which
   * throws IllegalStateException naming the opcode and this object.
   */
  @JvmStatic
  fun dispatch(operation: ClientScriptOpCode, exec: CS2Executor) {
    when (operation) {
      ENUM_STRING -> enumString(exec)
      ENUM -> enumLookup(exec)
      ENUM_HASOUTPUT -> enumHasOutput(exec)
      ENUM_HASOUTPUT_STRING -> enumHasOutputString(exec)
      ENUM_GETOUTPUTCOUNT -> getEnumSize(exec)
      ENUM_GETREVERSECOUNT -> enumGetReverseCount(exec)
      ENUM_GETREVERSECOUNT_STRING -> enumGetReverseCountString(exec)
      ENUM_GETREVERSEINDEX -> enumGetReverseIndex(exec)
      ENUM_GETREVERSEINDEX_STRING -> enumGetReverseIndexString(exec)
      EMAIL_VALIDATION_SUBMIT_CODE -> emailValidationSubmitCode(exec)
      EMAIL_VALIDATION_CHANGE_ADDRESS -> emailValidationChangeAddress(exec)
      EMAIL_VALIDATION_ADD_NEW_ADDRESS -> emailValidationAddNewAddress(exec)
      FRIEND_COUNT -> friendCount(exec)
      FRIEND_GETNAME -> friendGetName(exec)
      FRIEND_GETWORLD -> friendGetWorld(exec)
      FRIEND_GETRANK -> friendGetRank(exec)
      FRIEND_GETWORLDFLAGS -> friendGetWorldFlags(exec)
      FRIEND_SETRANK -> friendSetRank(exec)
      FRIEND_ADD -> friendAdd(exec)
      FRIEND_DEL -> friendDel(exec)
      IGNORE_ADD -> ignoreAdd(exec)
      IGNORE_DEL -> ignoreDel(exec)
      FRIEND_TEST -> friendTest(exec)
      FRIEND_GETWORLDNAME -> friendGetWorldName(exec)
      CLAN_GETCHATDISPLAYNAME -> loadFriendchatName(exec)
      CLAN_GETCHATCOUNT -> clanGetChatCount(exec)
      CLAN_GETCHATUSERNAME -> clanGetChatUserName(exec)
      CLAN_GETCHATUSERWORLD -> clanGetChatUserWorld(exec)
      CLAN_GETCHATUSERRANK -> clanGetChatUserRank(exec)
      CLAN_GETCHATMINKICK -> clanGetChatMinKick(exec)
      CLAN_KICKUSER -> clanKickUser(exec)
      CLAN_GETCHATRANK -> clanGetChatRank(exec)
      CLAN_JOINCHAT -> clanJoinChat(exec)
      CLAN_LEAVECHAT -> clanLeaveChat()
      IGNORE_COUNT -> ignoreCount(exec)
      IGNORE_GETNAME -> ignoreGetName(exec)
      IGNORE_TEST -> ignoreTest(exec)
      CLAN_ISSELF -> clanIsSelf(exec)
      CLAN_GETCHATOWNERNAME -> clanGetChatOwnerName(exec)
      CLAN_GETCHATUSERWORLDNAME -> clanGetChatUserWorldName(exec)
      FRIEND_PLATFORM -> friendPlatform(exec)
      FRIEND_GETSLOTFROMNAME -> friendGetSlotFromName(exec)
      PLAYERCOUNTRY -> playerCountry(exec)
      IGNORE_ADD_TEMP -> ignoreAddTemp(exec)
      IGNORE_IS_TEMP -> ignoreIsTemp(exec)
      CLAN_GETCHATUSERNAME_UNFILTERED -> clanGetChatUserNameUnfiltered(exec)
      IGNORE_GETNAME_UNFILTERED -> ignoreGetNameUnfiltered(exec)
      FRIEND_IS_REFERRER -> friendIsReferrer(exec)
      else -> check(false) { "opcode $operation is not handled by ${EnumEmailFriendOps::class.simpleName}" }
    }
  }
}
