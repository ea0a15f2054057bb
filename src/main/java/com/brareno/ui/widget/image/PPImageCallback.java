package com.brareno.ui.widget.image;

import android.graphics.drawable.BitmapDrawable;

/**
 * Receives the image of a {@link PPImage} once loading has ended, on the main thread.
 */
public interface PPImageCallback {
    void onImageLoaded(BitmapDrawable image);
}
