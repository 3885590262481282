/*
 * Converts between JSON text and Java objects through one shared Gson instance built when the
 * class loads. Each byte[] value goes through Base64Adapter and appears in JSON as a single Base64
 * string. Syntax and argument errors while reading are rethrown as JsonException with ERROR_PARSE.
 * I/O and argument errors while writing become ERROR_SERIALIZATION. Callers therefore handle one
 * checked exception type.
 */
package com.calnelio.tee.agentlibrary.util;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

public final class JsonUtils
{

	public static Gson gson;

	static
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(byte[].class, new Base64Adapter());
		gsonBuilder.disableHtmlEscaping();
		gson = gsonBuilder.create();
	}

	public static <T> T fromJson(InputStream inputStream, Class<T> classOfT) throws JsonException
	{
		// The reader uses the platform default charset and is not closed here, so closing the
		// stream stays with the caller.
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		try
		{
			return gson.fromJson(inputStreamReader, classOfT);
		}
		catch (JsonSyntaxException exception)
		{
			throw new JsonException(JsonException.ERROR_PARSE, "Failed to parse json", exception);
		}
		catch (IllegalArgumentException exception)
		{
			throw new JsonException(JsonException.ERROR_PARSE, "Failed to parse json", exception);
		}
	}

	public static <T> T fromJson(String json, Class<T> classOfT) throws JsonException
	{
		try
		{
			return gson.fromJson(json, classOfT);
		}
		catch (JsonSyntaxException exception)
		{
			throw new JsonException(JsonException.ERROR_PARSE, "Failed to parse json", exception);
		}
		catch (IllegalArgumentException exception)
		{
			throw new JsonException(JsonException.ERROR_PARSE, "Failed to parse json", exception);
		}
	}

	public static String toJson(Object src) throws JsonException
	{
		try
		{
			return gson.toJson(src);

		}
		catch (JsonIOException exception)
		{
			throw new JsonException(JsonException.ERROR_SERIALIZATION, "Failed to convert to json", exception);
		}
		catch (IllegalArgumentException exception)
		{
			throw new JsonException(JsonException.ERROR_SERIALIZATION, "Failed to convert to json", exception);
		}
	}

	/**
	 * Encodes a byte array as one Base64 string with no line breaks and decodes such strings back;
	 * for example bytes 01 02 03 become "AQID".
	 */
	public static class Base64Adapter implements JsonDeserializer<byte[]>, JsonSerializer<byte[]>
	{

		@Override
		public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
		{
			return fromJsonElement(json, typeOfT, context);
		}

		@Override
		public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context)
		{
			return toJsonElement(src, typeOfSrc, context);
		}

		public JsonElement toJsonElement(byte[] src, Type typeOfSrc, JsonSerializationContext context)
		{
			return new JsonPrimitive(new String(Base64.encode(src, Base64.NO_WRAP)));
		}

		public byte[] fromJsonElement(JsonElement json, Type typeOfT, JsonDeserializationContext context)
		{
			// Base64.decode throws IllegalArgumentException on malformed input, which the fromJson
			// methods catch and report as ERROR_PARSE.
			return Base64.decode(json.getAsString(), Base64.NO_WRAP);
		}

	}

}
