/*
 * Names the three horizontal alignments: left, centre and right.
 */
package com.obnoria.pregame

enum class Align { LEFT, CENTER, RIGHT }
