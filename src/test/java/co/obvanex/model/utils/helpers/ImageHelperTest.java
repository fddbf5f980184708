/*
 * Draws half-red, half-blue pictures, runs ImageHelper's resizing and ImageWatermark's marking on
 * them, and reads the results back to check sizes and sampled colours. Colours are compared with a
 * tolerance, since scaling and JPEG compression shift pixel values.
 */
package co.obvanex.model.utils.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageHelperTest {

	/** a picture w x h, red on the left half and blue on the right */
	private static File picture(String name, int w, int h, String format) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, w / 2, h);
		g.setColor(Color.BLUE);
		// The right half takes w − w/2, so an odd width leaves no column unpainted.
		g.fillRect(w / 2, 0, w - w / 2, h);
		g.dispose();
		File file = new File(name);
		ImageIO.write(image, format, file);
		return file;
	}

	private static void assertNear(Color expected, int rgb) {
		Color actual = new Color(rgb);
		// Each channel must lie within 39 of the expected value, loose enough for smoothing and
		// JPEG loss yet far too tight to mistake red, blue and white.
		assertTrue(actual.toString(), Math.abs(expected.getRed() - actual.getRed()) < 40 && Math.abs(expected.getGreen() - actual.getGreen()) < 40
				&& Math.abs(expected.getBlue() - actual.getBlue()) < 40);
	}

	@Test
	public void aThumbnailAndAResizedJpegKeepTheShape() throws Exception {
		File original = picture("wide.png", 400, 200, "png");

		ImageHelper.createThumbnail(original, "wide_thumb.png", 100, Image.SCALE_SMOOTH);
		BufferedImage thumb = ImageIO.read(new File("wide_thumb.png"));
		assertEquals(100, thumb.getWidth());
		// 400 × 200 scaled to width 100 keeps its 2:1 shape, giving 50.
		assertEquals(50, thumb.getHeight());
		assertNear(Color.RED, thumb.getRGB(10, 25));
		assertNear(Color.BLUE, thumb.getRGB(90, 25));

		File copy = new File("wide_copy.jpg");
		// Written as JPEG at width 80: 400 → 80 and 200 → 40.
		ImageHelper.copyImageAndResizeIfNeeded(original, copy, 80, Image.SCALE_SMOOTH);
		BufferedImage jpeg = ImageIO.read(copy);
		assertEquals(80, jpeg.getWidth());
		assertEquals(40, jpeg.getHeight());
		assertNear(Color.BLUE, jpeg.getRGB(70, 20));

		// a picture already smaller than the limit keeps its size
		ImageHelper.copyImageAndResizeIfNeeded(picture("small.png", 40, 30, "png"), copy, 80, Image.SCALE_SMOOTH);
		assertEquals(40, ImageIO.read(copy).getWidth());
	}

	@Test
	public void aWatermarkIsBlendedAtItsPosition() throws Exception {
		File photo = picture("photo.jpg", 200, 100, "jpg");
		BufferedImage mark = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = mark.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 20, 20);
		g.dispose();
		ImageIO.write(mark, "png", new File("mark.png"));

		// Opacity 1 lays the white square fully over the photo's bottom-right corner.
		ImageWatermark.markImage(photo.getPath(), "mark.png", 1f, ImageWatermark.MARK_RIGHT_BOTTOM);

		BufferedImage marked = ImageIO.read(photo);
		// (180, 80) is 20 px in from the right and bottom edges, inside the 20 × 20 mark; the
		// other two points lie away from it and keep their colour.
		assertNear(Color.WHITE, marked.getRGB(200 - 10 - 10, 100 - 10 - 10));
		assertNear(Color.BLUE, marked.getRGB(150, 20));
		assertNear(Color.RED, marked.getRGB(20, 80));
	}
}
