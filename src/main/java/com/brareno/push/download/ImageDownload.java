package com.brareno.push.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Downloads one image for a notification. create checks the URL, start runs the download on the
 * given executor, getTask gives its result and close cancels it.
 */
public class ImageDownload {
    public static final String TAG = "NeoMsgImage";
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;
    /**
     * Larger images are refused rather than decoded: a notification has no use for them.
     */
    private static final int MAX_IMAGE_BYTES = 2 * 1024 * 1024;

    private final URL url;
    private volatile Future<?> future;
    private volatile URLConnection connection;
    private Task<Bitmap> task;

    private ImageDownload(URL url) {
        this.url = url;
    }

    /**
     * @param url image URL
     * @return the download, or null when the URL is empty or malformed
     */
    public static ImageDownload create(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return new ImageDownload(new URL(url));
        } catch (MalformedURLException e) {
            Log.w(TAG, "Not downloading image, bad URL: " + url);
            return null;
        }
    }

    /**
     * Starts the download on the executor. The task of getTask completes with the bitmap or fails
     * with the error.
     */
    public void start(ExecutorService executor) {
        final TaskCompletionSource<Bitmap> source = new TaskCompletionSource<>();
        task = source.getTask();
        future = executor.submit(() -> {
            try {
                source.trySetResult(download());
            } catch (Exception e) {
                source.trySetException(e);
            }
        });
    }

    /**
     * @return the task of the started download, or null before start
     */
    public Task<Bitmap> getTask() {
        return task;
    }

    /**
     * Cancels the download. A task that has not completed yet stays incomplete.
     */
    public void close() {
        Future<?> f = future;
        if (f != null) {
            f.cancel(true);
        }
        URLConnection c = connection;
        if (c instanceof HttpURLConnection) {
            // Unblocks a read in progress, which an interrupt does not.
            ((HttpURLConnection) c).disconnect();
        }
    }

    private Bitmap download() throws IOException {
        URLConnection c = url.openConnection();
        connection = c;
        c.setConnectTimeout(CONNECTION_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        try {
            if (c instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) c).getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("Image download failed, HTTP " + code + ": " + url);
                }
            }
            if (c.getContentLength() > MAX_IMAGE_BYTES) {
                throw new IOException("Image too large: " + c.getContentLength() + " bytes");
            }

            byte[] bytes = readAll(c.getInputStream());
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                throw new IOException("Failed to decode image: " + url);
            }
            Log.d(TAG, "Downloaded image, " + bytes.length + " bytes: " + url);
            return bitmap;
        } finally {
            if (c instanceof HttpURLConnection) {
                ((HttpURLConnection) c).disconnect();
            }
            connection = null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (out.size() + read > MAX_IMAGE_BYTES) {
                    throw new IOException("Image too large: more than " + MAX_IMAGE_BYTES + " bytes");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
