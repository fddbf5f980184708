/*
 * Loads pictures stored as database blobs and turns them into byte arrays, icons, thumbnails,
 * resized, rotated, cropped or JPEG-encoded images. A blob holds either the picture itself or an
 * http URL text pointing to a hosted copy. A servlet path maps a request id to a blob, serves a
 * copy from the web app's cache folder when one exists, and otherwise opens a connection
 * (container JNDI pool first, then the settings in database.xml), reads the blob, optionally
 * watermarks it and caches it. A second group builds media-service URLs, asks the media service in
 * batches to build missing sizes, and stores its callback results in master_image_index, which
 * imageIsOnMediaService later queries.
 */
package co.obvanex.model.utils.helpers;

import co.obvanex.model.dataexchange.service.RackSpaceCloudHelper;
import co.obvanex.model.dataexchange.service.task.interconnect.UploadSyncTask;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.website.RenderImageServlet;
import co.obvanex.model.website.UserSession;
import co.obvanex.model.website.WebSite;
import co.obvanex.model.website.XML.XMLParser;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.BlobStorage;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.ui.utils.ImageViewer;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;
import javax.swing.ImageIcon;

/**
 * Holds only static methods and no fields, so no state is shared between calls; each call receives
 * the connection, session, request or website it works with.
 */
public class ImageHelper {

	/**
	 * Delegates with hosted lookup switched on, so a blob that holds an http URL is fetched from
	 * its host rather than returned as URL text.
	 */
	public static byte[] getImage(Connection conn, int blobStorageId, boolean thumbnailSize) throws SQLException, ImageURLNotExistException, IOException {
		return getImage(conn, blobStorageId, thumbnailSize, true);
	}

	/**
	 * Picks the small (thumbnail) blob or the full blob for the id; the id is passed on so that a
	 * hosted image fetched from a URL can be handed back to BlobStorage against the same row.
	 */
	public static byte[] getImage(Connection conn, int blobStorageId, boolean thumbnailSize, boolean allowHostedImageLookup) throws SQLException, ImageURLNotExistException, IOException {
		Blob imageBlob = null;
		if (thumbnailSize) {
			imageBlob = BlobStorage.getSmallBlob(conn, blobStorageId);
		} else {
			imageBlob = BlobStorage.getBlob(conn, blobStorageId);
		}
		return convertToByteArray(conn, imageBlob, allowHostedImageLookup, blobStorageId);
	}

	/**
	 * Decodes the small blob through ImageIcon with no connection and reports portrait only when
	 * height is strictly greater than width. A square image, a null blob or an image whose size
	 * reads as -1 all give false.
	 */
	public static boolean isPortrait(Connection conn, int blobStorageId) throws SQLException, IOException {
		Blob imageBlob = null;
		imageBlob = BlobStorage.getSmallBlob(conn, blobStorageId);
		ImageIcon ii = convertToImageIcon(imageBlob);
		if (ii != null) {
			Image image = ii.getImage();
			if (image != null) {
				if ((image.getHeight(null) > image.getWidth(null))) {
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * Turns hosted lookup off, so a blob holding URL text comes back as those text bytes and no
	 * connection is needed.
	 */
	public static byte[] convertToByteArray(Blob blob) throws SQLException, IOException, ImageURLNotExistException {
		return convertToByteArray(null, blob, false, 0);
	}

	/**
	 * Copies the whole blob stream into memory in 1024-byte reads. If lookup is allowed and the
	 * first four bytes read "http", the entire content is taken as a URL, fetched with a 3000
	 * timeout, handed to BlobStorage for the same id and returned in place of the URL text. A null
	 * blob gives null.
	 */
	public static byte[] convertToByteArray(Connection conn, Blob blob, boolean allowHostedImageLookup, int blobStorageId) throws SQLException, IOException, ImageURLNotExistException {
		if (blob == null) {
			return null;
		}

		byte[] b = new byte[1024];
		byte[] returnBytes = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream (1024);
		InputStream bis = null;

		try {

			bis = blob.getBinaryStream();
			int bytesread = 0;
			while ( (bytesread = bis.read(b, 0, b.length)) != -1) {
				baos.write(b, 0, bytesread);
			}

			returnBytes = baos.toByteArray();

			// Reading four bytes needs at least four bytes of content; a shorter blob throws here,
			// and the outer catch logs it and still returns the bytes already read.
			String protocolString = new String(returnBytes,0,4) ;
			if (allowHostedImageLookup && protocolString.startsWith("http")) {
				//read the blob as a URL to that the image is actually hosted elsewhere.
				String imageHostURL = new String(returnBytes);
				try {
					//this method throws an exception if the image can't be read.
					byte[] blobBytes = HTMLHelper.fetchHttpURLAsIeByteArray(imageHostURL,3000);
					BlobStorage.cacheLargeImageFromHost(conn, blobStorageId, blobBytes);
					return blobBytes;
				} catch (ImageURLNotExistException iunee) {
					// A missing hosted image is rethrown so callers can react to it; any other
					// fetch failure is only logged and the URL text bytes are returned below.
					throw iunee;
				} catch (Exception e) {

					ExceptionManager.writeToErrorLog(e);
				}

			}

			return returnBytes;

		} catch (ImageURLNotExistException iunee) {
			// The same split applies at the outer level: the missing-image exception propagates,
			// while other errors are logged and returnBytes is returned, which is still null if
			// the failure came before toByteArray.
			throw iunee;
		} catch (Exception ee) {
			ExceptionManager.writeToErrorLog(ee);
			return returnBytes;
		} finally {
			// Close errors are ignored so they never replace the value or exception already
			// chosen.
			try {
				if (baos != null) {
					baos.close();
				}
			} catch (Exception e) {}
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Returns the hosted-image URL held in a full blob, rewritten for one size, or null when the
	 * blob does not start with "http". Unlike convertToByteArray it only peeks at the first four
	 * bytes before deciding to read the rest, and it never fetches the image itself. When a
	 * session is given, each step records elapsed time through logSpeed.
	 */
	public static String readImageURLWithinBlobOnly(Connection conn, UserSession userSession, int blobStorageId, int imageMaxDim) throws Exception {

		long currentTime = System.currentTimeMillis();
		if (userSession != null) {
			// The value logSpeed returns replaces currentTime and is passed to the next
			// checkpoint, so each entry is timed from the previous one.
			currentTime = userSession.logSpeed("StockListingPageView.readImageURLWithinBlobOnly." + 10,currentTime);
		}
		String returnUrl = null;

		String protocolString = null;

		ByteArrayOutputStream baos = null;
		InputStream bis = null;
		byte[] b = new byte[1024];
		byte[] returnBytes = null;

		try {
			if (userSession != null) {
				currentTime = userSession.logSpeed("StockListingPageView.readImageURLWithinBlobOnly." + 20 + ":blobStorageId:" + blobStorageId,currentTime);
			}
			// A null blob makes the getBinaryStream call throw, and the catch below rethrows it
			// unchanged to the caller.
			Blob imageBlob = BlobStorage.getBlob(conn, blobStorageId);
			if (userSession != null) {
				currentTime = userSession.logSpeed("StockListingPageView.readImageURLWithinBlobOnly." + 30,currentTime);
			}

			bis = imageBlob.getBinaryStream();
			if (userSession != null) {
				currentTime = userSession.logSpeed("StockListingPageView.readImageURLWithinBlobOnly." + 40,currentTime);
			}

			// readProtocolOnly consumes up to four bytes of the stream, which is why the stream is
			// closed and reopened below before the full URL text is read.
			protocolString = readProtocolOnly(bis, null);
			if (userSession != null) {
				currentTime = userSession.logSpeed("StockListingPageView.readImageURLWithinBlobOnly." + 50 + ":protocolString:" + protocolString,currentTime);
			}

			if (protocolString.equals("http")) {
				baos = new ByteArrayOutputStream (1024);

				bis.close();
				bis = imageBlob.getBinaryStream();
				int bytesread = 0;
				while ( (bytesread = bis.read(b, 0, b.length)) != -1) {
					baos.write(b, 0, bytesread);
				}
				returnBytes = baos.toByteArray();
				returnUrl = (returnBytes==null?null:new String(returnBytes));
				if (returnUrl != null) {
					// Example: a URL ending "/shop/15.png" with imageMaxDim 420 becomes
					// "/shop/15_420_4.png". Every ".png" in the URL is replaced, and a URL with
					// none is returned unchanged.
					returnUrl = returnUrl.replace(".png","_" + imageMaxDim + "_" + "4.png");
				}

			}
		} catch (Exception ee){
			throw ee;
		} finally{

			try {
				if (baos != null) {
					baos.close();
				}
			} catch (Exception e) {}
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (Exception e) {}
		}

		if (userSession != null) {
			currentTime = userSession.logSpeed("StockListingPageView.readImageURLWithinBlobOnly." + 50,currentTime);
		}
		//return the URL of the image on the image server.
		return returnUrl;

	}

	/**
	 * Reads at most four bytes in a single read call, copies them into the given stream or into a
	 * private one that is closed afterwards, and returns all four buffer bytes as a string.
	 */
	public static String readProtocolOnly(InputStream bis, ByteArrayOutputStream baos) throws IOException {

		String protocolString = null;
		boolean isMyBaos = false;
		if (baos == null) {
			baos = new ByteArrayOutputStream (4);
			isMyBaos = true;
		}

		try {

			int bytesread = 0;
			byte[] protocol = new byte[4];

			// One read may return fewer than four bytes; unread positions stay zero and become NUL
			// characters in the result, so such a string never equals "http".
			bytesread = bis.read(protocol, 0, 4);
			baos.write(protocol, 0, bytesread);

			protocolString = new String(protocol);

		} catch (IOException ioe) {
			throw ioe;
		} finally {
			try {
				if (isMyBaos) {
					if (baos != null) {
						baos.close();
					}
				}
			} catch (Exception e) {}
		}
		return protocolString;
	}

	public static ImageIcon convertToImageIcon(Blob blob) throws SQLException, IOException {
		// Passes no connection but allows hosted lookup, so a URL blob is fetched from its host.
		return convertToImageIcon(null, blob, true, 0);
	}
	/**
	 * Returns null for a null blob; otherwise the bytes go to ImageIcon, which waits for the image
	 * to load, so its width and height are known when it returns.
	 */
	public static ImageIcon convertToImageIcon(Connection conn, Blob blob, boolean allowHostedImageLookup, int blobStorageId) throws SQLException, IOException {
		if (blob == null) {
			return null;
		}

		return new ImageIcon(convertToByteArray(conn, blob, allowHostedImageLookup, blobStorageId));
	}

	/**
	 * Reads the whole file into memory, decodes it, scales it through resize so its controlling
	 * side becomes maxDim (images already smaller than maxDim on both sides keep their size), and
	 * writes the result as PNG to thumbFileName. Write errors are ignored and read errors only
	 * logged, so callers get no signal of failure.
	 */
	public static void createThumbnail(File origFile, String thumbFileName, int maxDim, int scaleType) {

		try {
			FileInputStream fr = new FileInputStream (origFile);
			// The buffer is sized from the file length and filled by one read call before
			// decoding.
			byte[] b = new byte[new Long(origFile.length()).intValue()];
			fr.read(b);

			Image inImage = new ImageIcon(b).getImage();
			fr.close();
			//uses getScaledInstance
			BufferedImage resizeImage = resize(inImage, maxDim, origFile, scaleType);

			try {
				ImageIO.write(resizeImage, "png", new File(thumbFileName));
			} catch (IOException e) {
				//swallow
			}
		} catch (IOException e) {
			ExceptionManager.writeToErrorLog(e);
		}
	}

	/**
	 * Same thumbnail steps as the File version, but the image is read from a URL with ImageIO and
	 * no File is passed to resize, so the output is always RGB. If ImageIO finds no reader it
	 * returns null, resize then throws, and the generic catch logs it.
	 */
	public static void createThumbnail(String fullURL, String thumbFileName, int maxDim, int scaleType) {

		try {
			URL website = new URL(fullURL);
			Image inImage = ImageIO.read(website);

			//uses getScaledInstance
			BufferedImage resizeImage = resize(inImage, maxDim, null, scaleType);

			try {
				ImageIO.write(resizeImage, "png", new File(thumbFileName));
			} catch (IOException e) {
				//swallow
			}
		} catch( MalformedURLException ex ) {
			// A malformed URL prints a short note to standard output as well as being logged.
			System.out.print( "URL format error" );
			ExceptionManager.writeToErrorLog(ex);
		} catch ( Exception ex ) {
			ExceptionManager.writeToErrorLog(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Decodes and resizes exactly like createThumbnail but writes JPEG through the com.sun encoder
	 * with quality 1, the highest setting, and baseline forced. Streams are closed in finally, and
	 * IO errors are only logged.
	 */
	public static void copyImageAndResizeIfNeeded(File origFile, File newFile, int maxDim, int scaleType) {

		FileInputStream fr = null;
		OutputStream os = null;
		try {
			fr = new FileInputStream (origFile);
			byte[] b = new byte[new Long(origFile.length()).intValue()];
			fr.read(b);

			Image inImage = new ImageIcon(b).getImage();
			fr.close();
			BufferedImage resizeImage = resize(inImage, maxDim, origFile, scaleType);

			os = new FileOutputStream(newFile);
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(os);
			JPEGEncodeParam jep = JPEGCodec.getDefaultJPEGEncodeParam(resizeImage);
			jep.setQuality(1, true);
			encoder.encode(resizeImage, jep);
			os.flush();
			os.close();
		} catch (IOException e) {
			ExceptionManager.writeToErrorLog(e);
		} finally {
			try {if (fr != null) {fr.close();}} catch (IOException e) {}
			try {if (os != null) {os.close();}} catch (IOException e) {}
		}
	}

	/**
	 * Encodes into memory at quality 0.75 with baseline forced; encoder exceptions propagate to
	 * the caller.
	 */
	public static byte[] convertBufferedImageToJPEGByteArray(BufferedImage resizeImage) throws ImageFormatException, IOException {

		byte[] jpegBytes = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(baos);
		JPEGEncodeParam jep = JPEGCodec.getDefaultJPEGEncodeParam(resizeImage);
		jep.setQuality(0.75f, true);

		encoder.encode(resizeImage, jep);
		jpegBytes = baos.toByteArray();

		baos.flush();
		baos.close();

		return jpegBytes;
	}

	/**
	 * Uses no session and neither fixed side, so the longer side of the image decides the scale.
	 */
	public static BufferedImage resize(Image inImage, int maxDim, File origFile, int scaleType) {
		return resize(null, inImage, maxDim, origFile, scaleType, false, false);
	}

	//uses getScaledInstance
	public static BufferedImage resize(UserSession userSession, Image inImage, int maxDim, File origFile, int scaleType, boolean fixedWidth, boolean fixedHeight) {


		//default to scaling the height  of the image to be equal to the maxdim value.
		double scale =  maxDim / (double)inImage.getHeight(null);

		// Scale starts as maxDim over height and switches to maxDim over width for landscape
		// images or when fixedWidth is set, but fixedHeight always keeps the height-based scale.
		// Example: 1200x800 with maxDim 420 gives 420/1200 = 0.35, so the target is 420x280.
		if ((inImage.getWidth(null) > inImage.getHeight(null) || fixedWidth) && !fixedHeight) {
			//scale the width equal to maxDim.
			scale =  maxDim / (double)inImage.getWidth(null);
		}

		// When both sides are already below maxDim the image is only redrawn onto an RGB canvas of
		// its own size, e.g. 300x200 with maxDim 420 stays 300x200. A side equal to maxDim, or a
		// size of -1 from an unloaded image, falls through to scaling.
		if ((inImage.getWidth(null) > -1 && inImage.getWidth(null) < maxDim) && (inImage.getHeight(null) > -1 && inImage.getHeight(null) < maxDim)) {
			//don't scale if the image is already smaller than the maxDim values.
			BufferedImage bi = new BufferedImage(inImage.getWidth(null), inImage.getHeight(null), BufferedImage.TYPE_INT_RGB);
			Graphics bg = bi.getGraphics();
			bg.drawImage(inImage, 0, 0, null);
			bg.dispose();
			return bi;
		}


		// Caps the scale so an image is never enlarged; this matters for the fixed modes, e.g.
		// fixedWidth on a 300x500 image with maxDim 420 gives 1.4, which becomes 1.
		if (scale > 1.0d) {
			scale = 1.0d;
		}


		// The cast truncates toward zero: 0.35 times 801 is 280.35, giving 280.
		int scaledW = (int) (scale*inImage.getWidth(null));
		int scaledH = (int) (scale*inImage.getHeight(null));

		int type = BufferedImage.TYPE_INT_RGB;

		// Only a file whose name ends in "gif" gets an indexed-colour output; URL input and calls
		// without a file stay RGB.
		if (origFile != null) {
			if (origFile.getName().toLowerCase().endsWith("gif")) {
				type = BufferedImage.TYPE_BYTE_INDEXED;
			}
		}
		//convert the image to a bufferedImage with the scaled dimensions and the chosen type
		return resize(inImage, scaledW, scaledH, type, scaleType);
	}

	/**
	 * Only the larger target is passed to getScaledInstance, with -1 letting the other side follow
	 * the source's aspect ratio, so targetH is ignored for wide targets and targetW otherwise;
	 * equal targets take the height branch. scaleType is passed as the Image scaling hint.
	 */
	public static BufferedImage resize(Image source, int targetW, int targetH, int imageType, int scaleType) {

		//getScaledInstance scales smoothly compared to resize() which may disregard aspect ratios and destroy the image.
		Image resizedSource = null;
		if (targetW > targetH) {
			//scale the width.
			resizedSource = source.getScaledInstance(targetW, -1, scaleType);
		} else {
			//scale the height.
			resizedSource = source.getScaledInstance(-1, targetH, scaleType);
		}

		return getBufferedImage(resizedSource, imageType);
	}

	public static BufferedImage getBufferedImage(Image sourceImage) {
		return getBufferedImage(sourceImage, BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * ImageIcon waits for the (possibly scaled) image to finish loading so getIconWidth and
	 * getIconHeight are its real size; the image is then drawn unscaled onto a new image of the
	 * requested type.
	 */
	public static BufferedImage getBufferedImage(Image sourceImage, int imageType) {
		ImageIcon ii = new ImageIcon(sourceImage);
		BufferedImage outImage = new BufferedImage(ii.getIconWidth(), ii.getIconHeight(), imageType);
		Graphics2D g2d = outImage.createGraphics();
		g2d.drawImage(sourceImage, new AffineTransform(), null);
		g2d.dispose();

		return outImage;
	}

	/**
	 * Copies the source at its own size into an image of the given type, then hands it to the
	 * bicubic BufferedImage resize, which stretches to the exact target without keeping the aspect
	 * ratio.
	 */
	public static BufferedImage resizeOld(Image source, int targetW, int targetH, int type) {

		BufferedImage outImage = new BufferedImage(source.getWidth(null), source.getHeight(null), type);
		Graphics2D g2d = outImage.createGraphics();
		g2d.drawImage(source, new AffineTransform(), null);
		g2d.dispose();

		return resize(outImage, targetW, targetH);
	}

	/**
	 * A TYPE_CUSTOM image cannot be recreated by passing its type to the BufferedImage
	 * constructor, so the target is built from a raster made by the source's colour model instead.
	 */
	public static BufferedImage resize(BufferedImage source, int targetW, int targetH) {
		int type = source.getType();
		BufferedImage target = null;
		if (type ==  BufferedImage.TYPE_CUSTOM) {
			ColorModel cm = source.getColorModel();
			WritableRaster raster = cm.createCompatibleWritableRaster(targetW, targetH);
			boolean alphaPremultiplied = cm.isAlphaPremultiplied();
			target = new BufferedImage(cm, raster, alphaPremultiplied, null);
		} else {
			target = new BufferedImage(targetW, targetH, type);
		}

		Graphics2D g = target.createGraphics();

		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		// Width and height scales are independent, so the aspect ratio is not kept: 800x600 to
		// 400x400 uses 0.5 across and about 0.667 down.
		double sx = (double) targetW / source.getWidth();
		double sy = (double) targetH / source.getHeight();

		g.drawRenderedImage(source, AffineTransform.getScaleInstance(sx, sy));
		g.dispose();

		return target;
	}

	/**
	 * Draws the image at the top-left of an RGB canvas of the given size, cropping anything larger
	 * and leaving uncovered pixels black, then encodes it at the given quality. The stream is
	 * flushed but not closed, so the caller keeps ownership of it.
	 */
	public static void encodeJPEG(int outputWidth, int outputHeight, OutputStream outputStream, Image outputImage, float outputQuality) throws IOException {

		BufferedImage bi = new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D biContext = bi.createGraphics();
		biContext.drawImage(outputImage, 0, 0, null);
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(outputStream);
		JPEGEncodeParam jep = JPEGCodec.getDefaultJPEGEncodeParam(bi);
		jep.setQuality(outputQuality, true);
		encoder.encode(bi, jep);
		outputStream.flush();
	}

	public static Image getImage(String image) {
		return new ImageIcon(image).getImage();
	}

	/**
	 * Scales to exactly width by height with smooth scaling, so the aspect ratio is not kept.
	 */
	public static ImageIcon getIcon(String imageFile, int width, int height) {
		Image im = getImage(imageFile);
		Image im1 = im.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		return new ImageIcon(im1);
	}

	/**
	 * Loads the file through ImageIcon and rotates it with the Image overload below.
	 */
	public static Image rotateImage(File sourceFile, File destinationFile, double degrees) throws Exception, IOException {
		Image im = getImage(sourceFile.getAbsolutePath());
		return rotateImage(im, destinationFile, degrees);
	}
	/**
	 * The output swaps the source's width and height. The source is drawn at the top-left of a
	 * square canvas as large as its longer side, rotated about the canvas centre, and a region of
	 * the swapped size is copied out, shifted by cropx or cropy. Example: a 400x300 source at 90
	 * degrees uses a 400x400 canvas; its content lands in columns 100 to 399, so cropx 100 moves
	 * it to the left edge of a 300x400 result.
	 */
	public static Image rotateImage(Image sourceImage, File destinationFile, double degrees) throws Exception, IOException {
		FileOutputStream fw = null;

		try {
			int rotatedWidth = sourceImage.getHeight(null);
			int rotatedHeight = sourceImage.getWidth(null);

			//determine if we need to shift (crop) the final image so that we don't keep transparent bits.
			int cropx = 0;
			int cropy = 0;
			int maxDim = rotatedWidth;
			int minDim = rotatedHeight;
			if (rotatedHeight > maxDim) {
				maxDim = rotatedHeight;
				minDim = rotatedWidth;

				// A shift is set in only two cases: a wide source at exactly 90 degrees shifts in
				// x, and a tall or square source at any other angle shifts in y. Example: 300x400
				// at 270 degrees gives cropy 100; every other combination is copied from the
				// origin.
				if (degrees == 90) {
					cropx = maxDim - minDim;
				}
			} else {
				if (degrees != 90) {
					//we are only going to handle this one.
					cropy = maxDim - minDim;
				}
			}

			BufferedImage bufi = new BufferedImage(maxDim, maxDim, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = bufi.createGraphics();
			g2d.drawImage(sourceImage, new AffineTransform(), null);

			AffineTransform tx = new AffineTransform();
			tx.rotate((degrees * Math.PI) / 180 , bufi.getWidth() / 2 , bufi.getHeight() / 2 );

			AffineTransformOp op = new AffineTransformOp(tx , AffineTransformOp.TYPE_BILINEAR);

			// Passing null as the destination makes the filter create a new image to receive the
			// rotated pixels.
			bufi = op.filter(bufi, null);


			BufferedImage bufiFinal = new BufferedImage(rotatedWidth, rotatedHeight, BufferedImage.TYPE_INT_RGB);
			g2d = bufiFinal.createGraphics();
			g2d.drawImage(bufi, cropx * -1, cropy * -1, null, null);
			g2d.dispose();

			// The returned Image is the one ImageViewer builds from the cropped result, and the
			// PNG written to destinationFile comes from converting it back to a BufferedImage.
			sourceImage = ImageViewer.toImage(bufiFinal);

			bufi = ImageViewer.toBufferedImage(sourceImage);

			fw = new FileOutputStream(destinationFile);
			ImageIO.write(bufi, "png", fw);


		} catch (Exception e) {
			// Any failure is rethrown to the caller after the finally closes the output file.
			throw e;
		} finally {
			try {if (fw != null) {fw.close();}} catch (IOException e) {}
		}
		return sourceImage;
	}

	/**
	 * Serves image bytes for a servlet request carrying an "id" parameter, reading a cached
	 * JPEG-named file when present and otherwise the database blob, which it then caches. Returns
	 * null when there is no id, the id is not positive, or an IO failure occurs; other failures
	 * fall back to a default image file.
	 */
	public static byte[] remoteRenderer(HttpServletRequest request, boolean thumb) {
		String realPath = null;
		Connection conn = null;
		FileOutputStream fos = null;
		// These two sizes only name the cache files; nothing in this method resizes the image to
		// them.
		int imageSize = 420;
		int imageSizeThumb = 100;

		try {
			realPath = request.getSession().getServletContext().getRealPath("log.txt");
			int blobStorageId = -1;
			boolean isThumb = false;

			// A non-numeric id makes parseInt throw into the outermost catch, which logs it and
			// returns null. The thumb argument forces thumbnail mode whatever the request says.
			if (request.getParameter("id") != null) {
				blobStorageId = Integer.parseInt(request.getParameter("id"));
				isThumb = (request.getParameter("thumb") != null);
				if (thumb) {
					isThumb = true;
				}
			} else {
				return null;
			}

			if (blobStorageId > 0) {
				byte[] b = null;

				try {

					//after cashing make it read the cached file if it exists and return it without having to the DB
					String webSitePath = request.getSession().getServletContext().getRealPath("/");
					String cachedFileName = null;
					// Example: id 15 as a thumbnail maps to "<web root>/cache/15-100.jpg", and the
					// full size to "15-420.jpg". A cached file is returned as is, with no database
					// access.
					if (isThumb) {
						cachedFileName = webSitePath + "/cache/" + blobStorageId + "-" + imageSizeThumb + ".jpg";
					} else {
						cachedFileName = webSitePath + "/cache/" + blobStorageId + "-" + imageSize + ".jpg";
					}
					File cachedFile = new File(cachedFileName);
					if (cachedFile.exists()) {
						b = FileHelper.readSmallFile(cachedFile);
					} else {
						XMLParser parser = new XMLParser();
						// Connection settings come from database.xml in the web root; if it cannot
						// be parsed, an exception is logged and thrown, and the catch below
						// substitutes the default image.
						if (parser.parseFile(webSitePath + "database.xml")) {
							String databaseDriver = parser.getValue("database/driver");
							String databaseUrl = parser.getValue("database/url");

							boolean usedContainerPool = false;
							// The database name is the URL text after the last slash, e.g. a URL
							// ending "/shop" looks up "java:comp/env/jdbc/shop". Any lookup
							// failure leaves usedContainerPool false.
							int ndx = databaseUrl.lastIndexOf("/") + 1;

							if (ndx > -1) {
								try {
									String localdbname = databaseUrl.substring(ndx);
									//Obtain our environment naming context
									Context initCtx = new InitialContext();
									Context envCtx = (Context) initCtx.lookup("java:comp/env");

									// Look up our data source
									if (envCtx != null) {
										String contextName = "jdbc/" + localdbname;
										DataSource containerPoolDataSource = (DataSource)envCtx.lookup(contextName);
										if (containerPoolDataSource != null) {
											// Allocate and use a connection from the pool
											conn = containerPoolDataSource.getConnection();
											// Auto-commit is switched off on the pooled
											// connection; the finally blocks commit before
											// closing.
											conn.setAutoCommit(false);
											usedContainerPool = true;
										}
									}
								} catch (Exception ee) {
									// We may be running in Tomcat without JNDI...
									usedContainerPool = false;
								}
							}

							// Without a pooled data source, a direct connection is opened with the
							// configured user name and the password bytes read from the file the
							// config names, relative to the web root.
							if (!usedContainerPool) {
								String databaseUsername = parser.getValue("database/username");
								String databasePasswordFile = parser.getValue("database/password");

								byte[] databasePassword = FileHelper.readSmallFile(new File (webSitePath + databasePasswordFile));
								conn = PersistenceManager.connectToDatabase(databaseDriver, databaseUrl, databaseUsername, true, databasePassword);
							}

							// The full or small blob is read with hosted lookup on, so a URL blob
							// is fetched from its host.
							b = getImage(conn, blobStorageId, isThumb);

							//cache it locally
							File cacheDir = new File(webSitePath + "/cache");
							if (!cacheDir.exists())
								cacheDir.mkdir();

							// The cache file is created first and deleted if watermarking or
							// writing fails, so a later request does not serve a partial file.
							try {
								cachedFile.createNewFile();
								// When a watermark file sits in the web root, markImage writes the
								// cache file; b is not reassigned, so this first request returns
								// unwatermarked bytes while later requests read the cached copy.
								File watermarkImgFile = new File(webSitePath, ImageWatermark.IMAGE_WATERMARK_DEFAULT_FILENAME);
							    if (watermarkImgFile.exists()) {
									//If a watermark is found then we will apply it on the image.
									ImageWatermark.markImage(b, cachedFile, watermarkImgFile, WebSite.getImageWatermarkAlpha(), 3);
							    } else {
									//no watermark found so read the image and save.
									try {
										fos = new FileOutputStream(cachedFile);
										fos.write(b);
										fos.flush();
									} catch (Exception ee) {
										throw ee;
									} finally {
										if (fos != null) {
											fos.close();
										}
									}
							    }
							} catch (Exception ce) {
								cachedFile.delete();
								// The rethrow reaches the handlers below: an IOException leaves
								// through the outermost catch and the method returns null, while
								// other exceptions are replaced by the default image.
								throw ce;
							}

						} else {
							Exception websiteError = new Exception("Database information missing, please setup database.");
							Logger.writeToLog(realPath, websiteError);
							throw websiteError;
						}
					}
				} catch (IOException ieo) {
					throw ieo;
				} catch(Exception e){
					//swallow.
					try {
						// If the default image file is missing, b keeps whatever it held when the
						// failure happened, which may be null or the bytes read from the database.
						String webSitePath = request.getSession().getServletContext().getRealPath("/");

						String defaultImageFilename = "";
						if (isThumb) {
							defaultImageFilename = webSitePath + "/template/images/ImageDefaultArticleThumb.jpg";
						} else {
							defaultImageFilename = webSitePath + "/template/images/ImageDefaultArticle.jpg";
						}
						File defaultImageFile = new File(defaultImageFilename);
						if (defaultImageFile.exists()) {
							b = FileHelper.readSmallFile(defaultImageFile);
						}
					} catch (Exception ee) {
						Logger.writeToLog(realPath, ee);
					}
				}
				finally{
					// The connection is committed and closed here; the outer finally repeats both
					// steps on the same reference, ignoring any errors.
					if (conn != null) {
						try {
							conn.commit();
						} catch (Exception e) {}
						try {
							conn.close();
						} catch (Exception e) {}
					}
				}

				return b;
			} else {
				return null;
			}
		} catch (Exception ee) {
			// realPath is null only when the failure came before the log path was resolved, in
			// which case nothing is logged.
			if (realPath != null) {
				Logger.writeToLog(realPath, ee);
			}
		} finally {
			if (fos != null) {
				try { fos.close();} catch (Exception ee) {}
			}
			if (conn != null) {
				try {
					conn.commit() ;
				} catch (Exception ee) {//swallow
				}
				try {
					conn.close();
				} catch (Exception ee) {//swallow
				}
			}
		}

		return null;
	}

	/**
	 * Exports every blob referenced by an article picture to "<site path><databaseName>/<id>.png",
	 * writing the bytes as read (hosted images are fetched) without converting their format.
	 * Without a connection, it opens one to a fixed host from the database name and credentials
	 * and closes it at the end; a caller's connection is left open.
	 */
	public static void writeImagesToFile(WebSite website, Connection conn, String databaseName, String userName, String password) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {

		boolean ownConnection = (conn == null);
		if (conn == null) {
			// Determine which database name (project name) we will try and connect too.
			conn = PersistenceManager.connectToInternetHostDB("com.mysql.jdbc.Driver", "jdbc:mysql://203.0.113.10/" + databaseName, userName, password);
		}
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			if (website != null) {
				website.writeToLog("Using folder " + website.getWebSiteBaseURL() + "/" + databaseName);
			}
			// Selects only blob ids used as an article's picture_blob_storage_id, so unreferenced
			// blobs are skipped.
			String sql = "select blob_storage_id  from blob_storage where exists(select 1 from article where picture_blob_storage_id = blob_storage_id)";
			ResultSet rs = null;

			int count = 0;
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				int blobStorageId = rs.getInt(1);
				count ++;

				byte[] image = getImage(conn, blobStorageId, false);

				// The export folder is created on the first image if it does not exist yet.
				if (!(new File(website.getWebSitePath() + databaseName).exists())) {
					(new File(website.getWebSitePath() + databaseName)).mkdir();
				}
				File imageFile = new File(website.getWebSitePath() + databaseName  + "/" + blobStorageId + ".png");

				FileOutputStream fileoutputstream = new FileOutputStream(imageFile);
				for(int i = 0; i < image.length; i++) {
					fileoutputstream.write(image[i]);
				}

				fileoutputstream.close();

				if (website != null) {
					website.writeToLog("writing images: count: " + count + "  " + imageFile.getAbsolutePath() + " written." );
				}
			}

		} catch (Exception eer) {
			eer.printStackTrace();
			if (website != null) {
				website.writeToLog(eer);
			}
		} finally {
			try {
				stmt.close();
			} finally {
				if (ownConnection) {
					conn.close();
				}
			}
		}

		if (website != null) {
			website.writeToLog("writing images complete.");
		}
	}


	public static String getMediaServiceImageURL(WebSite website, String companyName, int blobStorageId, int maxDim) {
		// Uses the site's default scale type when the caller gives none.
		return getMediaServiceImageURL(website, companyName, blobStorageId, maxDim, website.getImageResizeScaleType());
	}

	public static String getMediaServiceImageURL(WebSite website, String companyName, int blobStorageId, int maxDim, int scaleType) {
		// Asks master_image_index whether this blob exists on the media service at maxDim before
		// building the URL.
		return getMediaServiceImageURL(website, companyName, blobStorageId, maxDim, scaleType, imageIsOnMediaService(website, blobStorageId, maxDim));
	}

	/**
	 * Returns null when the image is not on the media service. A scaleType of 0 means the site's
	 * default, and the URL is built by the helper from company name, blob id, size, scale type,
	 * root id and the CDN base URL.
	 */
	public static String getMediaServiceImageURL(WebSite website, String companyName, int blobStorageId, int maxDim, int scaleType, boolean isOnMediaService) {
		if (!isOnMediaService) {
			return null;
		}

		if (scaleType == 0) {
			//auto calculate the scale type.
			scaleType = website.getImageResizeScaleType();
		}

		int rootVendorArticleId = website.getRootId();
		boolean imageWatermarkFileExists = ImageWatermark.isExists(website);

		if (!imageWatermarkFileExists) {
			//if there is no watermark file then pass 0 for root vendor article id as the media server uses this to determine if we need to resize with watermarks or without.
			rootVendorArticleId = 0;
		}

		return RackSpaceCloudHelper.getIrResizedImageUrl(companyName, blobStorageId, maxDim, scaleType, rootVendorArticleId, website.settings().getCDNURL());
	}

	/**
	 * Strips the scheme and the media host prefix from the primary URL, takes the first path
	 * segment as the company name and the rest, minus ".png", as the blob id, asks the media
	 * service's getImgUrl endpoint with a 250 timeout, and uses the response text as the URL. The
	 * Pair's dimension is always null.
	 */
	public static Pair getRequestResizedImageURL(String primaryURL, int size, WebSite website) {
		Dimension dimension = null;
		String resultURL = primaryURL;

		try {
			long startTime = System.currentTimeMillis();
			//strip the primary url down to the vendor and blobid.
			String temp1Str = primaryURL.replace("https://","");
			temp1Str = temp1Str.replace("http://","");
			temp1Str = temp1Str.replace("images.mediahost.example/","");

			// Example: "shop/15.png" gives company "shop" and id "15". If no slash remains,
			// substring throws and the catch returns the primary URL.
			int idx1 = temp1Str.indexOf("/");
			String companyName = temp1Str.substring(0,idx1);
			String bsId = temp1Str.substring(idx1 + 1).replace(".png","");

			String requestURL = website.settings().getMediaServiceURL() + "/getImgUrl?c=" + companyName + "&id=" + bsId + "&s=" + size + "&st=4";
			StringBuffer resultURLSb = HTMLHelper.fetchHttpURLAsIeSB(requestURL, 250, true);
			// A null response keeps the primary URL.
			if (resultURLSb != null) {
				resultURL = resultURLSb.toString();
			}
			if (website != null) {
				website.writeToLog("id=" + bsId + "&s=" + size + "&st=4" + " took: " + (System.currentTimeMillis() - startTime));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (website != null) {
				website.writeToLog(e);
			}
			//just swallow and fall back to the primary url.
			resultURL = primaryURL;
		}

		return new Pair(resultURL, dimension);
	}

	/**
	 * Gets the cache name from the article menu and resolves it against the site path, unless it
	 * starts with "http", a backslash or a slash, in which case it is used on its own. A null name
	 * yields a path ending in "null".
	 */
	public static File getCachedImageFileOnWeb(WebSite website, int abBlobStorageId, String abShortDescription, long blobStorageCreatedOn, int stockThumbSize) {
		//now determine the file name to use on the server
		File cachedImage = null;
		String cachedImageName = website.getArticleMenu().getCachedImageName(abShortDescription, abBlobStorageId, stockThumbSize, blobStorageCreatedOn);

		cachedImage = new File(website.getWebSitePath() + cachedImageName);
		if (cachedImageName != null && (cachedImageName.startsWith("http") || cachedImageName.startsWith("\\") || cachedImageName.startsWith("/"))) {
			cachedImage = new File(cachedImageName);
		}

		return cachedImage;
	}

	public static String getImageName(Connection conn, HttpServletRequest request, WebSite website, UserSession userSession, int vendorArticleId, int abBlobStorageId, String abShortDescription, long blobStorageCreatedOn, int stockThumbSize, int maxDimension, String imageName) throws IOException, Exception{
		return getImageName(conn, request, website, userSession, vendorArticleId, abBlobStorageId, abShortDescription, blobStorageCreatedOn, stockThumbSize, maxDimension, imageName, false);
	}
	/**
	 * Uses the media-service URL when the site uses the service and the caller says the image is
	 * there. Otherwise it uses the cached file's name, building the file through
	 * RenderImageServlet when it is missing. If the file still does not exist, the imageName
	 * passed in is kept.
	 */
	public static String getImageName(Connection conn, HttpServletRequest request, WebSite website, UserSession userSession, int vendorArticleId, int abBlobStorageId, String abShortDescription, long blobStorageCreatedOn, int stockThumbSize, int maxDimension, String imageName, boolean isOnMediaService) throws IOException, Exception{
		if (website.isUseMediaService() && isOnMediaService) {
			//the image is on the media service so we get it from there.
			imageName = getMediaServiceImageURL(website, website.getMediaServiceCompanyName(), abBlobStorageId, maxDimension, website.getImageResizeScaleType(), isOnMediaService);
		} else {
			//read the image from the blob/create the thumbnail if it is not cached yet.
			File cachedImageFile = getCachedImageFileOnWeb(website, abBlobStorageId, abShortDescription, blobStorageCreatedOn, stockThumbSize);

			if (cachedImageFile.exists()) {
				imageName = website.getArticleMenu().getCachedImageName(abShortDescription, abBlobStorageId, stockThumbSize, blobStorageCreatedOn);
			} else {
				String blobUrlOnly = null;

				RenderImageServlet.buildImage(conn, userSession, vendorArticleId, abShortDescription, abBlobStorageId, stockThumbSize, true, request, false, false, blobStorageCreatedOn);

				if (cachedImageFile.exists()) {
					//now determine the file name to use on the server
					imageName = website.getArticleMenu().getCachedImageName(abShortDescription, abBlobStorageId, stockThumbSize, blobStorageCreatedOn);
				}
			}

			// Relative names get the request's base URL prepended, e.g. "cache/15-100.jpg" becomes
			// "<base>/cache/15-100.jpg"; absolute URLs and the default thumbnail name are left as
			// they are.
			if (!imageName.startsWith("http") && !imageName.endsWith("ImageDefaultArticleThumb.jpg")) {
				imageName = WebSite.getBaseURL(request) + "/" + imageName;
			}
		}
		return imageName;
	}

	/**
	 * Runs only when the website is set, uses the media service, its last initialise was neither
	 * from the barcode cloud nor a quick restart, and its database cache needs rebuilding. It then
	 * asks the media service to check and build the group and article image sizes.
	 */
	public static void sendMediaServiceBuildResizedImagesRequest(WebSite website, HttpServletRequest request) {
		//send a request to check all the article images are on media service that's in an article on our own website
		//if this is qucik restart of database rebuild, or not on media service or we require a barcode cloud reinitialise then skip.
		if (website != null && !(!website.isUseMediaService() || website.isLastIniatialiseFromBarcodeCloud() || (website.isLastIniatialiseQuickRestart() || !website.isDatabaseCacheNeedsRebuilding()))) {
			try {
				// Pauses 3000 ms before querying; an interruption is ignored.
				Thread.sleep(3000);
			} catch (Exception eer) {}

			if (website != null) {
				website.writeToLog("Send media service request to check available thumb images and build if not available");
			}

			Connection conn = null;
			Statement stmt = null;

			try {
				String groupSizes = "";
				String articleSizes = "";

				conn = website.getConnection();
				stmt = conn.createStatement();

				int counter = 0;
				String watermarkImagePath = WebSite.getBaseURL(request) + ImageWatermark.IMAGE_WATERMARK_DEFAULT_FILENAME;


				//the standard resusable code which will produce the main sizes that the website will need.
				int[] sizes = website.getMediaServiceSizes();
				// The first entry of getMediaServiceSizes goes to group sizes and the rest to
				// article sizes; negative entries are skipped but still counted. Example: [150,
				// -1, 420, 100] gives group "150" and article "420,100", while [-1, 200] gives an
				// empty group list.
				if (sizes != null && sizes.length > 0) {
					for (int size : sizes ) {
						counter ++;
						if (size > -1) {
							if (counter < 2) {
								if (!groupSizes.equals("")) {
									groupSizes += ",";
								}
								groupSizes += size;
							} else {
								if (!articleSizes.equals("")) {
									articleSizes += ",";
								}
								articleSizes += size;
							}
						}
					}
				} else {
					// Without configured sizes, the group thumb size and the computed article-size
					// list are used.
					groupSizes = website.getGroupThumbSize() + "";
					articleSizes = getWebsiteArticleImageSizesCSV(website);
				}

				// Group sizes are requested for article type 1013 and article sizes for types
				// 1010, 1016 and 1018.
				sendMediaServiceRequestCheckImagesAvailableBuildIfNot(website, stmt, "1013", groupSizes, watermarkImagePath);
				sendMediaServiceRequestCheckImagesAvailableBuildIfNot(website, stmt, "1010,1016,1018", articleSizes, watermarkImagePath);

			} catch (Exception ee) {
				website.writeToLog(ee);
			} finally {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (Exception ee) {}
				}
				website.releaseConnection(conn);
			}
			if (website != null) {
				website.writeToLog("   send media service request complete");
			}
		}
	}

	/**
	 * Builds a comma-separated list of image sizes in first-seen order: the largest of the stock
	 * thumb size and any positive width or height override, followed by seven other configured
	 * sizes, with duplicates skipped.
	 */
	public static String getWebsiteArticleImageSizesCSV(WebSite website) {
		String articleSizes = "";

		if (website != null) {
			website.writeToLog("website.getWebsiteArticleImageSizesCSV() start");
		}

		int maxDimension = website.getStockThumbSize();

		int stockThumbWidth = website.getStockThumbSize();
		int stockThumbHeight = website.getStockThumbSize();
		// An override replaces the stock size only when it is greater than zero.
		stockThumbWidth = (website.getOverrideStockImageWidth() > 0?website.getOverrideStockImageWidth():website.getStockThumbSize());
		stockThumbHeight = (website.getOverrideStockImageHeight() > 0?website.getOverrideStockImageHeight():website.getStockThumbSize());

		if (stockThumbWidth > maxDimension) {
			maxDimension = stockThumbWidth;
		}
		if (stockThumbHeight > maxDimension) {
			maxDimension = stockThumbHeight;
		}

		if (website != null) {
			website.writeToLog("   website.isMaximiseProductPagePrimaryImageQuality(): " + website.isMaximiseProductPagePrimaryImageQuality());
			website.writeToLog("   website.getProductPageImageSize(): " + website.getProductPageImageSize());
			website.writeToLog("   website.getBasketThumbSize(): " + website.getBasketThumbSize());
			website.writeToLog("   website.getTopSellingItemsImageSize(): " + website.getTopSellingItemsImageSize());
			website.writeToLog("   website.getLinkedProductsStockThumbSize(): " + website.getLinkedProductsStockThumbSize());
			website.writeToLog("   website.getAdditionalImageSize(): " + website.getAdditionalImageSize());
			website.writeToLog("   website.getAlsoBoughtStockThumbSize(): " + website.getAlsoBoughtStockThumbSize());
			website.writeToLog("   website.getRecentlyViewedStockThumbSize(): " + website.getRecentlyViewedStockThumbSize());
		}

		// contains compares Integer values, so equal sizes collapse. Example: stock 150, width
		// override 200, product page 420, basket 150 and all others 420 gives "200,420,150".
		Vector<Integer> sizesNeeded = new Vector<Integer>();
		if (!sizesNeeded.contains(maxDimension)) {
			sizesNeeded.add(maxDimension);
		}
		if (!sizesNeeded.contains(website.getProductPageImageSize())) {
			sizesNeeded.add(website.getProductPageImageSize());
		}
		if (!sizesNeeded.contains(website.getBasketThumbSize())) {
			sizesNeeded.add(website.getBasketThumbSize());
		}
		if (!sizesNeeded.contains(website.getTopSellingItemsImageSize())) {
			sizesNeeded.add(website.getTopSellingItemsImageSize());
		}
		if (!sizesNeeded.contains(website.getLinkedProductsStockThumbSize())) {
			sizesNeeded.add(website.getLinkedProductsStockThumbSize());
		}
		if (!sizesNeeded.contains(website.getAdditionalImageSize())) {
			sizesNeeded.add(website.getAdditionalImageSize());
		}
		if (!sizesNeeded.contains(website.getAlsoBoughtStockThumbSize())) {
			sizesNeeded.add(website.getAlsoBoughtStockThumbSize());
		}
		if (!sizesNeeded.contains(website.getRecentlyViewedStockThumbSize())) {
			sizesNeeded.add(website.getRecentlyViewedStockThumbSize());
		}

		//build the list of sizes into a csv string
		for (int size : sizesNeeded) {
			if (!articleSizes.equals("")) {
				articleSizes += ",";
			}
			articleSizes += size;
		}

		if (website != null) {
			website.writeToLog("   articleSizes: " + articleSizes);
			website.writeToLog("website.getWebsiteArticleImageSizesCSV() end");
		}
		return articleSizes;
	}

	/**
	 * Sends every distinct positive picture blob id for the given article types to the media
	 * service's checkImgUrls endpoint, substituting batches of ids for the "[ids]" placeholder,
	 * along with the sizes, watermark URL, root id and the site's CDNHandler.jsp as the callback.
	 */
	public static void sendMediaServiceRequestCheckImagesAvailableBuildIfNot(WebSite website, Statement stmt, String type, String typeSizes, String watermarkImagePath) throws SQLException, MalformedURLException, IOException, ProtocolException {
		String requestURL = (website.settings().getMediaServiceURL() + "/checkImgUrls?c=" + website.getMediaServiceCompanyName() + "&ids=[ids]&s=" + typeSizes + "&st=4&w=" + watermarkImagePath + "&rva=" + website.getRootId() + "&r=" + website.getWebSiteBaseURL() + "/CDNHandler.jsp");
		String bsIds = "";
		int bsCount = 0;

		ResultSet rs = stmt.executeQuery("select distinct picture_blob_storage_id from article where picture_blob_storage_id > 0 and article_type_domain_id in (" + type + ")");
		while (rs.next()) {
			int blobStorageId = rs.getInt(1);
			if (!bsIds.equals("")) {
				bsIds += ",";
			}
			bsIds += blobStorageId;

			bsCount ++;
			// A batch is sent once the count passes 50, so 120 ids go out as 51, 51 and then 18 in
			// the final request. A failed batch is logged and the loop continues.
			if (bsCount > 50) {
				//send the ids in batches until complete.
				try {
					website.writeToLog("      Sending request: " + (requestURL.replace("[ids]", bsIds)));
					HTMLHelper.fetchHttpURLAsIeSB((requestURL.replace("[ids]", bsIds)), 30000, true);
				} catch (Exception ee) {
					//swallow.
					website.writeToLog("   Request failed, reason: " + ee.getMessage());
				}

				bsCount = 0;
				bsIds = "";
			}

		}
		// Sends whatever remains after the loop; with no ids at all, no request is made.
		if (bsCount > 0) {
			try {
				website.writeToLog("      Sending request: " + (requestURL.replace("[ids]", bsIds)));
				HTMLHelper.fetchHttpURLAsIeSB((requestURL.replace("[ids]", bsIds)), 30000, true);
			} catch (Exception ee) {
				//swallow
				website.writeToLog(ee);
			}

			bsCount = 0;
			bsIds = "";
		}
	}

	/**
	 * Handles the media service's callback. Each "bid<id>" parameter carries a comma list of built
	 * sizes; a blank value marks the blob as failed. Reported ids are reset to not-on-service,
	 * built sizes are upserted as on-service, and failed blobs holding an http URL are checked
	 * against their URL and the CDN to decide whether to ask for an upload or a rebuild.
	 */
	public static void receiveMediaServiceImageResponce(WebSite webSite, HttpServletRequest request, String stage) {
		//media service makes a call back after it has processed each image blob.
		webSite.writeToLog("media service responce recieved:" + request.getParameterMap().toString());
		if (request.getParameterMap().size() == 0) {
			return;
		}
		int blobId = 0;
		Vector<Pair> blobs = new Vector<Pair>();
		ArrayList<Integer> blobids = new ArrayList<>();
		ArrayList<Pair> failedBlobs = new ArrayList<>();

		Enumeration<String> keys = request.getParameterNames();
		while (keys.hasMoreElements()) {
			String blobKey = keys.nextElement();
			String sizes = request.getParameter(blobKey);

			// Parameters not starting with "bid" are ignored; an id that does not parse is logged
			// and that parameter is skipped.
			if (blobKey.startsWith("bid")) {
				try {
					blobId = Integer.parseInt(blobKey.substring(3));
					int size = 0;
					String sizeStr = "";
					Vector<Integer> psizes = new Vector<Integer>();
					blobids.add(blobId);
					if (sizes.trim().length() > 0) {
						// Appending ",0" always records size 0 for a blob that built something.
						// Non-numeric entries also become 0 and negative ones are dropped, so
						// "100,420" gives [100, 420, 0].
						sizes += ",0";
						for (String s : sizes.split(",")) {
							sizeStr = s;
							size = 0;
							try {
								size = Integer.parseInt(sizeStr);
							} catch (Exception eee) {
								//non-numeric sizes are treated as zero
							}
							if (size >= 0) {
								psizes.add(size);
							}
						}
						blobs.add(new Pair(blobId, psizes));
					} else {
						failedBlobs.add(new Pair(blobId, ""));
					}
				} catch (Exception e){
					webSite.writeToLog(e);
				}
			}
		}

		// Every reported id, succeeded or failed, is reset to 0 for this root id before the insert
		// sets the built sizes back to 1. The list's text "[15, 16]" becomes the SQL list "(15,
		// 16)".
		String sql1 = " update master_image_index set is_on_media_service=0 where blob_storage_id in " + (blobids.toString().replace("[", "(").replace("]", ")")) + " and root_vendor_article_id = " + webSite.getRootId();
		String sql2 = "";

		Connection conn = null;
		Statement stmt = null;
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < blobs.size(); i++) {
			//set the sizes that where created returned from the media service
			int blobid = Integer.parseInt(blobs.get(i).get(0).toString());
			Vector<Integer> psizes = (Vector<Integer>)blobs.get(i).get(1);

			for (int j = 0; j < psizes.size(); j++) {

				// Adds a comma before every tuple after the first, e.g. "(15,7,420,1),(15,7,0,1)".
				if (values.length() > 1) {
					values.append(",");
				}
				//(blob_storage_id,root_vendor_article_id,max_dim,is_on_media_service)
				values.append("(" + blobid + "," + webSite.getRootId() + "," + psizes.get(j) + ",1)");
			}
		}
		// A row that collides with an existing key only has is_on_media_service set back to 1.
		sql2 = "insert into master_image_index (blob_storage_id,root_vendor_article_id,max_dim,is_on_media_service) VALUES " + values.toString() + " ON DUPLICATE KEY UPDATE is_on_media_service=1";

		String sql;
		try {
			conn = webSite.getConnection();
			stmt = conn.createStatement();
			//update 'set is_on_media_service =0'
			stmt.executeUpdate(sql1);
			//if there is anything to insert do it.
			if (!values.toString().equals("")) {
				stmt.executeUpdate(sql2);
			}

			//now find all the images that failed to process on the media server and check if they are available on our CDN instead.
			String blobCheck = "";
			for (int i = 0; i < failedBlobs.size(); i++) {
				blobId = Integer.parseInt(failedBlobs.get(i).get(0).toString());
				sql = "select blob_item from blob_storage where blob_storage_id = " + blobId;
				ResultSet rs = stmt.executeQuery(sql);
				// Only failed blobs whose stored item starts with "http" are examined; blobs
				// stored as image data are left alone.
				if (rs.next() && rs.getString(1).startsWith("http")) {

					String url = rs.getString(1);

					//check that the image is available at its url.
					boolean BlobIsOnCDN = UploadSyncTask.isUrlAvailbleWithoutRetry(new URL(url));
					boolean blobIsOurs = url.contains(webSite.getMediaServiceCompanyName() + "/" + blobId + ".png");

					// A URL naming this company's own "<company>/<id>.png" that answers is queued
					// for rebuilding; one that does not answer gets no further action.
					if (blobIsOurs && BlobIsOnCDN) {
						blobCheck += (blobCheck.equals("")? "": ",") + blobId;
					}

					if (!blobIsOurs) {
						//check if we have it on the cdn too.
						BlobIsOnCDN = UploadSyncTask.isUrlAvailbleWithoutRetry(new URL( webSite.settings().getCDNURL()+ "/" + webSite.getMediaServiceCompanyName() + "/"+ blobId + ".png"));
						// For a foreign URL, a copy on the CDN is queued for rebuilding; without
						// one, the media service is asked to upload the original from its URL.
						if (!BlobIsOnCDN) {
							//we don't have it on the CDN so tell the media service to just use this URL as the original.
							String uploadURL = (webSite.settings().getMediaServiceURL() + "/uploadFileUrl?c=" + webSite.getMediaServiceCompanyName() + "&url=" + url + "&fn=" + webSite.getMediaServiceCompanyName() + "/" + blobId + ".png&r=" + webSite.getWebSiteBaseURL() + "/CDNHandler.jsp" );
							// The upload request is sent through the same availability call, and
							// its result is not used.
							UploadSyncTask.isUrlAvailbleWithoutRetry(new URL(uploadURL));
						} else {
							blobCheck += (blobCheck.equals("")? "": ",") + blobId;
						}
					}
				}
			}

			if (!blobCheck.equals("")) {
				// One createImgUrls request covers all queued ids with the sizes from
				// getWebsiteArticleImageSizesCSV.
				String createURL = webSite.settings().getMediaServiceURL() + "/createImgUrls?c=" + webSite.getMediaServiceCompanyName() + "&ids=" + blobCheck + "&s=" + getWebsiteArticleImageSizesCSV(webSite) + "&st=4&rt=0&wo=1&r=" + webSite.getWebSiteBaseURL() + "/CDNHandler.jsp";
				UploadSyncTask.isUrlAvailbleWithoutRetry(new URL(createURL));
			}
		} catch (Exception e) {
			webSite.writeToLog(e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {}
			}
			if (conn != null) {
				webSite.releaseConnection(conn);
			}
		}
	}

	/**
	 * Crops the given rectangle and writes it as PNG. It returns false when the input file is
	 * missing or on any failure, such as an unreadable image or a rectangle outside the image
	 * bounds.
	 */
	public static boolean cropImage(String inputFilePath, String outputFilePath, int x, int y, int w, int h) {
		boolean success = false;

		try {
			if (new File(inputFilePath).exists()) {
				BufferedImage input = ImageIO.read(new File(inputFilePath));
				BufferedImage output = input.getSubimage(x, y, w, h);
				ImageIO.write(output, "png", new File(outputFilePath));
				success = true;
			}
		} catch (Exception e) {
			success = false;
		}

		return success;
	}

	/**
	 * Keeps the aspect ratio, fitting the longer side, or always the width when widthOnly is set;
	 * squares use the width branch. Example: 1600x1200 with maxDimension 400 gives 400x300, and
	 * 1200x1600 gives 300x400. Images within maxDimension keep their size but are still redrawn.
	 */
	public static BufferedImage resizeImage(BufferedImage bufferedImage, int maxDimension, boolean widthOnly) {
		double scaleDimension = 1;

		int height = bufferedImage.getHeight();
		int width = bufferedImage.getWidth();

		//Scale the image to the correct quality (maintaining aspect)
		if (height > maxDimension || width > maxDimension) {
			//need to resize
			if (height > width && !widthOnly) {
				//scale using the height. (portrait image)
				scaleDimension = height / (double)maxDimension;
				height = maxDimension;
				width = (int) Math.round((width) / scaleDimension);
			} else {
				//scale using the width. (landscape image)
				scaleDimension = width / (double)maxDimension;
				width = maxDimension;
				height = (int) Math.round((height) / scaleDimension);
			}
		}
		return resizeImage(bufferedImage, width, height);
	}

	public static BufferedImage resizeImage(BufferedImage bufferedImage, int width, int height) {

		// Shrinks in steps of 100 pixels per side with bilinear drawing while both stepped sizes
		// exceed the target, then draws once at the exact size. Example: 1600x1200 to 400x300
		// draws 1500x1100 through 800x400 in eight passes, then the final 400x300.
		int scalewidth = Math.round(bufferedImage.getWidth() - 100);
		int scaleHeight = Math.round(bufferedImage.getHeight() - 100);

		BufferedImage tempImg = bufferedImage;
		while (scalewidth > width && scaleHeight > height) {
			BufferedImage thumbNail = new BufferedImage(scalewidth, scaleHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = thumbNail.createGraphics();

			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.drawImage(tempImg, 0, 0, scalewidth, scaleHeight, null);

			tempImg = thumbNail;

			scalewidth = Math.round(tempImg.getWidth() - 100);
			scaleHeight = Math.round(tempImg.getHeight() - 100);
		}


		BufferedImage thumbNail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = thumbNail.createGraphics();

		//BILINEAR
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(tempImg, 0, 0, width, height, null);

		return thumbNail;
	}

	/**
	 * Looks up a master_image_index row for this blob and size with is_on_media_service = 1,
	 * regardless of root id. Sizes up to the stock thumb size plus 10 return false without a query
	 * unless fast populate is on: with a stock size of 150, size 160 gives false while 161 is
	 * queried. Query errors also give false.
	 */
	public static boolean imageIsOnMediaService(WebSite website, int blobId, int size) {
		String sql = " select 1 from master_image_index where blob_storage_id = " + blobId + " and max_dim = " + size + " and is_on_media_service =1  ";
		Statement stmt = null;
		Connection conn = null;

		if (size <= website.getStockThumbSize() + 10 && !website.isUseFastPopulate()) {
			//the thumbnail version.
			return false;
		} else {
			try {
				conn = website.getConnection();
				stmt = conn.createStatement();

				ResultSet rs = stmt.executeQuery(sql);
				if (rs.next()) {
					return true;
				}
			} catch (Exception e) {
				return false;
			} finally {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (Exception e) {}
				}
				if (conn != null) {
					website.releaseConnection(conn);
				}
			}
		}
		return false;
	}

}
