// Stand-in for the Facebook login SDK (a sign-in service that cannot run here): an SDK failure.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
