/*
 * Names the stages a login attempt can be in as enum constants; their ordinals follow declaration
 * order, starting with IDLE at zero.
 */
package com.allabex.game.runetek5.client.login

enum class LoginStep {
    IDLE,
    CONNECT,
    WAIT_FOR_CONNECTION_ACK,
    SEND_LOGIN_REQUEST,
    READ_RESPONSE,
    SHOWING_ADVERTISEMENT,
    ADVERTISEMENT_FINISHED,
    READ_HOP_BLOCKED_TIME,
    READ_LOGIN_DETAILS_SIZE,
    READ_LOGIN_DETAILS,
    READ_FIRST_PACKET,
    READ_FIRST_PACKET_HEADER,
    READ_FIRST_PACKET_SIZE,
    READ_DISALLOWED_REASON,
    READ_RECONNECT_PACKET,
}
