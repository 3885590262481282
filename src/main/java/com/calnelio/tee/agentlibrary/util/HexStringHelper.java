package com.calnelio.tee.agentlibrary.util;

import java.util.Locale;

/**
 * Helper to process Hexa Strings processing
 */
public final class HexStringHelper {

	/**
	 * Convert a byte array to a hex representation
	 *
	 * @param value byte array
	 * @return String hex representation of byte array
	 */
	public static String convertBytesToHex(byte[] value) {
		final StringBuffer res = new StringBuffer(2 * value.length);
		for (int i = 0; i < value.length; i++) {
			res.append(nibbleToHexChar(value[i] >> 4));
			res.append(nibbleToHexChar(value[i] & 0x0f));
		}
		return res.toString().toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Convert a hexadecimal string into a byte array
	 *
	 * @param input Input string
	 * @return a byte array computed from a hex string
	 */
	public static byte[] hexaToBytes(String input) {
		byte[] ret;
		String tempString = (input.length() % 2 == 1) ? "0" + input : input;
		int length = (tempString.length() + 1) / 2;
		ret = new byte[length];
		for (int i = 0; i < length; i++) {
			ret[i] = (byte) Integer.parseInt(tempString.substring(2 * i, 2 * i + 2), 16);
		}
		return ret;
	}

	/**
	 * Convert a hexadecimal string to a character string
	 *
	 * @param input Hex input string
	 * @return string computed from hex string, or null for a null or empty input
	 */
	public static String hexToString(String input) {
		String ret = null;
		if (input != null && input.length() > 0) {
			int length = input.length() / 2;
			byte[] bArray = new byte[length];
			int off = 0;
			for (int i = 0; i < length; i++) {
				bArray[i] = (byte) (Integer.parseInt(input.substring(off, off + 2), 16) & 0xFF);
				off += 2;
			}
			ret = new String(bArray);
		}
		return ret;
	}

	/**
	 * Convert a char array to a hex string representation
	 *
	 * @param value char array
	 * @return a hex string representation of chars
	 */
	public static String charsToHex(char[] value) {
		StringBuffer res = new StringBuffer(2 * value.length);
		for (int i = 0; i < value.length; i++) {
			res.append(nibbleToHexChar(value[i] >> 4));
			res.append(nibbleToHexChar(value[i] & 0x0f));
		}
		return res.toString();
	}

	/**
	 * Convert the low nibble of a value to its lowercase hex character
	 *
	 * @param value value whose low four bits are converted
	 * @return hex character of the low nibble
	 */
	public static char nibbleToHexChar(int value) {
		value = value & 0x0f;
		if (value >= 10) {
			value = value - 10 + 'a';
		} else {
			value += '0';
		}
		return (char) value;
	}
}
