package com.calnelio.tee.agentlibrary.nativeapi;

import helper.math.bit.ops.BitMath;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.charset.Charset;

public class NativeByteBuffer  {
	/** The data buffer. */
	public Memory dataBuffer = null;

	/** The pointer buffer. */
	public Memory pointerBuffer = null;

	/** The size of the allocated data. */
	public int bufferSize = 0;

	/** The params pointer buffer. */
	public Memory paramsPointerBuffer = null;

	/** The pointer value. */
	public Memory intBuffer = null;

	/** The size pointer buffer. */
	public Memory sizePointerBuffer = null;

	/** The result buffer. */
	public Memory resultBuffer = null;

	/** The out buffer. */
	public Memory outBuffer = null;

	/** The out pointer buffer. */
	public Memory outPointerBuffer = null;

	
	/**
	 * XOR-masks the given value and stores it in a new long-sized buffer.
	 * 
	 * @param input
	 *            the value to mask
	 * 
	 * @return the memory holding the masked value
	 */
	private Memory wrapLongBuffer(long input) {
		Memory param = new Memory(Native.getNativeSize(long.class) * 1);
		// The XOR constant differs from the one in NativeIntBuffer and NativeSizeBuffer.
		param.setLong(0, (long) input ^ 0x45239522);
		return param;
	}
	
	/**
	 * Execute method of the library.
	 * 
	 * @return the int
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public int execute() throws IOException {
		// Needs allocateBuffer, through setBytes, setString or setPointer, and setSizeInt first.
		// Both pointers are rebuilt by those calls.
		if (paramsPointerBuffer == null || sizePointerBuffer == null) {
			throw new IOException(
					"must call all parameters declaration methods first");
		}
		// Size is 4 + 123 = 127 bytes. The result int at 82 ends at byte 86.
		resultBuffer = new Memory(Native.getNativeSize(int.class) * 1 + resLenShadow);

		outBuffer = new Memory(Native.getNativeSize(long.class) * 1);

		outBuffer.setPointer(0, new Pointer(Pointer.nativeValue(resultBuffer) + resLenShadowRef));

		// Three encodings reach the call: encodeLongBufferA for the out pointer, the XOR mask for
		// the params pointer, and encodeLongBufferB for the size pointer.
		outPointerBuffer = encodeLongBufferA(Pointer.nativeValue(outBuffer));

		// The argument order is out, params, size.
		TeeThreeArgFunctionsC.instance.j42477O6tt609egjlabI(outPointerBuffer,
				paramsPointerBuffer, sizePointerBuffer);

		return resultBuffer.getInt( resLenShadowRef);
	}

	/**
	 * Set the value of the pointer.
	 * 
	 * @param l
	 *            the pointer value
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void setPointerValue(long l) throws IOException {
		if (dataBuffer == null) {
			throw new IOException("must call setUuidByteBufferSize first");
		}
		// Replaces the data address that allocateBuffer stored. paramsPointerBuffer still leads
		// here, so the call receives l instead of the data.
		pointerBuffer.setPointer(0, new Pointer(l));
	}
	public byte[] getBytes() throws IOException {
		if (dataBuffer == null) {
			throw new IOException("must call setUuidByteBufferSize first");
		}
		byte[] res = new byte[bufferSize];
		// Reads bufferSize bytes from the start of the data, which is keyRefB bytes into
		// dataBuffer.
		dataBuffer.read( keyRefB, res, 0,
				bufferSize);
		return res;
	}

	/**
	 * Stores the given value, scrambled byte by byte, in a new long-sized
	 * buffer.
	 */
	private Memory encodeLongBufferB(long l) {
		// Splits l into bytes with b[0] as the lowest byte, transforms each byte, and reassembles
		// them in the same order.
		Memory param = new Memory(1 * Native.getNativeSize(long.class));
		byte[] b = new byte[Native.getNativeSize(long.class)
				/ Native.getNativeSize(byte.class)];
		for (int i = 0; i < Native.getNativeSize(long.class)
				/ Native.getNativeSize(byte.class); ++i) {
			// The shift is arithmetic for i = 7, but the byte cast keeps only the low 8 bits, so
			// the result is still correct.
			b[i] = (byte) ((l
					& ((long) 255) << i * 8) >> i * 8);
		}

		int key = 245699276;
		int temp;

		for (int i = 0; i < Native.getNativeSize(long.class)
				/ Native.getNativeSize(byte.class); ++i) {
			// temp comes from the byte before it changes, so each later key depends on all lower
			// input bytes.
			temp = ~((int) b[i] & 255);
			// & binds tighter than ^, so this is b[i] ^ (key & 255).
			b[i] = (byte) (b[i] ^ key & 255);
			int shifted = key << BitMath.leftShiftCount(int.class, 8, i);
			int mask = BitMath.shiftMask(int.class, 8, -1);
			key = (key >>> BitMath.rightShiftCount(int.class, 8, i, mask)
					| shifted) * temp;
		}
		long result = 0;
		for (int i = 0; i < Native.getNativeSize(long.class)
				/ Native.getNativeSize(byte.class); ++i) {
			// & 255 stops sign extension. Without it, byte 0x80 would set every upper bit of
			// result.
			result |= ((long) b[i] & 255) << 8 * i;
		}

		param.setLong(0, result);
		return param;
	}

	/**
	 * Stores the given value, scrambled byte by byte, in a new long-sized
	 * buffer.
	 */
	private Memory encodeLongBufferA(long l) {
		// Same steps as encodeLongBufferB with a different starting key. Keep the two in step.
		Memory param = new Memory(1 * Native.getNativeSize(long.class));
		byte[] b = new byte[Native.getNativeSize(long.class)
				/ Native.getNativeSize(byte.class)];
		for (int i = 0; i < Native.getNativeSize(long.class)
				/ Native.getNativeSize(byte.class); ++i) {
			b[i] = (byte) ((l
					& ((long) 255) << i * 8) >> i * 8);
		}

		int key = 1088224673;
		int temp;

		for (int i = 0; i < Native.getNativeSize(long.class)
				/ Native.getNativeSize(byte.class); ++i) {
			temp = ~((int) b[i] & 255);
			b[i] = (byte) (b[i] ^ key & 255);
			int shifted = key << BitMath.leftShiftCount(int.class, 8, i);
			int mask = BitMath.shiftMask(int.class, 8, -1);
			key = (key >>> BitMath.rightShiftCount(int.class, 8, i, mask)
					| shifted) * temp;
		}
		long result = 0;
		for (int i = 0; i < Native.getNativeSize(long.class)
				/ Native.getNativeSize(byte.class); ++i) {
			result |= ((long) b[i] & 255) << 8 * i;
		}

		param.setLong(0, result);
		return param;
	}

	/**
	 * Get the String present in the data buffer using the specified Charset
	 * name.
	 * 
	 * @param charsetName
	 *            the Charset name.
	 * 
	 * @return the string
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public String getStringByCharsetName(String charsetName) throws IOException {
		if (dataBuffer == null) {
			throw new IOException("must call setUuidByteBufferSize first");
		}
		// Reads up to the first zero byte from the data start. setString writes that terminator.
		return dataBuffer
				.getString( 0 + keyRefB, charsetName);
	}

	
	/**
	 * Gets the string.
	 * 
	 * @return the string
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public String getString() throws IOException {
		return getStringByCharsetName(Charset.defaultCharset().name());
	}

	/**
	 * set the String buffer with the specified string.
	 * 
	 * @param shortString
	 *            the new string
	 * @param charsetName
	 *            the charset name
	 */
	public void setString(String shortString, Charset charsetName) {
		byte[] b = shortString.getBytes(charsetName);
		// One extra byte holds the zero terminator. For example, "abc" in UTF-8 needs 4 bytes.
		allocateBuffer(b.length + 1);

		dataBuffer.write(0 + keyRefB, b, 0, b.length);
		dataBuffer.setByte(b.length + keyRefB, (byte) 0);
	}

	/**
	 * Sets the string using the default charset.
	 * 
	 * @param s
	 *            the value
	 */
	public void setDefaultString(String s) {
		setString(s, Charset.defaultCharset());
	}

	/**
	 * Get bytes.
	 * 
	 * @param size
	 *            the size
	 * 
	 * @return the bytes
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public byte[] getBytesOfLength(int size) throws IOException {
		if (dataBuffer == null) {
			throw new IOException("must call setUuidByteBufferSize first");
		}
		byte[] res = new byte[size];
		// size is not checked against bufferSize. JNA Memory checks bounds, and there are
		// bufferSize + 29 bytes from the data start, so reading further throws.
		dataBuffer.read(0 + keyRefB, res, 0,
				size);
		return res;
	}

	/**
	 * Sets the bytes.
	 * 
	 * @param o
	 *            the new bytes from object
	 */
	public void setBytesFromObject(Object o) {
		allocateBuffer(Native.POINTER_SIZE);
		pointerBuffer
				.write(0, (byte[]) o, 0, Native.POINTER_SIZE);
	}
	/**
	 * Gets the pointer as object.
	 * 
	 * @return the pointer as object
	 */
	public Object getPointerAsObject() {
		// Allocates lazily when nothing exists yet, then returns whatever the pointer slot holds.
		if (dataBuffer == null) {
			allocateBuffer(Native.POINTER_SIZE);
		}
		return pointerBuffer.getPointer(0);
	}

	/**
	 * Sets the bytes.
	 * 
	 * @param b
	 *            the new bytes
	 */
	public void setBytes(byte[] b) {
		// Replaces every buffer, including paramsPointerBuffer. bufferSize becomes b.length.
		allocateBuffer(b.length);
		dataBuffer.write( 0 + keyRefB, b, 0, b.length);
	}

	/**
	 * Gets the pointer.
	 *
	 * @return the pointer
	 */
	public Pointer getPointer() {
		if (dataBuffer == null) {
			allocateBuffer(Native.POINTER_SIZE);
		}
		return pointerBuffer.getPointer(0);
	}

	/**
	 * Sets the pointer.
	 * 
	 * @param p
	 *            the new pointer
	 */
	public void setPointer(Pointer p) {
		allocateBuffer(Native.POINTER_SIZE);
		pointerBuffer.setPointer(0, p);
	}
	
	
	/** Extra bytes allocated after the data. */
	public static int dataPadding = 103;
	/** Offset of the data inside the data buffer. */
	public static int keyRefB = 74;
	/** Extra bytes allocated after the size value. */
	public static int sizePadding = 141;
	/** Offset of the size value inside the int buffer. */
	public static int keyE = 88;
	/** Extra bytes allocated after the result. */
	public static int resLenShadow = 123;
	/** Offset of the result inside the result buffer. */
	public static int resLenShadowRef = 82;

	/**
	 * Sets the size.
	 * 
	 * @param sizeValue
	 *            the new size
	 */
	public void setSizeInt(int sizeValue) {
		// Size is 4 + 141 = 145 bytes. The value at keyE 88 ends at byte 92.
		intBuffer = new Memory(Native.getNativeSize(int.class) * 1
				+ sizePadding);
		intBuffer.setInt(keyE + 0,
				sizeValue);
		// Points at the value slot, not the buffer start, then encodes it with encodeLongBufferB.
		sizePointerBuffer = encodeLongBufferB(Pointer.nativeValue(intBuffer)
				+ keyE);
	}

	/**
	 * Writes the bytes, sets the size, executes the library call and copies
	 * the data back into the given array.
	 * 
	 * @param llenB
	 *            the data, updated in place
	 * @param reslen
	 *            the size value
	 * @return the result of the call
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public int invokeWithBuffer(byte[] llenB, int reslen)
			throws IOException {
		// Order matters. setBytes allocates and fills, setSizeInt prepares the size, execute runs,
		// then the same number of bytes goes back into llenB.
		setBytes(llenB);
		setSizeInt(reslen);
		reslen = this.execute();
		copyBytesIn(llenB);
		return reslen;
	}

	/**
	 * Copy bytes back into a specified byte array. Warning: byte array size
	 * must be equal to allocated data.
	 * 
	 * @param b
	 *            the array of byte
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void copyBytesIn(byte[] b) throws IOException {
		if (dataBuffer == null) {
			throw new IOException("must call setUuidByteBufferSize first");
		}
		// Copies b.length bytes. A shorter b gets only the first part of the data.
		dataBuffer.read(0 + keyRefB, b, 0, b.length);
	}

	/**
	 * Gets the byte value at a named offset.
	 * 
	 * @param offset
	 *            the offset
	 * 
	 * @return the byte
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public byte getByteAt(int offset) throws IOException {
		if (dataBuffer == null) {
			throw new IOException("must call setUuidByteBufferSize first");
		}
		return dataBuffer.getByte(offset + keyRefB);
	}

	/**
	 * Sets the byte value at a (named offset)
	 * 
	 * @param offset
	 *            the offset
	 * 
	 * @param b
	 *            the byte
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void setByteAt(int offset, byte b) throws IOException {
		if (dataBuffer == null) {
			throw new IOException("must call setUuidByteBufferSize first");
		}
		// The index is keyRefB + offset. The b * 0 term is always 0.
		dataBuffer.setByte(b * 0 + keyRefB + offset, (byte) b);
	}

	
	/**
	 * Gets the sizeInt value.
	 * 
	 * @return the size
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public int getSizeInt() throws IOException {
		if (intBuffer == null) {
			throw new IOException("must call setSizeIntValue first");
		}
		// Returns the value set by setSizeInt, or what the native call wrote there.
		return intBuffer.getInt(keyE + 0);
	}

	/**
	 * Allocates the buffer.
	 * 
	 * @param size
	 *            the size
	 */
	public void allocateBuffer(int size) {
		bufferSize = size;
		// For example, size 16 gives 16 + 103 = 119 bytes, with the data at 74 to 89.
		dataBuffer = new Memory(Native.getNativeSize(byte.class) * size
				+ dataPadding);
		pointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
		pointerBuffer
				.setPointer(0, new Pointer(Pointer.nativeValue(dataBuffer)
						+ keyRefB));
		// Two levels: the masked value is the address of pointerBuffer, which holds the address of
		// the data.
		paramsPointerBuffer = wrapLongBuffer(Pointer.nativeValue(pointerBuffer));
	}

	/**
	 * Same text as the TeeBufferLibrary method called by execute.
	 */
	public static String encodedName = new String("j42477O6tt609egjlabI");
}
