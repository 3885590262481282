package com.calnelio.tee.agentlibrary.http;

public final class HttpException extends java.lang.Exception {
    
    public static final long serialVersionUID = 1932410284941818677L;

    /**
     * Creates a new instance of {@link HttpException} with the specified message.
     * 
     * @param message the message to show
     */
    public HttpException(String message) {
        super(message);
    }

    /**
     * Creates a new instance of {@link HttpException} with the specified message and the root cause.
     * 
     * @param message the message to show
     * @param cause the cause of the exception
     */
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
