// Stand-in for com.google.firebase.auth.OAuthProvider (firebase-auth, not served here): a generic
// OAuth provider such as "apple.com", built with newBuilder(providerId).build(). Only what the SDK
// uses; the real package can replace it.
package com.google.firebase.auth;

public class OAuthProvider extends FederatedAuthProvider {
    private final String providerId;

    private OAuthProvider(String providerId) {
        this.providerId = providerId;
    }

    public static OAuthProvider.Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    @Override
    String providerId() {
        return providerId;
    }

    public static class Builder {
        private final String providerId;

        private Builder(String providerId) {
            this.providerId = providerId;
        }

        public OAuthProvider build() {
            return new OAuthProvider(providerId);
        }
    }
}
