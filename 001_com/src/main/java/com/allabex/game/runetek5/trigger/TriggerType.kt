package com.allabex.game.runetek5.trigger

/** A kind of client trigger (client script hook), identified by its numeric id. */
interface TriggerType
