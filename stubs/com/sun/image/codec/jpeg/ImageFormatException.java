/*
 * Stand-in for com.sun.image.codec.jpeg.ImageFormatException (gone from current JDKs): the image
 * could not be written as JPEG.
 */
package com.sun.image.codec.jpeg;

import java.io.IOException;

public class ImageFormatException extends IOException {

	private static final long serialVersionUID = 1L;

	public ImageFormatException(String message) {
		super(message);
	}

}
