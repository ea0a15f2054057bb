/*
 * Static helpers: immersive full screen for an activity, generic HashMap and ArrayList factories,
 * and the app's signature list.
 */
package com.brareno.core.internal.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.brareno.base.manager.PPGsonManager;
import com.zenbevio.neo.device.NeoApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Util {
    /**
     * Hides the system bars (immersive full screen).
     */
    public static void FullScreencall(Activity activity) {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly; they then hide again without the
        // flags being set again.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static <K, V> Map<K, V> newMap() {
        return new HashMap<K, V>();
    }

    public static <T> List<T> newList() {
        return new ArrayList<T>();
    }

    /**
     * The app's signing certificate digests, as NeoApp computes them.
     */
    public static List<String> getAppSignature(Context context) {
        // NeoApp's answer is parsed as a JSON string array; Arrays.asList returns a fixed-size
        // list backed by that array.
        return Arrays.asList(PPGsonManager.getInstance().fromJson(NeoApp.getAppSignatures(context), String[].class));
    }
}
