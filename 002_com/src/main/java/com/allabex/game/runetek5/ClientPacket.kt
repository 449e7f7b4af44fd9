package com.allabex.game.runetek5

/** A client packet type (opcode and size): [com.allabex.game.runetek5.network.packet.ClientProt]. */
typealias ClientPacket = com.allabex.game.runetek5.network.packet.ClientProt
