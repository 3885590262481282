package com.calnelio.tee.agentlibrary;

import com.calnelio.tee.agentlibrary.util.ArrayUtils;

/**
 * Represents a CMP command.
 *
 */
public class CmpCommand implements Validatable {

	public final int id;
	public final boolean ignoreError;
	public final byte[] content;

    /**
     * @param id the identifier of the CMP command.
     *
     * @param ignoreError true if errors in execution of this command should be ignored.
     *
     * @param content byte array containing the CMP command to be executed.
     */
	public CmpCommand(int id , boolean ignoreError , byte[] content ) {
		this.id = id;
		// When true, a failure while executing this command is ignored.
		this.ignoreError = ignoreError;
		this.content = ArrayUtils.copy(content);
	}

	/**
	 * @return A copy of the byte content of the CMP command.
	 */
	public byte[] getContent() {
		return ArrayUtils.copy(this.content);
	}

	/**
	 * @return the id which originally instantiated this object.
	 */
	public int getId() {
		return id;
	}

    /**
     * @return true if errors in execution of this command should be ignored, false otherwise
     */
	public boolean isIgnoreError() {
		return ignoreError;
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void validate() throws TeeException {
		// Only the content is checked; any id is accepted. The error code is the same 5108 that
		// Binary uses.
		if (content == null) throw new TeeException("CMP command content can not be null", 5108);

	}

}
