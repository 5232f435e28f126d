/*
 * Holds a width and height that serve as the key in the bitmap pool, so bitmaps of equal size
 * share one queue.
 */
package io.melvotra;

/**
 * @brief keys of map for Bitmap pool
 */
public class BitmapSize {

	protected int width;
	protected int height;

	public BitmapSize(int width, int height) {
		setWidth(width);
		setHeight(height);
	}

	public BitmapSize() {
		this(0, 0);
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public boolean equals(Object obj) {
		BitmapSize bitmapSize = (BitmapSize) obj;
		if (this.getWidth() == bitmapSize.getWidth() && this.getHeight() == bitmapSize.getHeight()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Concatenates the decimal digits and parses them: 720 by 1280 gives 7201280, so equal
		// sizes always hash alike.
		return Integer.parseInt(String.valueOf(width) + height);
	}

	@Override
	public String toString() {
		return String.valueOf(width) + ":" + height;
	}
}
