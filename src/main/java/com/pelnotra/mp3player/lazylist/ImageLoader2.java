/*
 * Shows images behind content Uris in ImageViews, decoding them on a pool of three background
 * threads into one LruCache shared by every instance. DisplayImage records the Uri each view
 * currently wants. It serves cache hits at once; otherwise it shows the placeholder and queues a
 * decode. The decode caches its bitmap or marks the Uri failed, then posts back to the main
 * thread, which sets the image only if the view still wants that Uri.
 */
package com.pelnotra.mp3player.lazylist;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.pelnotra.mp3player.R;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows album art behind content Uris in ImageViews. Images are decoded off the UI thread, kept in
 * a small memory cache, and set only if the view still wants that Uri when the decode finishes
 * (list rows are recycled). Empty Uris and images that can't be read show the placeholder.
 */
public class ImageLoader2 {

    private static final int PLACEHOLDER = R.drawable.album_art_placeholder;
    // Art is shown as thumbnails and on the now-playing card; larger images are scaled down.
    private static final int MAX_SIZE = 512;

    // Daemon threads, so a pending decode never keeps the process from ending.
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        // At most three decodes run at once; further requests wait in the pool's unbounded queue.
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ImageLoader2");
            thread.setDaemon(true);
            return thread;
        }
    });

    // One cache for every list and screen, so reloading a list keeps the art it has decoded: an
    // eighth of the heap, counted in kilobytes.
    private static final LruCache<String, Bitmap> MEMORY_CACHE =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                // Sizes are in kilobytes to match the capacity. With a 256 MB heap the cache holds
                // 32,768 units, and a 512x512 ARGB_8888 bitmap of 1 MB costs 1024 of them. The
                // floor of 1 keeps a tiny bitmap from costing nothing.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return Math.max(1, bitmap.getByteCount() / 1024);
                }
            };

    private final ContentResolver resolver;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept per instance and never cleared, so a Uri that failed once shows the placeholder for
     * this loader's lifetime, even if it becomes readable later.
     */
    private final Set<String> failedUris = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Weak keys let discarded views be collected. The value is the last Uri asked for that view,
     * which the decode callback compares against.
     */
    private final Map<ImageView, String> wantedUris = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageLoader2(Context context) {
        resolver = context.getContentResolver();
    }

    public void DisplayImage(final String uri, final ImageView imageView) {
        if (uri == null || uri.isEmpty() || failedUris.contains(uri)) {
            // Dropping the entry stops an earlier decode still running for this view from
            // replacing the placeholder.
            wantedUris.remove(imageView);
            imageView.setImageResource(PLACEHOLDER);
            return;
        }

        // Recorded before the cache check, so a pending decode for an older Uri on this view sees
        // the change and backs off.
        wantedUris.put(imageView, uri);

        Bitmap cached = MEMORY_CACHE.get(uri);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        // The placeholder hides whatever a recycled row showed before while the new image decodes.
        imageView.setImageResource(PLACEHOLDER);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Two requests for the same uncached Uri both decode it; the later put replaces
                // the earlier bitmap.
                final Bitmap bitmap = decode(uri);
                if (bitmap != null) {
                    MEMORY_CACHE.put(uri, bitmap);
                } else {
                    failedUris.add(uri);
                }
                // Views may only be touched on the main thread, hence the post.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The row may have been recycled for another song meanwhile.
                        if (!uri.equals(wantedUris.get(imageView))) {
                            return;
                        }
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        } else {
                            imageView.setImageResource(PLACEHOLDER);
                        }
                    }
                });
            }
        });
    }

    /** Reads the image behind the Uri, scaled down to about MAX_SIZE; null when nothing loads. */
    private Bitmap decode(String uri) {
        try {
            Uri parsed = Uri.parse(uri);

            // This first pass reads only the dimensions and allocates no pixels.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = resolver.openInputStream(parsed);
            if (in == null) {
                return null;
            }
            try {
                BitmapFactory.decodeStream(in, null, bounds);
            } finally {
                in.close();
            }
            // A stream that is not a decodable image leaves the bounds at -1, treated as nothing
            // to load.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // The sample doubles while both dimensions divided by the next sample stay at least
            // MAX_SIZE. A 2000x2000 image passes at 1000 and stops at 500, so it decodes at sample
            // 2 as 1000x1000. A 1500x600 image stays at sample 1 because 600/2 is under 512.
            while (bounds.outWidth / (options.inSampleSize * 2) >= MAX_SIZE
                    && bounds.outHeight / (options.inSampleSize * 2) >= MAX_SIZE) {
                options.inSampleSize *= 2;
            }

            in = resolver.openInputStream(parsed);
            // The bounds pass used up the first stream, so a fresh one is opened for the pixels.
            if (in == null) {
                return null;
            }
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (Exception | OutOfMemoryError e) {
            // Any failure, including running out of memory, ends as null, which the caller records
            // as a failed Uri.
            return null;
        }
    }
}
