package com.brareno.core.internal.model;

import android.graphics.Bitmap;

/**
 * Result of an {@link com.brareno.core.internal.ImageGetter} request. Exactly one of the two
 * methods is called, once, on the main thread. Both do nothing unless overridden.
 */
public class ImageCallbackAdapter {

    public void onLoad(Bitmap bitmap) {
    }

    public void onError(Throwable t) {
    }
}
