/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec, the JPEG codec that older JDKs carried and
 * current ones do not. It hands out encoders that write through the JDK's own ImageIO JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return new JPEGImageEncoder(out);
	}

	public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
		return new JPEGEncodeParam();
	}

}
