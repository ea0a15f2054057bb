package com.brareno.core.internal;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.push.download.ImageDownload;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from a URL for the UI through {@link ImageDownload}, the same download the push
 * notifications use, and answers on the main thread.
 */
public class ImageGetter {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final LruCache<String, Bitmap> cache = new LruCache<>(32);

    /**
     * @param useCache answer from, and keep the result in, the memory cache
     */
    public static void getImage(final ImageCallbackAdapter callback, final String url, final boolean useCache) {
        Handler main = new Handler(Looper.getMainLooper());
        final Bitmap cached = useCache && url != null ? cache.get(url) : null;
        if (cached != null) {
            main.post(() -> callback.onLoad(cached));
            return;
        }
        ImageDownload download = ImageDownload.create(url);
        if (download == null) {
            main.post(() -> callback.onError(new IllegalArgumentException("invalid image url: " + url)));
            return;
        }
        download.start(executor);
        // Task listeners run on the main thread.
        download.getTask().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                if (useCache) {
                    cache.put(url, task.getResult());
                }
                callback.onLoad(task.getResult());
            } else {
                callback.onError(task.getException() != null ? task.getException() : new IOException("image not loaded: " + url));
            }
        });
    }

    /**
     * Scales bitmap to size[0] x size[1] pixels, in config when one is given.
     */
    public static Bitmap resize(Bitmap bitmap, Bitmap.Config config, int[] size) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
        return config == null ? scaled : scaled.copy(config, false);
    }
}
