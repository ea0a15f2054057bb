// Stand-in for com.facebook.CallbackManager (Facebook Login, a sign-in service, not reachable
// here): what an activity hands its onActivityResult to. The stand-in LoginManager answers through
// the registered FacebookCallback directly and starts no activity, so no activity result is ever
// one of its own. Only what the SDK uses; the real package can replace it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns true when the result was a Facebook request's and has been handled. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
