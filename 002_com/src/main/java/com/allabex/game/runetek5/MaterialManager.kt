/*
 * Declares an empty public class with no members or behaviour.
 */
package com.allabex.game.runetek5

public class MaterialManager
