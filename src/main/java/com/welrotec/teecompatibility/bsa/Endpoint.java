/*
 * Mutable holder for the URI of the next bootstrap request, which updateNextUri rewrites after
 * each response, plus a fixed timeout value.
 */
package com.welrotec.teecompatibility.bsa;

public final class Endpoint {
    public String nextUri;
    public final int timeout;

    public Endpoint(String nextUri, int timeout) {
        this.nextUri = nextUri;
        this.timeout = timeout;
    }

    public String getNextUri() {
        return nextUri;
    }

    public void setNextUri(String nextUri) {
        this.nextUri = nextUri;
    }

    public int getTimeout() {
        return timeout;
    }
}
