package com.allabex.game.runetek5.network.newsitem

/** One news item of the login screen: three lines of text. */
class NewsItem(@JvmField val line1: String, @JvmField val line2: String, @JvmField val line3: String)
