package com.allabex.game.runetek5.js5

import com.allabex.game.runetek5.js5.request.Js5NetQueue

/** The file server request queue, under the name some callers use. */
typealias Js5WorkerThread = Js5NetQueue
