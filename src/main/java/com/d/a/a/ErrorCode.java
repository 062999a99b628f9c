package com.d.a.a;

/**
 * Error codes for SDK exceptions.
 *
 */
public enum ErrorCode {

    /**
     * Error during SDK initialization, see exception message for details.
     */
    JUICE_INITIALIZATION_ERROR,
    /**
     * Error during SDK instantiation, see exception message for details.
     */
    JUICE_INSTANTIATION_ERROR,
    /**
     * Parsing error, see exception message for details.
     */
    PARSE_FAILED,
    /**
     * Unexpected error.
     */
    UNKNOWN,

    SSL_EXCEPTION,

    /**
     * Constants added at the end keep the ordinals of the earlier ones unchanged.
     */
    KEYSTORE_CERT_EXCEPTION
}
