/*
 * Wraps an image fetched from a URL. The first getIcon call starts one asynchronous fetch through
 * ImageGetter and returns whatever loadingIcon holds; later calls return that reference's current
 * value. On success the bitmap is resized to customImgCoord, or to defaultImgCoord when none was
 * set, and replaces the placeholder. On error, defaultIcon replaces it. Either outcome sets the
 * completion flag and hands the new drawable to the callback from the call that started the fetch.
 */
package com.brareno.ui.widget.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.ui.R;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class PPUrlImage implements PPImage {

    final AtomicReference<BitmapDrawable> loadingIcon;
    final BitmapDrawable defaultIcon;
    final String imgUrl;
    private AtomicBoolean loading = new AtomicBoolean(false);
    private AtomicBoolean isLoadingCompleted = new AtomicBoolean(false);

    /**
     * Both entries hold the same small-profile dimension. They are read from the shared core
     * context when the class is initialized.
     */
    static final int[] defaultImgCoord = new int[] {
            PPCore.getInstance()
                    .getCtx()
                    .getResources()
                    .getDimensionPixelSize(
                            R.dimen.pp_img_profile_small),
            PPCore.getInstance()
                    .getCtx()
                    .getResources()
                    .getDimensionPixelSize(
                            R.dimen.pp_img_profile_small) };

    int[] customImgCoord = null;

    public PPUrlImage(BitmapDrawable loadingIcon, BitmapDrawable defaultIcon,
            String imageUrl) {
        this.loadingIcon = new AtomicReference<BitmapDrawable>(loadingIcon);
        this.defaultIcon = defaultIcon;
        this.imgUrl = imageUrl;
    }

    @Override
    public BitmapDrawable getIcon(final PPImageCallback callback) {
        // Only the first call starts a fetch. Later calls go straight to returning the current
        // drawable, and their callback is never invoked.
        if (loading.get() == false) {
            loading.set(true);
            ImageGetter.getImage(new ImageCallbackAdapter() {

                @Override
                public void onLoad(Bitmap bitmap) {
                    isLoadingCompleted.set(true);
                    Bitmap resized = ImageGetter
                            .resize(bitmap,
                                    null,
                                    customImgCoord != null ? customImgCoord
                                            : defaultImgCoord);
                    // Swapping the reference makes later getIcon and getImage calls return the
                    // resized image instead of the placeholder.
                    loadingIcon.set(new BitmapDrawable(resized));
                    if (callback != null) {
                        callback.onImageLoaded(new BitmapDrawable(resized));
                    }
                }

                @Override
                public void onError(Throwable t) {
                    isLoadingCompleted.set(true);
                    loadingIcon.set(defaultIcon);
                    if (callback != null) {
                        callback.onImageLoaded(defaultIcon);
                    }
                }

            }, imgUrl, true);
        }

        // Until the fetch finishes, this is the placeholder passed to the constructor, which may
        // itself be null.
        return loadingIcon.get();
    }

    public BitmapDrawable getImage() {
        return loadingIcon.get();
    }

    public String getImageUrl() {
        return imgUrl;
    }

    public boolean isLoadingComplete() {
        return isLoadingCompleted.get();
    }

    /**
     * The value is only read inside onLoad, so a size set after loading has completed has no
     * effect. Returns this so it can be chained after the constructor.
     */
    public PPUrlImage setCustomImageCoord(int[] imgCoord) {
        customImgCoord = imgCoord;
        return this;
    }

}
