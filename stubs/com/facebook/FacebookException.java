// Stand-in for com.facebook.FacebookException (Facebook Login, a sign-in service, not reachable
// here). The real package can replace it.
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
