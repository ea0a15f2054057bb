package com.brareno.ui.widget.image;

import android.graphics.drawable.BitmapDrawable;

/**
 * An image that may still be loading. getIcon returns what can be shown now, and the callback
 * receives the final image once it is known.
 */
public interface PPImage {
    /**
     * @param callback receives the final image; may be null
     * @return the icon to show at this moment
     */
    BitmapDrawable getIcon(PPImageCallback callback);
}
