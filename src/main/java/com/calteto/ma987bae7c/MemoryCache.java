/*
 * Thread-safe map from image URL to decoded bitmap with no size limit or eviction; a stored null
 * reads back exactly like a miss.
 */
package com.calteto.ma987bae7c;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloaded images by URL, shared between threads.
 */
public class MemoryCache {
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
