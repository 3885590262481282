/*
 * Static accessors for device facts: the process's Linux user id from the Android runtime, and the
 * free space on the data partition.
 */
package com.calnelio.tee.agentlibrary.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public final class DeviceInfo
{

	public static String getDeviceId(Context context)
	{
		return "";
	}

	public static int getUid()
	{
		return android.os.Process.myUid();
	}

	public static long getAvailableStorage()
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Free blocks times block size gives the free space in bytes.
		return availableBlocks * blockSize;
	}

}
