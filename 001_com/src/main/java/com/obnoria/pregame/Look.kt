package com.obnoria.pregame

/** Button styles. */
enum class Look { PRIMARY, SECONDARY, GHOST, LINK, NAV, ICON, TOGGLE }
