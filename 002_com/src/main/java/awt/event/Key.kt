/*
 * Gathers key event ids and virtual key codes as Int properties of one object, for matching
 * against event ids and key codes. None of them is const, so they work in when branches and
 * comparisons but not in annotations. VK_UNDEFINED differs from the rest because it is a var whose
 * setter is private, so code outside this object can only read it.
 */
package awt.event

object Key {
	val KEY_PRESSED = 401
	val KEY_RELEASED = 402
	val KEY_TYPED = 400

	var VK_UNDEFINED = 0x0
		private set
	val VK_ENTER = 10
	val VK_BACK_SPACE = 8
	val VK_TAB = 9
	val VK_SHIFT = 16
	val VK_CONTROL = 17
	val VK_ALT = 18
	val VK_ESCAPE = 27
	val VK_SPACE = 32
	val VK_LEFT = 37
	val VK_UP = 38
	val VK_RIGHT = 39
	val VK_DOWN = 40
	val VK_DELETE = 127
	val VK_HOME = 36
	val VK_END = 35
	val VK_PAGE_UP = 33
	val VK_PAGE_DOWN = 34

	/**
	 * The digit codes run from 0x30 to 0x39, which are the ASCII codes of the characters 0 to 9,
	 * so VK_0 + n gives the code of digit n.
	 */
	val VK_0 = 0x30
	val VK_1 = 0x31
	val VK_2 = 0x32
	val VK_3 = 0x33
	val VK_4 = 0x34
	val VK_5 = 0x35
	val VK_6 = 0x36
	val VK_7 = 0x37
	val VK_8 = 0x38
	val VK_9 = 0x39
	/**
	 * The letter codes match the ASCII codes of uppercase A to Z, so VK_A + 2 equals VK_C, 0x43.
	 */
	val VK_A = 0x41
	val VK_B = 0x42
	val VK_C = 0x43
	val VK_D = 0x44
	val VK_E = 0x45
	val VK_F = 0x46
	val VK_G = 0x47
	val VK_H = 0x48
	val VK_I = 0x49
	val VK_J = 0x4A
	val VK_K = 0x4B
	val VK_L = 0x4C
	val VK_M = 0x4D
	val VK_N = 0x4E
	val VK_O = 0x4F
	val VK_P = 0x50
	val VK_Q = 0x51
	val VK_R = 0x52
	val VK_S = 0x53
	val VK_T = 0x54
	val VK_U = 0x55
	val VK_V = 0x56
	val VK_W = 0x57
	val VK_X = 0x58
	val VK_Y = 0x59
	val VK_Z = 0x5A
}
