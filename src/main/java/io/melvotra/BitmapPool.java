package io.melvotra;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * @brief To circulate the bitmap which used in whole application. It tries to reuse it.
 */
public class BitmapPool {
	// use ConcurrentHashMap to prevent ConcurrentModificationException.
	// ConcurrentModificationException will be occurred when modifying key set or going with Iterator<> at the same time.
	protected ConcurrentHashMap<BitmapSize, ConcurrentLinkedQueue<Bitmap>> bitmapQueueMap = new ConcurrentHashMap<BitmapSize, ConcurrentLinkedQueue<Bitmap>>();

	protected BitmapPool() {
	}

	/**
	 * Return Bitmap object based on bitmapSize. 
	 * If previous another Bitmap object with same bitmapSize has terminated, then it tries to reuse it, else it's going to create it.
	 * @param bitmapSize
	 * @return Bitmap with bitmapSize
	 */
	public Bitmap getBitmap(BitmapSize bitmapSize) {
		ConcurrentLinkedQueue<Bitmap> bitmapQueue = bitmapQueueMap.get(bitmapSize);
		if (bitmapQueue == null) {
			bitmapQueueMap.putIfAbsent(bitmapSize, new ConcurrentLinkedQueue<Bitmap>());
			bitmapQueue = bitmapQueueMap.get(bitmapSize);
		}

		Bitmap bitmap = bitmapQueue.poll();
		if (bitmap == null) {
			// RGB_565 uses 2 bytes per pixel and has no alpha channel.
			bitmap = Bitmap.createBitmap(bitmapSize.getWidth(), bitmapSize.getHeight(), Bitmap.Config.RGB_565);
		}

		return bitmap;
	}

	/**
	 * Put Bitmap object into Queue hash grouping by size of bitmap. 
	 * @param bitmap
	 */
	public void putBitmap(Bitmap bitmap) {
		// A bitmap that has been recycled must not be put back.
		BitmapSize bitmapSize = new BitmapSize(bitmap.getWidth(), bitmap.getHeight());

		ConcurrentLinkedQueue<Bitmap> bitmapQueue = bitmapQueueMap.get(bitmapSize);
		if (bitmapQueue == null) {
			bitmapQueueMap.putIfAbsent(bitmapSize, new ConcurrentLinkedQueue<Bitmap>());
			bitmapQueue = bitmapQueueMap.get(bitmapSize);
		}

		bitmapQueue.add(bitmap);
	}

	/**
	 * Clear all Bitmap grouping by BitmapSize. In google, they said that it requires to call Bitmap.recycle() to free up the native memory.
	 */
	public void clearAll() {
		Iterator<Map.Entry<BitmapSize, ConcurrentLinkedQueue<Bitmap>>> iterKey = bitmapQueueMap.entrySet().iterator();

		while (iterKey.hasNext()) {
			Map.Entry<BitmapSize, ConcurrentLinkedQueue<Bitmap>> entry = iterKey.next();
			BitmapSize bitmapSize = entry.getKey();

			clear(bitmapSize);
		}

		// The map is replaced after clearing, so a thread still holding the old map can add
		// bitmaps to it.
		bitmapQueueMap = new ConcurrentHashMap<BitmapSize, ConcurrentLinkedQueue<Bitmap>>();
	}

	/**
	 * Clear all Bitmap with bitmapSize.
	 * @param bitmapSize
	 */
	public void clear(BitmapSize bitmapSize) {
		final ConcurrentLinkedQueue<Bitmap> bitmapQueue = bitmapQueueMap.get(bitmapSize);
		if (bitmapQueue != null) {
			for (Bitmap bitmap : bitmapQueue) {
				bitmapQueue.remove(bitmap);
				// Recycling frees the native memory; a recycled bitmap that another thread still
				// holds cannot be drawn or compressed.
				bitmap.recycle();
			}
		}
	}
}
