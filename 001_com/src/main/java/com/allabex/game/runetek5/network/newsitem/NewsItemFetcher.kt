/*
 * Downloads news items over HTTP on a background thread and serves them by index. Callers poll
 * fetch(): its first call starts a thread that runs run(). That thread reads the response line by
 * line, turns each group of three lines into a NewsItem and stores the array in newsItems. The
 * volatile fetched flag is the hand-off between the two threads; after an IOException it still
 * becomes true while newsItems stays null.
 */
package com.allabex.game.runetek5.network.newsitem

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.network.WorldConnection
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL

/**
 * Fetches the news items from the connected world's host on a background thread.
 */
class NewsItemFetcher : Runnable {

    @JvmField
    @Volatile
    var fetched: Boolean = false
    @JvmField
    var newsItems: Array<NewsItem>? = null
    @JvmField
    var thread: Thread? = null

    /**
     * Returns null for a negative or too-large id, and for any id while newsItems is still null.
     */
    operator fun get(id: Int): NewsItem? {
        return if (newsItems == null || id < 0 || id >= newsItems!!.size) null else newsItems!![id]
    }

    /**
     * Does not block: it returns false until the worker thread has set fetched. Only one thread is
     * ever created, because thread stays non-null after the first call.
     */
    fun fetch(): Boolean {
        if (fetched) {
            return true
        }

        if (thread == null) {
            thread = Thread(this).also(Thread::start)
        }

        return fetched
    }

    override fun run() {
        try {
            // The live environment uses port 80; any other uses 7000 plus the world id, so world
            // 12 gives 7012.
            val port = if (ServerEnvironment.SERVER_ENVIRONMENT == ServerEnvironment.LIVE) {
                80
            } else {
                7000 + WorldConnection.GAME_CONNECTION!!.worldId
            }

            val url = "http://${WorldConnection.GAME_CONNECTION!!.host}:$port/news.ws?game=${Client.CURRENT_GAME!!.id}"
            val reader = BufferedReader(InputStreamReader(DataInputStream(URL(url).openStream())))
            var line: String? = reader.readLine()

            val lines = ArrayList<String>()
            while (line != null) {
                lines.add(line)
                line = reader.readLine()
            }

            // Each news item spans three lines
            val values = lines.toTypedArray()
            if (values.size % 3 != 0) {
                return
            }

            val items = Array(values.size / 3) { index ->
                val i = index * 3
                NewsItem(values[i], values[i + 1], values[i + 2])
            }
            newsItems = items
        } catch (_: IOException) {
            // Ignore
        }

        fetched = true
    }
}
