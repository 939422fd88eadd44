/*
 * Checked base exception holding only a message; it extends Throwable, so catch (Exception) does
 * not catch it.
 */
package com.bralelio.exception;

@SuppressWarnings("serial")
public class BralelioException extends Throwable {

    public BralelioException(final String string){
        super(string);
    }

    
}
