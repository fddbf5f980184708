/*
 * Adapts the shared discount logic of AbstractDiscountManager to two kinds of article console
 * model: a ShoppingBasket or a MultichannelArticleConsoleModel. The constructor fills exactly one
 * of sb and amazonArticleConsoleModel. Methods that test sb != null take the website root and
 * persistence manager from whichever one is set. The transaction-level methods and the ancestry
 * check read sb directly, so they rely on a basket-backed instance. Scheme lookups go through
 * DiscountScheme and ancestry lookups through VendorArticleClsfn, each on a database connection.
 */
package co.obvanex.model.website;

import co.obvanex.model.AbstractDiscountManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Quad;
import co.obvanex.model.utils.data.DataTable;
import co.obvanex.model.utils.multichannel.MultichannelArticleConsoleModel;
import co.obvanex.persistence.DiscountScheme;
import co.obvanex.persistence.VendorArticleClsfn;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;

public class WebDiscountManager extends AbstractDiscountManager 
implements Serializable{

	private static final long serialVersionUID = 8260699344954918512L;
	/**
	 * Set only when the model passed in is a ShoppingBasket; when it is null,
	 * amazonArticleConsoleModel is the model in use.
	 */
	ShoppingBasket sb;
	MultichannelArticleConsoleModel amazonArticleConsoleModel;

	/**
	 * Any model that is not a ShoppingBasket is cast to MultichannelArticleConsoleModel, so any
	 * other type fails here with a ClassCastException.
	 */
	public WebDiscountManager(ArticleConsoleModel articleConsoleModel) {
		super(articleConsoleModel);
		if (articleConsoleModel instanceof ShoppingBasket) {
			sb = (ShoppingBasket) articleConsoleModel;
		} else {
			amazonArticleConsoleModel = (MultichannelArticleConsoleModel) articleConsoleModel;
		}
	}

	@Override
	public void handleException(Exception e) {
		if (sb != null) {
			sb.userSession.getWebSite().writeToLog(e);
		} else {
			e.printStackTrace();
		}
	}
	
	public String getApplicableDiscountSchemesDescription(Connection conn, int vendorArticleId) throws Exception {
		// For a basket, the fixed value 2 and the website root id fill the two middle arguments;
		// for the multichannel model, the current tree root fills both of them.
		if (sb != null) {
			return getApplicableDiscountSchemesDescription(sb.getPersistenceManager(), conn, 2, sb.userSession.getWebSite().getRootId(), vendorArticleId);
		} else {
			return getApplicableDiscountSchemesDescription(amazonArticleConsoleModel.getPersistenceManager(), conn, amazonArticleConsoleModel.getCurrentVendorArticleTreeRoot(), amazonArticleConsoleModel.getCurrentVendorArticleTreeRoot(), vendorArticleId);
		}
	}

	@Override
	protected void applyTransactionDiscount (){
		Quad quad = getTransactionDiscountAmountAfterApplyTransactionDiscountSchemes();

		if (quad!=null){
			Float discountAmount = (Float)quad.get(0);
			Integer discountSchemeDomainId = (Integer)quad.get(1);
			String reasonDesc = (String)quad.get(2);
			// Element 3 holds an Integer percentage, widened to float so it can be compared with
			// the basket's current discount.
			Float discountPercentage = (float)((Integer)quad.get(3)).intValue();

			// only apply the scheme when it beats the basket's current transaction discount
		    if (sb.discountPercentage<discountPercentage){
				// For example, a basket already at 10 percent takes a 15 percent scheme, but keeps
				// its own discount against a scheme of 10 percent or less.
				sb.applyTransactionLevelDiscount(discountSchemeDomainId, discountPercentage);
			}
		}
	}

	@Override
	protected Integer getTransactionId() {
		return sb.getTransactionId();
	}


	@Override
	protected DataTable getApplicableDiscountV2Schemes(Connection conn, int brochureTreeRootVendorArticleId, int vendorArticleId,
			int discountSchemeTypeDomainId, ArrayList<Pair> activationTypeIdAndOfferTypeIdPairs) throws Exception {
		
		// For a basket, the website root from the session takes the place of
		// brochureTreeRootVendorArticleId.
		int rootId = sb != null ? sb.getUserSession().getWebSite().getRootId() : brochureTreeRootVendorArticleId;
		return DiscountScheme.getAvailableDiscountSchemesForWeb(conn, rootId, vendorArticleId, discountSchemeTypeDomainId, activationTypeIdAndOfferTypeIdPairs);
	}


	@Override
	public int getRootVendorArticleId() {
		if (sb == null) {
			return amazonArticleConsoleModel.getCurrentVendorArticleTreeRoot();
		}
		return sb.userSession.getWebSite().getRootId();
	}

	@Override
	protected boolean isAncestor(int vendorArticleId, int topLevelVendorArticleId) throws Exception {
		boolean isAncestor = false;
		Connection conn = null;
		WebSite website = null;
		try{
			website = sb.userSession.getWebSite();
			conn = sb.userSession.getWebSite().getConnection();
			// Collects every classification from vendorArticleId up to the website root, and
			// reports true when topLevelVendorArticleId is among them.
			isAncestor = VendorArticleClsfn.getAllClsfnsToRoot(conn, vendorArticleId, sb.userSession.getWebSite().getRootId()).contains(topLevelVendorArticleId);

		}catch (Exception e){
			// Any failure is logged through handleException, and the method returns false instead
			// of throwing.
			handleException(e);
		}finally{
			// The connection is released only if the website was obtained, because the connection
			// came from that same object.
			if (website!=null){
				website.releaseConnection(conn);
			}
		}
		return isAncestor;

	}
	
}
