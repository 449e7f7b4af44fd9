package com.allabex.game.runetek5

/** The zone update packets stand in network.packet; some files import them from here. */
typealias UpdateZonePacket = com.allabex.game.runetek5.network.packet.UpdateZonePacket
