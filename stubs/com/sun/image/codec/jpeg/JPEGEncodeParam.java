/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam (gone from current JDKs): the compression
 * quality handed to the ImageIO JPEG writer by JPEGImageEncoder.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

	float quality = 0.75f;

	/**
	 * quality runs from 0 (smallest file) to 1 (best image). The baseline flag is not used: the
	 * ImageIO writer always writes baseline JPEG.
	 */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = Math.max(0f, Math.min(1f, quality));
	}

}
