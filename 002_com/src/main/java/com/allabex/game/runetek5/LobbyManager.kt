/*
 * Builds and queues the account-creation login packets, then drives their delivery and the
 * one-byte reply through a step machine that advances on each call. Both send methods write an RSA
 * block holding four random ints and use those same ints as the XTEA key for the rest of the
 * packet. They then reset the shared step, reply, timeout and retry fields so that
 * processAccountCreation starts at step 1. processAccountCreation must then be called repeatedly:
 * it opens a socket, waits for it, flushes the queued packet, reads one byte into
 * accountCreationReply and returns to step 0. Stalled or failed connections are closed and retried
 * after cycleConnectionMode, at most twice.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.login.LoginProt
import com.allabex.game.runetek5.network.AsyncConnection
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.Connection
import com.allabex.game.runetek5.network.packet.TcpPacket
import com.allabex.game.runetek5.statics.BrowserJavaScript
import com.allabex.game.runetek5.utils.Utils
import java.io.IOException
import java.net.Socket
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember
import unnamed.secureSeed
import util.random

public object LobbyManager {

    @OriginalMember(owner = "client!km", name = "K", descriptor = "I")
    @JvmField
    public var lobbyMembershipStatus: Int = 0

    @OriginalMember(owner = "client!dg", name = "r", descriptor = "Z")
    @JvmField
    public var isUnder13: Boolean = false

    /**
     * -2 before any request, -3 while one is pending, -4 after repeated IO failures, -5 after
     * repeated timeouts; otherwise the unsigned reply byte, 0 to 255.
     */
    @OriginalMember(owner = "client!el", name = "h", descriptor = "I")
    @JvmField
    public var accountCreationReply: Int = -2

    /**
     * 0 is idle, 1 opens a socket, 2 waits for it and 4 waits for the reply; the machine moves
     * from 2 straight to 4.
     */
    @OriginalMember(owner = "client!ov", name = "t", descriptor = "I")
    @JvmField
    public var accountCreationStep: Int = 0

    /**
     * Counts processAccountCreation calls in the current attempt; the 2001st call is treated as a
     * timeout.
     */
    @OriginalMember(owner = "client!pha", name = "h", descriptor = "I")
    @JvmField
    public var accountCreationTimeoutCycles: Int = 0

    /**
     * Reconnections already made; once it reaches 2 the next failure ends with an error reply, so
     * there are at most three attempts.
     */
    @OriginalMember(owner = "client!jd", name = "i", descriptor = "I")
    @JvmField
    public var accountCreationRetries: Int = 0

    /**
     * Frames the request as id, zero short, 634, RSA block, then an encrypted tail with password,
     * affiliate, username, machine id, language, game id, random data, optional string, age and
     * the terms flag.
     */
    @JvmStatic
    @OriginalMember(owner = "client!iq", name = "a", descriptor = "(Ljava/lang/String;Ljava/lang/String;ZIZ)V")
    public fun sendCreateConnectRequest(@OriginalArg(0) username: String?, @OriginalArg(1) password: String?, @OriginalArg(3) age: Int, @OriginalArg(4) agreedToTerms: Boolean) {
        val request: TcpPacket = TcpPacket.createLoginPacket()

        request.buffer!!.writeByte(LoginProt.ACCOUNT_CREATE_CONNECT_REQUEST.id)
        // The zero short is a placeholder; contentLengthStart marks the byte after it, so the
        // length passed at the end covers the 634 value, the RSA block and the encrypted tail.
        request.buffer!!.writeShort(0)
        val contentLengthStart: Int = request.buffer!!.currentPosition
        request.buffer!!.writeShort(634)

        // The returned seeds were also written inside the RSA block and serve below as the XTEA
        // key.
        val randomSeed: IntArray? = writeRsaBlock(request)

        val encryptionStart: Int = request.buffer!!.currentPosition

        request.buffer!!.writeString(password!!)
        request.buffer!!.writeShort(GameShell.AFFILIATE)
        request.buffer!!.writeString(username!!)
        request.buffer!!.writeLong(GameShell.machineUid)
        request.buffer!!.writeByte(ClientState.language)
        request.buffer!!.writeByte(Game.CURRENT_GAME!!.id)

        LoginManager.pushRandomDat(request.buffer)

        // A flag byte of 1 or 0 tells the reader whether the optional string follows.
        val hasInputString: Boolean = GameShell.additionalInfo != null
        request.buffer!!.writeByte(if (hasInputString) 1 else 0)

        if (hasInputString) {
            request.buffer!!.writeString(GameShell.additionalInfo!!)
        }

        request.buffer!!.writeByte(age)
        request.buffer!!.writeByte(if (agreedToTerms) 1 else 0)

        // Seven bytes are skipped without writing but still fall inside the encrypted range.
        request.buffer!!.currentPosition += 7

        request.buffer!!.encryptXtea(randomSeed!!, encryptionStart, request.buffer!!.currentPosition)
        request.buffer!!.writeShortLength(request.buffer!!.currentPosition - contentLengthStart)

        BufferedConnectionContext.queuePacket(request)

        // The packet is already queued; resetting the state makes the next processAccountCreation
        // call open a socket, and -3 marks the reply as pending.
        accountCreationReply = -3
        accountCreationStep = 1
        accountCreationTimeoutCycles = 0
        accountCreationRetries = 0

        // Only ages below 13 flag the session and set the cookie; for example, age 12 does and age
        // 13 does not.
        if (age < 13) {
            isUnder13 = true
            setUnder13Cookie()
        }
    }

    /**
     * Advances at most one connection step per call and may run several steps in the same call
     * when each one completes at once; it returns early while the socket or reply is still
     * pending.
     */
    @JvmStatic
    @OriginalMember(owner = "client!fba", name = "a", descriptor = "(I)V")
    public fun processAccountCreation() {
        if (accountCreationStep == 0) {
            return
        }

        try {
            // Time out after 2000 cycles
            if (++accountCreationTimeoutCycles > 2000) {
                if (Connection.connection != null) {
                    Connection.connection!!.close()
                    Connection.connection = null
                }

                // Retries 0 and 1 lead to another attempt; reaching 2 ends the machine with reply
                // -5.
                if (accountCreationRetries >= 2) {
                    accountCreationStep = 0
                    accountCreationReply = -5
                    return
                }

                // After this reset the same call falls through into step 1 and opens a new socket
                // at once.
                LoginManager.CURRENT_CONNECTION_CONTEXT!!.cycleConnectionMode()
                accountCreationStep = 1
                accountCreationTimeoutCycles = 0
                accountCreationRetries++
            }

            // Step 1: Open connection
            if (accountCreationStep == 1) {
                LoginManager.socketRequest = LoginManager.CURRENT_CONNECTION_CONTEXT!!.openSocket(GameShell.signLink)
                accountCreationStep = 2
            }

            // Step 2: Wait for connection
            if (accountCreationStep == 2) {
                // Status 2 is raised as an IOException so it goes through the catch block's retry
                // logic; any status other than 1 keeps waiting.
                if (LoginManager.socketRequest!!.status == 2) {
                    throw IOException()
                }

                if (LoginManager.socketRequest!!.status != 1) {
                    return
                }

                Connection.connection = AsyncConnection.create(LoginManager.socketRequest!!.result as Socket?)
                LoginManager.socketRequest = null

                // The queued request is flushed only after Connection.connection has been
                // assigned.
                BufferedConnectionContext.flush()

                accountCreationStep = 4
            }

            // Step 4: Read the one-byte reply
            if (accountCreationStep == 4) {
                if (Connection.connection!!.hasAvailable(1)) {
                    Connection.connection!!.read(1, 0, BufferedConnectionContext.receivedBuffer.buffer)
                    // Masking with 0xFF gives the unsigned value, so a byte of -1 becomes 255.
                    accountCreationReply = BufferedConnectionContext.receivedBuffer.buffer!![0].toInt() and 0xFF
                    accountCreationStep = 0

                    Connection.connection!!.close()
                    Connection.connection = null
                }
            }
        } catch (ex: IOException) {
            // The retry budget is the same as for timeouts: retries 0 and 1 reconnect, and the
            // third failure sets -4.
            if (Connection.connection != null) {
                Connection.connection!!.close()
                Connection.connection = null
            }

            if (accountCreationRetries < 2) {
                LoginManager.CURRENT_CONNECTION_CONTEXT!!.cycleConnectionMode()
                accountCreationTimeoutCycles = 0
                accountCreationRetries++
                accountCreationStep = 1
            } else {
                accountCreationReply = -4
                accountCreationStep = 0
            }
        }
    }

    /**
     * Fills a 518-byte scratch packet with byte 10, four seed ints, ten random ints and one random
     * short, 59 bytes before applyRSA. It then appends the result to tcpPacket and returns the
     * seeds for the caller's XTEA step.
     */
    @JvmStatic
    @OriginalMember(owner = "client!gb", name = "a", descriptor = "(Lclient!wm;Z)[I")
    public fun writeRsaBlock(@OriginalArg(0) tcpPacket: TcpPacket?): IntArray? {
        val buffer = Packet(518)

        val randomSeed = IntArray(4)
        for (i in randomSeed.indices) {
            randomSeed[i] = secureSeed()
        }

        buffer.writeByte(10)
        buffer.writeInt(randomSeed[0])
        buffer.writeInt(randomSeed[1])
        buffer.writeInt(randomSeed[2])
        buffer.writeInt(randomSeed[3])

        repeat(10) {
            buffer.writeInt((random() * 99999999.0).toInt())
        }

        buffer.writeShort((random() * 99999999.0).toInt())
        // The login key: RuneTek5 sets Loader's key and LoginManager's together.
        buffer.applyRSA()

        tcpPacket!!.buffer!!.writeBytes(buffer.buffer, 0, buffer.currentPosition)

        return randomSeed
    }

    /**
     * Uses the same framing and encryption as sendCreateConnectRequest, but the encrypted part
     * holds only the username and language. It shares the step machine and accountCreationReply
     * with that method.
     */
    @JvmStatic
    @OriginalMember(owner = "client!vea", name = "a", descriptor = "(Ljava/lang/String;I)V")
    public fun sendCreateAvailableRequest(@OriginalArg(0) username: String?) {
        val tcpPacket = TcpPacket.createLoginPacket()

        tcpPacket.buffer!!.writeByte(LoginProt.ACCOUNT_CREATE_AVAILABLE_REQUEST.id)
        tcpPacket.buffer!!.writeShort(0)
        val contentLengthStart = tcpPacket.buffer!!.currentPosition
        tcpPacket.buffer!!.writeShort(634)

        val randomSeed: IntArray? = writeRsaBlock(tcpPacket)
        val encryptionStart = tcpPacket.buffer!!.currentPosition
        tcpPacket.buffer!!.writeString(username!!)
        tcpPacket.buffer!!.writeByte(ClientState.language)
        tcpPacket.buffer!!.currentPosition += 7
        tcpPacket.buffer!!.encryptXtea(randomSeed!!, encryptionStart, tcpPacket.buffer!!.currentPosition)
        tcpPacket.buffer!!.writeShortLength(tcpPacket.buffer!!.currentPosition - contentLengthStart)
        BufferedConnectionContext.queuePacket(tcpPacket)
        accountCreationStep = 1
        accountCreationReply = -3
        accountCreationTimeoutCycles = 0
        accountCreationRetries = 0
    }

    /**
     * Does nothing without an applet; any failure while building or evaluating the cookie is
     * swallowed.
     */
    @JvmStatic
    @OriginalMember(owner = "client!uv", name = "f", descriptor = "(I)V")
    public fun setUnder13Cookie() {
        if (GameShell.applet == null) {
            return
        }

        try {
            val cookieHost = GameShell.applet!!.getParameter("cookiehost")
            // Divides the millisecond clock into whole days and subtracts 11745; for example,
            // 20000 days gives 8255.
            val birthdate = (Utils.currentTimeMillis() / 86400000L).toInt() - 11745
            val cookie = "usrdob=" + birthdate + "; version=1; path=/; domain=" + cookieHost
            BrowserJavaScript.evalJavaScript(GameShell.applet, "document.cookie=\"" + cookie + "\"")
        } catch (e: Throwable) { }
    }
}
