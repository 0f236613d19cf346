package cern.fesa.model.instance.util.impl;

/**
 * String helpers used to write instance files.
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Returns the indentation of an XML line.
	 * 
	 * @param n
	 *            number of spaces
	 * @return a string of n spaces
	 */
	public static String nbsp(int n) {
		// Zero gives an empty string; a negative n makes String.repeat throw
		// IllegalArgumentException.
		return " ".repeat(n);
	}
}
