package com.welrotec.common.securekeypad.utils;

/**
 *
 * Enum to hold the text alignment values.
 */
public enum TextAlignment {

	LEFT(0),

	CENTER(1),

	RIGHT(2);

	/**
	 * These fields start null. getLeft and getCenter fill them lazily, and setLeft and setCenter
	 * can remap them to any constant.
	 */
	public static TextAlignment leftAlignment;

	public static TextAlignment centerAlignment;

	public int value;

	/**
	 * Values 0, 1 and 2 match the declaration order of the constants.
	 */
	TextAlignment(final int value) {
		this.value = value;
	}

	/**
	 * Get left alignment.
	 *
	 * @return Textalignment
	 */
	public static TextAlignment getLeft() {
		if (leftAlignment == null) {
			leftAlignment = LEFT;
		}
		return leftAlignment;
	}

	/**
	 * Get center alignment.
	 *
	 * @return Textalignment
	 */
	public static TextAlignment getCenter() {
		if (centerAlignment == null) {
			centerAlignment = CENTER;
		}
		return centerAlignment;
	}

	/**
	 * Get alignment value.
	 *
	 * @return int
	 */
	public int getValue() {
		return value;
	}


	/**
	 * Set the alignment returned as center alignment.
	 *
	 * @param alignment the aligment.
	 */
	public static void setCenter(final TextAlignment alignment) {
		// Passing null makes the next getCenter return CENTER again.
		centerAlignment = alignment;
	}

	/**
	 * Set the alignment returned as left alignment.
	 *
	 * @param alignment the aligment.
	 */
	public static void setLeft(final TextAlignment alignment) {
		// Passing null makes the next getLeft return LEFT again.
		leftAlignment = alignment;
	}
}
