package com.allabex.game.runetek5

/** A world's address (world id, host, ports) is a [com.allabex.game.runetek5.network.ConnectionInfo]. */
public typealias WorldConnectionInfo = com.allabex.game.runetek5.network.ConnectionInfo
