/*
 * Checks that the running app's signing signatures include one of those listed in a
 * server-provided app config. checkAppSignatureValidity asks PPCore for the config. On success the
 * config is parsed, compared through isInvalidAppSignature, and cached under "app_config" when it
 * passes. On a RequestFailException the cached copy is checked instead; other errors and any
 * mismatch are reported through JSONManager.invokeInvalidAppSignature. A pass sets
 * signaturePassed, which makes later calls on the lazily created singleton return at once.
 */
package com.brareno.ui.internal;

import com.google.gson.JsonObject;
import com.brareno.base.PPBase;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.AppConfig;
import com.brareno.core.model.ErrorCode;

import java.util.List;

public class AppSecurityValidator {

    private static AppSecurityValidator instance;

    /**
     * Only set to true by a passing check and never reset. After a failure or an empty cache it
     * stays false, so the next call asks the server again.
     */
    private boolean signaturePassed = false;

    private AppSecurityValidator() {
    }

    public static AppSecurityValidator getInstance() {
        if(null == instance) {
            instance = new AppSecurityValidator();
        }

        return instance;
    }

    /**
     * Returns true only when the config lists at least one signature and none of them is among the
     * app's current ones. For example, listed {A, B} with current {B} gives false (valid), while
     * current {C} gives true. A missing check block or an empty list means no check is made.
     */
    private boolean isInvalidAppSignature(AppConfig config) {
        AppConfig.Check check = config.getCheck();
        if(null == check) {
            // config.check 가 없다면, 검사를 하지 않는다.
            return false;
        }
        final String[] signatures = check.getSignatures();
        if(null == signatures || signatures.length == 0) {
            // config.check.signatures 도 없다면, 검사를 하지 않는다.
            return false;
        }

        final List<String> currentAppSignatures = Util.getAppSignature(PPBase.getAppContext());
        for (String signature : signatures) {
            // List.contains compares whole strings exactly, so the configured values must match
            // the format Util.getAppSignature produces.
            if(currentAppSignatures.contains(signature)) {
                return false;
            }
        }
        return true;
    }

    public void checkAppSignatureValidity() {
        if(signaturePassed) {
            // 이전에 한번이라도 성공해서 설정값을 얻어오고 검증이 성공한 상태이다.
            // 검증을 다시 불필요하게 하지 않도록 early return 한다.
            return;
        }

        // Asynchronous: the outcome arrives in onError or onSuccess below, not when this method
        // returns.
        PPCore.getInstance().getAppSignatures(new ApiCallbackAdapter<JsonObject>() {
            @Override
            public void onError(Throwable throwable) {
                PPLog.e("checkAppSignatureValidity fail: " + throwable.getMessage(), throwable);
                try {
                    // 검증을 요청하는 도중의 네트워크가 끊기는 등의 네트워크 에러는 재시도를 한번 한다.
                    // 1. 캐시가 있다면 이 캐시로 테스트한다.
                    // 2. ApiFailException 의 경우는 retry하지 않는다.
                    if(throwable instanceof RequestFailException) {
                        // 네트워크 에러.
                        PPLog.d("checkAppSignatureValidity RequestFailException Retry");
                        // The cache holds only a config that earlier passed in onSuccess. An empty
                        // cache ends the retry without reporting and without setting
                        // signaturePassed.
                        final String appConfigStr = PPDataCacheManager.getString("app_config", "");
                        if(appConfigStr.isEmpty()) {
                            PPLog.d("checkAppSignatureValidity RequestFailException Retry Fail: No Cached Signature");
                            return;
                        }
                        // The retry re-checks the cached config locally; no second request is
                        // sent.
                        AppConfig config = PPGsonManager.getInstance().fromJson(appConfigStr, AppConfig.class);
                        if(isInvalidAppSignature(config)) {
                            JSONManager.invokeInvalidAppSignature(new ApiFailException(ErrorCode.API_ERR_AUTH_APP_SIGNATURE_INVALID));
                            return;
                        }
                        PPLog.d("checkAppSignatureValidity Retry Passed Success");
                        signaturePassed = true;
                    } else {
                        // Non-network failures, such as ApiFailException, are forwarded as they
                        // are.
                        JSONManager.invokeInvalidAppSignature(throwable);
                    }
                } catch (Exception e) {
                    PPLog.e("checkAppSignatureValidity retry fail : " + throwable.toString());
                    // Any exception while parsing or checking the cached config is reported as an
                    // invalid signature.
                    JSONManager.invokeInvalidAppSignature(e);
                }

            }

            @Override
            public void onSuccess(JsonObject jsonObject) {
                PPLog.d("get app config: " + jsonObject.toString());

                try {
                    // A parse failure throws into the catch below and is reported the same way as
                    // a mismatch.
                    AppConfig config = PPGsonManager.getInstance().fromJson(jsonObject, AppConfig.class);
                    if(isInvalidAppSignature(config)) {
                        JSONManager.invokeInvalidAppSignature(new ApiFailException(ErrorCode.API_ERR_AUTH_APP_SIGNATURE_INVALID));
                        return;
                    }

                    // 검증이 통과되었으므로, 최신의 app_config 설정값을 따로 저장한다.
                    PPDataCacheManager.putString("app_config", jsonObject.toString());
                    PPLog.d("checkAppSignatureValidity latest Passed Success");
                    // Set only after the config has been cached, so a later network failure can
                    // fall back to this passing copy.
                    signaturePassed = true;
                } catch (Exception e) {
                    PPLog.e("checkAppSignatureValidity fail : " + e.getMessage(), e);
                    JSONManager.invokeInvalidAppSignature(e);
                }

            }
        });
    }
}
