/*
 * Drives the lobby handshake that opens an account-creation session, as a small state machine kept
 * in companion fields and advanced by repeated calls to handleAccountCreationStart.
 * initAccountCreation sets the stage to REQUEST. The next call connects, sends one XTEA-encrypted
 * request and moves to RESPONSE, and later calls poll for a single reply byte. A CONTINUE reply
 * installs ISAAC ciphers on the lobby connection and enters IN_ACCOUNT_CREATION; any other
 * recognised reply is kept in RECEIVED_RESPONSE and the connection is closed. Timeouts and
 * IOExceptions go through retryOrFailConnection, which reconnects up to twice before giving up.
 */
package com.allabex.game.runetek5.client.login

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.config.Identifiable
import com.allabex.game.runetek5.network.AsyncConnection
import com.allabex.game.runetek5.network.Connection
import com.allabex.game.runetek5.network.ConnectionInfo
import com.allabex.game.runetek5.network.WorldConnection
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.network.packet.TcpPacket
import com.allabex.game.runetek5.systeminfo.SystemInfo
import com.allabex.game.runetek5.tools.Isaac

import java.io.IOException

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class AccountCreationStage {
    companion object {
        /**
         * The `REQUEST` state, indicating that account creation is in the process of
         * sending data
         * to the server. This phase involves transmitting user-provided information to
         * the
         * server for
         * the purpose of creating an account.
         */
        @JvmField
        public val REQUEST: AccountCreationStage = AccountCreationStage()

        /**
         * The `RESPONSE` state of account creation
         * This state represents the response received from the server upon completing
         * the
         * account creation
         * process. It encapsulates the data or status received from the server
         * indicating the
         * success or failure
         * of the account creation
         */
        @JvmField
        public val RESPONSE: AccountCreationStage = AccountCreationStage()

        /**
         * XTEA keys made for the current request. After a CONTINUE reply they also seed both ISAAC
         * ciphers, so they must stay unchanged between sending the request and reading the reply.
         */
        @JvmField
        public var LOGIN_XTEAS: IntArray? = null

        /**
         * Retries already made. Since it is compared with 2, there are at most three connection
         * attempts, and it also picks the 250 or 2000 tick timeout.
         */
        @JvmField
        public var connectionRetryCount: Int = 0

        /**
         * Calls to handleAccountCreationStart since the last connect or retry; each retry resets
         * it to 0.
         */
        @JvmField
        public var connectionTickCount: Int = 0

        /**
         * Tracks the current stage when creating an account
         */
        @JvmField
        public var ACCOUNT_CREATION_STAGE: AccountCreationStage? = null

        /**
         * Will be only be of value within a stage and is used to track the actual API
         * response state of the flow
         */
        @JvmField
        public var currentRequest: CreateAccountRequest? = null

        /** Tracks the last terminal response of any stage */
        @JvmField
        public var RECEIVED_RESPONSE: AccountCreationResponseOpcodes? = null

        /**
         * Stored by setCheckemailRequeststatus and reset to DEFAULT by initAccountCreation;
         * nothing else in this class reads it.
         */
        @JvmField
        public var checkemailRequeststatus: CheckEmailRequest? = null

        /**
         * Arms a new attempt, so the next handleAccountCreationStart call connects and sends.
         * connectionRetryCount and connectionTickCount are left as they are.
         */
        @JvmStatic
        public fun initAccountCreation() {
            ACCOUNT_CREATION_STAGE = REQUEST
            RECEIVED_RESPONSE = AccountCreationResponseOpcodes.NOT_STARTED
            currentRequest = CreateAccountRequest.NOT_STARTED
            checkemailRequeststatus = CheckEmailRequest.DEFAULT
        }

        @JvmStatic
        fun retryOrFailConnection() {
            // The previous connection is closed before either branch, whether retrying or giving
            // up.
            Client.LOBBY_CONNECTION_CONTEXT.closeConnection()
            // The first failure raises the count to 1 and the second to 2. A third failure takes
            // the else branch, which records CONNECTION_FAILED and sets GameState.UNK_5.
            if (connectionRetryCount < 2) {
                // Try again
                WorldConnection.LOBBY_CONNECTION_INFO!!.swap()
                // Restarting the tick count gives the new attempt its full timeout window, and
                // REQUEST makes the next check reconnect.
                connectionTickCount = 0
                connectionRetryCount++
                ACCOUNT_CREATION_STAGE = REQUEST
            } else {
                // Give up
                ACCOUNT_CREATION_STAGE = null
                RECEIVED_RESPONSE = AccountCreationResponseOpcodes.CONNECTION_FAILED
                Client.setGameState(GameState.UNK_5)
            }
        }

        @JvmStatic
        fun handleAccountCreationStart() {
            // A null stage means no attempt is running or the last one has finished, so the call
            // does nothing.
            if (ACCOUNT_CREATION_STAGE != null) {
                try {
                    var timeoutTicks: Short = 0
                    // The first attempt times out after 250 calls; each retry gets 2000.
                    if (connectionRetryCount == 0) {
                        timeoutTicks = 250
                    } else {
                        timeoutTicks = 2000
                    }
                    // Counted on every call in both stages, so the timeout covers connecting and
                    // waiting for the reply. If it fires and a retry remains, the stage is REQUEST
                    // again and the code below reconnects in this same call; if none remain, the
                    // stage is null and both branches are skipped.
                    connectionTickCount++
                    if (connectionTickCount > timeoutTicks) {
                        retryOrFailConnection()
                    }
                    if (ACCOUNT_CREATION_STAGE == REQUEST) {
                        val info: ConnectionInfo = WorldConnection.LOBBY_CONNECTION_INFO!!
                        val connection: Connection = AsyncConnection.createAsyncConnection(info.createSocket(), 65536)
                        Client.LOBBY_CONNECTION_CONTEXT.init(connection, info.host!!)
                        // Drops any packets still queued on the context before the new request is
                        // queued.
                        Client.LOBBY_CONNECTION_CONTEXT.clearAllQueuedPackets()
                        val packet: TcpPacket = TcpPacket.createLoginPacket()
                        packet.buffer.writeByte(LoginProt.CREATE_ACCOUNT_CONNECT.id)
                        // Placeholder short. The length later passed to writeShortLength counts
                        // from dataStartOffset, just after it.
                        packet.buffer.writeShort(0)

                        // Marks the start of the length-prefixed chunk of the request payload
                        val dataStartOffset: Int = packet.buffer.currentPosition
                        packet.buffer.writeShort(727)
                        packet.buffer.writeShort(1)
                        // The keys returned here encrypt the block below and, on a CONTINUE reply,
                        // seed ISAAC.
                        LOGIN_XTEAS = PacketEncoder.generateSeed(packet)

                        // Marks the start of the XTEA encrypted chunk of the request payload
                        val encryptStartOffset: Int = packet.buffer.currentPosition
                        packet.buffer.writeString(Client.js5AuthToken!!)
                        packet.buffer.writeShort(Client.AFFILIATE)
                        packet.buffer.writeLong(Client.machineUid)
                        packet.buffer.writeString(Client.loginToken!!)
                        packet.buffer.writeByte(Client.CURRENT_LANGUAGE!!.getValue().toInt())
                        packet.buffer.writeByte(Client.CURRENT_GAME!!.id.toInt())

                        // Refer to LoginManager.pushRandomDat for details
                        LoginManager.pushRandomDat(buffer = packet.buffer)
                        val supplementaryLoginData: String? = Client.supplementaryLoginData
                        // A flag byte, 1 when supplementary data exists and 0 otherwise, comes
                        // before the optional string.
                        packet.buffer.writeByte(if (supplementaryLoginData == null) 0 else 1)
                        if (supplementaryLoginData != null) {
                            packet.buffer.writeString(supplementaryLoginData)
                        }
                        SystemInfo.SYSTEM_INFO!!.writeMachineInformation(packet.buffer)
                        packet.buffer.currentPosition += 7
                        // Only the bytes from encryptStartOffset to the current position are
                        // encrypted, so the opcode, the placeholder and the fields before
                        // encryptStartOffset stay plain.
                        packet.buffer.encryptXtea(
                            keys = LOGIN_XTEAS!!,
                            start = encryptStartOffset,
                            end = packet.buffer.currentPosition
                        )
                        // The length is measured after encryption, over everything from
                        // dataStartOffset. For example, position 300 with dataStartOffset 3 gives
                        // 297.
                        packet.buffer.writeShortLength(length = packet.buffer.currentPosition - dataStartOffset)
                        Client.LOBBY_CONNECTION_CONTEXT.queuePacket(packet)
                        Client.LOBBY_CONNECTION_CONTEXT.flush()
                        // Setting RESPONSE here lets the check below poll for a reply in this same
                        // call.
                        ACCOUNT_CREATION_STAGE = RESPONSE
                    }
                    if (RESPONSE == ACCOUNT_CREATION_STAGE) {
                        // In RESPONSE, a missing connection counts as a failed attempt.
                        if (Client.LOBBY_CONNECTION_CONTEXT.getConnection() == null) {
                            retryOrFailConnection()
                        } else {
                            val connection: Connection = Client.LOBBY_CONNECTION_CONTEXT.getConnection()!!
                            // Nothing is read until at least one byte is available, so each call
                            // without data returns and the tick count keeps growing toward the
                            // timeout.
                            if (connection.available(1)) {
                                connection.read(
                                    Client.LOBBY_CONNECTION_CONTEXT.receivedBuffer.buffer,
                                    0,
                                    1
                                )
                                // Masking with 255 reads the byte as unsigned before matching it
                                // against the opcode values; for example, a stored -1 becomes 255.
                                val identify: Identifiable? = Identifiable.identify(
                                    arrayOf<Identifiable>(*AccountCreationResponseOpcodes.values),
                                    Client.LOBBY_CONNECTION_CONTEXT.receivedBuffer.buffer[0].toInt() and 255
                                )
                                // A byte that matches no AccountCreationResponseOpcodes value
                                // counts as a failed attempt.
                                RECEIVED_RESPONSE = identify as? AccountCreationResponseOpcodes
                                    ?: throw IOException("Unrecognised account creation response")
                                // Any recognised reply other than CONTINUE is final: its code
                                // stays in RECEIVED_RESPONSE and the connection is closed.
                                if (RECEIVED_RESPONSE != AccountCreationResponseOpcodes.CONTINUE) {
                                    Client.LOBBY_CONNECTION_CONTEXT.closeConnection()
                                } else {
                                    // Outgoing traffic is seeded with the request keys unchanged,
                                    // and incoming traffic with each key plus 50; for example,
                                    // keys 1,2,3,4 give 51,52,53,54. Only indices 0 to 3 are read.
                                    Client.LOBBY_CONNECTION_CONTEXT.isaac = Isaac(LOGIN_XTEAS!!)
                                    val isaacKeys: IntArray = IntArray(4)
                                    for (i: Int in 0..3) {
                                        isaacKeys[i] = LOGIN_XTEAS!![i] + 50
                                    }
                                    Client.LOBBY_CONNECTION_CONTEXT.instreamEncryption =
                                        Isaac(seed = isaacKeys)
                                    Client.LOBBY_CONNECTION_CONTEXT.receivedBuffer.setIsaacCipher(
                                        Client.LOBBY_CONNECTION_CONTEXT.instreamEncryption
                                    )
                                    Client.setGameState(GameState.IN_ACCOUNT_CREATION)
                                    // Queued packets, read position, packet history and idle
                                    // pulses are all reset so the creation session starts from an
                                    // empty stream.
                                    Client.LOBBY_CONNECTION_CONTEXT.clearAllQueuedPackets()
                                    Client.LOBBY_CONNECTION_CONTEXT.receivedBuffer.currentPosition =
                                        0
                                    Client.LOBBY_CONNECTION_CONTEXT.lastPacket = null
                                    Client.LOBBY_CONNECTION_CONTEXT.secondLastPacket = null
                                    Client.LOBBY_CONNECTION_CONTEXT.thirdLastPacket = null
                                    Client.LOBBY_CONNECTION_CONTEXT.idleReadPulses = 0
                                }
                                Client.LOBBY_CONNECTION_CONTEXT.currentPacket = null
                                // Clearing the stage ends the handshake after either kind of
                                // reply, so isCreatingAccount returns false from here on.
                                ACCOUNT_CREATION_STAGE = null
                            }
                        }
                    }
                } catch (e: IOException) {
                    // Any IOException, including an unrecognised reply byte, is handled as a
                    // failed attempt.
                    retryOrFailConnection()
                }
            }
        }

        @JvmStatic
        fun isCreatingAccount(): Boolean {
            // True from initAccountCreation until a reply is handled or all retries are used up.
            return ACCOUNT_CREATION_STAGE != null
        }

        @JvmStatic
        fun setCheckemailRequeststatus(status: CheckEmailRequest) {
            checkemailRequeststatus = status
        }

        @JvmStatic
        fun setCurrentRequest(request: CreateAccountRequest) {
            currentRequest = request
        }
    }
}
