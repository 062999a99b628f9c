/*
 * Unchecked exception carrying an ErrorCode together with a message and a cause.
 */
package com.d.a.a;

/**
 * Generic SDK exception.
 *
 * @see ErrorCode
 */
public class SdkException extends RuntimeException {

    protected ErrorCode errorCode;

    public SdkException(ErrorCode errorCode, String message, Throwable e) {
        super(message, e);
        this.errorCode = errorCode;
    }

}
