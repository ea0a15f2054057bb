// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth, not served here, and its
// sign-in needs Google's servers). It signs in local users derived from the credential given and
// answers with real Tasks (play-services-tasks), whose listeners run on the main thread. Only what
// the SDK uses, plus the test hooks marked below; the real package can replace it.
package com.google.firebase.auth;

import android.app.Activity;

import com.facebook.login.LoginManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the accounts made so far: each provider account (provider id + its secret, e.g. the
 * Facebook access token) belongs to one user. Signing in with an account seen before gives its
 * user again; an unseen account makes a new user whose uid is a hash of the account, with
 * provider data [firebase entry, provider entry]. A provider entry's uid is the Facebook user id
 * for a Facebook account, else a hash of the account.
 */
public class FirebaseAuth {
    /** The secret of the one local account of a provider signed in through its own flow (apple.com). */
    private static final String LOCAL_FEDERATED_ACCOUNT = "local-account";

    private static FirebaseAuth instance;
    private static String nextErrorCode;

    private final Map<String, FirebaseUser> usersByAccount = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in user, or null. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return signIn(credential.providerId, credential.secret);
    }

    /**
     * Runs the provider's sign-in, here without any web page: the provider's one local account
     * signs in (the same user each time).
     */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, FederatedAuthProvider federatedAuthProvider) {
        return signIn(federatedAuthProvider.providerId(), LOCAL_FEDERATED_ACCOUNT);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * Test hook: the next call of signInWithCredential, startActivityForSignInWithProvider,
     * FirebaseUser.linkWithCredential or FirebaseUser.getIdToken fails with a
     * FirebaseAuthException carrying errorCode (e.g. "ERROR_WEB_CONTEXT_CANCELED").
     */
    public static synchronized void failNextWith(String errorCode) {
        nextErrorCode = errorCode;
    }

    /** Test hook: forgets every user and account, the signed-in user and a pending failure. */
    public static synchronized void reset() {
        instance = null;
        nextErrorCode = null;
    }

    /** Takes the failure a test asked for, or null. */
    static synchronized Exception takeFailure() {
        if (nextErrorCode == null) {
            return null;
        }
        String errorCode = nextErrorCode;
        nextErrorCode = null;
        return error(errorCode);
    }

    Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        Exception failure = takeFailure();
        if (failure != null) {
            return Tasks.forException(failure);
        }
        synchronized (this) {
            String account = credential.accountKey();
            FirebaseUser owner = usersByAccount.get(account);
            if (user.hasProvider(credential.providerId)) {
                return Tasks.forException(error("ERROR_PROVIDER_ALREADY_LINKED"));
            }
            if (owner != null && owner != user) {
                return Tasks.forException(error("ERROR_CREDENTIAL_ALREADY_IN_USE"));
            }
            user.addProvider(credential.providerId, providerUid(credential.providerId, credential.secret));
            usersByAccount.put(account, user);
            return Tasks.forResult(result(user));
        }
    }

    synchronized Task<AuthResult> unlink(FirebaseUser user, String providerId) {
        if (!user.removeProvider(providerId)) {
            return Tasks.forException(error("ERROR_NO_SUCH_PROVIDER"));
        }
        usersByAccount.entrySet().removeIf(e -> e.getValue() == user && e.getKey().startsWith(providerId + ":"));
        return Tasks.forResult(result(user));
    }

    private Task<AuthResult> signIn(String providerId, String secret) {
        Exception failure = takeFailure();
        if (failure != null) {
            return Tasks.forException(failure);
        }
        synchronized (this) {
            String account = providerId + ":" + secret;
            FirebaseUser user = usersByAccount.get(account);
            if (user == null) {
                String providerUid = providerUid(providerId, secret);
                user = new FirebaseUser(hash(account, 28), "Local " + providerId + " user", providerUid + "@" + providerId);
                user.addProvider(providerId, providerUid);
                usersByAccount.put(account, user);
            }
            currentUser = user;
            return Tasks.forResult(result(user));
        }
    }

    private static AuthResult result(final FirebaseUser user) {
        return new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        };
    }

    private static FirebaseAuthException error(String errorCode) {
        String message = "ERROR_PROVIDER_ALREADY_LINKED".equals(errorCode)
                ? "User has already been linked to the given provider." : "Firebase Auth failed: " + errorCode;
        return new FirebaseAuthException(errorCode, message);
    }

    /** The provider's own id of the account: Facebook says whose its access token is. */
    private static String providerUid(String providerId, String secret) {
        if (FacebookAuthProvider.PROVIDER_ID.equals(providerId)) {
            return LoginManager.userIdOf(secret);
        }
        return hash("provider:" + providerId + ":" + secret, 20);
    }

    /** The first length hex digits of the SHA-256 of text. */
    private static String hash(String text, int length) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.substring(0, length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
