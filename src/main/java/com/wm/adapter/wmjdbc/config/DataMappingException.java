package com.wm.adapter.wmjdbc.config;

/**
 * A value that a mapping cannot convert; the message carries the error code (338: type mismatch).
 */
public class DataMappingException extends Exception {

    /**
     * The code becomes part of the message, and the message is all a caller can test for.
     */
    public DataMappingException(int errorCode) {
        super("Data mapping error " + errorCode);
    }
}
