package com.allabex.game.runetek5.network.packet

import com.obnoria.bot.Bot
import com.obnoria.bot.getUI
import com.obnoria.bot.scripts.ScriptExecutor
import com.obnoria.bot.scripts.event.XPDrop
import com.obnoria.bot.utils.Skill
import com.obnoria.pregame.NewSchool99
import com.obnoria.security.ProtectedContentSession
import com.allabex.game.runetek5.botdetection.ReflectionCheckManager
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.QueueIterator
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.cache.node.impl.ProjectileSpawnRequest
import com.allabex.game.runetek5.cinematic.CinematicDirector
import com.allabex.game.runetek5.client.ChatMessageType
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.JSObjectManager
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.SkillConstants
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.console.CommandExecutor
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.login.AccountCreationStage
import com.allabex.game.runetek5.client.login.CheckEmailRequest
import com.allabex.game.runetek5.client.login.CreateAccountRequest
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.login.LoginStateUpdate
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.SHOW_FACE_HERE
import com.allabex.game.runetek5.client.periodic.PulseEventQueue
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.config.Identifiable
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.clanvar.ClanVarTypeList
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList
import com.allabex.game.runetek5.config.item.ItemType
import com.allabex.game.runetek5.config.quickchat.QuickchatMessageTypeList
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.IFEvents
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.invSlotFromHeader
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.readInvSlotTooltip
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.readInvTooltips
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.config.sequence.MovementType
import com.allabex.game.runetek5.config.sequence.PositionedGfx
import com.allabex.game.runetek5.encoding.HuffmanList
import com.allabex.game.runetek5.enemy.EnemyNet
import com.allabex.game.runetek5.entity.grounditem.GroundItemUpdating
import com.allabex.game.runetek5.entity.grounditem.GroundItemWrapper
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NPCUpdate
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.entity.spotanimation.SpotAnimation
import com.allabex.game.runetek5.graphics.hint.HintArrow
import com.allabex.game.runetek5.graphics.hint.HintTrail
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapTrace
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.interaction.Friend
import com.allabex.game.runetek5.interaction.FriendList
import com.allabex.game.runetek5.interaction.Ignore
import com.allabex.game.runetek5.interaction.IgnoreList
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.interaction.chat.ChatFilter
import com.allabex.game.runetek5.interaction.chat.clanchat.channel.ClanChannel
import com.allabex.game.runetek5.interaction.chat.clanchat.channel.ClanChannelDelta
import com.allabex.game.runetek5.interaction.chat.clanchat.settings.ClanSettings
import com.allabex.game.runetek5.interaction.chat.clanchat.settings.ClanSettingsDelta
import com.allabex.game.runetek5.interaction.chat.friendschat.FriendsChat
import com.allabex.game.runetek5.interaction.chat.friendschat.FriendsChatPlayer
import com.allabex.game.runetek5.movement.CoordGrid
import com.allabex.game.runetek5.movement.Jump
import com.allabex.game.runetek5.movement.combat.FreeCombatNet
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.HostNameIdentifier
import com.allabex.game.runetek5.network.PingRequester
import com.allabex.game.runetek5.network.WorldConnection
import com.allabex.game.runetek5.network.world.WorldList
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.GroundItemFetcher
import com.allabex.game.runetek5.scene.LocAction
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.RegionLoadRequest
import com.allabex.game.runetek5.scene.RegionLoadingType
import com.allabex.game.runetek5.scene.SceneGraph
import com.allabex.game.runetek5.sound.VorbisSoundManager
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.sound.player.song.SongPlayer
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.systeminfo.SystemInfo
import com.allabex.game.runetek5.tools.Browser
import com.allabex.game.runetek5.tools.DebugDisplay
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.trigger.ClientTriggerType
import com.allabex.game.runetek5.trigger.rsinterface.IFSubActiveGroundItem
import com.allabex.game.runetek5.trigger.rsinterface.IFSubActiveNpc
import com.allabex.game.runetek5.trigger.rsinterface.IFSubActiveObject
import com.allabex.game.runetek5.trigger.rsinterface.IFSubActivePlayer
import com.allabex.game.runetek5.trigger.rsinterface.IFSubObjectPosition
import com.allabex.game.runetek5.utils.TextUtils
import com.allabex.game.runetek5.utils.Utils
import com.allabex.game.runetek5.vardomain.VarProviders

import java.io.IOException

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

// Decodes incoming server packets and applies them to the client state.
class PacketDecoder {
	companion object {

		@JvmField
		var HOSTNAME_IDENTIFIER: HostNameIdentifier? = null

		@Throws(IOException::class)
		@JvmStatic
		public fun decodeLegacy(context: BufferedConnectionContext): Boolean {
			if (ProtectedContentSession.shouldWaitForInterfaces()) {
				return false
			}
			val connection = context.connection
			val buffer = context.receivedBuffer
			if (connection == null) {
				return false
			}

			if (context.currentPacket == null) {
				if (context.readPadding) {
					if (!connection.available(1)) {
						return false
					}
					connection.read(context.receivedBuffer.buffer, 0, 1)
					context.read += 1
					context.idleReadPulses = 0
					context.readPadding = false
				}
				buffer.currentPosition = 0
				if (buffer.nextIsSmart()) {
					if (!connection.available(1)) {
						return false
					}
					connection.read(context.receivedBuffer.buffer, 1, 1)
					context.read += 1
					context.idleReadPulses = 0
				}
				context.readPadding = true
				val opcode = buffer.readEncryptedSmart()
				val packet = ServerProt.forId(opcode) ?: throw IOException("$opcode ${buffer.currentPosition}")
				context.currentPacket = packet
				context.currentPacketSize = context.currentPacket!!.size
			}
			if (context.currentPacketSize == -1) {
				if (!connection.available(1)) {
					return false
				}
				connection.read(buffer.buffer, 0, 1)
				context.currentPacketSize = buffer.buffer[0].toInt() and 255
				context.read += 1
				context.idleReadPulses = 0
			}
			if (context.currentPacketSize == -2) {
				if (!connection.available(2)) {
					return false
				}
				connection.read(buffer.buffer, 0, 2)
				buffer.currentPosition = 0
				context.currentPacketSize = buffer.readUShort()
				context.read += 2
				context.idleReadPulses = 0
			}
			if (context.currentPacketSize > 0) {
				if (!connection.available(context.currentPacketSize)) {
					return false
				}
				buffer.currentPosition = 0
				connection.read(buffer.buffer, 0, context.currentPacketSize)
				context.read += context.currentPacketSize
				context.idleReadPulses = 0
			}
			context.thirdLastPacket = context.secondLastPacket
			context.secondLastPacket = context.lastPacket
			context.lastPacket = context.currentPacket

			if (context.currentPacket == ServerProt.IF_SETMODEL) {
				val componentHash = buffer.readInt()
				val primaryModelId = buffer.readUIntInverseMiddle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfcontentUpdate(componentHash, 1, primaryModelId, -1)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.PROCESS_DEV_CONSOLE_COMMAND) {
				val commandString = buffer.readString()
				CommandExecutor.executeCommand(commandString, false, false)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.UPDATE_INV_FULL) {
				val itemContainer = buffer.readUShort()
				val flags = buffer.readUByte()
				val isNegativeKey = flags and 1 == 1
				ItemContainer.resetContainer(itemContainer, isNegativeKey)
				var size = buffer.readUShort()
				for (slot in 0 until size) {
					var amount = buffer.readUByteSubtract()
					if (amount == 255) {
						amount = buffer.readUIntInverseMiddle()
					}
					val itemId = buffer.readUShortAddLittle()
					ItemContainer.setItemInContainer(itemContainer, slot, itemId - 1, amount, isNegativeKey)
				}
				//data from tooltips flags and slot count
				buffer.readInvTooltips(itemContainer, size, flags, isNegativeKey)
				Client.RECENTLY_USED_ITEM_CONTAINERS[Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS++ and 31] = itemContainer

				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.SET_DRAW_ORDER) {
				Client.requestVarVerifyid()
				Client.prioritizePlayerDraw = buffer.readUByteInverse() == 1
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.SET_CURSOR) {
				InterfaceRenderer.translatedUptext = if (context.currentPacketSize > 2) buffer.readString() else LocalizedText.WALK_HERE.translate(Client.CURRENT_LANGUAGE!!)
				CursorManager.activeCursorId = if (context.currentPacketSize > 0) buffer.readUShort() else -1
				if (CursorManager.activeCursorId == 0xFFFF) {
					CursorManager.activeCursorId = -1
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CAM_FORCEANGLE) {
				val angleY = buffer.readUShortAdd()
				val angleX = buffer.readUShortAddLittle()
				Client.requestVarVerifyid()
				Camera.setAngle(angleX, angleY, 0)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.LOGOUT_FULL) {
				Client.logout(false)
				context.currentPacket = null
				return false
			}

			if (context.currentPacket == ServerProt.MAP_PROJANIM_HALFSQ) {
				UpdateZonePacket.MAP_PROJANIM_HALFSQ.decode()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CLANCHANNEL_FULL) {
				Client.lastClanChannelUpdateTick = Client.serverTick
				val nonGuest = buffer.readUByte() == 1

				if (context.currentPacketSize == 1) {
					if (nonGuest) {
						Client.CLAN_CHANNEL = null
					} else {
						Client.LISTENED_CLAN_CHANNEL = null
					}
				} else if (nonGuest) {
					Client.CLAN_CHANNEL = ClanChannel(buffer)
				} else {
					Client.LISTENED_CLAN_CHANNEL = ClanChannel(buffer)
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.UPDATE_GE_SLOT) {
				val key = buffer.readUByte()

				if (buffer.readUByte() == 0) {
					Client.GRAND_EXCHANGE_SLOTS[key] = GrandExchangeSlot()
				} else {
					--buffer.currentPosition
					Client.GRAND_EXCHANGE_SLOTS[key] = GrandExchangeSlot(buffer)
				}
				Client.lastGrandExchangeUpdateTick = Client.serverTick

				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETANGLE) {
				val componentHash = buffer.readInt()
				val pitch = buffer.readUShortLittle()
				val roll = buffer.readUShortLittle()
				val scale = buffer.readUShortAddLittle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfangleUpdate(componentHash, pitch, roll, scale)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETTEXT) {
				val text = buffer.readString()
				val componentHash = buffer.readUIntMiddle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIftextUpdate(componentHash, text)

				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_OPENTOP) {
				val key3 = buffer.readUIntMiddle()
				val key4 = buffer.readUIntMiddle()
				val interfaceId = buffer.readUShortAdd()
				val type = buffer.readUByteSubtract()
				val key2 = buffer.readInt()
				val key1 = buffer.readInt()
				Client.requestVarVerifyid()

				WorldMapTrace.onOpenTop(interfaceId, type)
				if (type == 2) {
					Client.setLoadingWorldMap()
				}
				val xteas = intArrayOf(
					key1, key2, key3, key4
				)
				Client.BASE_WINDOW_ID = interfaceId
				Interface.resetComponentSequences(
					interfaceId,
					xteas
				)
				WindowMode.interfaceResize(false)
				Component.runScriptsIfLoaded(Client.BASE_WINDOW_ID, xteas)
				for (index in 0 until 107) {
					Client.IS_COMPONENT_ON_TOP[index] = true
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETPLAYERMODEL_OTHER) {
				val primaryModelId = buffer.readUShortAdd()
				val componentHash = buffer.readUIntMiddle()
				val secondaryModelId = buffer.readUIntMiddle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfcontentUpdate(componentHash, 5, primaryModelId, secondaryModelId)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CAM_SMOOTHRESET) {
				Client.requestVarVerifyid()
				Camera.smoothReset()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CLIENT_SETVARCSTR_SMALL) {
				val varcString = buffer.readString()
				val flags = buffer.readUShortAddLittle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityVarcstringUpdate(flags, varcString)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETSCROLLPOS) {
				val key = buffer.readUShort()
				val flags = buffer.readInt()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfscrollposUpdate(flags, key)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.MESSAGE_QUICKCHAT_PRIVATE) {
				val noCrown = buffer.readUByte() == 1
				val crownedName = buffer.readString()
				var name = crownedName
				if (noCrown) {
					name = buffer.readString()
				}
				val hashIdk1 = buffer.readUShort().toLong()
				val hashIdk2 = buffer.readUMedium().toLong()
				val rights = buffer.readUByte()
				val qcMsgId = buffer.readUShort()
				val messageUniqueHash = hashIdk2 + (hashIdk1 shl 32)
				var ignore = false
				for (hashIndex in 0..99) {
					if (Client.CHAT_MESSAGE_UNIQUE_HASHES[hashIndex] == messageUniqueHash) {
						ignore = true
						break
					}
				}
				if (rights <= 1 && IgnoreList.contains(name)) {
					ignore = true
				}
				if (!ignore) {
					Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageUniqueHash
					Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
					val message = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(qcMsgId).fillDynamicValues(buffer)
					when (rights) {
						1 -> ChatBox.writeMessage(
							ChatMessageType.PRIVATE_QUICKCHAT,
							0,
							TextUtils.getCrown(0) + crownedName,
							TextUtils.getCrown(0) + name,
							crownedName,
							message,
							null,
							qcMsgId
						)
						2 -> ChatBox.writeMessage(
							ChatMessageType.PRIVATE_QUICKCHAT,
							0,
							TextUtils.getCrown(1) + crownedName,
							TextUtils.getCrown(1) + name,
							crownedName,
							message,
							null,
							qcMsgId
						)
						else -> ChatBox.writeMessage(
							ChatMessageType.PRIVATE_QUICKCHAT,
							0,
							crownedName,
							name,
							crownedName,
							message,
							null,
							qcMsgId
						)
					}
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETCOLOR) {
				val key = buffer.readUIntLittle()
				val flags = buffer.readUShortAdd()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfcolorUpdate(key, flags)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.VORBIS_SOUND) {
				var soundId = buffer.readUShort()
				if (soundId == 65535) {
					soundId = -1
				}
				val repeat = buffer.readUByte()
				val delay = buffer.readUShort()
				val volume = buffer.readUByte()
				val sampleRate = buffer.readUShort()
				AreaSoundPlayer.playSoundVorbis(soundId, repeat, delay, volume, false, sampleRate)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.RUN_ENERGY) {
				Client.RUN_ENERGY = buffer.readUByte()
				Client.lastMiscUpdateTick = Client.serverTick
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETPLAYERHEAD_OTHER) {
				val key = buffer.readInt()
				val flags = buffer.readUShortAddLittle()
				val componentHash = buffer.readUIntMiddle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfcontentUpdate(componentHash, 3, flags, key)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.SPOT_ANIM_SPECIFIC) {
				val idk = buffer.readUByteInverse()
				var reqGfxId = buffer.readUShortAdd()
				if (reqGfxId == 65535) {
					reqGfxId = -1
				}
				val settings = buffer.readUByteInverse()
				val speed = buffer.readUShortAdd()
				val targetHash = buffer.readUIntLittle()
				val height = buffer.readUShortLittle()

				val rotation = settings and 7
				var adjustmentType = settings shr 3 and 15
				if (adjustmentType == 15) {
					adjustmentType = -1
				}
				val replay = settings shr 7 and 1 == 1
				if (targetHash shr 30 != 0) {
					val mapRegion = Resource.mapRegion!!
					val base = mapRegion.baseCoordinates
					val fromPlane = targetHash shr 28 and 3
					val x = (targetHash shr 14 and 16383) - base.x
					val y = (targetHash and 16383) - base.y
					if (x >= 0 && y >= 0 && x < Resource.mapRegion!!.sceneSizeX && y < Resource.mapRegion!!.sceneSizeY) {
						if (reqGfxId == -1) {
							val positionedGfx = Client.ACTIVE_GFX.get((x.toLong() shl 16) or y.toLong()) as PositionedGfx?
							if (positionedGfx != null) {
								positionedGfx.objectGfx.resetCycle()
								positionedGfx.unlink()
							}
						} else {
							val scene = Resource.mapRegion!!.scene!!
							if (scene != null) {
								val tileX = 256 + x * 512
								val tileY = 256 + y * 512
								var toPlane = fromPlane
								if (fromPlane < 3 && Resource.mapRegion!!.settingsBits.areRoofsHidden(
										x,
										y
									)
								) {
									toPlane = fromPlane + 1
								}
								val spotAnimation = SpotAnimation(
									scene,
									reqGfxId,
									speed,
									fromPlane,
									toPlane,
									tileX,
									MapRegion.tileheightForAbsolutePosition(
										tileX,
										tileY,
										fromPlane
									) - height,
									tileY,
									x,
									x,
									y,
									y,
									rotation,
									replay
								)
								Client.ACTIVE_GFX.put(
									PositionedGfx(
										spotAnimation
									),
									(x.toLong() shl 16) or y.toLong()
								)
							}
						}
					}
				} else if (targetHash shr 29 != 0) {
					val npcId = targetHash and 65535
					val npcObject =
						Client.NPC_MAP.get(
							npcId
						) as ObjectNode?
					if (npcObject != null) {
						val npc = npcObject.value as NpcEntity
						val npcGfx = npc.spotAnimations[idk]
						var overwriteCurrent = true
						val curGfxId = npcGfx.spotAnimationId
						if (reqGfxId != -1 && curGfxId != -1) {
							if (reqGfxId == curGfxId) {
								val reqGfx =
									TypeLists.SPOT_ANIM!!.list(
										reqGfxId
									)
								if (reqGfx.replay && reqGfx.sequenceId != -1) {
									val reqGfxSeq =
										TypeLists.SEQ!!.list(
											reqGfx.sequenceId
										)
									val reqLoopType = reqGfxSeq.loopType
									if (reqLoopType == 0 || reqLoopType == 2) {
										overwriteCurrent = false
									}
								}
							} else {
								val reqGfx =
									TypeLists.SPOT_ANIM!!.list(
										reqGfxId
									)
								val curGfx =
									TypeLists.SPOT_ANIM!!.list(
										curGfxId
									)
								if (reqGfx.sequenceId != -1 && curGfx.sequenceId != -1) {
									val reqSeq =
										TypeLists.SEQ!!.list(
											reqGfx.sequenceId
										)
									val curSeq =
										TypeLists.SEQ!!.list(
											curGfx.sequenceId
										)
									if (reqSeq.priority < curSeq.priority) {
										overwriteCurrent = false
									}
								}
							}
						}
						if (overwriteCurrent) {
							npcGfx.spotAnimationId = reqGfxId
							npcGfx.height = height
							npcGfx.adjustmentType = adjustmentType
							if (reqGfxId != -1) {
								val reqGfx =
									TypeLists.SPOT_ANIM!!.list(
										reqGfxId
									)
								var replayMode = if (reqGfx.replay) 0 else 2
								if (replay) {
									replayMode = 1
								}
								npcGfx.sequence.animateSequence(
									reqGfx.sequenceId,
									speed,
									replayMode,
									false
								)
							} else {
								npcGfx.sequence.update(-1)
							}
						}
					}
				} else if (targetHash shr 28 != 0) {
					val playerIndex = targetHash and 65535
					var targetPlayer: PlayerEntity? = null
					if (playerIndex == PlayerUpdate.myPlayerIndex) {
						targetPlayer = PlayerUpdate.MY_PLAYER!!
					} else {
						targetPlayer = PlayerUpdate.players[playerIndex]
					}
					if (targetPlayer != null) {
						val spotAnimation = targetPlayer.spotAnimations[idk]
						var shouldOverwrite = true
						val currentGfxId = spotAnimation.spotAnimationId
						if (reqGfxId != -1 && currentGfxId != -1) {
							if (currentGfxId == reqGfxId) {
								val spotAnimType =
									TypeLists.SPOT_ANIM!!.list(
										reqGfxId
									)
								if (spotAnimType.replay && spotAnimType.sequenceId != -1) {
									val spotAnimSequence =
										TypeLists.SEQ!!.list(
											spotAnimType.sequenceId
										)
									val loopType = spotAnimSequence.loopType
									if (loopType == 0 || loopType == 2) {
										shouldOverwrite = false
									}
								}
							} else {
								val spotAnimType =
									TypeLists.SPOT_ANIM!!.list(
										reqGfxId
									)
								val existingSpotAnimType =
									TypeLists.SPOT_ANIM!!.list(
										currentGfxId
									)
								if (spotAnimType.sequenceId != -1 && existingSpotAnimType.sequenceId != -1) {
									val newSequence =
										TypeLists.SEQ!!.list(
											spotAnimType.sequenceId
										)
									val existingSequence =
										TypeLists.SEQ!!.list(
											existingSpotAnimType.sequenceId
										)
									if (newSequence.priority < existingSequence.priority) {
										shouldOverwrite = false
									}
								}
							}
						}
						if (shouldOverwrite) {
							spotAnimation.spotAnimationId = reqGfxId
							spotAnimation.height = height
							spotAnimation.adjustmentType = adjustmentType
							spotAnimation.rotation = rotation
							if (reqGfxId != -1) {
								val spotAnimType =
									TypeLists.SPOT_ANIM!!.list(
										reqGfxId
									)
								var replayMode = if (spotAnimType.replay) 0 else 2
								if (replay) {
									replayMode = 1
								}
								spotAnimation.sequence.animateSequence(
									spotAnimType.sequenceId,
									speed,
									replayMode,
									false
								)
							} else {
								spotAnimation.sequence.update(-1)
							}
						}
					}
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CAM_LOOKAT) {
				val viewX = buffer.readUByte()
				val viewY = buffer.readUShortAdd() shl 2
				val viewZ = buffer.readUByteAdd()
				val constantSpeed = buffer.readUByteInverse()
				val variableSpeed = buffer.readUByteSubtract()
				Client.requestVarVerifyid()
				Camera.lookat(viewX, viewZ, viewY, variableSpeed, constantSpeed)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.VORBIS_PRELOAD_SOUND) {
				val key = buffer.readUByte()
				val flags = buffer.readUShortAdd()
				Client.requestVarVerifyid()
				VorbisSoundManager.preloadVorbisSound(flags, key, true)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.GAME_MESSAGE) {
				val type = ChatMessageType.forId(buffer.readUSmart())
				val effectFlags = buffer.readInt()
				val flags = buffer.readUByte()
				var nameSimple = ""
				var nameFormatted = nameSimple
				if (flags and 1 != 0) {
					nameSimple = buffer.readString()
					if (flags and 2 != 0) {
						nameFormatted = buffer.readString()
					} else {
						nameFormatted = nameSimple
					}
				}
				val message = buffer.readString()
				if (type === ChatMessageType.DEV_CONSOLE) {
					Console.writeLine(message)
				} else if (type === ChatMessageType.DEV_CONSOLE_CLEAR) {
					Console.setConsoleText(message)
				} else {
					if (nameFormatted.isNotEmpty() && IgnoreList.contains(
							nameFormatted
						)
					) {
						context.currentPacket = null
						return true
					}

					ChatBox.writeMessage(
						type,
						effectFlags,
						nameSimple,
						nameFormatted,
						nameSimple,
						message
					)
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.OBJECT_PREFETCH) {
				UpdateZonePacket.OBJECT_PREFETCH.decode()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.OPEN_URL) {
				if (WindowMode.fullScreenSupported && WindowMode.fullScreenFrame != null) {
					WindowMode.requestWindowMode(
						PreferenceManager.preferences!!.fixedScreen!!.value, -1, -1, false
					)
				}
				val bytes = ByteArray(context.currentPacketSize - 1)
				val hasFallback = buffer.readUByte() == 1
				buffer.readBytes(bytes, 0, context.currentPacketSize - 1)
				val url = Packet(bytes)
				val mainUrl = url.readString()
				if (hasFallback) {
					var fallbackUrl = url.readString()
					if (fallbackUrl.isEmpty()) {
						fallbackUrl = mainUrl
					}
					if (!Client.isApplet || SystemInfo.operatingSystemLowercase.startsWith("mac") || !Browser.openBrowser(
							mainUrl,
							1,
							JSObjectManager.SERVER_PACKET_URL.callName
						)
					) {
						Browser.openOpenjs(
							fallbackUrl,
							true,
							Client.useBrowserAppletMode
						)
					}
				} else {
					Browser.openOpenjs(
						mainUrl,
						true,
						Client.useBrowserAppletMode
					)
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CAM_SHAKE) {
				val key = buffer.readUByteSubtract()
				val flags = buffer.readUShort()
				val shakeType = buffer.readUByteInverse()
				val jitter = buffer.readUByteInverse()
				val frequency = buffer.readUByteSubtract()
				Client.requestVarVerifyid()
				Client.CAM_SHAKING[shakeType] = true
				Client.CAM_SHAKE_JITTER[shakeType] = jitter
				Client.CUSTOM_LOWEST_YAW[shakeType] = key
				Client.CAM_SHAKE_FREQUENCY[shakeType] = frequency
				Client.CAM_SHAKE_PHASE[shakeType] = flags

				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.MESSAGE_PLAYER_GROUP) {
				val hasDisplayName = buffer.readUByte() == 1
				val username = buffer.readString()
				var displayName = username
				if (hasDisplayName) {
					displayName = buffer.readString()
				}
				val rights = buffer.readUByte()
				var ignore = false
				if (rights <= 1) {
					if (Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS || Client.IS_QUICKCHAT_ONLY) {
						ignore = true
					} else if (IgnoreList.contains(
							displayName
						)
					) {
						ignore = true
					}
				}
				if (!ignore) {
					val message = TextUtils.atLtGtTags(HuffmanList.decode(buffer))
					when (rights) {
						1 -> ChatBox.writeMessage(
							ChatMessageType.GROUP_CHAT,
							0,
							TextUtils.getCrown(0) + username,
							TextUtils.getCrown(0) + displayName,
							username,
							message,
							null,
							-1
						)
						2 -> ChatBox.writeMessage(
							ChatMessageType.GROUP_CHAT,
							0,
							TextUtils.getCrown(1) + username,
							TextUtils.getCrown(1) + displayName,
							username,
							message,
							null,
							-1
						)
						else -> ChatBox.writeMessage(
							ChatMessageType.GROUP_CHAT,
							0,
							username,
							displayName,
							username,
							message,
							null,
							-1
						)
					}
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.MESSAGE_QUICKCHAT_PLAYER_GROUP) {
				val hasRights = buffer.readUByte() == 1
				val username = buffer.readString()
				var crownedUsername = username
				if (hasRights) {
					crownedUsername = buffer.readString()
				}
				val rights = buffer.readUByte()
				val msgId = buffer.readUShort()
				val ignore = rights <= 1 && IgnoreList.contains(
					crownedUsername
				)
				if (!ignore) {
					val message = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(msgId).fillDynamicValues(buffer)
					when (rights) {
						1 -> ChatBox.writeMessage(
							ChatMessageType.GROUP_QUICKCHAT,
							0,
							TextUtils.getCrown(0) + username,
							TextUtils.getCrown(0) + crownedUsername,
							username,
							message,
							null,
							msgId
						)
						2 -> ChatBox.writeMessage(
							ChatMessageType.GROUP_QUICKCHAT,
							0,
							TextUtils.getCrown(1) + username,
							TextUtils.getCrown(1) + crownedUsername,
							username,
							message,
							null,
							msgId
						)
						else -> ChatBox.writeMessage(
							ChatMessageType.GROUP_QUICKCHAT,
							0,
							username,
							crownedUsername,
							username,
							message,
							null,
							msgId
						)
					}
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CHAT_FILTER_SETTINGS_PRIVATECHAT) {
				ChatBox.PRIVATE_FILTER = ChatFilter.forId(buffer.readUByte())
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.ANIMATE_NPC) {
				val npcIndex = buffer.readUShortAddLittle()
				val animationIds = IntArray(MovementType.entries.size)
				for (movementIndex in MovementType.entries.indices) {
					animationIds[movementIndex] = buffer.readUIntLittle()
				}
				val speed = buffer.readUByte()

				val npcObjectNode = Client.NPC_MAP.get(npcIndex) as ObjectNode?
				if (npcObjectNode != null) {
					val npc = npcObjectNode.value as PathingEntity
					PlayerUpdate.animate(npc, animationIds, speed, true)
				}

				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETPOSITION) {
				val y = buffer.readShortAdd().toInt()
				val component = buffer.readUIntInverseMiddle()
				val x = buffer.readShortAddLittle().toInt()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfpositionUpdate(component, x, y)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.DYNAMIC_MAP_REGION) {
				val bitBuffer = Packet.Bit(context.currentPacketSize)
				System.arraycopy(
					context.receivedBuffer.buffer,
					context.receivedBuffer.currentPosition,
					bitBuffer.buffer,
					0,
					context.currentPacketSize
				)
				Client.resetCutscenes()
				Resource.mapRegionLoaderTask!!
					.load(
						RegionLoadRequest(
							RegionLoadingType.INSTANCE,
							bitBuffer
						)
					)
				context.currentPacket = null
				return false
			}

			if (context.currentPacket == ServerProt.DEPRECATED_52_CLIENTPACKET_97) {
				Client.displayNameChangeState = buffer.readByte()
				if (Client.displayNameChangeState == 0.toByte() || Client.displayNameChangeState == 1.toByte()) {
					Client.hasDisplayNamePending = true
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETNPCHEAD) {
				val key = buffer.readUIntLittle()
				val flags = buffer.readUIntMiddle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfcontentUpdate(key, 2, flags, -1)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.MESSAGE_PUBLIC) {
				val playerIndex = buffer.readUShort()
				var player: PlayerEntity? = null
				if (playerIndex == PlayerUpdate.myPlayerIndex) {
					player = PlayerUpdate.MY_PLAYER!!
				} else {
					player = PlayerUpdate.players[playerIndex]
				}
				if (player != null) {
					var chatEffects = buffer.readUShort()
					val icon = buffer.readUByte()
					val isQuickchat = chatEffects and 32768 != 0
					if (player.displayName != null && player.playerAppearance != null) {
						var isIgnored = false
						if (icon <= 1) {
							if (!isQuickchat && (Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS || Client.IS_QUICKCHAT_ONLY)) {
								isIgnored = true
							} else if (IgnoreList.contains(
									player.displayName
								)
							) {
								isIgnored = true
							}
						}
						if (!isIgnored) {
							var qcMessageId = -1
							val message: String
							if (isQuickchat) {
								chatEffects = chatEffects and 32767
								val quickchatMessage = QuickchatMessageTypeList.decodeQuickchatMessage(buffer)
								qcMessageId = quickchatMessage.id
								message = quickchatMessage.message!!.fillDynamicValues(buffer)
							} else {
								message = TextUtils.atLtGtTags(HuffmanList.decode(buffer))
							}
							player.sendChat(
								message.trim { it <= ' ' },
								chatEffects shr 8,
								chatEffects and 255
							)
							val messageType = if (icon != 1 && icon != 2) {
								if (isQuickchat) ChatMessageType.PUBLIC_QUICKCHAT else ChatMessageType.PUBLIC_CHAT
							} else if (isQuickchat) ChatMessageType.PUBLIC_QUICKCHAT else ChatMessageType.STAFF_CHAT
							when (icon) {
								1 -> {
									val s = TextUtils.getCrown(0) + player.usernameWithTitle
									val s1 = TextUtils.getCrown(0) + player.displayName
									val username = player.username!!
									ChatBox.writeMessage(messageType, 0, s, s1, username, message, null, qcMessageId)
								}
								2 -> {
									val s = TextUtils.getCrown(1) + player.usernameWithTitle
									val s1 = TextUtils.getCrown(1) + player.displayName
									val username = player.username!!
									ChatBox.writeMessage(messageType, 0, s, s1, username, message, null, qcMessageId)
								}
								else -> {
									val usernameWithTitle = player.usernameWithTitle
									val displayName = player.displayName
									val username = player.username!!
									ChatBox.writeMessage(
										messageType,
										0,
										usernameWithTitle,
										displayName,
										username,
										message,
										null,
										qcMessageId
									)
								}
							}
						}
					}
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.QUICK_HOP_WORLDS) {
				val port = buffer.readUShort()
				val host = buffer.readString()
				val reconnecting = buffer.readUByte() == 1
				WorldConnection.connectionInfo = LoginManager.GAME_CONNECTION_INFO
				WorldConnection.reconnectingWorld = reconnecting
				LoginManager.setGameHost(port, host)
				Client.gameState = GameState.UNK_17
				context.currentPacket = null
				return false
			}

			if (context.currentPacket == ServerProt.LOGOUT_LOBBY) {
				Client.logout(LoginManager.currentlyInLobby)
				context.currentPacket = null
				return false
			}

			if (context.currentPacket == ServerProt.CLIENT_SETVARC_LARGE) {
				val key = buffer.readUShortLittle()
				val flags = buffer.readUIntInverseMiddle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityClientvarcUpdate(key, flags)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_OPENSUB_ACTIVE_GROUNDITEM) {
				val interfaceId = buffer.readUIntInverseMiddle()
				val xtea3 = buffer.readUIntLittle()
				val subInterfaceId = buffer.readUShortLittle()
				val xtea4 = buffer.readInt()
				val xtea1 = buffer.readUIntMiddle()
				val overlay = buffer.readUByteSubtract()
				val absolutePosition = CoordGrid(buffer.readUIntMiddle())
				val xtea2 = buffer.readUIntMiddle()
				val itemId = buffer.readUShortAddLittle()
				Client.requestVarVerifyid()
				val si = IFSubActiveGroundItem(
					subInterfaceId,
					overlay,
					GroundItemFetcher(
						absolutePosition,
						itemId
					)
				)
				val xteas = intArrayOf(
					xtea1,
					xtea2,
					xtea3,
					xtea4
				)
				Interface.openSub(interfaceId, si, xteas, false)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.FRIENDS_CHAT_CHANNEL) {
				Client.lastFriendsChatUpdateTick = Client.serverTick
				if (context.currentPacketSize == 0) {
					FriendsChat.FC_NAME = null
					FriendsChat.FC_OWNER_NAME = null
					FriendsChat.FC_PLAYER_COUNT = 0
					FriendsChat.FC_PLAYERS = null
					context.currentPacket = null
					return true
				}
				FriendsChat.FC_OWNER_NAME = buffer.readString()
				val isOwner = buffer.readUByte() == 1
				if (isOwner) {
					buffer.readString()
				}
				val encodedName = buffer.readLong()
				FriendsChat.FC_NAME = Utils.nameForLong(encodedName)
				FriendsChat.FC_MIN_RANK_CAN_KICK = buffer.readByte()
				val playerCount = buffer.readUByte()
				if (playerCount != 255) {
					FriendsChat.FC_PLAYER_COUNT = playerCount
					val friendsChatPlayers = arrayOfNulls<FriendsChatPlayer>(100)
					for (index in 0 until FriendsChat.FC_PLAYER_COUNT) {
						friendsChatPlayers[index] = FriendsChatPlayer()
						friendsChatPlayers[index]!!.displayName = buffer.readString()
						val changedName = buffer.readUByte() == 1
						if (changedName) {
							friendsChatPlayers[index]!!.username = buffer.readString()
						} else {
                            friendsChatPlayers[index]!!.username = friendsChatPlayers[index]!!.displayName
						}
						friendsChatPlayers[index]!!.textName =
							TextUtils.formatDisplayname(friendsChatPlayers[index]!!.username!!)
						friendsChatPlayers[index]!!.worldId = buffer.readUShort()
						friendsChatPlayers[index]!!.rank = buffer.readByte()
						friendsChatPlayers[index]!!.worldName = buffer.readString()

						if (friendsChatPlayers[index]!!.username == PlayerUpdate.MY_PLAYER!!.displayName) {
							FriendsChat.MY_PLAYER_FC_RANK = friendsChatPlayers[index]!!.rank
						}
					}
					var sorted = false
					var total = FriendsChat.FC_PLAYER_COUNT
					while (total > 0) {
						sorted = true
						total--
						for (index in 0 until total) {
							if (friendsChatPlayers[index]!!.textName!!.compareTo(friendsChatPlayers[index + 1]!!.textName!!) > 0) {
								sorted = false
								val tmp = friendsChatPlayers[index]
								friendsChatPlayers[index] = friendsChatPlayers[index + 1]
								friendsChatPlayers[index + 1] = tmp
							}
						}
						if (sorted) {
							break
						}
					}
					FriendsChat.FC_PLAYERS = friendsChatPlayers
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CAM_RESET) {
				Client.requestVarVerifyid()
				Camera.startSmoothTransition()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.SET_CLAN_STRING) {
				val key = buffer.readUShort()
				val clanString = buffer.readString()
				if (ClanVarTypeList.CLAN_VARS == null) {
					ClanVarTypeList.CLAN_VARS = arrayOfNulls<Any>(TypeLists.CLAN_VAR!!.size)
				}
				ClanVarTypeList.CLAN_VARS!![key] = clanString
				Client.CLAN_VAR_KEYS[Client.CLAN_VAR_COUNTER++ and 31] = key
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.MUSIC_TRACK) {
				val key = buffer.readUByteAdd()
				val flags = buffer.readUByteAdd()
				var songId = buffer.readUShortAdd()
				if (songId == 65535) {
					songId = -1
				}
				SongPlayer.playSong(songId, flags, key)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETCLICKMASK) {
				val enabled = buffer.readUByteSubtract() == 1
				val flags = buffer.readUIntLittle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfclickmaskUpdate(flags, enabled)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.MUSIC_EFFECT) {
				buffer.readUMediumAlternateOrder()
				val flags = buffer.readUByteSubtract()
				var jingleId = buffer.readUShortLittle()
				if (jingleId == 65535) {
					jingleId = -1
				}
				SoundEffectPlayer.playSoundJingle(jingleId, flags)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CHAT_FILTER_SETTINGS) {
				ChatBox.TRADE_FILTER = buffer.readUByteInverse()
				ChatBox.PUBLIC_FILTER = buffer.readUByteAdd()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CLEAR_VARPS) {
				VarProviders.PLAYER_VAR_PROVIDER.reset()
				Client.pulseEventConfigsPtr += 32
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.TILE_MESSAGE) {
				UpdateZonePacket.TILE_MESSAGE.decode()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.PLAYER_WEIGHT) {
				Client.RUN_WEIGHT = buffer.readShort()
				Client.lastMiscUpdateTick = Client.serverTick
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.SET_CAMERA_TARGET) {
				val key = buffer.readUIntLittle()
				Client.requestVarVerifyid()
				if (key == -1) {
					PingRequester.cameraTargetAbsX = -1
					StaticMethods.cameraTargetAbsY = -1
				} else {
					val baseCoords = Resource.mapRegion!!.baseCoordinates
					var localX = key shr 14 and 16383
					var localY = key and 16383
					localX -= baseCoords.x
					if (localX < 0) {
						localX = 0
					} else if (localX >= Resource.mapRegion!!.sceneSizeX) {
						localX = Resource.mapRegion!!.sceneSizeX
					}
					localY -= baseCoords.y
					if (localY < 0) {
						localY = 0
					} else if (localY >= Resource.mapRegion!!.sceneSizeY) {
						localY = Resource.mapRegion!!.sceneSizeY
					}
					PingRequester.cameraTargetAbsX = (localX shl 9) + 256
					StaticMethods.cameraTargetAbsY = (localY shl 9) + 256
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.RESET_ALL_ANIMATIONS) {
				val length = PlayerUpdate.players.size
				for (key in 0 until length) {
					if (PlayerUpdate.players[key] != null) {
						PlayerUpdate.players[key]!!.currentAnimations = null
						PlayerUpdate.players[key]!!.currentSequence.update(-1)
					}
				}
				val npcCount = Client.npcCount
				for (key in 0 until npcCount) {
					(Client.NPC_ARRAY[key]!!.value as PathingEntity).currentAnimations = null
					(Client.NPC_ARRAY[key]!!.value as PathingEntity).currentSequence.update(-1)
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.MESSAGE_QUICKCHAT_CLANCHANNEL) {
				val nonGuest = buffer.readUByte() == 1
				val senderName = buffer.readString()
				val hashHigh = buffer.readUShort().toLong()
				val hashLow = buffer.readUMedium().toLong()
				val rights = buffer.readUByte()
				val qcMsgId = buffer.readUShort()
				val messageHash = hashLow + (hashHigh shl 32)
				var ignore = false
				val clanChannel = if (nonGuest) Client.CLAN_CHANNEL else Client.LISTENED_CLAN_CHANNEL
				if (clanChannel != null) {
					for (hashIndex in 0..99) {
						if (messageHash == Client.CHAT_MESSAGE_UNIQUE_HASHES[hashIndex]) {
							ignore = true
							break
						}
					}

					if (rights <= 1 && IgnoreList.contains(
							senderName
						)
					) {
						ignore = true
					}
				} else {
					ignore = true
				}
				if (!ignore) {
					Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageHash
					Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
					val message = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(qcMsgId).fillDynamicValues(buffer)
					val messageType =
						if (nonGuest) ChatMessageType.CLAN_QUICKCHAT else ChatMessageType.GUEST_CLAN_QUICKCHAT
					when (rights) {
						2, 3 -> ChatBox.writeMessage(
							messageType,
							0,
							TextUtils.getCrown(1) + senderName,
							TextUtils.getCrown(1) + senderName,
							senderName,
							message,
							clanChannel!!.clanName,
							qcMsgId
						)
						1 -> ChatBox.writeMessage(
							messageType,
							0,
							TextUtils.getCrown(0) + senderName,
							TextUtils.getCrown(0) + senderName,
							senderName,
							message,
							clanChannel!!.clanName,
							qcMsgId
						)
						else -> ChatBox.writeMessage(
							messageType,
							0,
							senderName,
							senderName,
							senderName,
							message,
							clanChannel!!.clanName,
							qcMsgId
						)
					}
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.VARCLAN_SET_LONG) {
				val key = buffer.readUShort()
				val value = buffer.readLong()
				if (ClanVarTypeList.CLAN_VARS == null) {
					ClanVarTypeList.CLAN_VARS = arrayOfNulls<Any>(TypeLists.CLAN_VAR!!.size)
				}
				ClanVarTypeList.CLAN_VARS!![key] = value
				Client.CLAN_VAR_KEYS[Client.CLAN_VAR_COUNTER++ and 31] = key
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.MESSAGE_QUICKCHAT_FRIENDS_CHAT) {
				val hasDisplayName = buffer.readUByte() == 1
				val username = buffer.readString()
				var displayName = username
				if (hasDisplayName) {
					displayName = buffer.readString()
				}
				val fcOwnerEncoded = buffer.readLong()
				val hashHigh = buffer.readUShort().toLong()
				val hashLow = buffer.readUMedium().toLong()
				val rights = buffer.readUByte()
				val qcMsgId = buffer.readUShort()
				val messageHash = (hashHigh shl 32) + hashLow
				var ignore = false
				for (hashIndex in 0..99) {
					if (Client.CHAT_MESSAGE_UNIQUE_HASHES[hashIndex] == messageHash) {
						ignore = true
						break
					}
				}

				if (rights <= 1 && IgnoreList.contains(
						displayName
					)
				) {
					ignore = true
				}
				if (!ignore) {
					Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageHash
					Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
					val message = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(qcMsgId).fillDynamicValues(buffer)
					when (rights) {
						1 -> ChatBox.writeMessage(
							ChatMessageType.FC_QUICKCHAT,
							0,
							TextUtils.getCrown(0) + username,
							TextUtils.getCrown(0) + displayName,
							username,
							message,
							TextUtils.decodeUidName(fcOwnerEncoded),
							qcMsgId
						)
						2 -> ChatBox.writeMessage(
							ChatMessageType.FC_QUICKCHAT,
							0,
							TextUtils.getCrown(1) + username,
							TextUtils.getCrown(1) + displayName,
							username,
							message,
							TextUtils.decodeUidName(fcOwnerEncoded),
							qcMsgId
						)
						else -> ChatBox.writeMessage(
							ChatMessageType.FC_QUICKCHAT,
							0,
							username,
							displayName,
							username,
							message,
							TextUtils.decodeUidName(fcOwnerEncoded),
							qcMsgId
						)
					}
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.MESSAGE_QUICKCHAT_PRIVATE_ECHO) {
				val recipientName = buffer.readString()
				val flags = buffer.readUShort()
				val message = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(flags).fillDynamicValues(buffer)
				ChatBox.writeMessage(
					ChatMessageType.PRIVATE_QUICKCHAT_ECHO,
					0,
					recipientName,
					recipientName,
					recipientName,
					message,
					null,
					flags
				)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.VARCLAN_SET_INT) {
				val key = buffer.readUShort()
				val flags = buffer.readInt()
				if (ClanVarTypeList.CLAN_VARS == null) {
					ClanVarTypeList.CLAN_VARS = arrayOfNulls<Any>(TypeLists.CLAN_VAR!!.size)
				}
				ClanVarTypeList.CLAN_VARS!![key] = flags
				Client.CLAN_VAR_KEYS[Client.CLAN_VAR_COUNTER++ and 31] = key
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETTARGETPARAM) {
				var toSlot = buffer.readUShortAddLittle()
				if (toSlot == 65535) {
					toSlot = -1
				}
				val interfaceHash = buffer.readUIntInverseMiddle()
				var fromSlot = buffer.readUShort()
				if (fromSlot == 65535) {
					fromSlot = -1
				}
				val settings = buffer.readUIntLittle()
				Client.requestVarVerifyid()

				for (slot in fromSlot..toSlot) {
					val slots = slot + (interfaceHash.toLong() shl 32)
					val currentSettings =
						Client.ICOMPONENT_SETTINGS_SLOTS.get(slots) as IFEvents?
					val newSettings: IFEvents
					if (currentSettings == null) {
						if (slot == -1) {
							newSettings =
								IFEvents(
									settings,
									Component.fromHash(interfaceHash)!!.targetParams!!.interfaceId
								)
						} else {
							newSettings =
								IFEvents(
									settings,
									-1
								)
						}
					} else {
						newSettings = IFEvents(
							settings,
							currentSettings.interfaceId
						)
						currentSettings.unlink()
					}
					(Client.ICOMPONENT_SETTINGS_SLOTS as IterableNodeMap)
						.put(newSettings, slots)
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_RESETTARGETPARAM) {
				val interfaceHash = buffer.readUIntMiddle()
				val interfaceId = buffer.readUShortAddLittle()
				var toSlot = buffer.readUShort()
				if (toSlot == 65535) {
					toSlot = -1
				}
				var fromSlot = buffer.readUShortAdd()
				if (fromSlot == 65535) {
					fromSlot = -1
				}
				Client.requestVarVerifyid()
				for (slot in fromSlot..toSlot) {
					val slots = slot + (interfaceHash.toLong() shl 32)
					val currentSettings =
						Client.ICOMPONENT_SETTINGS_SLOTS.get(slots) as IFEvents?
					val newSettings: IFEvents
					if (currentSettings == null) {
						if (slot == -1) {
							newSettings =
								IFEvents(
									Component.fromHash(interfaceHash)!!.targetParams!!.settingsHash,
									interfaceId
								)
						} else {
							newSettings = IFEvents(
								0,
								interfaceId
							)
						}
					} else {
						newSettings =
							IFEvents(
								currentSettings.settingsHash,
								interfaceId
							)
						currentSettings.unlink()
					}
					(Client.ICOMPONENT_SETTINGS_SLOTS as IterableNodeMap)
						.put(newSettings, slots)
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.HINT_TRAIL) {
				val idx = buffer.readUByte()
				val modelId = buffer.readBigSmart()
				val scene = Resource.mapRegion!!.scene!!
				if (scene != null) {
					if (Client.HINT_TRAILS[idx] != null) {
						Client.HINT_TRAILS[idx]!!.removeFromScene(scene)
						Client.HINT_TRAILS[idx] = null
					}
					if (modelId != -1) {
						Client.HINT_TRAILS[idx] =
							HintTrail(
								Renderers.activeToolkit!!,
								buffer,
								modelId
							)
						Client.HINT_TRAILS[idx]!!.addTo(scene)
					}
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.RESET_SOUNDS) {
				AreaSoundPlayer.resetSounds()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.REQUEST_FPS) {
				val key = buffer.readInt()
				val flags = buffer.readInt()
				val fpsResponse: TcpPacket =
					PacketEncoder.createPacket(ClientProt.SEND_FPS, context.isaac)
				fpsResponse.buffer.writeIntInverseMiddle(key)
				fpsResponse.buffer.writeIntMiddle(flags)
				fpsResponse.buffer.writeByteSubtract(GameShell.FPS.coerceAtMost(255))
				context.queuePacket(fpsResponse)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.OBJ_ANIM) {
				UpdateZonePacket.OBJ_ANIM.decode()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.VARCLAN_SET_BYTE) {
				val key = buffer.readUShort()
				val value = buffer.readByte()
				if (ClanVarTypeList.CLAN_VARS == null) {
					ClanVarTypeList.CLAN_VARS = arrayOfNulls<Any>(TypeLists.CLAN_VAR!!.size)
				}
				ClanVarTypeList.CLAN_VARS!![key] = value.toInt()
				Client.CLAN_VAR_KEYS[Client.CLAN_VAR_COUNTER++ and 31] = key
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.GROUND_ITEM_REVEAL) {
				UpdateZonePacket.GROUND_ITEM_REVEAL.decode()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.UPDATE_INV_STOP_TRANSMIT) {
				val key = buffer.readUByteInverse()
				val flags = buffer.readUShortLittle()
				val isNegativeKey = key and 1 == 1
				ItemContainer.deleteItemContainer(flags, isNegativeKey)
				Client.RECENTLY_USED_ITEM_CONTAINERS[Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS++ and 31] = flags
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.UPDATE_REBOOT_TIMER) {
				if (GameState.inLobby(Client.gameState)) {
					Client.REBOOT_TIMER = (buffer.readUShort() * 2.5f).toInt()
				} else {
					Client.REBOOT_TIMER = buffer.readUShort() * 30
				}
				Client.lastMiscUpdateTick = Client.serverTick
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.MIDI_SONG_LOCATION) {
				UpdateZonePacket.MIDI_SONG_LOCATION.decode()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.UPDATE_ZONE_PARTIAL_FOLLOWS) {
				val zoneY = buffer.readByteAdd().toInt() shl 3
				val zonePlane = buffer.readUByteAdd()
				val zoneX = buffer.readByteAdd().toInt() shl 3
				UpdateZonePacket.setZone(zoneX, zoneY, zonePlane)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.UPDATE_ZONE_PARTIAL_ENCLOSED) {
				val zoneY = buffer.readByteSubtract().toInt() shl 3
				val zonePlane = buffer.readUByteAdd()
				val zoneX = buffer.readByte().toInt() shl 3
				UpdateZonePacket.setZone(zoneX, zoneY, zonePlane)
				while (buffer.currentPosition < context.currentPacketSize) {
					val subPacket = UpdateZonePacket.entries[buffer.readUByte()]
					subPacket.decode()
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.UPDATE_ZONE_FULL_FOLLOWS) {
				val zoneX = buffer.readByteSubtract().toInt() shl 3
				val zoneY = buffer.readByte().toInt() shl 3
				val zonePlane = buffer.readUByte()
				UpdateZonePacket.setZone(zoneX, zoneY, zonePlane)
				val base = Resource.mapRegion!!.baseCoordinates
				var groundItems = Client.GROUND_ITEMS.first() as GroundItemWrapper?
				while (groundItems != null) {
					val plane = (groundItems.pointer shr 28 and 3).toInt()
					val x = (groundItems.pointer and 16383L).toInt() - base.x
					val y = (groundItems.pointer shr 14 and 16383L).toInt() - base.y
					if (plane == UpdateZonePacket.UPDATE_ZONE_PLANE && x >= UpdateZonePacket.UPDATE_ZONE_X && x < UpdateZonePacket.UPDATE_ZONE_X + 8 && y >= UpdateZonePacket.UPDATE_ZONE_Y && y < UpdateZonePacket.UPDATE_ZONE_Y + 8) {
						groundItems.unlink()
						if (x >= 0 && y >= 0 && x < Resource.mapRegion!!.sceneSizeX && y < Resource.mapRegion!!.sceneSizeY) {
							GroundItemUpdating.removeGroundItem(
								UpdateZonePacket.UPDATE_ZONE_PLANE,
								x,
								y
							)
						}
					}
					groundItems = Client.GROUND_ITEMS.next() as GroundItemWrapper?
				}
				var locAction = LocAction.pendingRemovals.first as LocAction?
				while (locAction != null) {
					if (locAction.x >= UpdateZonePacket.UPDATE_ZONE_X && locAction.x < UpdateZonePacket.UPDATE_ZONE_X + 8 && locAction.y >= UpdateZonePacket.UPDATE_ZONE_Y && locAction.y < UpdateZonePacket.UPDATE_ZONE_Y + 8 && locAction.plane == UpdateZonePacket.UPDATE_ZONE_PLANE) {
						locAction.inUpdateZone = true
					}
					locAction = LocAction.pendingRemovals.next() as LocAction?
				}
				locAction = LocAction.pendingCustomizations.first as LocAction?
				while (locAction != null) {
					if (locAction.x >= UpdateZonePacket.UPDATE_ZONE_X && locAction.x < UpdateZonePacket.UPDATE_ZONE_X + 8 && locAction.y >= UpdateZonePacket.UPDATE_ZONE_Y && locAction.y < UpdateZonePacket.UPDATE_ZONE_Y + 8 && locAction.plane == UpdateZonePacket.UPDATE_ZONE_PLANE) {
						locAction.inUpdateZone = true
					}
					locAction = LocAction.pendingCustomizations.next() as LocAction?
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.SOUND_SYNTH) {
				var soundId = buffer.readUShort()
				if (soundId == 65535) {
					soundId = -1
				}
				val flags = buffer.readUByte()
				val delay = buffer.readUShort()
				val volume = buffer.readUByte()
				val sampleRate = buffer.readUShort()
				AreaSoundPlayer.playSoundSynth(soundId, flags, delay, volume, sampleRate)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.PLAYER_JUMP) {
				val orNull = PlayerUpdate.players.getOrNull(buffer.readUShort())
				if (orNull != null) {
					Jump.start(orNull)
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.PLAYER_FREE_ACTION) {
				val action = FreeCombatNet.read(buffer)
				context.currentPacket = null
				try {
					FreeCombatNet.received(action)
				} catch (e: Exception) {
					System.err.println("Free combat relay failed: $e")
				}
				return true
			}

			if (context.currentPacket == ServerProt.NPC_FREE_ACTION) {
				val action = EnemyNet.readAction(buffer)
				context.currentPacket = null
				try {
					EnemyNet.action(action)
				} catch (e: Exception) {
					System.err.println("Enemy action listener failed: $e")
				}
				return true
			}

			if (context.currentPacket == ServerProt.ENEMY_REACTION) {
				val reaction = EnemyNet.readReaction(buffer, PlayerUpdate.myPlayerIndex)
				context.currentPacket = null
				try {
					EnemyNet.received(reaction)
				} catch (e: Exception) {
					System.err.println("Enemy reaction listener failed: $e")
				}
				return true
			}

			if (context.currentPacket == ServerProt.CINEMATIC) {
				val kind = buffer.readUByte()
				val movie = buffer.readUShort()
				val cue = buffer.readUByte()
				val dx = buffer.readShort().toInt()
				val dy = buffer.readShort().toInt()
				val flags = buffer.readUByte()
				context.currentPacket = null
					CinematicDirector.onServer(kind, movie, cue, dx, dy, flags)
				return true
			}

			if (context.currentPacket == ServerProt.SHOW_FACE_HERE) {
				val showFaceHere = buffer.readUByte() == 1
				Client.requestVarVerifyid()
				SHOW_FACE_HERE = showFaceHere
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.UPDATE_UID192) {
				buffer.currentPosition += 28
				if (buffer.checkCrc()) {
					GameShell.updateRandomDatUID192(buffer, buffer.currentPosition - 28)
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.HINT_ARROW) {
				val flags = buffer.readUByte()
				val iconIndex = flags shr 5
				val targetType = flags and 31
				if (targetType == 0) {
					PlayerUpdate.HINT_ARROWS[iconIndex] = null
				} else {
					val arrow =
						HintArrow()
					arrow.targetType = targetType
					arrow.arrowSprite = buffer.readUByte()
					if (arrow.arrowSprite >= 0 && arrow.arrowSprite < StaticMedia.hintHeadiconSprites!!.size) {
						if (arrow.targetType != 1 && arrow.targetType != 10) {
							if (arrow.targetType <= 6) {
								if (arrow.targetType == 2) {
									arrow.x = 256
									arrow.y = 256
								}
								if (arrow.targetType == 3) {
									arrow.x = 0
									arrow.y = 256
								}
								if (arrow.targetType == 4) {
									arrow.x = 512
									arrow.y = 256
								}
								if (arrow.targetType == 5) {
									arrow.x = 256
									arrow.y = 0
								}
								if (arrow.targetType == 6) {
									arrow.x = 256
									arrow.y = 512
								}
								arrow.targetType = 2
								arrow.plane = buffer.readUByte()
								val grid = Resource.mapRegion!!.baseCoordinates
								arrow.x += buffer.readUShort() - grid.x shl 9
								arrow.y += buffer.readUShort() - grid.y shl 9
								arrow.height = buffer.readUByte() shl 2
								arrow.distance = buffer.readUShort()
							}
						} else {
							arrow.targetIndex = buffer.readUShort()
							arrow.denominator = buffer.readUShort()
							buffer.currentPosition += 4
						}
						arrow.modelId = buffer.readInt()
						PlayerUpdate.HINT_ARROWS[iconIndex] = arrow
					}
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.PROJANIM_SPECIFIC) {
				var endHeight = buffer.readUByteAdd() * 4
				val source = buffer.readShortAddLittle().toInt()
				var endTime = buffer.readUShortLittle()
				val lockOn = buffer.readShort().toInt()
				val flags = buffer.readUByteAdd()
				var y = buffer.readUShortAdd()
				var slope = buffer.readUShort()
				val startTime = buffer.readUShortAddLittle()
				val spotAnimId = buffer.readUShortAddLittle()
				var angle = buffer.readUByteAdd()
				if (angle == 255) {
					angle = -1
				}
				val xDist = buffer.readByteInverse()
				val yDist = buffer.readByteInverse()
				val x = buffer.readUShortAdd()
				var startHeight = buffer.readUByteInverse()
				val useFloorHeight = flags and 1 != 0
				val hasBASOffIdx = flags and 2 != 0
				val basOffIdx = if (hasBASOffIdx) flags shr 2 else -1
				if (hasBASOffIdx) {
					startHeight = startHeight.toByte().toInt()
				} else {
					startHeight *= 4
				}
				val base = Resource.mapRegion!!.baseCoordinates
				var localX = x - base.x * 2
				var localY = y - base.y * 2
				val xTo = xDist + localX
				val yTo = yDist + localY
				if (localX >= 0 && localY >= 0 && localX < Resource.mapRegion!!.sceneSizeX * 2 && localY < Resource.mapRegion!!.sceneSizeX * 2) {
					if (xTo >= 0 && yTo >= 0 && xTo < Resource.mapRegion!!.sceneSizeY * 2 && yTo < Resource.mapRegion!!.sceneSizeY * 2) {
						if (spotAnimId != 65535) {
							localX *= 256
							localY *= 256
							val xToAbs = xTo * 256
							val yToAbs = yTo * 256
							startHeight = startHeight shl 2
							endHeight = endHeight shl 2
							slope = slope shl 2
							ProjectileSpawnRequest.create(
								spotAnimId,
								source,
								lockOn,
								basOffIdx,
								startHeight,
								endHeight,
								localX,
								localY,
								xToAbs,
								yToAbs,
								startTime,
								endTime,
								angle,
								slope,
								useFloorHeight
							)
						}
					}
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.WORLD_LIST) {
				val refresh = buffer.readUByte() == 1
				val data = ByteArray(context.currentPacketSize - 1)
				buffer.readBytes(data, 0, context.currentPacketSize - 1)
				WorldList.decode(refresh, data)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.VARBIT_LARGE) {
				val variable = buffer.readUIntInverseMiddle()
				val varbitId = buffer.readUShortAdd()
				VarProviders.PLAYER_VAR_PROVIDER.setVarBitValueFromServer(varbitId, variable)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.STOP_VORBIS_STREAM) {
				val key = buffer.readUShortAddLittle()
				Client.requestVarVerifyid()
				StaticMethods.stopVorbisStream(key)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CLANSETTINGS_FULL) {
				Client.lastClanSettingsUpdateTick = Client.serverTick
				val nonGuest = buffer.readUByte() == 1
				if (context.currentPacketSize == 1) {
					if (nonGuest) {
						Client.CLAN_SETTINGS = null
					} else {
						Client.GUEST_CLAN_SETTINGS = null
					}
				} else if (nonGuest) {
					Client.CLAN_SETTINGS = ClanSettings(buffer)
				} else {
					Client.GUEST_CLAN_SETTINGS = ClanSettings(buffer)
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.SET_VORBIS_SOUND) {
				val key = buffer.readUShort()
				Client.requestVarVerifyid()
				StaticMethods.setVorbisSound(key)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.UPDATE_INV_PARTIAL) {
				val key = buffer.readUShort()
				val flags = buffer.readUByte()
				var slot = 0
				var itemId = 0
				var amount = 0
				val isNegativeKey = flags and 1 == 1
				while (buffer.currentPosition < context.currentPacketSize) {
					val slotHeader = buffer.readUSmart()
					slot = slotHeader.invSlotFromHeader(flags)
					itemId = buffer.readUShort()
					amount = 0
					if (itemId != 0) {
						amount = buffer.readUByte()
						if (amount == 255) {
							amount = buffer.readInt()
						}
					}
					ItemContainer.setItemInContainer(key, slot, itemId - 1, amount, isNegativeKey)
					//data from tooltips flags and slot count
					buffer.readInvSlotTooltip(key, slot, slotHeader, flags, isNegativeKey)
				}

				Client.RECENTLY_USED_ITEM_CONTAINERS[Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS++ and 31] = key
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.PING) {
				context.currentPacket = null
				return false
			}

			if (context.currentPacket == ServerProt.VARP_SMALL) {
				val value = buffer.readByte()
				val configIndex = buffer.readUShortAddLittle()
				VarProviders.PLAYER_VAR_PROVIDER.setVarValueFromServer(configIndex, value.toInt())
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.PLAY_SONG_AT_POSITION) {
				val near = buffer.readUByteSubtract()
				val volume = buffer.readUByte()
				val far = buffer.readUByteInverse()
				val musicArchive = buffer.readInt()
				val coordinateHash = buffer.readUIntMiddle()
				val plane = coordinateHash shr 28
				val x = coordinateHash shr 14 and 16383
				val y = coordinateHash and 16383
				SongPlayer.playSongAtPosition(x, y, near, far, musicArchive, volume)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.TRIGGER_ONDIALOGABORT) {
				if (Client.BASE_WINDOW_ID != -1) {
					Interface.open_sub(Client.BASE_WINDOW_ID, 0)
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.UPDATE_FRIENDCHAT_CHANNEL_SINGLEUSER) {
				val displayName = buffer.readString()
				val hasPreviousName = buffer.readUByte() == 1
				val username: String = if (hasPreviousName) buffer.readString() else displayName
				val worldId = buffer.readUShort()
				val rank = buffer.readByte()
				val isRemoving = rank.toInt() == -128
				var searchIndex = 0
				if (isRemoving) {
					if (FriendsChat.FC_PLAYER_COUNT == 0) {
						context.currentPacket = null
						return true
					}
					searchIndex = 0
					while (searchIndex < FriendsChat.FC_PLAYER_COUNT) {
						if (FriendsChat.FC_PLAYERS!![searchIndex]!!.username == username && worldId == FriendsChat.FC_PLAYERS!![searchIndex]!!.worldId) {
							break
						}
						searchIndex++
					}
					if (searchIndex < FriendsChat.FC_PLAYER_COUNT) {
						while (searchIndex < FriendsChat.FC_PLAYER_COUNT - 1) {
							FriendsChat.FC_PLAYERS!![searchIndex] = FriendsChat.FC_PLAYERS!![searchIndex + 1]
							++searchIndex
						}
						FriendsChat.FC_PLAYERS!![--FriendsChat.FC_PLAYER_COUNT] = null
					}
				} else {
					val worldName = buffer.readString()
					val fcPlayer = FriendsChatPlayer()
					fcPlayer.displayName = displayName
					fcPlayer.username = username
					fcPlayer.textName = TextUtils.formatDisplayname(fcPlayer.username!!)
					fcPlayer.worldId = worldId
					fcPlayer.rank = rank
					fcPlayer.worldName = worldName
					var insertIndex = FriendsChat.FC_PLAYER_COUNT - 1
					while (insertIndex >= 0) {
						val compareResult = FriendsChat.FC_PLAYERS!![insertIndex]!!.textName!!.compareTo(fcPlayer.textName!!)
						if (compareResult == 0) {
							FriendsChat.FC_PLAYERS!![insertIndex]!!.worldId = worldId
							FriendsChat.FC_PLAYERS!![insertIndex]!!.rank = rank
							FriendsChat.FC_PLAYERS!![insertIndex]!!.worldName = worldName
							if (username == PlayerUpdate.MY_PLAYER!!.displayName) {
								FriendsChat.MY_PLAYER_FC_RANK = rank
							}
							Client.lastFriendsChatUpdateTick = Client.serverTick
							context.currentPacket = null
							return true
						}
						if (compareResult < 0) {
							break
						}
						insertIndex--
					}
					if (FriendsChat.FC_PLAYER_COUNT >= FriendsChat.FC_PLAYERS!!.size) {
						context.currentPacket = null
						return true
					}
					if (FriendsChat.FC_PLAYER_COUNT - 1 - insertIndex >= 0) {
						System.arraycopy(
							FriendsChat.FC_PLAYERS,
							insertIndex + 1,
							FriendsChat.FC_PLAYERS,
							insertIndex + 1 + 1,
							FriendsChat.FC_PLAYER_COUNT - 1 - insertIndex
						)
					}
					if (FriendsChat.FC_PLAYER_COUNT == 0) {
						FriendsChat.FC_PLAYERS = arrayOfNulls<FriendsChatPlayer>(100)
					}
					FriendsChat.FC_PLAYERS!![insertIndex + 1] = fcPlayer
					FriendsChat.FC_PLAYER_COUNT++
					if (username == PlayerUpdate.MY_PLAYER!!.displayName) {
						FriendsChat.MY_PLAYER_FC_RANK = rank
					}
				}
				Client.lastFriendsChatUpdateTick = Client.serverTick
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETHIDE) {
				val key = buffer.readUByteAdd()
				val flags = buffer.readInt()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfhide(flags, key)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CLANCHANNEL_DELTA) {
				Client.lastClanChannelUpdateTick = Client.serverTick
				val nonGuest = buffer.readUByte() == 1
				val delta = ClanChannelDelta(buffer)
				val clanChannel = if (nonGuest) Client.CLAN_CHANNEL else Client.LISTENED_CLAN_CHANNEL
				if (clanChannel != null) {
					delta.apply(clanChannel)
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.REGION) {
				val bitBuffer = Packet.Bit(context.currentPacketSize)
				System.arraycopy(
					context.receivedBuffer.buffer,
					context.receivedBuffer.currentPosition,
					bitBuffer.buffer,
					0,
					context.currentPacketSize
				)
				Client.resetCutscenes()
				Resource.mapRegionLoaderTask!!
					.load(
						RegionLoadRequest(
							RegionLoadingType.STANDARD,
							bitBuffer
						)
					)
				context.currentPacket = null
				return false
			}

			if (context.currentPacket == ServerProt.REMOVE_GROUND_ITEM) {
				UpdateZonePacket.REMOVE_GROUND_ITEM.decode()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETANIM) {
				val key = buffer.readUIntInverseMiddle()
				val flags = buffer.readInt()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfanimUpdate(flags, key)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.SPOT_ANIM) {
				UpdateZonePacket.SPOT_ANIM.decode()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.VARP_LARGE) {
				val key = buffer.readUIntInverseMiddle()
				val flags = buffer.readUShortAddLittle()
				VarProviders.PLAYER_VAR_PROVIDER.setVarValueFromServer(flags, key)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_CLOSESUB) {
				val parentInterface = buffer.readInt()
				Client.requestVarVerifyid()
				val subInterface =
					Client.OPEN_INTERFACES!!.get(parentInterface) as SubInterface?
				if (subInterface != null) {
					Interface.closeChildInterface(subInterface, true, false)
				}
				if (Client.activeDialogueContinue != null) {
					Component.redrawComponent(Client.activeDialogueContinue!!)
					Client.activeDialogueContinue = null
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.UPDATE_STAT) {
				val xp = buffer.readInt()
				val skillId = buffer.readUByte()
				val level = buffer.readUByte()
				if (xp > Client.SKILL_XP[skillId]) {
					val event = XPDrop(Skill.entries[skillId], xp - Client.SKILL_XP[skillId])
					ScriptExecutor.pushEvent(event)
					if (Bot.ENABLED) {
						getUI().updateXpTable(event.skill, event.gainedXp)
					}
				}
				Client.SKILL_XP[skillId] = xp
				Client.SKILL_LEVEL_VISIBLE[skillId] = level
				Client.SKILL_LEVEL_ACTUAL[skillId] = 1
				val maxLevel = SkillConstants.SKILL_MAX_LEVEL[skillId] - 1
				for (i in 0 until maxLevel) {
					if (xp >= SkillConstants.SKILL_XP_FOR_LEVEL[i]) {
						Client.SKILL_LEVEL_ACTUAL[skillId] = i + 2
					}
				}
				Client.recentSkillUpdates[Client.skillUpdateCycle++ and 31] = skillId
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.SET_SONG_VOLUME) {
				val songVolume = buffer.readByte()
				val flags = buffer.readUByteInverse()
				Client.requestVarVerifyid()
				StaticMethods.setSongVolume(songVolume, flags)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.VARCLAN_ENABLE) {
				ClanVarTypeList.CLAN_VARS = arrayOfNulls<Any>(TypeLists.CLAN_VAR!!.size)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETRECOL) {
				val key = buffer.readUIntInverseMiddle()
				val flags = buffer.readUShortLittle()
				val destColor = buffer.readUShortLittle()
				val colorIndex = buffer.readUByte()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfrecol(key, colorIndex, flags, destColor)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETTEXTANTIMACRO) {
				val enabled = buffer.readUByteSubtract() == 1
				val componentHash = buffer.readUIntInverseMiddle()
				Client.requestVarVerifyid()
				PulseEventQueue.prioritySetIftextantimacro(componentHash, enabled)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CREATE_CHECK_EMAIL_REPLY) {
				val key = buffer.readUByte()
				var request =
					Identifiable.identify(CheckEmailRequest.values as Array<Identifiable>, key) as CheckEmailRequest?
				if (request == null) {
					request = CheckEmailRequest.RECEIVED_RESPONSE
				}
				AccountCreationStage.checkemailRequeststatus = request
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.UPDATE_DOB) {
				LoginManager.PLAYER_DOB = buffer.readMedium()
				Client.USERDETAIL_QUICKCHAT = buffer.readUByte() == 1
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_OPENSUB_ACTIVE_PLAYER) {
				val key = buffer.readUIntLittle()
				val overlay = buffer.readUByte()
				val xtea1 = buffer.readUIntMiddle()
				val subInterfaceId = buffer.readUShort()
				val xtea2 = buffer.readInt()
				val interfaceId = buffer.readUIntMiddle()
				val xtea3 = buffer.readUIntMiddle()
				val playerIndex = buffer.readUShortLittle()
				Client.requestVarVerifyid()
				val si = IFSubActivePlayer(subInterfaceId, overlay, playerIndex)
				val xteas = intArrayOf(
					xtea1,
					xtea2,
					xtea3,
					key
				)
				Interface.openSub(interfaceId, si, xteas, false)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CLANSETTINGS_DELTA) {
				Client.lastClanSettingsUpdateTick = Client.serverTick
				val clanSettings = buffer.readUByte() == 1
				val delta = ClanSettingsDelta(buffer)
				val settings =
					if (clanSettings) Client.CLAN_SETTINGS else Client.GUEST_CLAN_SETTINGS
				if (settings != null) {
					delta.queueUpdates(settings)
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.MINIMAP_FLAG) {
				var key = buffer.readUByteSubtract()
				var flags = buffer.readUByteSubtract()
				if (key == 255) {
					key = -1
					flags = -1
				}
				PulseEventQueue.priorityMinimapFlagUpdate(key, flags)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.BLOCK_MINIMAP_STATE) {
				ComponentMinimap.minimapState = buffer.readUByte()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.OUTDATED_SET_THEORA_STRING_SOMETHING) {
				val key = buffer.readUShortAdd()
				val flags = buffer.readUIntLittle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityT17Update(flags, key)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_OPENSUB) {
				val key = buffer.readInt()
				val flags = buffer.readUIntInverseMiddle()
				val xtea2 = buffer.readUIntInverseMiddle()
				val subId = buffer.readUShortAddLittle()
				val xtea4 = buffer.readUIntLittle()
				val topUid = buffer.readInt()
				val overlay = buffer.readUByteInverse()
				Client.requestVarVerifyid()
				val si = SubInterface(subId, overlay)
				val xteas = intArrayOf(
					key,
					xtea2,
					flags,
					xtea4
				)
				Interface.openSub(topUid, si, xteas, false)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CREATE_ACCOUNT_REPLY) {
				val key = buffer.readUByte()
				NewSchool99.onAccountCreationResponse(key)
				var request =
					Identifiable.identify(CreateAccountRequest.all as Array<Identifiable>, key) as CreateAccountRequest?
				if (request == null) {
					request = CreateAccountRequest.UNKNOWN_ERROR
				}
				AccountCreationStage.currentRequest = request
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.PLAYER_OPTION) {
				var option: String? = buffer.readString()
				val slot = buffer.readUByteAdd()
				var cursor = buffer.readUShortAddLittle()
				if (cursor == 65535) {
					cursor = -1
				}
				val onTop = buffer.readUByteInverse()
				if (slot in 1..8) {
					if ("null".equals(option, true)) {
						option = null
					}
					Client.PLAYER_OPTIONS[slot - 1] = option
					Client.PLAYER_OPTION_CURSORS[slot - 1] = cursor
					Client.PLAYER_OPTION_REDUCED_PRIORITY[slot - 1] = onTop == 0
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETITEM) {
				var itemId = buffer.readUShort()
				if (itemId == 65535) {
					itemId = -1
				}
				val interfaceHash = buffer.readInt()
				val amount = buffer.readUIntInverseMiddle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfitemUpdate(interfaceHash, itemId, amount)
				val defs: ItemType = TypeLists.OBJ!!.list(itemId)
				PulseEventQueue.priorityIfangleUpdate(
					interfaceHash,
					defs.modelRotationX,
					defs.modelRotationY,
					defs.modelZoom
				)
				PulseEventQueue.priorityIfoffsetUpdate(
					interfaceHash,
					defs.modelOffsetX,
					defs.modelOffsetY,
					defs.modelRotationZ
				)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETPLAYERHEAD_IGNOREWORN) {
				val idKit1 = buffer.readUShortLittle()
				val usernameMeme = buffer.readUShortAdd()
				val idKit2 = buffer.readUShortAdd()
				val interfaceHash = buffer.readUIntInverseMiddle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfcontentUpdate(
					interfaceHash,
					7,
					(idKit1 shl 16) or idKit2,
					usernameMeme
				)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.GROUND_ITEM_COUNT) {
				UpdateZonePacket.GROUND_ITEM_COUNT.decode()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETPLAYERMODEL) {
				val key = buffer.readUIntMiddle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfcontentUpdate(key, 5, PlayerUpdate.myPlayerIndex, 0)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.PRELOAD_SONG) {
				var songId = buffer.readUShortAddLittle()
				if (songId == 65535) {
					songId = -1
				}
				PacketEncoder.preloadSong(songId)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.APPLY_DEBUG) {
				val key = buffer.readUShort()
				DebugDisplay.applyDebugOpcode(key)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CREATE_OBJECT) {
				UpdateZonePacket.CREATE_OBJECT.decode()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.MESSAGE_PRIVATE_ECHO) {
				val recipientName = buffer.readString()
				val message = TextUtils.atLtGtTags(HuffmanList.decode(buffer))
				ChatBox.writeMessage(
					ChatMessageType.PRIVATE_MESSAGE_ECHO,
					0,
					recipientName,
					recipientName,
					recipientName,
					message
				)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CREATE_GROUND_ITEM) {
				UpdateZonePacket.CREATE_GROUND_ITEM.decode()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.FRIENDLIST_LOADED) {
				FriendList.LOADED = 1
				Client.lastFriendIgnoreUpdateTick = Client.serverTick
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETPLAYERHEAD) {
				val key = buffer.readUIntLittle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfcontentUpdate(key, 3, PlayerUpdate.myPlayerIndex, 0)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.JCOINS_UPDATE) {
				val key = buffer.readUIntLittle()
				if (key != Client.JCOINS) {
					Client.JCOINS = key
					CS2Executor.executeTrigger(ClientTriggerType.JCOINS_CHANGED, -1, -1)
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.REFLECTION_CHECK) {
				ReflectionCheckManager.requestReflectionCheck(buffer)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.VARBIT_SMALL) {
				val key = buffer.readUShort()
				val flags = buffer.readUByteAdd()
				VarProviders.PLAYER_VAR_PROVIDER.setVarBitValueFromServer(key, flags)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.MESSAGE_PRIVATE) {
				val hasDisplayName = buffer.readUByte() == 1
				val username = buffer.readString()
				var displayName = username
				if (hasDisplayName) {
					displayName = buffer.readString()
				}
				val hashHigh = buffer.readUShort().toLong()
				val hashLow = buffer.readUMedium().toLong()
				val rights = buffer.readUByte()
				val messageHash = (hashHigh shl 32) + hashLow
				var ignore = false
				for (hashIndex in 0..99) {
					if (Client.CHAT_MESSAGE_UNIQUE_HASHES[hashIndex] == messageHash) {
						ignore = true
						break
					}
				}
				if (rights <= 1) {
					if (Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS || Client.IS_QUICKCHAT_ONLY) {
						ignore = true
					} else if (IgnoreList.contains(
							displayName
						)
					) {
						ignore = true
					}
				}
				if (!ignore) {
					Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageHash
					Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
					val decodedMessage = TextUtils.atLtGtTags(HuffmanList.decode(buffer))
					when (rights) {
						1 -> ChatBox.writeMessage(
							ChatMessageType.PRIVATE_STAFF,
							0,
							TextUtils.getCrown(0) + username,
							TextUtils.getCrown(0) + displayName,
							username,
							decodedMessage,
							null,
							-1
						)
						2 -> ChatBox.writeMessage(
							ChatMessageType.PRIVATE_STAFF,
							0,
							TextUtils.getCrown(1) + username,
							TextUtils.getCrown(1) + displayName,
							username,
							decodedMessage,
							null,
							-1
						)
						else -> ChatBox.writeMessage(
							ChatMessageType.PRIVATE_MESSAGE,
							0,
							username,
							displayName,
							username,
							decodedMessage,
							null,
							-1
						)
					}
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CLIENT_SETVARC_SMALL) {
				val varcValue = buffer.readByteSubtract()
				val flags = buffer.readUShortLittle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityClientvarcUpdate(flags, varcValue.toInt())
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETTEXTFONT) {
				val key = buffer.readInt()
				val flags = buffer.readUIntMiddle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIffontUpdate(flags, key)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETGRAPHIC) {
				val key = buffer.readUIntInverseMiddle()
				val flags = buffer.readUIntInverseMiddle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfgraphicUpdate(flags, key)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.DEBUG_SERVER_TRIGGERS) {
				val key = buffer.readUShort()
				val flags = buffer.readUShort()
				val endComponent = buffer.readUShort()
				Client.requestVarVerifyid()
				var serverTriggerValue = 0
				if (Interface.INTERFACES!![key] != null) {
					for (componentIndex in flags until endComponent) {
						serverTriggerValue = buffer.readUMedium()
						if (componentIndex < Interface.INTERFACES!![key]!!.components.size && Interface.INTERFACES!![key]!!.components[componentIndex] != null) {
							Interface.INTERFACES!![key]!!.components[componentIndex]!!.serverTriggers =
								serverTriggerValue
						}
					}
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CUSTOMIZE_OBJECT) {
				UpdateZonePacket.CUSTOMIZE_OBJECT.decode()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.PLAYER_UPDATE) {
				PlayerUpdate.decode(buffer, context.currentPacketSize)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CAM_MOVETO) {
				val localY = buffer.readUByte()
				val localX = buffer.readUByte()
				val constantSpeed = buffer.readUByteSubtract()
				val moveZ = buffer.readUShortLittle() shl 2
				val variableSpeed = buffer.readUByteAdd()
				Client.requestVarVerifyid()
				Camera.moveCamera(localX, localY, moveZ, constantSpeed, variableSpeed, true)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.MESSAGE_CLANCHANNEL) {
				val nonGuest = buffer.readUByte() == 1
				val senderName = buffer.readString()
				val hashHigh = buffer.readUShort().toLong()
				val hashLow = buffer.readUMedium().toLong()
				val rights = buffer.readUByte()
				val messageHash = hashLow + (hashHigh shl 32)
				var ignore = false
				val clanChannel = if (nonGuest) Client.CLAN_CHANNEL else Client.LISTENED_CLAN_CHANNEL
				if (clanChannel != null) {
					for (hashIndex in 0..99) {
						if (Client.CHAT_MESSAGE_UNIQUE_HASHES[hashIndex] == messageHash) {
							ignore = true
							break
						}
					}
					if (rights <= 1) {
						if (Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS || Client.IS_QUICKCHAT_ONLY) {
							ignore = true
						} else if (IgnoreList.contains(
								senderName
							)
						) {
							ignore = true
						}
					}
				} else {
					ignore = true
				}
				if (!ignore) {
					Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageHash
					Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
					val decodedMessage = TextUtils.atLtGtTags(HuffmanList.decode(buffer))
					val messageType = if (nonGuest) ChatMessageType.CLAN_CHAT else ChatMessageType.GUEST_CLAN_CHAT
					when (rights) {
						2, 3 -> ChatBox.writeMessage(
							messageType,
							0,
							TextUtils.getCrown(1) + senderName,
							TextUtils.getCrown(1) + senderName,
							senderName,
							decodedMessage,
							clanChannel!!.clanName,
							-1
						)
						1 -> ChatBox.writeMessage(
							messageType,
							0,
							TextUtils.getCrown(0) + senderName,
							TextUtils.getCrown(0) + senderName,
							senderName,
							decodedMessage,
							clanChannel!!.clanName,
							-1
						)
						else -> ChatBox.writeMessage(
							messageType,
							0,
							senderName,
							senderName,
							senderName,
							decodedMessage,
							clanChannel!!.clanName,
							-1
						)
					}
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.WINDOW_CALL_WITH_ARGS) {
				val argsBuffer = ByteArray(context.currentPacketSize)
				buffer.readBytes(argsBuffer, 0, context.currentPacketSize)
				Utils.readString(argsBuffer, 0, context.currentPacketSize)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.MAP_PROJANIM) {
				UpdateZonePacket.MAP_PROJANIM.decode()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.UPDATE_SITESETTINGS_COOKIE) {
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.REDUCE_ATTACK_PRIORITY) {
				Client.REDUCE_ATTACK_PRIORITY = buffer.readUByteAdd() == 1
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.FRIEND_STATUS) {
				while (buffer.currentPosition < context.currentPacketSize) {
					val warnMessage = buffer.readUByte() == 1
					var displayName: String? = buffer.readString()
					val previousDisplayName = buffer.readString()
					val world = buffer.readUShort()
					val friendchatRank = buffer.readUByte()
					val referrer = buffer.readUByte() == 1
					var worldName = ""
					var platform = -1
					var worldFlags = 0
					if (world > 0) {
						worldName = buffer.readString()
						platform = buffer.readUByte()
						worldFlags = buffer.readInt()
					}
					for (index in 0 until FriendList.FRIEND_COUNT) {
						if (!warnMessage) {
							if (displayName == FriendList.FRIENDS[index]!!.displayName) {
								if (world != FriendList.FRIENDS[index]!!.worldId) {
									var announce = true
									var statusUpdate =
										Client.PLAYER_LOGINSTATE_UPDATES.first as LoginStateUpdate?
									while (statusUpdate != null) {
										if (statusUpdate.username == displayName) {
											if (world != 0 && statusUpdate.actionType == 0) {
												statusUpdate.unlinkNode()
												announce = false
											} else if (world == 0 && statusUpdate.actionType != 0) {
												statusUpdate.unlinkNode()
												announce = false
											}
										}
										statusUpdate =
											Client.PLAYER_LOGINSTATE_UPDATES.next as LoginStateUpdate?
									}
									if (announce) {
										Client.PLAYER_LOGINSTATE_UPDATES.offer(
											LoginStateUpdate(
												displayName,
												world
											)
										)
									}
									FriendList.FRIENDS[index]!!.worldId = world
								}
								FriendList.FRIENDS[index]!!.previousDisplayName = previousDisplayName
								FriendList.FRIENDS[index]!!.worldName = worldName
								FriendList.FRIENDS[index]!!.friendsChatRank = friendchatRank
								FriendList.FRIENDS[index]!!.platform = platform
								FriendList.FRIENDS[index]!!.referrer = referrer
								FriendList.FRIENDS[index]!!.worldFlags = worldFlags
								displayName = null
								break
							}
						} else if (previousDisplayName == FriendList.FRIENDS[index]!!.displayName) {
							FriendList.FRIENDS[index]!!.displayName = if (displayName == null) "" else displayName
							FriendList.FRIENDS[index]!!.previousDisplayName = previousDisplayName
							displayName = null
							break
						}
					}
					if (displayName != null && FriendList.FRIEND_COUNT < 200) {
						val friend =
							Friend()
						FriendList.FRIENDS[FriendList.FRIEND_COUNT] = friend
						friend.displayName = displayName
						friend.previousDisplayName = previousDisplayName
						friend.worldId = world
						friend.worldName = worldName
						friend.friendsChatRank = friendchatRank
						friend.platform = platform
						friend.referrer = referrer
						friend.worldFlags = worldFlags
						FriendList.FRIEND_COUNT++
					}
				}
				FriendList.LOADED = 2
				Client.lastFriendIgnoreUpdateTick = Client.serverTick
				var sorted = false
				var flags = FriendList.FRIEND_COUNT
				while (flags > 0) {
					sorted = true
					flags--
					for (index in 0 until flags) {
						var shouldSwap = false
						if (FriendList.FRIENDS[index]!!.worldId != LoginManager.GAME_CONNECTION_INFO!!.worldId && FriendList.FRIENDS[index + 1]!!.worldId == LoginManager.GAME_CONNECTION_INFO!!.worldId) {
							shouldSwap = true
						}
						if (!shouldSwap && FriendList.FRIENDS[index]!!.worldId == 0 && FriendList.FRIENDS[index + 1]!!.worldId != 0
						) {
							shouldSwap = true
						}
						if (!shouldSwap && !FriendList.FRIENDS[index]!!.referrer && FriendList.FRIENDS[index + 1]!!.referrer
						) {
							shouldSwap = true
						}
						if (shouldSwap) {
							sorted = false
							val swapFriend = FriendList.FRIENDS[index]
							FriendList.FRIENDS[index] = FriendList.FRIENDS[index + 1]
							FriendList.FRIENDS[index + 1] = swapFriend
						}
					}
					if (sorted) {
						break
					}
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IDENTIFY_HOST_NAME) {
				val ip = buffer.readInt()
				HOSTNAME_IDENTIFIER = HostNameIdentifier(ip)
				val thread94 =
					Thread(
						HOSTNAME_IDENTIFIER as HostNameIdentifier,
						"hostname-lookup"
					)
				thread94.priority = 5
				thread94.start()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_MOVESUB) {
				val fromParentUid = buffer.readUIntInverseMiddle()
				val toParentUid = buffer.readInt()
				Client.requestVarVerifyid()
				val toSub =
					Client.OPEN_INTERFACES!!.get(toParentUid) as SubInterface?
				val fromSub =
					Client.OPEN_INTERFACES!!.get(fromParentUid) as SubInterface?
				if (fromSub != null) {
					Interface.closeChildInterface(
						fromSub,
						toSub == null || toSub.subInterfaceId != fromSub.subInterfaceId,
						false
					)
				}
				if (toSub != null) {
					toSub.unlink()
					Client.OPEN_INTERFACES!!.put(toSub, fromParentUid)
				}
				var parent2Def: Component? = Component.fromHash(toParentUid)
				if (parent2Def != null) {
					Component.redrawComponent(parent2Def)
				}
				parent2Def = Component.fromHash(fromParentUid)
				if (parent2Def != null) {
					Component.redrawComponent(parent2Def)
					Component.updateEntityLayout(Interface.INTERFACES!![parent2Def.idHash ushr 16]!!, parent2Def, true)
				}
				if (Client.BASE_WINDOW_ID != -1) {
					Interface.open_sub(Client.BASE_WINDOW_ID, 1)
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CUTSCENE) {
				val key = buffer.readUShort()
				Client.cycleCutsceneLoaded = -1
				Client.CURRENT_CUTSCENE = key
				Client.MAP_LOADING_STAGE = 3
				Resource.CUTSCENE!!.isFileCached(Client.CURRENT_CUTSCENE)
				MiniMenu.close()
				MiniMenu.resetEntries()
				val flags = buffer.readUShort()
				MapRegion.CUTSCENE_MAP_XTEAS = Array(flags) { IntArray(4) }
				for (xteaIndex in 0 until flags) {
					for (keyIndex in 0..3) {
						MapRegion.CUTSCENE_MAP_XTEAS!![xteaIndex][keyIndex] = buffer.readInt()
					}
				}
				val bufferSize = buffer.readUByte()
				CutsceneTypeList.CUTSCENE_BUFFER =
					Packet(bufferSize)
				CutsceneTypeList.CUTSCENE_BUFFER!!.writeBytes(
					buffer.buffer,
					buffer.currentPosition, bufferSize
				)
				buffer.currentPosition += bufferSize
				context.currentPacket = null
				return false
			}

			if (context.currentPacket == ServerProt.DESTROY_OBJECT) {
				UpdateZonePacket.DESTROY_OBJECT.decode()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.LOYALTY_UPDATE) {
				val key = buffer.readInt()
				val loyaltyEnabled = buffer.readUByteInverse() == 1
				if (loyaltyEnabled != QueueIterator.LOYALTY_ENABLED || key != LoginManager.LOYALTY_BALANCE) {
					QueueIterator.LOYALTY_ENABLED = loyaltyEnabled
					LoginManager.LOYALTY_BALANCE = key
					CS2Executor.executeTrigger(ClientTriggerType.LOYALTY_UPDATED, -1, -1)
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_OPENSUB_ACTIVE_NPC) {
				val npcIndex = buffer.readUShortAdd()
				val flags = buffer.readUIntLittle()
				val overlay = buffer.readUByteInverse()
				val interfaceId = buffer.readInt()
				val xtea4 = buffer.readUIntLittle()
				val subInterfaceId = buffer.readUShortAddLittle()
				val xtea3 = buffer.readInt()
				val xtea1 = buffer.readInt()
				Client.requestVarVerifyid()
				val si = IFSubActiveNpc(subInterfaceId, overlay, npcIndex)
				val xteas = intArrayOf(
					xtea1,
					flags,
					xtea3,
					xtea4
				)
				Interface.openSub(interfaceId, si, xteas, false)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.ADD_IGNORE) {
				val flags = buffer.readUByte()
				val editDisplayName = flags and 1 == 1
				val username = buffer.readString()
				val displayName = buffer.readString()
				if (editDisplayName) {
					for (i in 0 until IgnoreList.IGNORE_COUNT) {
						if (displayName == IgnoreList.IGNORED[i]!!.unfilteredUsername) {
							IgnoreList.IGNORED[i]!!.unfilteredUsername = username
							IgnoreList.IGNORED[i]!!.displayName = displayName
							break
						}
					}
				} else {
					val ignore =
						Ignore()
					IgnoreList.IGNORED[IgnoreList.IGNORE_COUNT++] = ignore
					ignore.unfilteredUsername = username
					ignore.displayName = displayName
					ignore.temporary = flags and 2 == 2
				}
				Client.lastFriendIgnoreUpdateTick = Client.serverTick
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.CLIENT_SETVARCSTR_LARGE) {
				val key = buffer.readUShortLittle()
				val varcString = buffer.readString()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityVarcstringUpdate(key, varcString)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.NPC_UPDATE) {
				NPCUpdate.decode(false)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.MESSAGE_FRIENDS_CHAT) {
				val hasDisplayName = buffer.readUByte() == 1
				val username = buffer.readString()
				var displayName = username
				if (hasDisplayName) {
					displayName = buffer.readString()
				}
				val fcOwnerEncoded = buffer.readLong()
				val hashHigh = buffer.readUShort().toLong()
				val hashLow = buffer.readUMedium().toLong()
				val rights = buffer.readUByte()
				val messageHash = (hashHigh shl 32) + hashLow
				var ignore = false
				for (hashIndex in 0..99) {
					if (messageHash == Client.CHAT_MESSAGE_UNIQUE_HASHES[hashIndex]) {
						ignore = true
						break
					}
				}
				if (rights <= 1) {
					if (Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS || Client.IS_QUICKCHAT_ONLY) {
						ignore = true
					} else if (IgnoreList.contains(
							displayName
						)
					) {
						ignore = true
					}
				}
				if (!ignore) {
					Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageHash
					Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
					val decodedMessage = TextUtils.atLtGtTags(HuffmanList.decode(buffer))
					when (rights) {
						1 -> ChatBox.writeMessage(
							ChatMessageType.FC_CHAT,
							0,
							TextUtils.getCrown(0) + username,
							TextUtils.getCrown(0) + displayName,
							username,
							decodedMessage,
							TextUtils.decodeUidName(fcOwnerEncoded),
							-1
						)
						2, 3 -> ChatBox.writeMessage(
							ChatMessageType.FC_CHAT,
							0,
							TextUtils.getCrown(1) + username,
							TextUtils.getCrown(1) + displayName,
							username,
							decodedMessage,
							TextUtils.decodeUidName(fcOwnerEncoded),
							-1
						)
						else -> ChatBox.writeMessage(
							ChatMessageType.FC_CHAT,
							0,
							username,
							displayName,
							username,
							decodedMessage,
							TextUtils.decodeUidName(fcOwnerEncoded),
							-1
						)
					}
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.OBJ_ANIM_SPECIFIC) {
				val tileHash = buffer.readUIntInverseMiddle()
				val plane = tileHash shr 28 and 3
				var x = tileHash shr 14 and 16383
				var y = tileHash and 16383
				val animationId = buffer.readUIntLittle()
				val objFlags = buffer.readUByteSubtract()
				val shape = objFlags shr 2
				val rotation = objFlags and 3
				val type = Client.OBJECT_TYPE_SLOTS[shape]
				val base = Resource.mapRegion!!.baseCoordinates
				x -= base.x
				y -= base.y
				SceneGraph.animateObject(plane, x, y, type, shape, rotation, animationId)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.VORBIS_SPEECH_SOUND) {
				var id = buffer.readUShort()
				if (id == 65535) {
					id = -1
				}
				val soundType = buffer.readUByte()
				val delay = buffer.readUShort()
				val volume = buffer.readUByte()
				AreaSoundPlayer.playSoundVorbis(id, soundType, delay, volume, true, 256)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.UPDATE_IGNORE_LIST) {
				IgnoreList.IGNORE_COUNT = buffer.readUByte()
				for (key in 0 until IgnoreList.IGNORE_COUNT) {
					val ignore =
						Ignore()
					IgnoreList.IGNORED[key] = ignore
					ignore.unfilteredUsername = buffer.readString()
					ignore.displayName = buffer.readString()
					ignore.temporary = false
				}
				Client.lastFriendIgnoreUpdateTick = Client.serverTick
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_SETRETEX) {
				val key = buffer.readUShortLittle()
				val flags = buffer.readUShort()
				val textureIndex = buffer.readUByteSubtract()
				val componentHash = buffer.readUIntLittle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityIfretex(componentHash, textureIndex, flags, key)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.SET_TARGET) {
				Client.ENTITY_TARGET = buffer.readShortLittle()
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.IF_OPENSUB_ACTIVE_OBJECT) {
				val interfaceId = buffer.readUIntInverseMiddle()
				val xtea3 = buffer.readUIntInverseMiddle()
				val overlay = buffer.readUByteAdd()
				val xtea2 = buffer.readInt()
				val xtea1 = buffer.readUIntMiddle()
				val subInterfaceId = buffer.readUShortAdd()
				val bitpacked = buffer.readUByteSubtract()
				val type = bitpacked shr 2
				val rotation = bitpacked and 3
				val xtea4 = buffer.readInt()
				val absolutePosition = CoordGrid(buffer.readUIntInverseMiddle())
				val objectId = buffer.readInt()
				Client.requestVarVerifyid()
				val si = IFSubActiveObject(
					subInterfaceId,
					overlay,
					IFSubObjectPosition(
						absolutePosition,
						type,
						objectId
					)
				)
				val xteas = intArrayOf(
					xtea1,
					xtea2,
					xtea3,
					xtea4
				)
				Interface.openSub(interfaceId, si, xteas, false)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.VARCLAN_DISABLE) {
				ClanVarTypeList.CLAN_VARS = null
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.OPEN_SOCIAL_NETWORK_URL) {
				if (WindowMode.fullScreenSupported && WindowMode.fullScreenFrame != null) {
					WindowMode.requestWindowMode(
						PreferenceManager.preferences!!.fixedScreen!!.value, -1, -1, false
					)
				}
				val urlBytes = ByteArray(context.currentPacketSize)
				buffer.readBytes(urlBytes, 0, context.currentPacketSize)
				val url =
					Utils.readString(urlBytes, 0, context.currentPacketSize)
				val openMethod = "opensn"
				if (!Client.isApplet || !Browser.openBrowser(
						url,
						1,
						openMethod
					)
				) {
					Browser.openBrowser(
						url,
						true,
						openMethod,
						Client.useBrowserAppletMode
					)
				}
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.OUTDATED_INTERFACE_PULSE_EVENT) {
				val key = buffer.readUShortAdd()
				val flags = buffer.readUIntInverseMiddle()
				val componentId = buffer.readUShortLittle()
				Client.requestVarVerifyid()
				PulseEventQueue.priorityT13Update(flags, key + (componentId shl 16))
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.RUN_CS2_SCRIPT) {
				val paramTypes = buffer.readString()
				val scriptArgs = arrayOfNulls<Any>(paramTypes.length + 1)
				for (paramIndex in paramTypes.length - 1 downTo 0) {
					if (paramTypes[paramIndex] == 's') {
						scriptArgs[paramIndex + 1] = buffer.readString()
					} else {
						scriptArgs[paramIndex + 1] = buffer.readInt()
					}
				}
				scriptArgs[0] = buffer.readInt()
				Client.requestVarVerifyid()
				val hookRequest = HookRequest()
				hookRequest.params = scriptArgs
				CS2Executor.executeHookInner(hookRequest)
				context.currentPacket = null
				return true
			}

			if (context.currentPacket == ServerProt.NPC_UPDATE_LARGE) {
				NPCUpdate.decode(true)
				context.currentPacket = null
				return true
			}

			val opcode = if (context.currentPacket != null) context.currentPacket!!.opcode else -1
			val opcode1 = if (context.secondLastPacket != null) context.secondLastPacket!!.opcode else -1
			val opcode2 = if (context.thirdLastPacket != null) context.thirdLastPacket!!.opcode else -1
			PacketEncoder.sendErrorToServer("$opcode,$opcode1,$opcode2 ${context.currentPacketSize}", RuntimeException())
			Client.logout(false)

			return true
		}
	}
}
