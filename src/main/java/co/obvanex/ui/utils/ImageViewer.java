package co.obvanex.ui.utils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Conversions between AWT images and buffered images.
 */
public class ImageViewer {

	/**
	 * Returns the image itself when it is already buffered, otherwise draws it (once loaded) into a
	 * new ARGB image of the same size.
	 */
	public static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage)
			return (BufferedImage) image;
		image = new ImageIcon(image).getImage();
		BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bufferedImage.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bufferedImage;
	}

	public static Image toImage(BufferedImage bufferedImage) {
		return bufferedImage;
	}

}
