/*
 * Stand-in for Facebook sign-in's exception (the served package doesn't resolve under Maven).
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
