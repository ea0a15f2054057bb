/*
 * Runs a Firebase sign-in with the Apple OAuth provider inside a short-lived activity and reports
 * the outcome to the callback stored under CallbackManager.LOGIN. onCreate reads the SNS_ACTION
 * extra and starts appleAuth. A signed-in user passes through updateUI, which asks for a fresh ID
 * token in getJwtToken. login then sends that token, the user's UID and the action to PPImpl's
 * server login. Each path ends either in the LOGIN callback's onSuccess or in invokeError, and
 * both of these finish the activity.
 */
package com.brareno.ui.activity.firebase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.OAuthProvider;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;

import java.util.Map;

public class AppleAuth extends Activity {

    /**
     * Set in onCreate before appleAuth runs. login later reads the current user's UID from it, not
     * from the sign-in result.
     */
    FirebaseAuth mAuth;
    /**
     * Not set when the activity starts. It is fetched from CallbackManager only at the moment a
     * result is delivered.
     */
    private PPCallback callback;
    String TAG = "FIREBASE APPLESIGNIN";
    /**
     * Taken from the SNS_ACTION intent extra. Only "signin" starts a sign-in, and the same value
     * is passed on unchanged to the server login.
     */
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The provider is only configured here. It is built into a provider object inside
        // appleAuth when the sign-in is started.
        OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");
        mAuth = FirebaseAuth.getInstance();

        Intent intent = getIntent();
        action = intent.getStringExtra("SNS_ACTION");
        appleAuth(provider);
    }

    /**
     * The result arrives asynchronously. Success continues to updateUI with the returned user, and
     * every failure ends in invokeError with a message composed from the exception.
     */
    private void appleAuth(OAuthProvider.Builder provider){
        if("signin".equals(action)){
            mAuth.startActivityForSignInWithProvider(/* activity= */ this, provider.build())
                    .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    Log.d(TAG, "activitySignIn:onSuccess:" + authResult.getUser());
                                    PPLog.e("getProviderData : " + authResult.getUser().getProviderData().get(1).getUid());

                                    FirebaseUser user = authResult.getUser();
                                    updateUI(user);
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Log.w(TAG, "addOnFailureListenr:onFailure", e);
                                    if(e instanceof FirebaseAuthException){
                                        FirebaseAuthException ex = (FirebaseAuthException) e;
                                        // A user-cancelled web sign-in is not reported
                                        if (!ex.getErrorCode().equals("ERROR_WEB_CONTEXT_CANCELED")){
                                            // The report goes out with an empty code. The Firebase
                                            // error code only decides whether a report is sent at
                                            // all.
                                            String errorCode = "";
                                            String errorpos = "AppleAuth_signin_startActivityForSignInWithProvider_addonFailureListener";
                                            FirebaseUtil.sendElkFirebaseError(errorCode, e.getMessage(), errorpos);
                                        }
                                    }

                                    // This runs for every failure, including a cancelled web
                                    // sign-in and exceptions that are not FirebaseAuthException.
                                    // The caller therefore always gets an error, even when nothing
                                    // was reported.
                                    String errorMessage = JSONManager.composeDelegateMsg(e,null);
                                    invokeError(errorMessage);
                                }
                            });

        }else{
            // Any action other than "signin", including a missing extra, is reported here. The
            // caller then gets invokeError's default message with code 600.
            FirebaseUtil.sendElkFirebaseError("","NEON 1.8 NOT SUPPORT APPLEAUTH LINK IN ANDROID","AppleAuth_link");
            invokeError(null);
        }
    }

    private void getJwtToken(FirebaseUser currentUser){
        // Passing true forces Firebase to refresh the token instead of returning a cached one. The
        // token is sent to the server only when the task succeeds.
        currentUser.getIdToken(true)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            String idToken = task.getResult().getToken();
                            PPLog.e("Firebaseauth","gettoken success");
                            login(idToken, action);
                        } else {
                            PPLog.e("Firebaseauth","gettoken fail");
                            FirebaseUtil.sendElkFirebaseError("","get JWTToken is fail","AppleAuth_getJwtToken_task_notsuccess");
                            String errorMessage = JSONManager.composeDelegateMsg(task.getException(),null);
                            invokeError(errorMessage);
                        }
                    }
                });
    }

    /**
     * A null user is not passed on. It becomes an ERROR_USER_NOT_FOUND error, built from
     * result_code, result_msg and a null conflict_list and wrapped with code 600.
     */
    private void updateUI(FirebaseUser currentUser) {
        PPLog.e("user info");
        if (currentUser != null) {
            PPLog.e("=AppleUserInfo=");
            PPLog.e("DisplayName : " + currentUser.getDisplayName());
            PPLog.e("ProviderId : " + currentUser.getProviderId());
            PPLog.e("Email : " + currentUser.getEmail());
            PPLog.e("Uid : " + currentUser.getUid());
            getJwtToken(currentUser);

        } else {
            PPLog.e("userInfo is null");
            FirebaseUtil.sendElkFirebaseError(FirebaseErrorCode.ERROR_USER_NOT_FOUND.toString(), "Current user is null", "AppleAuth_updateUI");

            Map<String,Object> firebasecomposemap = Util.newMap();
            firebasecomposemap.put("result_code", FirebaseErrorCode.getErrorCode("ERROR_USER_NOT_FOUND"));
            firebasecomposemap.put("result_msg", FirebaseErrorCode.ERROR_USER_NOT_FOUND.toString());
            firebasecomposemap.put("conflict_list", null);
            invokeError(JSONManager.composeDelegateMsg(600,firebasecomposemap));
        }
    }

    /**
     * The action parameter hides the field of the same name but always receives that field's
     * value. The UID is read from mAuth when this call is made.
     */
    private void login(String idtoken, String action){
        PPImpl.getInstanceIfValid().loginByFirebaseAuthNeon(new PPCallback() {
            @Override
            public void onSuccess(String result) {
                // On success the LOGIN callback is fetched and removed, given the server result,
                // and the activity closes.
                callback = CallbackManager.getAndRemove(CallbackManager.LOGIN);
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
     * A null message is replaced by a default message with code 600. The LOGIN callback then gets
     * onError, and the activity finishes.
     */
    private void invokeError(String errorMsg){
        if (errorMsg == null){
            errorMsg = JSONManager.composeDelegateMsg(600, null);
        }

        callback = CallbackManager.getAndRemove(CallbackManager.LOGIN);
        callback.onError(errorMsg);
        finish();
    }

}
