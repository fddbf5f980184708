/*
 * Stand-in for the Magento client library's tax calls (the remote Magento client can't be had).
 */
package co.channelapi.magento;

public interface ITax {

	/** Sets the tax class shipping is charged under. */
	void setShippingVatCode(String taxClass) throws Exception;
}
