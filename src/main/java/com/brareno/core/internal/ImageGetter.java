package com.brareno.core.internal;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.internal.util.PPLog;
import com.brareno.push.download.ImageDownload;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads images from a URL for the UI. The download itself is {@link ImageDownload}, the same one
 * the push notifications use; this class adds a memory cache, a time limit and delivery of the
 * result on the main thread.
 */
public class ImageGetter {
    private static final String TAG = "pplus_image";

    /** A download that has not ended by then is closed and reported as a {@link TimeoutException}. */
    private static final long DOWNLOAD_TIMEOUT_MILLIS = 10000L;

    private static final int DOWNLOAD_THREADS = 3;

    /** Decoded bitmaps by URL, bounded by their byte size (1/16 of the heap limit). */
    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 16)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return Math.max(1, value.getByteCount());
                }
            };

    private static ExecutorService executor;

    private ImageGetter() {
    }

    /**
     * Daemon threads that end after 30 idle seconds, so an idle SDK keeps no thread alive.
     */
    private static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            final AtomicInteger count = new AtomicInteger();
            ThreadPoolExecutor pool = new ThreadPoolExecutor(DOWNLOAD_THREADS, DOWNLOAD_THREADS, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "PP-ImageGetter-" + count.incrementAndGet());
                            t.setDaemon(true);
                            return t;
                        }
                    });
            pool.allowCoreThreadTimeOut(true);
            executor = pool;
        }
        return executor;
    }

    /**
     * Starts loading the image at url. The callback gets onLoad or onError, once, on the main
     * thread, never before this method has returned.
     *
     * @param callback receives the bitmap or the failure
     * @param url      http(s) address of the image
     * @param useCache true to answer from (and keep the result in) the memory cache
     */
    public static void getImage(final ImageCallbackAdapter callback, final String url, final boolean useCache) {
        final Handler main = new Handler(Looper.getMainLooper());

        if (useCache && url != null) {
            final Bitmap cached = cache.get(url);
            if (cached != null) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        deliverLoad(callback, cached);
                    }
                });
                return;
            }
        }

        final ImageDownload download = ImageDownload.create(url);
        if (download == null) {
            postError(main, callback, new IllegalArgumentException("invalid image url: " + url));
            return;
        }

        Task<Bitmap> task;
        try {
            download.start(getExecutor());
            task = download.getTask();
        } catch (RuntimeException e) {
            download.close();
            postError(main, callback, e);
            return;
        }
        if (task == null) {
            download.close();
            postError(main, callback, new IOException("image download did not start: " + url));
            return;
        }

        // Whichever comes first, the download's end or the time limit, answers the callback.
        final AtomicBoolean done = new AtomicBoolean(false);
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (done.compareAndSet(false, true)) {
                    PPLog.w(TAG, "image download timed out: " + url);
                    download.close();
                    deliverError(callback, new TimeoutException());
                }
            }
        };
        main.postDelayed(timeout, DOWNLOAD_TIMEOUT_MILLIS);

        Executor onMain = new Executor() {
            @Override
            public void execute(Runnable command) {
                main.post(command);
            }
        };
        task.addOnCompleteListener(onMain, new OnCompleteListener<Bitmap>() {
            @Override
            public void onComplete(Task<Bitmap> t) {
                if (!done.compareAndSet(false, true)) {
                    return;
                }
                main.removeCallbacks(timeout);

                Bitmap bitmap = t.isSuccessful() ? t.getResult() : null;
                if (bitmap != null) {
                    if (useCache) {
                        cache.put(url, bitmap);
                    }
                    deliverLoad(callback, bitmap);
                } else {
                    Throwable error = t.getException();
                    if (error == null) {
                        error = new IOException("image could not be decoded: " + url);
                    }
                    PPLog.w(TAG, "image download failed: " + url, error);
                    deliverError(callback, error);
                }
            }
        });
    }

    /**
     * Scales bitmap to exactly size[0] x size[1] pixels. The middle of the picture is cropped first
     * so that its proportions are kept.
     *
     * @param bitmap the source; null gives null
     * @param config the pixel format of the result; null keeps the source's
     * @param size   {width, height} in pixels; null or non-positive values give the source as it is
     */
    public static Bitmap resize(Bitmap bitmap, Bitmap.Config config, int[] size) {
        if (bitmap == null || size == null || size.length < 2 || size[0] <= 0 || size[1] <= 0) {
            return bitmap;
        }
        int dstW = size[0];
        int dstH = size[1];
        int srcW = bitmap.getWidth();
        int srcH = bitmap.getHeight();
        if (srcW <= 0 || srcH <= 0) {
            return bitmap;
        }

        Bitmap result = bitmap;
        if (srcW != dstW || srcH != dstH) {
            // Largest centred area with the target's proportions.
            int cropW = srcW;
            int cropH = srcH;
            if ((long) srcW * dstH > (long) srcH * dstW) {
                cropW = Math.max(1, (int) ((long) srcH * dstW / dstH));
            } else {
                cropH = Math.max(1, (int) ((long) srcW * dstH / dstW));
            }
            Bitmap cropped = result;
            if (cropW != srcW || cropH != srcH) {
                cropped = Bitmap.createBitmap(result, (srcW - cropW) / 2, (srcH - cropH) / 2, cropW, cropH);
            }
            result = Bitmap.createScaledBitmap(cropped, dstW, dstH, true);
        }

        if (config != null && result.getConfig() != config) {
            Bitmap copy = result.copy(config, false);
            if (copy != null) {
                result = copy;
            }
        }
        return result;
    }

    private static void postError(Handler main, final ImageCallbackAdapter callback, final Throwable error) {
        PPLog.w(TAG, "image not loaded", error);
        main.post(new Runnable() {
            @Override
            public void run() {
                deliverError(callback, error);
            }
        });
    }

    private static void deliverLoad(ImageCallbackAdapter callback, Bitmap bitmap) {
        if (callback != null) {
            callback.onLoad(bitmap);
        }
    }

    private static void deliverError(ImageCallbackAdapter callback, Throwable error) {
        if (callback != null) {
            callback.onError(error);
        }
    }
}
