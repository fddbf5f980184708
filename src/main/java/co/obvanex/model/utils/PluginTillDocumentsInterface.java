package co.obvanex.model.utils;

import co.obvanex.persistence.PersistenceManager;

/**
 * Invokes Till-based "document" reports stored as XML documents
 * in the formats/documentation folder.
 */
public interface PluginTillDocumentsInterface {
	
	/**
	 * Generate a document for a transaction.
	 * 
	 * @param pm
	 * @param docName
	 * @param transId
	 * @param isPurchaseOrder
	 * @param netPriceMode
	 */
	
	public void generateDocument(PersistenceManager pm, String docName, int transId, boolean isPurchaseOrder, boolean netPriceMode);
	
}
