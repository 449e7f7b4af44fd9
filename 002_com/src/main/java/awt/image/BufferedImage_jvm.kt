package awt.image

/** BufferedImage.TYPE_INT_RGB: 8-bit RGB packed into ints, no alpha. */
const val BUFFERED_IMAGE_TYPE_INT_RGB: Int = java.awt.image.BufferedImage.TYPE_INT_RGB
