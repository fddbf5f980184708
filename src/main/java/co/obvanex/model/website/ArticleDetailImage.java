/*
 * Resolves the three image names that one article image needs on a product page (primary,
 * additional and large) and makes sure the primary and additional renderings exist, measuring
 * their heights. Each name comes from the media service when the site uses it and that call yields
 * a name; otherwise it comes from the article menu's cached-image naming. The constructor works in
 * a fixed order: names first, because the caching steps build file paths from them, then
 * rendering, then the height merge. Heights are shared through the article menu's maxHeightCache,
 * keyed by image vendor article id, so a later image of the same article gets at least the tallest
 * height recorded before it.
 */
package co.obvanex.model.website;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.ImageHelper;
import co.obvanex.model.utils.helpers.StringHelper;

import java.io.File;
import java.sql.Connection;

public class ArticleDetailImage {
	
	/**
	 * Owning article detail; every name, size and flag below is read through its web site, and the
	 * constructor dereferences it at once, so it must not be null.
	 */
	ArticleDetail articleDetail = null;

	boolean currentImage = false;
	boolean primaryImage = false;
	
	/**
	 * Set only from whether the zoom conversion marker file exists; isZoomable also needs
	 * biggerImageAvailable.
	 */
	boolean zoomable = false;
	int blobStorageId = 0;
	long blobStorageCreatedOn = 0;
	int imageVendorArticleId = 0;
	String imageShortDescription = null;
	String primaryImageName = null;
	String additionalImageName = null;
	String largeImageName = null;
	/**
	 * Height the enclosing div needs: the larger of this image's own measured heights and the
	 * value already held in maxHeightCache for the same article.
	 */
	int maxDivHeightRequired = 0;
	boolean biggerImageAvailable = false;
	
	public ArticleDetailImage(ArticleDetail articleDetail
			, int blobStorageId
			, int imageVendorArticleId
			, String imageShortDescrption
			, boolean primaryImage
			, boolean currentImage
			, long blobStorageCreatedOn){
		this(null
			, articleDetail
			, blobStorageId
			, imageVendorArticleId
			, imageShortDescrption
			, primaryImage
			, currentImage
			, blobStorageCreatedOn);
	}
	
	public ArticleDetailImage(Connection conn
							, ArticleDetail articleDetail
							, int blobStorageId
							, int imageVendorArticleId
							, String imageShortDescrption
							, boolean primaryImage
							, boolean currentImage
							, long blobStorageCreatedOn){
		this.articleDetail = articleDetail;
		this.blobStorageId = blobStorageId;
		this.blobStorageCreatedOn = blobStorageCreatedOn;
		this.imageVendorArticleId = imageVendorArticleId;
		// Double and single quotes are stripped from the description before it is stored and
		// passed to the image naming and rendering calls.
		this.imageShortDescription = StringHelper.replace(StringHelper.replace(imageShortDescrption, "\"", ""), "'", "");
		this.currentImage = currentImage;
		this.primaryImage = primaryImage;
		
		// A zero blob id means no stored image: the description is replaced and the primary name
		// points at the site's default picture, while the additional and large names below are
		// still resolved with blob id 0.
		if(blobStorageId == 0){
			this.imageShortDescription = "ImageDefaultArticle";
			
			this.primaryImageName = articleDetail.getWebSite().getImagePath("ImageDefaultArticle.jpg");
		}else{
		
			int imageSize = articleDetail.getWebSite().getProductPageImageSize();
			// Maximised quality requests size 0, the same size the large image uses below, instead
			// of the product page size.
			if(articleDetail.getWebSite().isMaximiseProductPagePrimaryImageQuality()){
				imageSize = 0;
			}
			
			if(articleDetail.getWebSite().isUseMediaService()){
				primaryImageName = ImageHelper.getMediaServiceImageURL(
											articleDetail.getWebSite(), 
											articleDetail.getWebSite().getMediaServiceCompanyName(), 
											this.blobStorageId,
											imageSize);
			}
			
			if(primaryImageName == null){

				primaryImageName = articleDetail.getWebSite().getArticleMenu().getCachedImageName(
					this.imageShortDescription, 
					this.blobStorageId, 
					imageSize,
					blobStorageCreatedOn);
			} 
		}

		// Large and additional names follow the same media-service-then-cache fallback as the
		// primary name, with size 0 for large and the site's additional size for additional.
		if(articleDetail.getWebSite().isUseMediaService()){
			largeImageName = ImageHelper.getMediaServiceImageURL(
										articleDetail.getWebSite(), 
										articleDetail.getWebSite().getMediaServiceCompanyName(), 
										this.blobStorageId,
										0);
			
			additionalImageName = ImageHelper.getMediaServiceImageURL(
										articleDetail.getWebSite(), 
										articleDetail.getWebSite().getMediaServiceCompanyName(), 
										this.blobStorageId,
										articleDetail.getWebSite().getAdditionalImageSize());
		}
		
		if(additionalImageName == null){
			additionalImageName = articleDetail.getWebSite().getArticleMenu().getCachedImageName(
				this.imageShortDescription, 
				this.blobStorageId, 
				articleDetail.getWebSite().getAdditionalImageSize(),
				blobStorageCreatedOn);
		}
		
		if(largeImageName == null){
			this.largeImageName = articleDetail.getWebSite().getArticleMenu().getCachedImageName(
				this.imageShortDescription, 
				this.blobStorageId, 
				0,
				blobStorageCreatedOn);
		}
		
		// Zoomable when a marker file named by the image vendor article id exists under
		// images/_zoomconversioncomplete in the site folder.
		this.zoomable = (new File(articleDetail.getWebSite().getWebSitePath()
				+ "images/_zoomconversioncomplete/" + imageVendorArticleId)).exists();
		
		// Must run after the three names are set, since the caching steps build their file paths
		// from them.
		this.maxDivHeightRequired = cacheImages(conn);

		// Raise to a taller height already cached for this article: if an earlier image cached 300
		// and this one measured 250, this image also reports 300.
		if(articleDetail.getWebSite().getArticleMenu().maxHeightCache.containsKey(imageVendorArticleId)){
			int ht = articleDetail.getWebSite().getArticleMenu().maxHeightCache.get(imageVendorArticleId);
			if(ht > this.maxDivHeightRequired) this.maxDivHeightRequired = ht;
		}
	}
	
	private int cacheImages(){
		return cacheImages(null);
	}
	
	/**
	 * Returns the taller of the primary and additional heights and records it in maxHeightCache
	 * only if it beats the stored value; a zero height or a non-positive article id leaves the
	 * cache untouched.
	 */
	private int cacheImages(Connection conn){
		int maxHeight = 0;
		
		maxHeight = cachePrimaryImage(conn);
		int height = cacheAdditionalImages(conn);
		if(height > maxHeight) maxHeight = height;
		
		if(maxHeight > 0 && imageVendorArticleId > 0){
			if(articleDetail.getWebSite().getArticleMenu().maxHeightCache.containsKey(imageVendorArticleId)){
				if(maxHeight > articleDetail.getWebSite().getArticleMenu().maxHeightCache.get(imageVendorArticleId)){
					articleDetail.getWebSite().getArticleMenu().maxHeightCache.remove(imageVendorArticleId);
					articleDetail.getWebSite().getArticleMenu().maxHeightCache.put(imageVendorArticleId, maxHeight);
				}
			}else articleDetail.getWebSite().getArticleMenu().maxHeightCache.put(imageVendorArticleId, maxHeight);
		}
		
		return maxHeight;
	}
	
	/**
	 * Returns 0 on the site's first request without touching files. Otherwise, if no cached file
	 * exists, it renders at the additional size and at size 0; if the file exists, it reads the
	 * cached dimensions instead. Any failure is printed and the height found so far is returned.
	 */
	private int cacheAdditionalImages(Connection conn){
		int maxHeight = 0;
		if(articleDetail.getWebSite().isFirstRequest()) return maxHeight;
		
		File cachedAdditionalImage = new File(articleDetail.getWebSite().getWebSitePath() + additionalImageName);
		
		// Names that start with http or a path separator are used as given instead of being joined
		// to the site path.
		if(additionalImageName != null && (
				additionalImageName.startsWith("http")
				|| additionalImageName.startsWith("/")
				|| additionalImageName.startsWith("\\")
		))
		{
			cachedAdditionalImage = new File(additionalImageName);
		}
		
		if(!cachedAdditionalImage.exists()) {
			try {

				int width = 0;
				int height = 0;
				int zoomWidth = 0;
				int zoomHeight = 0;
				
				Triplet t = RenderImageServlet.buildImage(
					conn,
					articleDetail.getUserSession(), 
					imageVendorArticleId,
					imageShortDescription,
					blobStorageId,
					articleDetail.getWebSite().getAdditionalImageSize(),
					false,
					null,
					articleDetail.getWebSite().isProductPageImageFixedWidth(),
					articleDetail.getWebSite().isProductPageImageFixedHeight(),
					blobStorageCreatedOn);
				
				if(t != null){
					// Triplet results carry the height at index 1 and the width at index 2.
					if(t!= null && (Integer)t.get(1) > maxHeight) maxHeight = (Integer)t.get(1);
					width = (Integer)t.get(2);
					height = (Integer)t.get(1);
				}
					
				t = RenderImageServlet.buildImage(
					conn,
					articleDetail.getUserSession(), 
					imageVendorArticleId,
					imageShortDescription,
					blobStorageId,
					0,
					false,
					null,
					articleDetail.getWebSite().isProductPageImageFixedWidth(),
					articleDetail.getWebSite().isProductPageImageFixedHeight(),
					blobStorageCreatedOn);
				
				if(t != null){
					zoomWidth = (Integer)t.get(2);
					zoomHeight = (Integer)t.get(1);
				}
				
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}else{
			
			try{

				// Pair results carry the width at index 0 and the height at index 1.
				Pair p = RenderImageServlet.getCachedImageDimensions(conn, articleDetail.getWebSite(), blobStorageId, articleDetail.getWebSite().getAdditionalImageSize(), null);
				maxHeight = (Integer)p.get(1);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		return maxHeight;
	}
	
	/**
	 * Only ever sets the flag to true. A 400 by 300 rendering with a 1200 by 900 zoom rendering
	 * sets it, while a null zoom result leaves both zoom values at 0 and sets nothing.
	 */
	private void calcAndSetBiggerImagesAvailable(int width, int height, int zoomWidth, int zoomHeight){
		if((zoomHeight > height || zoomWidth > width) && !isBiggerImageAvailable()){
			this.setBiggerImageAvailable(true);
		}
	}

	private int cachePrimaryImage(){
		return cachePrimaryImage(null);
	}
	
	/**
	 * Same steps as the additional image but at the product page size; it also decides
	 * biggerImageAvailable by comparing the scaled rendering with the size 0 rendering.
	 */
	private int cachePrimaryImage(Connection conn){
		int maxHeight = 0;
		if(articleDetail.getWebSite().isFirstRequest()) return maxHeight;
		
		File cachedPrimaryImage = new File(articleDetail.getWebSite().getWebSitePath() + primaryImageName);
		
		if(primaryImageName != null && (
				primaryImageName.startsWith("http")
				|| primaryImageName.startsWith("/")
				|| primaryImageName.startsWith("\\")
		)){
			cachedPrimaryImage = new File(primaryImageName);
		}
		
		if(!cachedPrimaryImage.exists()) {
			try {

				int width = 0;
				int height = 0;
				int zoomWidth = 0;
				int zoomHeight = 0;
				
				Triplet t = RenderImageServlet.buildImage(
					conn,
					articleDetail.getUserSession(), 
					imageVendorArticleId,
					imageShortDescription,
					blobStorageId,
					articleDetail.getWebSite().getProductPageImageSize(),
					false,
					null,
					articleDetail.getWebSite().isProductPageImageFixedWidth(),
					articleDetail.getWebSite().isProductPageImageFixedHeight(),
					blobStorageCreatedOn);
				
				if(t != null){
					if((Integer)t.get(1) > maxHeight) maxHeight = (Integer)t.get(1);
					width = (Integer)t.get(2);
					height = (Integer)t.get(1);
				}
					
				t = RenderImageServlet.buildImage(
					conn,
					articleDetail.getUserSession(), 
					imageVendorArticleId,
					imageShortDescription,
					blobStorageId,
					0,
					false,
					null,
					articleDetail.getWebSite().isProductPageImageFixedWidth(),
					articleDetail.getWebSite().isProductPageImageFixedHeight(),
					blobStorageCreatedOn);
				
				if(t != null){
					zoomWidth = (Integer)t.get(2);
					zoomHeight = (Integer)t.get(1);
				}
				
				calcAndSetBiggerImagesAvailable(width, height, zoomWidth, zoomHeight);
				
			} catch(Exception ex){
				// Logs through the web site; if that logging fails it falls back to printing the
				// path, and only if printing also fails does it print the original stack trace.
				try{
					articleDetail.getWebSite().writeToLog(ex);
					articleDetail.getWebSite().writeToLog("Warning: Could not create cached primary image (imageVendorArticleId: "
							+ imageVendorArticleId + ", blobStorageId: " + blobStorageId + ", imageSize: " + articleDetail.getWebSite().getProductPageImageSize()
							+ ", imageShortDescription: " + imageShortDescription + ") reason: " + ex.getMessage());
				}catch(Exception ex2){
					
					try{
						System.out.println("Cannot create image for " + cachedPrimaryImage.getAbsolutePath());
					}catch(Exception ex3){
						ex.printStackTrace();
					}
				}
			}
		}else{
			
			try{
				Pair p = RenderImageServlet.getCachedImageDimensions(conn, articleDetail.getWebSite(), blobStorageId, articleDetail.getWebSite().getProductPageImageSize(), null);
				int width = (Integer)p.get(0);
				maxHeight = (Integer)p.get(1);
				
				p = RenderImageServlet.getCachedImageDimensions(conn, articleDetail.getWebSite(), blobStorageId, 0, null);
				int zoomWidth = (Integer)p.get(0);
				int zoomHeight = (Integer)p.get(1);
				
				calcAndSetBiggerImagesAvailable(width, maxHeight, zoomWidth, zoomHeight);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		return maxHeight;
	}

	public boolean isCurrentImage() {
		return currentImage;
	}

	public void setCurrentImage(boolean currentImage) {
		this.currentImage = currentImage;
	}

	public boolean isPrimaryImage() {
		return primaryImage;
	}

	public void setPrimaryImage(boolean primaryImage) {
		this.primaryImage = primaryImage;
	}

	public int getBlobStorageId() {
		return blobStorageId;
	}
	
	public String getImageShortDescription() {
		return imageShortDescription;
	}
	
	public int getImageVendorArticleId() {
		return imageVendorArticleId;
	}

	public String getPrimaryImageName() {
		return primaryImageName;
	}

	public String getAdditionalImageName() {
		return additionalImageName;
	}

	/**
	 * True only when the zoom marker file exists and a rendering bigger than the page size was
	 * found.
	 */
	public boolean isZoomable() {
		if(isBiggerImageAvailable() && zoomable) return true;
		return false;
	}

	public String getLargeImageName() {
		return largeImageName;
	}

	public void setLargeImageName(String largeImageName) {
		this.largeImageName = largeImageName;
	}

	/**
	 * Already merged with maxHeightCache at construction; setting it later does not update that
	 * cache.
	 */
	public int getMaxDivHeightRequired() {
		return maxDivHeightRequired;
	}

	public void setMaxDivHeightRequired(int maxDivHeightRequired) {
		this.maxDivHeightRequired = maxDivHeightRequired;
	}

	public long getBlobStorageCreatedOn() {
		return blobStorageCreatedOn;
	}

	public void setBlobStorageCreatedOn(long blobStorageCreatedOn) {
		this.blobStorageCreatedOn = blobStorageCreatedOn;
	}

	public boolean isBiggerImageAvailable() {
		return biggerImageAvailable;
	}

	public void setBiggerImageAvailable(boolean biggerImageAvailable) {
		this.biggerImageAvailable = biggerImageAvailable;
	}
}
