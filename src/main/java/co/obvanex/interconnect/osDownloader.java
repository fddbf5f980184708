/*
 * Downloader subclass that only passes its SiteConnect to the superclass constructor.
 */
package co.obvanex.interconnect;

public class osDownloader extends  Downloader {

	public osDownloader(SiteConnect sc) {
		super(sc);
	}

}
