package co.obvanex.ui.utils;

import java.awt.Image;

/**
 * Scales images down to thumbnails.
 */
public class ThumbNail {

	/**
	 * Scales the image so that its longer side is size pixels, keeping its proportions. hints is
	 * one of the Image.SCALE_ constants. An image whose size is not known (not loaded) is returned
	 * as it is.
	 */
	public static Image resize(Image image, int size, int hints) {
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		if (width <= 0 || height <= 0)
			return image;
		if (width >= height)
			return image.getScaledInstance(size, Math.max(1, height * size / width), hints);
		return image.getScaledInstance(Math.max(1, width * size / height), size, hints);
	}

}
