/*
 * Static helpers for byte and char arrays: joining several byte arrays into one, making a copy,
 * and overwriting contents with zeros in place.
 */
package com.calnelio.tee.agentlibrary.util;

public final class ArrayUtils
{

	/**
	 * Sums the lengths of the non-null parts first, then copies each part in order, so parts
	 * {1,2}, null, {3} give {1,2,3}.
	 */
	public static byte[] concat(byte[]... information)
	{
		if (information == null || information.length == 0)
		{
			return new byte[0];
		}
		else if (information.length == 1)
		{
			// A single part is returned as is, not copied, so the caller shares that array.
			return information[0];
		}
		int length = 0;
		for (byte[] item : information)
		{
			if (item != null)
			{
				length += item.length;
			}
		}
		byte[] raw_information = new byte[length];
		int index = 0;
		for (byte[] item : information)
		{
			if (item != null)
			{
				System.arraycopy(item, 0, raw_information, index, item.length);
				index += item.length;
			}
		}
		return raw_information;
	}

	public static void wipe(byte[] array)
	{
		if (array == null)
		{
			return;
		}
		for (int i = 0; i < array.length; i++)
		{
			array[i] = 0;
		}
	}

	public static byte[] copy(byte[] array)
	{
		if (array == null)
		{
			return null;
		}
		byte[] copy = new byte[array.length];
		System.arraycopy(array, 0, copy, 0, array.length);
		return copy;
	}

	public static void wipe(char[] chars)
	{
		if (chars == null)
		{
			return;
		}
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = 0;
		}
	}

	/**
	 * Null entries are skipped, and each other array is zeroed in place by wipe.
	 */
	public static void wipeAll(byte[]... arrays)
	{
		for (int i = 0; i < arrays.length; i++)
		{
			if (arrays[i] != null)
			{
				wipe(arrays[i]);
			}
		}
	}

}
