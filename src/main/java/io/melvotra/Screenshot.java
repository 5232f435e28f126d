package io.melvotra;

import android.graphics.Bitmap;

/**
 * @brief One captured frame: its bitmap and the time it was drawn.
 */
public class Screenshot {
	/**
	 * A plain holder: nothing here checks or copies the bitmap.
	 */
	protected Bitmap bitmap;
	protected long timeStamp;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
