package lang

/** Rounds half up to the nearest int, as Math.round(float). */
fun round(value: Float): Int = Math.round(value)

/** Rounds half up to the nearest long, as Math.round(double). */
fun round(value: Double): Long = Math.round(value)
