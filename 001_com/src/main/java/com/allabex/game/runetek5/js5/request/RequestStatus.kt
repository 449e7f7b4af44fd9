package com.allabex.game.runetek5.js5.request

/**
 * Ordered status values: regular below priority below received.
 */
class RequestStatus {

    companion object {
        /**
         * Regular priority status for a resource
         */
        const val REGULAR = -1
        /**
         * Highest priority status for a resource
         */
        const val PRIORITY = 0
        /**
         * Status of a resource that has been received
         */
        const val RECEIVED = 1
    }

}
