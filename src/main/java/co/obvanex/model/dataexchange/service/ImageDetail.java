package co.obvanex.model.dataexchange.service;

/**
 * A customer image file waiting in CUSTOMER_IMAGES for upload to the company's cloud container.
 */
public class ImageDetail {
	private String absolutePath;
	private String fileName;
	private String companyName;

	public ImageDetail(String absolutePath, String fileName, String companyName) {
		this.absolutePath = absolutePath;
		this.fileName = fileName;
		this.companyName = companyName;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public String getFileName() {
		return fileName;
	}

	public String getCompanyName() {
		return companyName;
	}
}
