/*
 * Maps each optional feature to a numeric system code and answers whether that feature is on by
 * delegating to SystemCode lookups. Every method is a stateless static call that passes exactly
 * one constant. Most checks use lookupEnabledSystemCode, so they grant the feature only when that
 * lookup returns true. The till and back office checks instead invert lookupDisabledSystemCode.
 * ConnectSecurityManager combines allowPriceChange with the site sync level to decide master price
 * editing rights.
 */
package co.obvanex.model.managers;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemCode;

import java.sql.Connection;

public class FeatureManager {
	
	// system codes list
	public static final int ALLOW_TILL_CODE = 80;
	/**
	 * Codes 80 and 90 are read through lookupDisabledSystemCode, so their features stay allowed
	 * unless that lookup returns true; every later code needs lookupEnabledSystemCode to return
	 * true.
	 */
	public static final int ALLOW_BACK_OFFICE_CODE = 90;
	/**
	 * Codes are distinct and each method below passes exactly one of them, so a new feature needs
	 * an unused number and a matching method.
	 */
	public static final int ALLOW_MASS_PRICE_CHANGE_CODE = 100;
	public static final int ALLOW_MASS_PRODUCT_CHANGE_CODE = 101;
	public static final int ALLOW_MASS_STOCK_CLEARDOWN_CODE = 102;
	public static final int ALLOW_PRICE_CHANGE_CODE = 110;
	public static final int ALLOW_PURCHASE_ORDER_CODE = 120;	
	public static final int ALLOW_WEB_LINKED_PRODUCTS_CODE = 130;
	public static final int ALLOW_COMPOUND_ARTICLES_CODE = 135;
	public static final int ALLOW_ACCOUNTS_INTEGRATION_CODE = 140;	
	/**
	 * From here on most constants drop the _CODE suffix, ALLOW_STOCK_TRANSFERS_CODE aside, but
	 * they are passed to SystemCode exactly like the others.
	 */
	public static final int ALLOW_FULFILLMENT_CENTRE = 150;
	public static final int ALLOW_MULTICHANNEL_EBAY = 160;
	public static final int ALLOW_MULTICHANNEL_AMAZON = 170;
	public static final int ALLOW_MULTICHANNEL_MAGENTO = 175;
	public static final int ALLOW_MULTICHANNEL_PLAY = 180;
	public static final int ALLOW_BLACKBOX = 190;
	public static final int ALLOW_CAFE_CONNECT = 200;
	public static final int ALLOW_DISCOUNT_V2 = 210;
	public static final int ALLOW_STOCK_TRANSFERS_CODE = 220;

	public static final int ALLOW_INTERCONNECT_WS_DOWNLOAD = 230;
	public static final int ALLOW_INTERCONNECT_WS_UPLOAD = 240;
	public static final int ALLOW_INTERCONNECT_WS_DAILY_AUDIT = 250;
	
	public static boolean allowMassPriceChanger(PersistenceManager pm){
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_MASS_PRICE_CHANGE_CODE);
	}
	
	public static boolean allowMassProductChanger(PersistenceManager pm){
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_MASS_PRODUCT_CHANGE_CODE);
	}
	
	public static boolean allowMassStockCleardown(PersistenceManager pm){
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_MASS_STOCK_CLEARDOWN_CODE);
	}

	/**
	 * Session form using the PersistenceManager; ConnectSecurityManager.allowMasterPriceEdit(pm)
	 * permits master price edits whenever this returns false.
	 */
	public static boolean allowPriceChange(PersistenceManager pm){
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_PRICE_CHANGE_CODE);
	}

	/**
	 * Connection form for callers without a PersistenceManager, scoped by explicit site and till
	 * ids; ConnectSecurityManager passes ids found by till name, and these stay 0 when no till row
	 * matches.
	 */
	public static boolean allowPriceChange(Connection dbConnection, int siteId, int tillId){
		return SystemCode.lookupEnabledSystemCode(dbConnection, siteId, tillId, FeatureManager.ALLOW_PRICE_CHANGE_CODE);
	}
	
	public static boolean allowPurchaseOrder(PersistenceManager pm){
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_PURCHASE_ORDER_CODE);
	}

	public static boolean allowStockTransfers(PersistenceManager pm){
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_STOCK_TRANSFERS_CODE);
	}

	public static boolean allowWebLinkedProducts(PersistenceManager pm){
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_WEB_LINKED_PRODUCTS_CODE);
	}
	
	public static boolean allowCompoundArticles(PersistenceManager pm){
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_COMPOUND_ARTICLES_CODE);
	}
	
	/**
	 * Inverted check that returns true unless code 80 is reported disabled, so the till is
	 * available wherever lookupDisabledSystemCode returns false.
	 */
	public static boolean allowTill(PersistenceManager pm){
		return !SystemCode.lookupDisabledSystemCode(pm, FeatureManager.ALLOW_TILL_CODE);
	}

	/**
	 * Same inverted pattern as allowTill, for code 90.
	 */
	public static boolean allowBackOffice(PersistenceManager pm){
		return !SystemCode.lookupDisabledSystemCode(pm, FeatureManager.ALLOW_BACK_OFFICE_CODE);
	}
	
	
	public static boolean allowAccountsIntegration(PersistenceManager pm){
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_ACCOUNTS_INTEGRATION_CODE);
	}
	
	
	public static boolean allowFulfillmentCentre(PersistenceManager pm){
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_FULFILLMENT_CENTRE);
	}
	
	
	public static boolean allowMultichannelEbay(PersistenceManager pm){
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_MULTICHANNEL_EBAY);
	}
	
	public static boolean allowMultichannelAmazon(PersistenceManager pm){
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_MULTICHANNEL_AMAZON);
	}
	
	public static boolean allowMultichannelMagento(PersistenceManager pm){
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_MULTICHANNEL_MAGENTO);
	}
	

	public static boolean allowMultichannelPlay(PersistenceManager pm){
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_MULTICHANNEL_PLAY);
	}

	public static boolean allowBlackBox(PersistenceManager pm){
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_BLACKBOX);
	}

	public static boolean allowCafeConnect(PersistenceManager pm){
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_CAFE_CONNECT);
	}

	public static boolean allowDiscountV2(PersistenceManager pm) {
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_DISCOUNT_V2);
	}

	/**
	 * The three interconnect web service checks switch download, upload and daily audit
	 * independently, using codes 230, 240 and 250 respectively.
	 */
	public static boolean allowInterconnectWsDownload(PersistenceManager pm) {
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_INTERCONNECT_WS_DOWNLOAD);
	}

	public static boolean allowInterconnectWsUpload(PersistenceManager pm) {
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_INTERCONNECT_WS_UPLOAD);
	}

	public static boolean allowInterconnectWsDailyAudit(PersistenceManager pm) {
		return SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_INTERCONNECT_WS_DAILY_AUDIT);
	}
}
