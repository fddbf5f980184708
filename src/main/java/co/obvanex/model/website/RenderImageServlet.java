/*
 * Serves stored images to a logged-in session as a JPEG response body, taking the image id, size
 * and description from request parameters. The request handlers go through process, which calls
 * the ten-argument buildImage; that one passes a null connection to the main buildImage. The main
 * buildImage either returns a media-service URL or reads a cached file, and otherwise loads the
 * image from the database, resizes it, may watermark it, writes the cache file and records its
 * size in master_image_index through cacheImageDimensions. getCachedImageDimensions reads those
 * sizes back.
 */
package co.obvanex.model.website;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.ImageHelper;
import co.obvanex.model.utils.helpers.ImageURLNotExistException;
import co.obvanex.model.utils.helpers.ImageWatermark;
import co.obvanex.model.website.utils.Logger;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.ImageIcon;

public class RenderImageServlet extends HttpServlet implements Serializable {

	private static final long serialVersionUID = 2783676503733785159L;
	// SMTP server host
	String SMTP_HOST;
	// recepient of the mail
	String recepient;
	String from;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		process(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		process(request, response);
	}

	// main method
	private void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The content type is set before the session check, so a rejected request still ends with
		// this type and an empty body.
		response.setContentType("image/jpeg");

		// Get reference to the currently logged in user session
		if (request.getParameter("id") == null || request.getSession() == null
				|| request.getSession().getAttribute("userSession") == null)
			return;

		UserSession userSession = (UserSession) request.getSession().getAttribute("userSession");
		// A non-numeric id throws NumberFormatException here, before the try block below, so it
		// reaches the container instead of the log.
		int blobStorageId = Integer.parseInt(request.getParameter("id"));
		// Stays 0 when absent; the value is passed to getCachedImageName and forms part of the
		// zoom file name.
		long blobStorageCreatedOn = 0;
		if (request.getParameter("blobStorageCreatedOn") != null)
			blobStorageCreatedOn = Long.parseLong(request.getParameter("blobStorageCreatedOn"));
		
		int vendorArticleId = 0;
		if (request.getParameter("vaid") != null)
			vendorArticleId = Integer.parseInt(request.getParameter("vaid"));

		// Prefix used when desc is absent or nothing is left after path stripping, e.g. desc
		// "photos/" gives "" and keeps "img_".
		String shortDesc = "img_";
		if (request.getParameter("desc") != null) {
			String desc = fileNamePart(request.getParameter("desc"));
			if (desc.length() > 0)
				shortDesc = desc;
		}
		
		// Ids of zero or less write no body at all.
		if (blobStorageId > 0){
			ServletOutputStream sout = null;
			try {
				// 0 means no resize: buildImage then takes its full-size branch.
				int maxdim = 0;
				if (request.getParameter("maxdim") != null)
					maxdim = Integer.parseInt(request.getParameter("maxdim"));

				// thumb is true whenever the parameter is present, whatever its value; the fixed
				// width and height flags come from the session's website.
				Pair pair = buildImage(userSession, vendorArticleId, shortDesc, blobStorageId,
						maxdim, request.getParameter("thumb") != null, request, userSession.getWebSite().isProductPageImageFixedWidth(),
								userSession.getWebSite().isProductPageImageFixedHeight(), blobStorageCreatedOn);

				// Nothing is written once the response is committed, since its length can no
				// longer be set.
				if (pair != null && !response.isCommitted()) {
					// Element 0 holds the bytes; in media-service mode these are the bytes of a
					// URL string, not image data.
					byte[] b = (byte[]) pair.get(0);

					if (b != null) {
						int len = b.length;
						// Set the content length for the response
						response.setContentLength(len);
						sout = response.getOutputStream();
						sout.write(b);

						sout.flush();
					}
				}
			} catch (java.io.IOException ieo) {
				// IOExceptions reach the container; any other failure is logged with only the id,
				// and the response stays empty.
				throw ieo;
			} catch (Exception e) {
				Logger.writeToLog(getServletContext().getRealPath("log.txt"),
						new Exception("RenderImageServlet image rendering error on blobStorageId: " + blobStorageId));
			} finally {
				// The stream is closed even when the write fails.
				if (sout != null)
					sout.close();
			}
		}
	}

	private static String fileNamePart(String name) {
		// With no separator both lastIndexOf calls give -1, so substring(0) returns the whole
		// name; "a/b\c.jpg" gives "c.jpg".
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(sep + 1);
	}

	/**
	 * Writes one blob to a cache file, replacing any existing content: the database image is
	 * resized to size and re-encoded as JPEG when size is positive, and is otherwise written
	 * unchanged.
	 */
	public static void buildImage(Connection conn, File cachedImage, int blobStorageId, int size, int imageResizeScaleType)
			throws Exception {
		byte[] b = null;

		b = ImageHelper.getImage(conn, blobStorageId, false);

		if (size > 0) {
			// Resize the image
			java.awt.image.BufferedImage bi = ImageHelper.resize(new ImageIcon(b).getImage(), size, null, imageResizeScaleType);
			b = null;
			// Create an imageicon from the BufferedImage object
			b = ImageHelper.convertBufferedImageToJPEGByteArray(bi);
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(cachedImage);
			fos.write(b);
			fos.flush();
		} finally {
			if (fos != null)
				fos.close();
		}
	}
	
	/**
	 * The image is read through ImageIcon from the given string and resized and re-encoded as JPEG
	 * before the bytes go to cachedImage.
	 */
	public static void buildImage(String url, File cachedImage, int size, int imageResizeScaleType)
			throws Exception {
		byte[] b = null;
		
		if (size > 0) {
			// Resize the image
			java.awt.image.BufferedImage bi = ImageHelper.resize(new ImageIcon(url).getImage(), size, null, imageResizeScaleType);
			b = null;
			// Create an imageicon from the BufferedImage object
			b = ImageHelper.convertBufferedImageToJPEGByteArray(bi);
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(cachedImage);
			fos.write(b);
			fos.flush();
		} finally {
			if (fos != null)
				fos.close();
		}
	}
	
	/**
	 * Returns just the bytes, with no fixed-size flags and a created-on value of 0.
	 */
	public static byte[] buildImage(UserSession userSession, int vendorArticleId, String shortDescription,
			int blobStorageId, int maxdim, boolean thumb, HttpServletRequest request) throws java.io.IOException, Exception {

		Pair pair = buildImage(userSession, vendorArticleId, shortDescription,blobStorageId, maxdim, thumb, request, false, false, 0);
		if (pair == null)
			return null;
		return (byte[]) pair.get(0);
	}

	public static Triplet buildImage(UserSession userSession, int vendorArticleId, String shortDescription,
			int blobStorageId, int maxdim, boolean thumb, HttpServletRequest request, boolean fixedWidth,
			boolean fixedHeight, long blobStorageCreatedOn) throws java.io.IOException, Exception {
		// A null connection makes the main overload borrow one from the website and release it
		// itself.
		return buildImage(null, userSession, vendorArticleId, shortDescription, blobStorageId, maxdim, thumb, request, fixedWidth, fixedHeight, blobStorageCreatedOn);
	}
	
	/**
	 * Returns a Triplet of bytes, height and width in that order; getCachedImageDimensions returns
	 * width before height.
	 */
	public static Triplet buildImage(Connection conn, UserSession userSession, int vendorArticleId, String shortDescription,
			int blobStorageId, int maxdim, boolean thumb, HttpServletRequest request, boolean fixedWidth,
			boolean fixedHeight, long blobStorageCreatedOn) throws java.io.IOException, Exception {
		// A connection passed in by the caller is never released here, but cacheImageDimensions
		// commits on it.
		boolean ownConnection = conn == null;
		byte[] b = null;
		// Thumbnail requests never create the zoom copy.
		boolean storeMagnify = true;

		if (thumb)
			storeMagnify = false;

		// From here getImage is always asked for the full image; the caller's thumb flag lives on
		// only in storeMagnify.
		thumb = false;
        // Both stay 0 on the media-service and cache-hit paths, and wherever an error occurs
        // before a resize.
        int height = 0;
        int width = 0;
        
		// With no session or website the result holds null bytes and zero sizes.
		if (userSession != null && userSession.getWebSite() != null) {
			if (userSession.getWebSite().isUseMediaService()) {
				String companyName = userSession.getWebSite().getMediaServiceCompanyName();
				String imageName = ImageHelper.getMediaServiceImageURL(userSession.getWebSite(), companyName, blobStorageId, maxdim);
				if (imageName != null) {
					b = imageName.getBytes();
					return new Triplet(b, new Integer(height), new Integer(width));
				}
			}
			String relativeCachedImageName = userSession.getWebSite().getArticleMenu().getCachedImageName(shortDescription,
					blobStorageId, maxdim, blobStorageCreatedOn);
			String cachedImageName = userSession.getWebSite().getWebSitePath() + relativeCachedImageName;
			// Names starting with "http", "/" or "\" are used as they are; others are taken
			// relative to the site path, e.g. "images/a.jpg" becomes the site path followed by
			// "images/a.jpg".
			if (relativeCachedImageName != null && (relativeCachedImageName.startsWith("http") || relativeCachedImageName.startsWith("/") || relativeCachedImageName.startsWith("\\"))) {
				cachedImageName = relativeCachedImageName;
			}
			File cachedImage = new File(cachedImageName);

			// A cache hit needs no database access and returns the file bytes with zero sizes.
			if (cachedImage.exists()) {
				b = FileHelper.readBinaryFile(cachedImage);
			} else {
				// go back to the database for the image
				try {
		            if (ownConnection)
		            	conn = userSession.getWebSite().getConnection();
					try {
						// When the image URL does not exist, the site's default article image is
						// used if that file exists; otherwise b stays null.
						b = ImageHelper.getImage(conn, blobStorageId, thumb);
					} catch (co.obvanex.model.utils.helpers.ImageURLNotExistException iunee) {
						File noImageFile = new File(userSession.getWebSite().getWebSitePath(), userSession.getWebSite()
								.getImagePath("ImageDefaultArticle.jpg"));
						if (userSession != null)
							userSession.getWebSite().writeToLog("missing URL image1: " + cachedImageName + "  noImageFile: " + noImageFile.getAbsolutePath());
						if (noImageFile.exists()) {
							if (userSession != null)
								userSession.getWebSite().writeToLog("missing URL image2: " + cachedImageName + " cached as " + noImageFile.getAbsolutePath());

							b = FileHelper.readBinaryFile(noImageFile);
						}
					} catch (Exception e) {
						throw e;
					}

					// A positive maxdim resizes; otherwise the image is redrawn at full size.
					if (maxdim > 0) {
						// build the full-size zoom image
						if (!userSession.getWebSite().isFirstRequest() && storeMagnify && userSession.getWebSite().isInPageZoom()) {
							// Create the _zoomMagnify folder and write the zoom image into it
							String zoomImageName = "[unknown]";
							File zoomImage = null;
							File zoomImage1 = null;
							try {
								String zoomImagePath = userSession.getWebSite().getWebSitePath() + "images/_zoomconversionqueue";
								String zoomImagePath1 = userSession.getWebSite().getWebSitePath() + "images/_zoomMagnify";
								zoomImageName = zoomImagePath + "/" + vendorArticleId + ".jpg";
								String zoomImageName1 = zoomImagePath1 + "/" + vendorArticleId + "-" + blobStorageCreatedOn + ".jpg";
								File zoomImageFolder = null;
								zoomImage = new File(zoomImageName);
								zoomImage1 = new File(zoomImageName1);
								// The zoom copy is written only when neither the queued file
								// (vendorArticleId.jpg) nor the magnify file exists; the magnify
								// name adds the created-on value, e.g. 42-0.jpg for article 42 and
								// value 0.
								if (!zoomImage1.exists() && !zoomImage.exists()) {
									zoomImageFolder = new File(zoomImagePath1);
									if (!zoomImageFolder.exists())
										zoomImageFolder.mkdir();
									File watermarkImgFile = new File(userSession.getWebSite().getWebSitePath(),
									ImageWatermark.IMAGE_WATERMARK_DEFAULT_FILENAME);
									// The watermark is applied only when its file exists under the
									// site path; the alpha comes from WebSite.
									if (watermarkImgFile.exists())
										ImageWatermark.markImage(b, zoomImage1, watermarkImgFile, WebSite.getImageWatermarkAlpha(), 3);
									else
										ImageIO.write(ImageHelper.getBufferedImage(new ImageIcon(b).getImage()), "jpg", zoomImage1);
								}
							} catch (Exception e) {
								// A failed zoom write is only logged, and the resize below still
								// runs.
								userSession.getWebSite().writeToLog(
										"Exception writing: " + ((zoomImage1 == null) ? "[unknown]" : zoomImage1.getAbsolutePath()) + ". Reason: "
												+ e.getMessage());
							}
						}

						// check for cached image and if not resize and save
						java.awt.Image image = new ImageIcon(b).getImage();
						// Resize the image
						java.awt.image.BufferedImage bi = ImageHelper.resize(userSession, image, maxdim, null, userSession.getWebSite()
								.getImageResizeScaleType(), fixedWidth, fixedHeight);
						// These sizes come from the resized image and go into both the result and
						// the index.
						height = bi.getHeight(null);
						width = bi.getWidth(null);
						// The resized image goes only to the cache file and the index; b still
						// holds the fetched bytes, so a later request that finds this file gets
						// the resized version. On the website's first request nothing is written.
						if (!userSession.getWebSite().isFirstRequest()) {
							try {
								File watermarkImgFile = new File(userSession.getWebSite().getWebSitePath(),
										ImageWatermark.IMAGE_WATERMARK_DEFAULT_FILENAME);
								if (watermarkImgFile.exists())
									ImageWatermark.markImage(cachedImage.getAbsolutePath(), bi, watermarkImgFile,
											WebSite.getImageWatermarkAlpha(), 3);
								else
									ImageIO.write(bi, "jpg", cachedImage);
							} catch (IOException ieo) {
							}
							// Runs even when the image write above threw an IOException, since
							// that exception is swallowed.
							cacheImageDimensions(conn, userSession, blobStorageId, maxdim, relativeCachedImageName, width, height);
						}
					} else {
						// check for cached image and if not create
						try {
							java.awt.Image inImage = new ImageIcon(b).getImage();

							// Drawing onto a TYPE_INT_RGB image drops any alpha channel before the
							// JPEG write.
							java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(inImage.getWidth(null), inImage
									.getHeight(null), java.awt.image.BufferedImage.TYPE_INT_RGB);
							height = bi.getHeight(null);
							width = bi.getWidth(null);
							java.awt.Graphics bg = bi.getGraphics();
							bg.drawImage(inImage, 0, 0, null);
							bg.dispose();

							if (!userSession.getWebSite().isFirstRequest()) {
								File watermarkImgFile = new File(userSession.getWebSite().getWebSitePath(),
										ImageWatermark.IMAGE_WATERMARK_DEFAULT_FILENAME);
								if (watermarkImgFile.exists())
									ImageWatermark.markImage(cachedImage.getAbsolutePath(), bi, watermarkImgFile,
											WebSite.getImageWatermarkAlpha(), 3);
								else
									ImageIO.write(bi, "jpg", cachedImage);
								cacheImageDimensions(conn, userSession, blobStorageId, maxdim, relativeCachedImageName, width, height);
							}
						} catch (IOException ieo) {
						}
					}
				} catch (SQLException e) {
					// A SQLException is rethrown as IOException only when no request is given;
					// otherwise it is logged and b keeps any value set before the failure.
					if (userSession != null)
						userSession.getWebSite().writeToLog(e);

					if (request == null)
						throw new IOException(e.getMessage());

					if (e.getMessage() != null)
					    userSession.getWebSite().writeToLog("Warning1: RenderImageServlet.buildImage failed for vendorArticleId: " + vendorArticleId + " ("
					    		+ shortDescription + "). Reason: " + e.getMessage());
				} catch (Exception e2) {
					// Other failures are only logged; if writing the message fails, the exception
					// itself is logged instead.
					try {
						if (e2.getMessage() != null)
						    userSession.getWebSite().writeToLog("Warning2: RenderImageServlet.buildImage failed for vendorArticleId: " + vendorArticleId + " ("
						    		+ shortDescription + "). Reason: " + e2.getMessage());
						else
							userSession.getWebSite().writeToLog(e2);
					} catch (Exception e) {
						if (userSession != null)
							userSession.getWebSite().writeToLog(e2);
					}
				} finally {
					// Only a borrowed connection is released.
					if (ownConnection && conn != null)
						userSession.getWebSite().releaseConnection(conn);
				}
			}
		}
		return new Triplet(b, new Integer(height), new Integer(width));
	}
	
	/**
	 * Stores width and height with REPLACE INTO, keyed by the blob id, the size and the website's
	 * root id, then commits. On failure it prints the trace, rolls back and returns without
	 * telling the caller.
	 */
	private static void cacheImageDimensions(Connection conn, UserSession userSession, int blobStorageId, int maxDim,
			String relativeCachedImageName, int width, int height) {
		Statement stmt = null;
		try {
			// relativeCachedImageName is not stored.
			String sql = "replace into master_image_index (blob_storage_id, max_dim, root_vendor_article_id, width, height) values ("
					+ blobStorageId + "," + maxDim + "," + userSession.getWebSite().getRootId() + "," + width + "," + height + ")";
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);

			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (Exception err) {
			}
			return;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception err) {
				}
				stmt = null;
			}
		}
	}

	public static Pair getCachedImageDimensions(WebSite website, int blobStorageId, int maxDim) {
		// A null name means a positive blobStorageId chooses the lookup by id.
		return getCachedImageDimensions(website, blobStorageId, maxDim, null);
	}
	
	/**
	 * Borrows a connection, commits, and always hands it back; any error yields (0, 0).
	 */
	private static Pair getCachedImageDimensions(WebSite website, int blobStorageId, int maxDim, String relativeCachedImageName) {
		Pair dimensions = new Pair(Integer.valueOf(0), Integer.valueOf(0));

		Connection conn = null;
		Statement stmt = null;
		try {
			conn = website.getConnection();
			dimensions = getCachedImageDimensions(conn, website, blobStorageId, maxDim, relativeCachedImageName);

			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (Exception err) {
			}
			return dimensions;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception err) {
				}
				stmt = null;
			}
			try {
				website.releaseConnection(conn);
			} catch (Exception err) {
			}
		}
		return dimensions;
	}

	/**
	 * Returns (width, height), or (0, 0) when there is no row or an error occurs. Ids above zero
	 * match on the id and size; otherwise the row is found by cache_image_name, with maxDim
	 * unused.
	 */
	public static Pair getCachedImageDimensions(Connection conn, WebSite website, int blobStorageId, int maxDim, String relativeCachedImageName) {
		Pair dimensions = new Pair(Integer.valueOf(0), Integer.valueOf(0));
		Statement stmt = null;
		try {
			String sql = null;
			ResultSet rs;

			if (blobStorageId > 0) {
				sql = "select width, height from master_image_index where blob_storage_id = " + blobStorageId + " and max_dim = "
						+ maxDim + " and root_vendor_article_id = " + website.getRootId();
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
			} else {
				sql = "select width, height from master_image_index where cache_image_name = ? and root_vendor_article_id = "
						+ website.getRootId();
				PreparedStatement pstmt = conn.prepareStatement(sql);
				stmt = pstmt;
				pstmt.setString(1, relativeCachedImageName);
				rs = pstmt.executeQuery();
			}
			// With several matching rows the last one read wins.
			while (rs.next()) {
				int width = rs.getInt(1);
				int height = rs.getInt(2);
				dimensions = new Pair(Integer.valueOf(width), Integer.valueOf(height));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return dimensions;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception err) {
				}
				stmt = null;
			}
		}
		return dimensions;
	}
}
