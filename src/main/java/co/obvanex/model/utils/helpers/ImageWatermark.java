/*
 * Stamps a text label or an overlay image onto a picture and writes the result back over the given
 * file path. The path-based markImage overloads check that both files exist, read the source and
 * pass it to the Image-based markImage. That method draws the picture onto an RGB canvas, may swap
 * in a smaller overlay, blends the overlay at a chosen corner or the centre and saves the result
 * as JPEG. The byte-array overload decodes the picture in memory instead. The random-position
 * overloads only choose the position code before delegating.
 */
package co.obvanex.model.utils.helpers;

import co.obvanex.model.website.WebSite;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * 图片水印处理类
 */
public class ImageWatermark {
	/**
	 * Gap in pixels kept between the overlay and the picture edges.
	 */
	private static final int OFFSET_X = 10;
	private static final int OFFSET_Y = 10;
	
	/**
	 * Position codes for markImage; the switch treats any other value as MARK_RIGHT_BOTTOM.
	 */
	public final static int MARK_LEFT_TOP = 1;
	public final static int MARK_RIGHT_TOP = 2;
	public final static int MARK_CENTER = 3;
	public final static int MARK_LEFT_BOTTOM = 4;
	public final static int MARK_RIGHT_BOTTOM = 5;
	
	
	/**
	 * isExists looks for this file under the web site's root path.
	 */
	public static String IMAGE_WATERMARK_DEFAULT_FILENAME = "/images/irwatermark.gif"; 
	
	public static boolean isExists(WebSite website) {
	   String websitePath = website.getWebSitePath();
		
		return new File(websitePath, IMAGE_WATERMARK_DEFAULT_FILENAME).exists();
	}
	
	/**
	 * 给图片添加文字水印
	 */
	public static void markText(final String srcImg, final String text, final Font font, final Color color, final int offset_x, final int offset_y) {
		try {
			final File srcFile = new File(srcImg);
			if (!srcFile.exists()) {
				System.out.println("Could not find file: " + srcFile.getAbsolutePath());
				return;
			}

			Image src = ImageIO.read(srcFile);
			final int width = src.getWidth(null);
			final int height = src.getHeight(null);

			// The canvas has no alpha channel, so the written JPEG is an opaque copy of the
			// source.
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			final Graphics g = image.createGraphics();
			g.drawImage(src, 0, 0, width, height, null);

			g.setColor(color);
			g.setFont(font);
			// The baseline sits half a font size plus offset_y above the bottom edge; height 600,
			// size 30 and offset 10 give y = 575.
			g.drawString(text, offset_x, height - (font.getSize() / 2) - offset_y);
			g.dispose();

			// Overwrites the source file with the JPEG encoding; the finally block closes the
			// stream even when encoding fails.
			FileOutputStream out = new FileOutputStream(srcImg);
			try {
				JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
				encoder.encode(image);
			} finally {
				out.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * 给图片添加水印
	 * @param srcImgPath 源图片路径
	 * @param markImgPath 水印图片路径
	 * @param alpha 水印透明度
	 * @param mark_position 水印位置
	 */
	public static final void markImage(String srcImgPath, String markImgPath, float alpha, int mark_position) {
		try {
			File markFile = new File( markImgPath );
			// A missing overlay or source file makes the call return without doing anything.
			if ( !markFile.exists() ) {
				return;
			}

			File srcFile = new File( srcImgPath );
			if ( !srcFile.exists() ) {
				return;
			}

			markImage( srcImgPath, ImageIO.read(srcFile), markFile, alpha, mark_position );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * 给字节数组中的图片添加水印，并写入目标文件
	 */
	public static final void markImage(byte[] imgBytes, File srcImgFile, File watermarkImgFile, float alpha, int mark_position) throws Exception {
		try {
			if ( !watermarkImgFile.exists() ) {
				return;
			}

			// ImageIcon decodes the bytes; srcImgFile is not read and only supplies the
			// destination path.
			Image srcImg = new ImageIcon(imgBytes).getImage();
			markImage( srcImgFile.getAbsolutePath(), ImageHelper.getBufferedImage( srcImg ), watermarkImgFile, alpha, mark_position );

		} catch (Exception e) {
			// Unlike the path overloads, this one passes failures on to the caller.
			throw e;
		}
	}

	/**
	 * 给图片添加水印
	 * @param srcImg
	 * @param markFile
	 * @throws IOException
	 * @throws Exception
	 */
	public static void markImage(final String srcImgPath, final Image srcImg, File markFile, float alpha, int mark_position) throws IOException, Exception {
		final int width = srcImg.getWidth(null);
		final int height = srcImg.getHeight(null);

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		// The source is drawn first so that the overlay blends over it.
		g.drawImage(srcImg, 0, 0, width, height, null);
		
		Image mark_img = ImageIO.read(markFile);
		
		int mark_img_width = mark_img.getWidth(null);
		int mark_img_height = mark_img.getHeight(null);
		
		// if the watermark is much wider than the image,
		// we take the small watermark file when it exists
		if ( mark_img_width > (width + (width / 2)) ) {
		   String markPath = markFile.getAbsolutePath();
		   int dotIndex = markPath.lastIndexOf('.');
		   // The name gets "small" before the extension, so "/m/logo.png" becomes
		   // "/m/logosmall.png"; a name with no dot gives the same path back. With a width of 400,
		   // the swap applies when the overlay is wider than 600.
		   String smallMarkPath = dotIndex < 0 ? markPath : markPath.substring(0, dotIndex) + "small" + markPath.substring(dotIndex);
		   File markFileSmall = new File( smallMarkPath );
		   if ( markFileSmall.exists() ) {
		      mark_img = ImageIO.read(markFileSmall);
		      mark_img_width = mark_img.getWidth(null);
		      mark_img_height = mark_img.getHeight(null);
		   }
		}
		
		// SRC_OVER scaled by alpha sets the overlay's opacity; 0.5 blends it half over the
		// picture.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

		int _x;
		int _y;
		
		switch( mark_position ) {
			case MARK_LEFT_TOP:
				_x = OFFSET_X;_y = OFFSET_Y;
				g.drawImage(mark_img, _x, _y, mark_img_width, mark_img_height, null);
				break;
			case MARK_RIGHT_TOP:
				// When the overlay is wider or taller than the picture, x or y goes negative and
				// part of the overlay falls off the canvas.
				_x = width - mark_img_width - OFFSET_X;_y = OFFSET_Y;
				g.drawImage(mark_img, _x, _y, mark_img_width, mark_img_height, null);				
				break;
			case MARK_CENTER:
				// The offsets are subtracted before halving; width 800 and an overlay of 200 give
				// x = 295.
				_x = (width - mark_img_width - OFFSET_X) / 2;_y = (height - mark_img_height - OFFSET_Y) / 2;
				g.drawImage(mark_img, _x, _y, mark_img_width, mark_img_height, null);
				break;
			case MARK_LEFT_BOTTOM:
				_x = OFFSET_X;_y = height - mark_img_height - OFFSET_Y;
				g.drawImage(mark_img, _x, _y, mark_img_width, mark_img_height, null);				
				break;
			// Unknown codes fall through to the bottom-right placement.
			default:
			case MARK_RIGHT_BOTTOM:
				_x = width - mark_img_width - OFFSET_X;_y = height - mark_img_height - OFFSET_Y;
				g.drawImage(mark_img, _x, _y, mark_img_width, mark_img_height, null);				
				break;
		   }
		g.dispose();

		// Saves the result as JPEG over srcImgPath.
		ImageIO.write(image, "jpg", new File( srcImgPath ));
		}

	public static void markImage(String srcImg, String markImg, float alpha) {
		markImage(srcImg, markImg, alpha, MARK_RIGHT_BOTTOM);
	}

	public static void markImage(String srcImg, String markImg) {
		markImage(srcImg, markImg, 0.5f, MARK_RIGHT_BOTTOM);
	}

	public static void markImageRandomPos(String srcImg, String markImg, float alpha) {
		// LEFT_TOP and RIGHT_BOTTOM each appear twice, so each has a 2 in 7 chance; the other
		// three positions have 1 in 7.
		final int[] positions = new int[] { 
			MARK_LEFT_TOP, MARK_RIGHT_TOP, MARK_LEFT_TOP, 
			MARK_LEFT_BOTTOM,MARK_RIGHT_BOTTOM, MARK_RIGHT_BOTTOM, 
			MARK_CENTER };
		
		int index = (new Random()).nextInt(positions.length);
		
		markImage(srcImg, markImg, alpha, positions[index]);
		}

	public static void markImageRandomPos(String srcImg, String markImg) {
		markImageRandomPos(srcImg, markImg, 0.5f);
		}

	
	/**
	 * Sample run that centres a logo at 0.3 opacity.
	 */
	public static void main(String[] args) {
		String src_path = "C:\\_safe\\watermarktest1.jpg";
		String markImg = "C:\\_safe\\irlogo.png";
		float alpha = 0.3f;
		String text = "IntelligentRetail";
		Font
		font = new Font("Arial", Font.BOLD, 30);
		markImage(src_path, markImg, alpha, MARK_CENTER);
	}
}
