/*
 * Process-wide LRU bitmap cache keyed by string, with a byte budget of one eighth of the maximum
 * heap; the least recently used entries are evicted once the total passes that budget.
 */
package cn.elrotia.gaoshou.modules.chat.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache {
	private static BitmapCache instance = null;

	private LruCache<String, Bitmap> cache = null;

	private BitmapCache() {
		cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime()
				.maxMemory() / 8)) {

			// Each entry weighs bytes per row times height; a 100x100 ARGB_8888 bitmap counts as
			// 400 × 100 = 40,000 bytes.
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return computeSize(key, value);
			}
			
			protected int computeSize(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}

		};
	}

	public static synchronized BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	public Bitmap putBitmap(String key, Bitmap value) {
		return this.cache.put(key, value);
	}

	public Bitmap getBitmap(String key) {
		return this.cache.get(key);
	}
}
