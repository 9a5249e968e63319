/*
 * Loads Drawables from URLs away from the caller's thread and keeps soft references to them in a
 * map keyed by URL. loadDrawable returns a cached Drawable at once if its soft reference still
 * holds one. Otherwise it queues a download on the pool and returns null, and the result later
 * reaches the ImageCallback through a Handler. The pool thread stores the result in the map before
 * posting it, so later calls for the same URL can hit the cache.
 */
package com.velnetia.webapp.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncImageLoader {
    private static final String TAG = "AsyncImageLoader";
    // Read on the caller's thread and written on the pool's.
    private Map<String, SoftReference<Drawable>> imageCache;
    private BlockingQueue queue;
    private ThreadPoolExecutor executor;

    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageUrl);

    }

    public AsyncImageLoader() {
        imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
        queue = new LinkedBlockingQueue<Runnable>();
        // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor only adds threads beyond the
        // core size when the queue refuses a task. This queue never refuses, so downloads run one
        // at a time on a single thread.
        executor = new ThreadPoolExecutor(1, 50, 180, TimeUnit.SECONDS, queue);
    }

    public Drawable loadDrawable(Context context, final String imageUrl, final ImageCallback imageCallback) {

        if (imageCache.containsKey(imageUrl)) {
            SoftReference<Drawable> softReference = imageCache.get(imageUrl);
            // The map can still hold a key whose Drawable was reclaimed under memory pressure;
            // that case falls through to a fresh download.
            Drawable drawable = softReference.get();
            if (drawable != null) {
                return drawable;
            }
        }

        // The Handler is created on the calling thread and bound to its Looper, so handleMessage,
        // and therefore the callback, runs on that thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
            }
        };

        executor.execute(new Runnable() {

            @Override
            public void run() {
                Drawable drawable = loadImgFromUrl(imageUrl);
                imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        });

        // Null means the image is still pending. The callback delivers it later, possibly as a
        // null Drawable if the load failed.
        return null;
    }

    /**
     * Returns null for a null or empty URL and for any exception. The stream is closed in finally
     * even when decoding throws.
     */
    protected Drawable loadImgFromUrl(String imgUrl) {
        Drawable draw = null;
        try {
            if (imgUrl != null) {
                if (imgUrl.equals("")) {
                    draw = null;
                } else {
                    InputStream in = new URL(imgUrl).openStream();
                    try {
                        draw = Drawable.createFromStream(in, "img.png");
                    } finally {
                        in.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return draw;
    }
}
