// Stand-in for the Fyber SDK's IdException.
package com.fyber.exceptions;

public class IdException extends Exception {
    public IdException(String message) {
        super(message);
    }
}
