package com.allabex.game.runetek5.network.packet

/** A Grand Exchange offer, under the name some callers use. */
typealias StockMarketOffer = GrandExchangeSlot
