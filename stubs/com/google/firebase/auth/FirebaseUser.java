// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth, not served here): a local
// user made by this package's FirebaseAuth. Only what the SDK uses; the real package can replace
// it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A user with a uid, a display name, an email and its provider data: first the "firebase" entry
 * (uid = the user's uid), then one entry per signed-in or linked provider.
 */
public class FirebaseUser implements UserInfo {
    private static final String FIREBASE_PROVIDER_ID = "firebase";

    private final String uid;
    private final String displayName;
    private final String email;
    private final List<UserInfo> providerData = new ArrayList<>();

    FirebaseUser(String uid, String displayName, String email) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        providerData.add(new ProviderEntry(FIREBASE_PROVIDER_ID, uid));
    }

    @Override
    public String getUid() {
        return uid;
    }

    /** Always "firebase". */
    @Override
    public String getProviderId() {
        return FIREBASE_PROVIDER_ID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /** A snapshot: [firebase entry, provider entries in the order they were added]. */
    public List<? extends UserInfo> getProviderData() {
        synchronized (providerData) {
            return Collections.unmodifiableList(new ArrayList<>(providerData));
        }
    }

    /**
     * Answers the user's ID token, an opaque token made from the uid, so the same user always gets
     * the same token. Fails instead if a test called FirebaseAuth.failNextWith.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        Exception failure = FirebaseAuth.takeFailure();
        if (failure != null) {
            return Tasks.forException(failure);
        }
        return Tasks.forResult(new GetTokenResult("id-token-" + uid));
    }

    /**
     * Adds the credential's provider to this user. Fails with ERROR_PROVIDER_ALREADY_LINKED when
     * the user already has that provider, and with ERROR_CREDENTIAL_ALREADY_IN_USE when the
     * credential's account belongs to another user.
     */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.getInstance().link(this, credential);
    }

    /**
     * Takes the provider off this user, and its account off the user, so that the account may sign
     * in or be linked anew. Fails with ERROR_NO_SUCH_PROVIDER when the user has no such provider.
     */
    public Task<AuthResult> unlink(String providerId) {
        return FirebaseAuth.getInstance().unlink(this, providerId);
    }

    boolean hasProvider(String providerId) {
        synchronized (providerData) {
            for (UserInfo info : providerData) {
                if (info.getProviderId().equals(providerId)) {
                    return true;
                }
            }
            return false;
        }
    }

    void addProvider(String providerId, String providerUid) {
        synchronized (providerData) {
            providerData.add(new ProviderEntry(providerId, providerUid));
        }
    }

    /** Removes the provider's entry (never the "firebase" one); false when there is none. */
    boolean removeProvider(String providerId) {
        synchronized (providerData) {
            return !FIREBASE_PROVIDER_ID.equals(providerId)
                    && providerData.removeIf(info -> info.getProviderId().equals(providerId));
        }
    }

    private static class ProviderEntry implements UserInfo {
        private final String providerId;
        private final String uid;

        ProviderEntry(String providerId, String uid) {
            this.providerId = providerId;
            this.uid = uid;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public String getUid() {
            return uid;
        }
    }
}
