package com.calnelio.tee.agentlibrary;

import com.calnelio.tee.agentlibrary.util.ArrayUtils;

/** CMP Response class. */
public class CmpResponse implements Validatable {

    /** The content of the response. */
    public final byte[] content;

    /** The identifier. */
    public int id;

    /**
     * Instantiates a new cmp response.
     *
     * @param id the id of the response
     * @param content the content
     */
    public CmpResponse(int id, byte[] content) {
        // id is a public non-final field, so it can change after construction. content is final.
        this.id = id;

        // Defensive copy of the content
        this.content = ArrayUtils.copy(content);
    }

    /**
     * Gets the content.
     *
     * @return the content
     */
    public byte[] getContent() {
        // Defensive copy of the content
        return ArrayUtils.copy(content);
    }

    /**
     * Gets the id.
     *
     * @return the id
     */
    public int getId() {
        return id;
    }

    /** {@inheritDoc} */
    @Override
    public void validate() throws TeeException {
        // Only content is checked. Any id value passes.
        if (content == null) {
            // Callers see 5108 through getErrorCode.
            throw new TeeException("CMP Response content can not be null", 5108);
        }
    }
}
