/*
 * Message-only BralelioException subtype; like its base, it is checked and not an Exception.
 */
package com.bralelio.exception;

public class NotAuthorizedException extends BralelioException {

    public NotAuthorizedException(String string) {
        super(string);
    }
    

}
