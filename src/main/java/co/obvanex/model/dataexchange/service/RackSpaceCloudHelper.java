package co.obvanex.model.dataexchange.service;

import com.rackspacecloud.client.cloudfiles.FilesClient;
import com.rackspacecloud.client.cloudfiles.FilesException;

/**
 * Keeps a company's customer images in its own Cloud Files container, named after the company.
 * The images are published under IMAGE_HOST_URL as <company>/<blob_storage_id>.png.
 */
public class RackSpaceCloudHelper {

	/**
	 * Public host of the image containers; ImageHelper and WebSite read image URLs of this form.
	 */
	public static final String IMAGE_HOST_URL = "http://images.mediahost.example/";

	private FilesClient client = new FilesClient();
	private String companyName;

	public RackSpaceCloudHelper(String companyName) {
		this.companyName = companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void uploadFiles(byte[] bytes, String fileName) throws FilesException {
		client.storeObject(companyName, bytes, fileName);
	}

	public void deleteFile(String fileName) throws FilesException {
		client.deleteObject(companyName, fileName);
	}

	public String getPublicUrl(String fileName) {
		return IMAGE_HOST_URL + companyName + "/" + fileName;
	}

	/**
	 * URL of the image uploaded for a blob_storage row, e.g. company "shopA" and id 12 give
	 * http://images.mediahost.example/shopA/12.png.
	 */
	public static String getIrImageUrl(String companyName, int blobStorageId) {
		return new RackSpaceCloudHelper(companyName).getPublicUrl(blobStorageId + ".png");
	}

	/**
	 * URL on the CDN of the copy the media service resizes to maxDim with the given scale type;
	 * a rootVendorArticleId other than 0 asks for the copy carrying the site's watermark.
	 */
	public static String getIrResizedImageUrl(String companyName, int blobStorageId, int maxDim, int scaleType,
			int rootVendorArticleId, String cdnUrl) {
		return cdnUrl + "/" + companyName + "/" + blobStorageId + "_" + maxDim + "_" + scaleType + "_"
				+ rootVendorArticleId + ".png";
	}
}
