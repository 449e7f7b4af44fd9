package unnamed

/**
 * Decoded JPEG pixels — row-major ARGB, size `width * height`.
 */
public class JpegPixels(
    public val width: Int,
    public val pixels: IntArray,
    public val height: Int,
)
