/*
 * Collects the running app's signing certificates and returns each one's SHA digest,
 * Base64-encoded without line wraps, inside a JSON array string. On API 28 and above,
 * getAppSignatures reads certificates through SigningInfo; on older versions it uses the
 * GET_SIGNATURES flag. Both paths feed the Signature[] overload, which does the hashing. Any
 * exception is logged and turned into the text "[]".
 */
package com.zenbevio.neo.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;

public class NeoApp {
    /**
     * Throwing here stops instantiation even through reflection; every shown method is static.
     */
    private NeoApp() {
        throw new IllegalStateException("Utility class");
    }

    public static String getAppSignatures(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return getSignaturesForP(packageManager, packageName).toString();
            } else {
                return getSignatures(packageManager, packageName).toString();
            }
        } catch (Exception e) {
            Log.e("NeoApp", "Unable to get AppSignatures. e: ", e);
        }
        // Reached only after an exception, since both success paths return inside the try.
        return "[]";
    }

    private static JSONArray getSignatures(PackageManager packageManager, String packageName) throws Exception {
        Signature[] signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        return getSignatures(signatures);
    }

    private static JSONArray getSignatures(Signature[] signatures){
        JSONArray signatureArray = new JSONArray();
        // Each signature gets a fresh digest. If the "SHA" algorithm is unavailable, that entry is
        // logged and skipped, so the array can be shorter instead of the whole call failing.
        for (Signature signature : signatures) {
            MessageDigest messageDigest;
            try {
                messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                signatureArray.put(Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP));
            } catch (NoSuchAlgorithmException e) {
                Log.e("NeoApp", "Unable to get MessageDigest. e: ", e);
            }

        }
        return signatureArray;
    }

    private static JSONArray getSignaturesForP(PackageManager packageManager, String packageName) throws Exception {
        SigningInfo signingInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
        // With several signers, all current APK signers are hashed. With a single signer, its
        // certificate history is hashed instead, so the array may still hold more than one entry.
        if (signingInfo.hasMultipleSigners()) {
            return getSignatures(signingInfo.getApkContentsSigners());
        } else {
            return getSignatures(signingInfo.getSigningCertificateHistory());
        }
    }
}
