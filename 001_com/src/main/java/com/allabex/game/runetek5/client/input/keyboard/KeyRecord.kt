/*
 * A read-only view of one recorded keyboard event: its character, type, code, submit time and
 * flags.
 */
package com.allabex.game.runetek5.client.input.keyboard

interface KeyRecord {

  fun getCharacter(): Char
  
  fun getType(): Int
  
  fun getCode(): Int
  
  fun getTimeSubmitted(): Long
  
  fun getFlags(): Int
}
