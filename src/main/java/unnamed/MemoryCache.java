/*
 * One static LRU cache shared by all callers, so entries outlive any single load until they are
 * evicted or removed.
 */
package unnamed;

import android.util.LruCache;

/**
 * Decoded images kept in memory, keyed by URL or path. The least recently used are dropped once
 * the cache holds more than an eighth of the heap.
 */
public class MemoryCache {

	private static LruCache<String, SampledDrawable> cache = new LruCache<String, SampledDrawable>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, SampledDrawable value) {
			// Weighed in bytes, matching the heap-based limit; a 200 by 150 bitmap at 4 bytes per
			// pixel counts 120,000.
			return value.getBitmap().getByteCount();
		}
	};

	public static SampledDrawable get(String key) {
		return cache.get(key);
	}

	public static void put(String key, SampledDrawable drawable) {
		cache.put(key, drawable);
	}

	public static void remove(String key) {
		cache.remove(key);
	}
}
