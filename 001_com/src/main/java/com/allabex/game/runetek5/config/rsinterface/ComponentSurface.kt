/*
 * Serves as the base type for component drawing surfaces.
 */
package com.allabex.game.runetek5.config.rsinterface

abstract class ComponentSurface
