/*
 * Checked exception that carries a numeric code with its message; JsonUtils raises ERROR_PARSE
 * when reading fails and ERROR_SERIALIZATION when writing fails.
 */
package com.calnelio.tee.agentlibrary.util;

public class JsonException extends Exception
{

	public static final int ERROR_PARSE = 101;
	public static final int ERROR_SERIALIZATION = 102;
	public static final long serialVersionUID = 1L;
	public transient final int errorCode;

	public JsonException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public JsonException(int errorCode, String message, Throwable throwable)
	{
		super(message, throwable);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}



}
