/*
 * Signs a user in to Firebase with a Facebook access token, or links that token to the Firebase
 * user who is already signed in, and reports the result to the app's LOGIN callback. onCreate
 * checks the core instance and the client token, sets up the Facebook SDK and calls
 * facebookSignIn. facebookSignIn registers a login callback and starts the Facebook login, and
 * onActivityResult forwards the activity result back to the SDK. handleFacebookAccessToken turns
 * the access token into a Firebase credential. It signs in for "signin" and links for any other
 * action, and it splits link failures by error code into a retry, a conflict lookup or a plain
 * error. A user who gets through continues along updateUI, getJwtToken and login to the server.
 * The other failures end in invokeError.
 */
package com.brareno.ui.activity.firebase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.UserInfo;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.PPAppUtil;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookAuth extends Activity {
    private static final String TAG = "FacebookLogin";
    /**
     * These read permissions are requested from Facebook when the login starts.
     */
    public static final List<String> PERMISSIONS = Arrays.asList("public_profile", "email");
    private LoginManager loginInstance;
    /**
     * This is the Facebook SDK CallbackManager. The app's own CallbackManager has the same simple
     * name, so this class always writes that one fully qualified.
     */
    private CallbackManager mCallbackManager;
    private FirebaseAuth mAuth;
    private PPCallback callback;
    /**
     * Taken from the SNS_ACTION extra. "link" triggers the Apple check, "signin" signs in, and any
     * other value links the credential.
     */
    private String action;
    /**
     * Read from the app's string resource "facebook_client_token". A null value stops the activity
     * before the SDK is touched.
     */
    private String mClientToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAuth = FirebaseAuth.getInstance();
        // On these two early exits the LOGIN callback gets invokeError's default failure.
        if(!Utility.checkValidInstance_activity(this)){
            PPLog.e("pplus_login", "FacebookAuth core instance is null....");
            invokeError(null);
            return;
        }
        // The client token is given to the SDK before sdkInitialize runs. The SDK is initialised
        // with the core's context rather than with this activity.
        mClientToken = PPAppUtil.getString(this, "facebook_client_token");
        if (mClientToken == null) {
            PPLog.e("pplus_login", "Facebook client token is null....");
            invokeError(null);
            return;
        }
        FacebookSdk.setClientToken(mClientToken);
        FacebookSdk.sdkInitialize(PPCore.getInstance().getCtx());

        loginInstance = LoginManager.getInstance();

        Intent intent = getIntent();
        action = intent.getStringExtra("SNS_ACTION");
        facebookSignIn();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook login screen returns its result here. Without this forwarding, the callback
        // registered in facebookSignIn would never be called. mCallbackManager is created in
        // facebookSignIn before the login starts.
        super.onActivityResult(requestCode, resultCode, data);
        // Pass the activity result back to the Facebook SDK
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For "link", a Firebase user must already be signed in, because getCurrentUser() is used
     * without a null check. If any provider entry of that user is "apple.com", linking is refused:
     * the refusal is reported and the caller gets the error from composeDelegateMsg(null).
     */
    private void facebookSignIn(){
        if("link".equals(action)){
            PPLog.e(mAuth.getCurrentUser().getProviderId());
            boolean appleLinked = false;
            for (final UserInfo providerProfile : mAuth.getCurrentUser().getProviderData()) {
                if ("apple.com".equals(providerProfile.getProviderId())) {
                    appleLinked = true;
                }
            }
            if(appleLinked == true) {
                PPLog.e("LINKING TO APPLE IS NOT PROVIDED");
                FirebaseUtil.sendElkFirebaseError("","Neon 1.8 NOT SUPPORT FACEBOOK TO APPLE LINK IN ANDROID","FacebookAuth_facebookSignin_applefalg_true");
                invokeError(JSONManager.composeDelegateMsg(null));
                return;
            }
        }
        // Any earlier Facebook session is logged out before a fresh login starts. A new SDK
        // callback manager is then created for this run.
        LoginManager.getInstance().logOut();
        mCallbackManager = CallbackManager.Factory.create();

        // Only one of these three methods leads on: onSuccess passes the access token to
        // handleFacebookAccessToken. A cancel and an SDK error both end in invokeError.
        loginInstance.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                PPLog.e(TAG, "facebook:onSuccess:" + result);
                PPLog.e("facebook getUserId : " + result.getAccessToken().getUserId());
                PPLog.e("facebook getToken");
                handleFacebookAccessToken(result.getAccessToken());
            }

            @Override
            public void onCancel() {
                PPLog.e(TAG, "facebook:onCancel");
                // A cancelled Facebook login is returned with code 500. This is different from the
                // default code 600 that invokeError uses.
                String errorMessage = JSONManager.composeDelegateMsg(500,null);
                invokeError(errorMessage);
            }

            @Override
            public void onError(FacebookException error) {
                PPLog.e(TAG, "facebook:onError", error);

                // The message is built from the error's cause, not from the FacebookException
                // itself.
                String errorMessage = JSONManager.composeDelegateMsg(error.getCause(), null);
                invokeError(errorMessage);
            }
        });
        // This opens the Facebook login for the requested permissions. The answer comes back
        // through onActivityResult to the callback registered above.
        loginInstance.logInWithReadPermissions(this, PERMISSIONS);
    }

    private void handleFacebookAccessToken(AccessToken token) {
        Log.d(TAG, "handleFacebookAccessToken:" + token);
        PPLog.e("handle Facebook Access Token");


        // The credential carries only the token string. The Facebook user ID is read later from
        // the same token, for the conflict lookup.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        // Only "signin" signs in with the credential. Every other action links it to the current
        // Firebase user, which must exist.
        if("signin".equals(action)){
            mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        Log.d(TAG, "signInWithCredential:success");
                        FirebaseUser currentUser = mAuth.getCurrentUser();
                        updateUI(currentUser);
                    } else {
                        // If sign in fails, report the error to the caller.
                        Log.w(TAG, "signInWithCredential:failure", task.getException());
                        // The exception message is reported before the error is composed and
                        // returned to the caller.
                        FirebaseUtil.sendElkFirebaseError("", task.getException().getMessage(), "FacebookAuth_handleFacebookAccessToken_signin_task_notsuccess");

                        String errorMessage = JSONManager.composeDelegateMsg(task.getException(), null);
                        invokeError(errorMessage);
                    }
                }
            });
        }
        else {
            mAuth.getCurrentUser().linkWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "linkWithCredential:success");
                        // After a successful link, the user is taken from the link result. The
                        // sign-in branch reads it from mAuth instead.
                        FirebaseUser currentUser = task.getResult().getUser();
                        updateUI(currentUser);
                    } else {
                        PPLog.e("LINK FAIL FIRST STEP");
                        FirebaseUtil.sendElkFirebaseError("",task.getException().getMessage(),"FacebookAuth_handleFacebookAccessToken_link_task_notsuccess");
                        // Firebase auth exceptions are split by error code. Other exceptions are
                        // split by their message text in the else branch below.
                        if (task.getException() instanceof FirebaseAuthException) {
                            final FirebaseAuthException e = (FirebaseAuthException) task.getException();
                            // Only the codes for a different credential and for a credential
                            // already in use are logged here. Every code is then reported.
                            PPLog.e("e.getErrorcode " + e.getErrorCode());
                            PPLog.e("FirebaseErrorCode " + FirebaseErrorCode.ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL);
                            PPLog.e("FirebaseErrorCode " + FirebaseErrorCode.ERROR_CREDENTIAL_ALREADY_IN_USE);
                            FirebaseUtil.sendElkFirebaseError(e.getErrorCode(), task.getException().getMessage(), "FacebookAuth_handleFacebookAccessToken_link_task_notsuccess");

                            // Already linked in Firebase: retry the server login with the current user
                            if (e.getErrorCode().equals(FirebaseErrorCode.ERROR_PROVIDER_ALREADY_LINKED.toString())) {
                                Log.e(TAG, "signInWithCredential:success but neon link server call is fail so we try to retry neon server call");
                                FirebaseUtil.sendElkFirebaseError(e.getErrorCode(), task.getException().getMessage(), "FacebookAuth_firebaseAuthWithGoogle_link_task_notsuccess_retry_neon_servercall");
                                FirebaseUser currentUser = mAuth.getCurrentUser();
                                updateUI(currentUser);
                            }

                            // The credential already belongs to another account. The server is
                            // asked for the conflict list for "FB" and this Facebook user ID. On
                            // success the list is added to the error. If the response fails to
                            // parse, conflictList stays null. If the check itself fails, the error is
                            // sent without a list.
                            else if (e.getErrorCode().equals(FirebaseErrorCode.ERROR_CREDENTIAL_ALREADY_IN_USE.toString())) {

                                PPImpl.getInstanceIfValid().conflictwithcheckFirebase("FB", token.getUserId(), new PPCallback() {
                                    @Override
                                    public void onSuccess(final String result) {
                                        PPLog.e("CONFLICT CHECK SUCCESS FIREBASE : " + result);
                                        JSONArray conflictList = null;
                                        try {
                                            // The conflict list is expected under
                                            // value.conflict_list in the server response. If
                                            // either key is missing, the code falls into the
                                            // catch, and the error is then sent with a null list.
                                            final JSONObject jsonObj = new JSONObject(result);
                                            final JSONObject value = jsonObj.getJSONObject("value");
                                            conflictList = value.getJSONArray("conflict_list");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        String errorMessage = JSONManager.makeErrorMessageFirebaseEx(task, e, conflictList);
                                        invokeError(errorMessage);
                                    }

                                    @Override
                                    public void onError(final String errorMsg) {
                                        PPLog.e("CONFLICT CHECK FAIL FIREBASE : " + errorMsg);
                                        String errorMessage = JSONManager.makeErrorMessageFirebaseEx(task, e, null);
                                        invokeError(errorMessage);
                                    }
                                });
                            } else {
                                // Any other Firebase code ends here without a conflict list,
                                // including ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL.
                                PPLog.e("Another firebase exception");
                                String errorMessage = JSONManager.makeErrorMessageFirebaseEx(task, e, null);
                                invokeError(errorMessage);
                            }
                        } else {
                            // Without an error code, the already-linked case is recognised only by
                            // this exact message text. It is then retried through updateUI, just
                            // like the ERROR_PROVIDER_ALREADY_LINKED branch.
                            if ("User has already been linked to the given provider.".equals(task.getException().getMessage())) {
                                Log.e(TAG, "signInWithCredential:success but neon link server call is fail so we try to retry neon server call");
                                FirebaseUtil.sendElkFirebaseError("",task.getException().getMessage(),"FacebookAuth_firebaseAuthWithGoogle_link_task_notsuccess_retry_neon_servercall");
                                FirebaseUser currentUser = mAuth.getCurrentUser();
                                updateUI(currentUser);
                            } else {
                                PPLog.e("Another reason link fail!!!");
                                // For any other failure, result_msg is set to the exception
                                // message and passed together with the exception to
                                // composeDelegateMsg.
                                Map<String, Object> map = Util.newMap();
                                map.put("result_msg", task.getException().getMessage());
                                String errorMessage = JSONManager.composeDelegateMsg(task.getException(), map);
                                invokeError(errorMessage);
                            }
                        }
                        // This line runs after whichever branch was taken. In the conflict case
                        // the server check may still be pending when it runs.
                        Log.w(TAG, "linkWithCredential:failure", task.getException());

                    }
                }
            });
        }
    }

    /**
     * A non-null user goes on to token retrieval. A null user becomes an ERROR_USER_NOT_FOUND
     * error with result_code, result_msg and a null conflict_list, wrapped with code 600.
     */
    private void updateUI(FirebaseUser currentUser) {
        PPLog.e("user info");
        if (currentUser != null) {
            PPLog.e("=FacebookUserInfo=");
            PPLog.e("DisplayName : " + currentUser.getDisplayName());
            PPLog.e("ProviderId : " + currentUser.getProviderId());
            PPLog.e("Email : " + currentUser.getEmail());
            PPLog.e("Uid : " + currentUser.getUid());
            getJwtToken(currentUser);

        } else {
            PPLog.e("userInfo is null");
            FirebaseUtil.sendElkFirebaseError(FirebaseErrorCode.ERROR_USER_NOT_FOUND.toString(), "Current user is null", "FacebookAuth_updateUI");

            Map<String,Object> firebasecomposemap = Util.newMap();
            firebasecomposemap.put("result_code", FirebaseErrorCode.getErrorCode("ERROR_USER_NOT_FOUND"));
            firebasecomposemap.put("result_msg", FirebaseErrorCode.ERROR_USER_NOT_FOUND.toString());
            firebasecomposemap.put("conflict_list", null);
            invokeError(JSONManager.composeDelegateMsg(600,firebasecomposemap));
        }
    }


    /**
     * Passing true forces a fresh ID token. On success the token goes to login together with the
     * stored action, and on failure the task's exception is returned through invokeError.
     */
    private void getJwtToken(FirebaseUser currentUser){
        currentUser.getIdToken(true)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            String idToken = task.getResult().getToken();
                            PPLog.e("Firebaseauth","gettoken success");
                            login(idToken,action);
                        } else {
                            PPLog.e("Firebaseauth","gettoken fail");
                            FirebaseUtil.sendElkFirebaseError("","get JWTToken is fail","FacebookAuth_getJwtToken_task_notsuccess");

                            String errorMessage = JSONManager.composeDelegateMsg(task.getException(),null);
                            invokeError(errorMessage);
                        }
                    }
                });
    }

    /**
     * The UID is read from mAuth's current user when this call is made. After a link, that is the
     * user the credential was linked to.
     */
    private void login(String idtoken, String action){
        PPImpl.getInstanceIfValid().loginByFirebaseAuthNeon(new PPCallback() {
                        @Override
                        public void onSuccess(String result) {
                            // This is the app's internal CallbackManager, written fully qualified
                            // because the Facebook one is imported. The LOGIN callback is fetched
                            // when the result arrives, then the activity closes.
                            callback = com.brareno.ui.internal.CallbackManager.getAndRemove(com.brareno.ui.internal.CallbackManager.LOGIN);
                            callback.onSuccess(result);
                            finish();
                        }

                        @Override
                        public void onError(String errorMsg) {
                            invokeError(errorMsg);
                        }
                    }
                    ,"FIREBASE"
                    ,mAuth.getCurrentUser().getUid()
                    ,idtoken
                    ,action
            );
    }

    /**
     * A null message becomes the default message with code 600. The method uses none of the fields
     * set later in onCreate, which is why the early exits there can call it.
     */
    private void invokeError(String errorMsg){
        if (errorMsg == null){
            errorMsg = JSONManager.composeDelegateMsg(600, null);
        }

        callback = com.brareno.ui.internal.CallbackManager.getAndRemove(com.brareno.ui.internal.CallbackManager.LOGIN);
        callback.onError(errorMsg);
        finish();
    }
}
