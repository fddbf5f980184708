package co.obvanex.ui.utils.helpers;

import co.obvanex.ui.utils.ThumbNail;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Icons from the image files of the working directory.
 */
public class ResourceHelper {

	public static final int SMALL_ICON_SIZE = 16;

	/**
	 * The image at resourcePath (relative to the working directory) scaled to a 16 pixel icon.
	 */
	public static ImageIcon getSmallIcon(String resourcePath) {
		return new ImageIcon(ThumbNail.resize(new ImageIcon(resourcePath).getImage(), SMALL_ICON_SIZE, Image.SCALE_SMOOTH));
	}

}
