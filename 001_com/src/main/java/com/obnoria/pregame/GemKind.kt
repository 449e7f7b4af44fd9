/*
 * Five gem kinds: emerald, ruby, sapphire, amber and dark.
 */
package com.obnoria.pregame

enum class GemKind { EMERALD, RUBY, SAPPHIRE, AMBER, DARK }
