/*
 * Message-only BralelioException subtype that callers can catch apart from other failures.
 */
package com.bralelio.exception;

public class MappingException extends BralelioException {

    public MappingException(String string) {
        super(string);
    }
    
}
