package co.obvanex.drivers;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.imageio.ImageIO;

/**
 * Turns an image file into one raster bit image in which any non-white pixel prints as a dot and
 * rows are padded to whole bytes.
 */
public class EscPosRenderer {
	private PrintWriter debug = null;

	/** constructor - no debug output **/
	public EscPosRenderer() {

	}

	/** constructor - no debug output **/
	public EscPosRenderer(double scaleFactor) {

	}

	/**
	 * constructor - with debug output
	 **/
	public EscPosRenderer(double scaleFactor, PrintWriter debug) {
		this.debug = debug;
	}

	/**
	 * draw - reads the image file and sends it to the printer as a raster
	 * bit image
	 */
	public void draw(OutputStream out, FileWriter debug, File imageFile)
			throws IOException {

		// The file must be readable by ImageIO; its pixels are read as RGB through its colour
		// model, so grayscale, indexed and 1-bit images print too. The debug parameter shadows the
		// field, and d() and dln() still write to the field.
		BufferedImage bufferedImage = ImageIO.read(imageFile);
		Raster raster = bufferedImage.getRaster();
		double maxY = raster.getBounds().getMaxY();
		double maxX = raster.getBounds().getMaxX();
		int h = new Double(raster.getBounds().getHeight()).intValue();
		int w = new Double(raster.getBounds().getWidth()).intValue();

		// build a 2D array of 1s and 0s - maps out the image over a pixel map
		char[][] imagePixels = new char[h][w];
		for (int y = (int) Math.round(raster.getBounds().getMinY()); y < maxY; y++) {
			for (int x = (int) Math.round(raster.getBounds().getMinX()); x < maxX; x++) {
				// Only pure white (255,255,255) becomes 0, and any fourth band is not checked, so
				// light grey prints black.
				if ((bufferedImage.getRGB(x, y) & 0xffffff) == 0xffffff) {
					imagePixels[y][x] = '0';
				} else {
					imagePixels[y][x] = '1';
				}
				d(imagePixels[y][x]);
			}
			dln();
		}

		// add the right number of 0's to the end of each row - for printing,
		// each line must be a multiple of 8-bits
		dln("----------------------");
		// Bytes per row are rounded up, so w=100 gives paperw=13 and xcorrection=4 pad bits.
		int paperw = new Double(Math.ceil(new Double(w).doubleValue() / 8.0))
				.intValue();
		int xcorrection = ((paperw * 8) - w);

		// now build a byte array out of this array of pixels
		byte[] image = new byte[paperw * h];
		int cnt = 0;
		int idx = 0;
		StringBuffer sb = new StringBuffer(8);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Bits are packed leftmost pixel first, so "10000000" parses to 128 with the first
				// pixel in bit 7. cnt carries across rows but is back to 0 at each row end,
				// because every row totals paperw*8 bits.
				if (++cnt == 8) {
					sb.append(imagePixels[y][x]);
					String strb = sb.toString();
					d(strb);
					int intb = Integer.parseInt(strb, 2);
					image[idx++] = (byte) chr(intb);
					sb.delete(0, 8);
					cnt = 0;
				} else {
					sb.append(imagePixels[y][x]);
				}
			}
			d("|");

			// add extra 0s to line
			for (int c = 0; c < xcorrection; c++) {
				if (++cnt == 8) {
					sb.append('0');
					String strb = sb.toString();
					d(strb);
					int intb = Integer.parseInt(strb, 2);
					image[idx++] = (byte) chr(intb);
					sb.delete(0, 8);
					cnt = 0;
				} else {
					sb.append('0');
				}
			}
			dln();
		}

		// write the byte array to the printer
		printImage(0, paperw, h, image, out, debug);

		if (debug != null) {
			debug.flush();

		}
	}

	/**
	 * printImage - sends the encoded image array to the printer with a header
	 * Sequence is: [0x1d 0x76 0x30 m xL xH yL yH d1..dk]
	 */
	private static void printImage(int m, int w, int h, byte[] data,
			OutputStream out, FileWriter debug) throws IOException {

		int s = w * h;
		int xH = 1;
		int xL = 0;
		int yH = 1;
		int yL = 0;
		int fix = 0x100; // 256
		// This is checked before any byte is written, so a size mismatch leaves the stream
		// untouched.
		if (data.length != s) {
			throw new RuntimeException("wrong data count: data.length-> "
					+ data.length + " w*h: " + s);
		}
		// For w and h below 256 the header carries them unchanged (xH=yH=0), and above it xH and
		// yH count the whole 256s, so W*H equals data.length and surplus is empty. m is always 0
		// from draw.
		if (w > fix) {
			xH = new Double(Math.floor((double) w / fix)).intValue();
			if (xH == 0) { // cant alloc zero bytes
				xH = 1;
			}
			xL = w - (xH * fix);
		} else if (w < fix) {
			xH = 0;
			xL = w;
		}
		if (h > fix) {
			yH = new Double(Math.floor((double) h / fix)).intValue();
			if (yH == 0) { // cant alloc zero bytes
				yH = 1;
			}
			yL = h - (yH * fix);
		} else if (h < fix) {
			yH = 0;
			yL = new Double(Math.ceil(h)).intValue();
		}

		// combine xLxH and yLyH
		int H = yL + (yH * fix);
		int W = xL + (xH * fix);

		// the corrected image size
		int S = W * H;

		out.write(new byte[] { 0x1d, 0x76, 0x30, (byte) chr(m) }); // print
																	// mode m
		out.flush();
		out.write(new byte[] { (byte) chr(xL), (byte) chr(xH), (byte) chr(yL),
				(byte) chr(yH) });
		out.flush();
		out.write(data);
		out.flush();

		// debugging only:------------------------
		if (debug != null) {
			debug.write(304);
			debug.write((int) chr(xL) + "," + (int) chr(xH) + ","
					+ (int) chr(yL) + "," + (int) chr(yH) + ",");
			for (int i = 0; i < data.length; i++) {
				debug.write(Integer.toString((int) (char) data[i]) + ",");
			}
		}

		// pad with zeroes, the rest of the image to send ensure whole alloc
		// size
		byte[] surplus = new byte[S - data.length];
		for (int i = 0; i < surplus.length; i++) {
			surplus[i] = (byte) chr(0);
		}

		// write remainder to make up the correct image size
		out.write(surplus);
		out.flush();
	}

	/**
	 * hexDump - returns a fixed marker for any byte
	 */
	private static String hexDump(byte b) {
		String hex = null;
		hex = "1 ";
		return hex;
	}

	/**
	 * simple shortcut to cast int to char
	 */
	private static char chr(int i) {
		// Callers narrow the result to byte, which keeps the low 8 bits, so chr(300) yields byte
		// 44.
		return (char) i;
	}

	/**
	 * print a character to the debug output
	 */
	private void d(char c) {
		if (debug != null) {
			debug.print(c);
		}
	}

	/**
	 * print a string to the debug output
	 */
	private void d(String s) {
		if (debug != null) {
			debug.print(s);
		}
	}

	/**
	 * line break
	 */
	private void dln() {
		if (debug != null) {
			debug.println();
		}
	}

	/**
	 * print, with new line
	 */
	private void dln(String s) {
		if (debug != null) {
			debug.println(s);
		}
	}

	public static byte[] toByteArray(BufferedImage image) {
		WritableRaster raster = image.getRaster();
		// Works only for images whose raster is backed by DataBufferByte; other types throw
		// ClassCastException.
		DataBufferByte buffer = (DataBufferByte) raster.getDataBuffer();
		return buffer.getData();
	}
}
