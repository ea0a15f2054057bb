// Stand-in for com.facebook.FacebookCallback (Facebook Login, a sign-in service, not reachable
// here): the listener of a Facebook login. The real package can replace it.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
