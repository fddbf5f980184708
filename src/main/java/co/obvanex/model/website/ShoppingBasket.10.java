package co.obvanex.model.website;

import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.DefaultSortTableModel;
import co.obvanex.model.utils.Quad;
import co.obvanex.model.utils.Triplet;
import co.obvanex.persistence.Activity;
import co.obvanex.persistence.ListClass;
import co.obvanex.persistence.ListClassClsfn;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Basket lines live in consoleTableModel; the columns used here are 1 description, 2 quantity, 4
 * unit price, 5 line total, 6 vendor article id, 17 wrapping, 20 message, 21 VAT code and 22 VAT
 * amount. Most methods skip the rows that discountManager marks as discount rows.
 */
public class ShoppingBasket implements ArticleConsoleModel,Serializable{
	UserSession userSession;
	int transactionId=0;

	WebDiscountManager discountManager;
	
	DefaultSortTableModel consoleTableModel;

	/*
	 * When true, removeVatFreeLines adds VAT to the basket lines that carry no VAT amount.
	 */
	private boolean vatFreeBasket=false;

	
	
	/**
	 * Calculates the installment payment options that are available for every
	 * non-discount article in the basket.
	 */
	public ArrayList<Quad> calculateShoppingBasketInstallmentOptions(){
		ArrayList<Quad> installmentOptions =new ArrayList<Quad>();
		ArrayList<Quad> installmentOptionsTemp =new ArrayList<Quad>();
		ArrayList<Quad> installmentOptionsNew =new ArrayList<Quad>();
		boolean firstRun=true;
		WebSite website = userSession.getWebSite();
		Connection conn=null;
		try{
			conn=(website.getConnection());
		
			for(int i =0;i<consoleTableModel.getRowCount();i++){
				// A failing row is logged and skipped, so that article does not narrow the
				// options.
				try{
					if(!discountManager.isDiscountRow(i)){
						int vendorArticleId=userSession.getShoppingBasket().getIntValueAt(i, 6);
						
						// The first non-discount article seeds the list, and each later article
						// keeps only the options it shares with it. The result can only shrink,
						// and an article with no options empties it for good.
						if(firstRun){
							
							installmentOptions=ArticleDetail.getInstallmentPaymentOptions(conn, userSession,vendorArticleId);
							firstRun=false;
						}else{
							/*
							 * keep only the installment options this article shares with the previous articles
							 */
							installmentOptionsTemp=ArticleDetail.getInstallmentPaymentOptions(conn, userSession,vendorArticleId);
							installmentOptionsNew=new ArrayList<Quad>();
							for(int j=0;j<installmentOptions.size();j++){
								if(installmentOptionsTemp.contains(installmentOptions.get(j))){
									installmentOptionsNew.add(installmentOptions.get(j));
								}
							}
							
							installmentOptions=	installmentOptionsNew;	
						}
					}
				}catch(Exception e){
					website.writeToLog(e);
				}
			}
		}catch(Exception e){
			website.writeToLog(e);
		}finally{
			
			try{
				// conn may still be null here if getConnection failed, and any failure on release
				// is ignored.
				userSession.getWebSite().releaseConnection(conn);
			}catch(Exception e){}
		}
		return installmentOptions;
	}
	
	/**
	 * Collects the linked products of all non-discount articles in the basket,
	 * without duplicates.
	 */
	public Vector calculateBasketLinkedProducts(){
		WebSite website = userSession.getWebSite();
		ArrayList<String> headerText=new ArrayList<String>();
		Vector basketLinkedProducts=new Vector();
		for(int i =0;i<consoleTableModel.getRowCount();i++){
			try{
				if(!discountManager.isDiscountRow(i)){
					int vendorArticleId=userSession.getShoppingBasket().getIntValueAt(i, 6);
					
					Vector articleLinkedProducts=userSession.getArticleDetail().getLinkedProducts(vendorArticleId,100, headerText );
					if(articleLinkedProducts!=null){
						for(int k=0;k<articleLinkedProducts.size();k++){
							// Duplicates are found through equals, and the first-seen order is
							// kept.
							if(!basketLinkedProducts.contains(articleLinkedProducts.get(k))){
								basketLinkedProducts.add(articleLinkedProducts.get(k));
							}
							
						}
					}
				}
			}catch(Exception e){
				website.writeToLog("calculateBasketLinkedProducts Exception: "+e);
			}
		}
		
		return basketLinkedProducts;
	}
	
	public float calculateBasketTotalWithDeposits(){
		WebSite website = userSession.getWebSite();
		float BasketTotalWithDeposits=0;
		String depositAmountString="" ;
		float depositAmountValue=0;
		float depositAmount=0;
		Connection conn=null;
		
		try{
			conn=userSession.getWebSite().getConnection();
			/*
			 * Iterate through shopping basket and add each line to the total, 
			 * taking only the deposit part of the price where a deposit is set.
			 */
			for(int i =0;i<consoleTableModel.getRowCount();i++){
				if(!discountManager.isDiscountRow(i)){
					int vendorArticleId=userSession.getShoppingBasket().getIntValueAt(i, 6);
					
					// Without a connection no line is added, and the total is only the delivery
					// charge.
					if(conn!=null){
						/* The deposit percentage is read from the article's member tag named 'Deposit'
						 */
						depositAmountString=ListClassClsfn.isMemberTagName(conn, "Deposit", vendorArticleId);
						if(depositAmountString!=null&&depositAmountString!=""){
							// A non-numeric tag value throws and is caught outside the loop. The
							// total then holds only the rows summed so far, with no delivery
							// charge.
							depositAmountValue=new Float(depositAmountString);
						}else{
							depositAmountValue=0;
						}
						float qtyPrice = userSession.getShoppingBasket().getFloatValueAt(i, 4);
						float qtyItems=userSession.getShoppingBasket().getFloatValueAt(i, 2);
						if(depositAmountValue>0){
						// Where a deposit is set, only that percentage of the price is counted.
						// For example, price 20.00, deposit 25 and quantity 3 give 15.00; with no
						// deposit they give 60.00.
						BasketTotalWithDeposits+=((qtyPrice/100)*depositAmountValue*qtyItems);
						}else{
							BasketTotalWithDeposits+=qtyPrice*qtyItems;
						}
					}
				}
				
			}
			
			// The delivery charge comes from the full order total including VAT, not from the
			// deposit-reduced sum.
			BasketTotalWithDeposits+=getDeliveryCharge((float)getOrderTotalIncVAT());
			
			}catch(Exception e){
				website.writeToLog("calculateBasketTotalWithDeposits"+e);
			}finally{
				try{
					userSession.getWebSite().releaseConnection(conn);
				}catch(Exception e){}
			}
		
		return BasketTotalWithDeposits;
		}	
	
	


	/*************************************************************************************************************************************************
	 * 
	 * 
	 * 			RELOYALTY START
	 * 
	 * 
	 *************************************************************************************************************************************************/

	private boolean wouldHaveLoyaltyVoucher=false;//tells the caller whether a voucher would be created if the loyalty process were run


	/***
	 * Calculates the loyalty points of the logged-in customer. When the points reach the voucher threshold, 
	 * either a voucher is added to the basket (addVoucher) or the basket is only flagged as one that would get a voucher.
	 * 
	 * @param userSession
	 * @param tenderedAmount - amount the points are calculated from
	 * @param addVoucher - true to add the voucher, false to only flag it
	 * @return true if a voucher applies
	 * @throws SQLException
	 */
	public static boolean calculateLoyaltyPoints(UserSession userSession,float tenderedAmount,boolean addVoucher ) throws SQLException{

		boolean voucherGiven=false;
		int customerId=userSession.getLoggedInCustomerId();
		// Reset first, so a flag from an earlier call never outlives this one.
		userSession.getShoppingBasket().setWouldHaveLoyaltyVoucher(false);
		if(customerId>0){
			long loyaltyPoints=0;
			//get current loyalty_points
			try{
				loyaltyPoints=userSession.getWebSite().getPersistenceManager().getCustomerSite().getCurrentPointsBalance(customerId);
				// If either lookup throws, the sum keeps what was read before the failure, which
				// may be 0.
				loyaltyPoints=loyaltyPoints+userSession.getWebSite().getPersistenceManager().getCustomerSite().getPoints(tenderedAmount);
			}catch(Exception e){
				userSession.getWebSite().writeToLog(e);
			}
			//get loyalty threshold for voucher creation
			long pointsThreshold = userSession.getWebSite().getPersistenceManager().getCustomerSite().getPointsToGenerateVoucher();
			// Only one threshold is taken per call. For example, 1200 points with a threshold of
			// 1000 leave 200, even when the balance covers several thresholds.
			if(loyaltyPoints>=pointsThreshold){
				// Create Voucher and reduce loyalty points by threshold 
				loyaltyPoints=loyaltyPoints-pointsThreshold;	
				try{
					if(addVoucher){
						userSession.getWebSite().getPersistenceManager().getCustomerSite().incrementLoyaltyPoints(userSession.getWebSite().getPersistenceManager().getConnection(),customerId,userSession.getWebSite().getPersistenceManager().getDefaultSiteId() ,pointsThreshold*-1);
					}
				}catch(SQLException sqle){userSession.getWebSite().writeToLog(sqle);}

				//voucher value is the points threshold divided by the points value on redeem
				float voucherAmount=0;
				int pointsValueOnRedeem = userSession.getWebSite().getPersistenceManager().getCustomerSite().getPointsValueOnRedeem();
				if(pointsValueOnRedeem>0){
					
					// The voucher is the threshold divided by the redeem value, rounded half-even
					// to 2 places. For example, 1000/100 gives 10.00 and 1000/300 gives 3.33.
					voucherAmount=new BigDecimal(pointsThreshold).divide(new BigDecimal(pointsValueOnRedeem),2, BigDecimal.ROUND_HALF_EVEN).floatValue();

					//create a <voucher> product in shopping basket and update discount manager discount lines

					Connection conn=null;
					if(addVoucher){
						try{
							userSession.getShoppingBasket().addItem(0,0,0,6,1,voucherAmount,0,100500, 0, 100600, "",0, true,true);
							  ((WebDiscountManager)userSession.getShoppingBasket().getDiscountManager()).applyPercentageDiscount(100,5301,null);
						   
						}catch(Exception e){
							userSession.getWebSite().writeToLog(e);
						}
						try{
							conn=userSession.getWebSite().getConnection();
							userSession.getShoppingBasket().saveBasket(conn);
							conn.commit();
						}catch(Exception e){
							conn.rollback();
							userSession.getWebSite().writeToLog(e);
						}
					}else{
						// In flag-only mode the basket and the stored points stay unchanged.
						userSession.getShoppingBasket().setWouldHaveLoyaltyVoucher(true);
					}
					voucherGiven= true;

				}//end if pointsValueOnRedeem>0

			}//end if(loyaltyPoints>=pointsThreshold){
		}
		return voucherGiven;
	}

	public boolean getWouldHaveLoyaltyVoucher(){
		return wouldHaveLoyaltyVoucher;
	}

	public void setWouldHaveLoyaltyVoucher(boolean wouldHaveLoyaltyVoucher){
		this.wouldHaveLoyaltyVoucher=wouldHaveLoyaltyVoucher;
	}
	/*************************************************************************************************************************************
	 * 
	 * 
	 * 				RELOYALTY END
	 * 
	 * 
	 ************************************************************************************************************************************/
	/***
	 * used for loyalty to put voucher receipt against correct transaction_line_id. 
	 * 
	 * @param conn
	 * @param voucher
	 * @param transactionId
	 * @param add true - read the voucher of the transaction's lines into a Triplet, 
	 *            false - move the given voucher to the transaction's voucher line
	 * @return
	 */
	public static  Triplet  correctVoucherLines(Connection conn,Triplet  voucher, int transactionId,boolean add){

		Statement stmt=null;

		try{
			stmt=conn.createStatement();
			String sql="";
			if(add){
				sql="select vo.voucher_id, vo.amount_def_currency, vo.transaction_line_id from transaction_line tl join voucher vo on vo.transaction_line_id = tl.transaction_line_id where tl.transaction_id = "+transactionId;
				ResultSet rs=stmt.executeQuery(sql);
				// Only the first voucher found is read. With none, the Triplet passed in is
				// returned unchanged.
				if(rs.next()){
					//read the voucher
					voucher=new Triplet(rs.getInt(1),rs.getInt(2),rs.getInt(3));
				}
			}else{//remove
				//get the  transaction_line_id id based on transaction_id to correct the voucher info (using triplet)
				sql="select tl.transaction_line_id from transaction_line tl where  tl.vendor_article_id = 6 and tl.transaction_id =  "+transactionId;
				// If the transaction has no matching line, 0 is written as the voucher's
				// transaction_line_id.
				int transaction_line_id=0;
				ResultSet rs=stmt.executeQuery(sql);
				if(rs.next()){
					transaction_line_id=rs.getInt(1);
					
				}
					//update the voucher
					sql="UPDATE voucher SET transaction_line_id = "+transaction_line_id+" WHERE voucher_id = "+voucher.get(0)+" and  amount_def_currency = "+voucher.get(1)+" and transaction_line_id = "+voucher.get(2);
		
					// Matching on all three values of the Triplet moves only the voucher it
					// describes.
					stmt.executeUpdate(sql);
					// This commit ends any transaction the caller has open on conn, not only this
					// update.
					conn.commit();
					
				}
			
		}catch(Exception e){
		}finally{
			if(stmt!=null)try{stmt.close();}catch(Exception e2){}
		}
		// Errors are swallowed, so the returned Triplet does not show whether the update ran.
		return voucher;
	}

	private void removeVatFreeLines(Connection conn){
		/*
		 * If the basket is flagged VAT free, the lines that carry no VAT amount get VAT 
		 * added to unit price, wrapping and message charges, line total and VAT amount.
		 */
		if(vatFreeBasket){
			
			//unused
			boolean netPriceMode=userSession .getWebSite().getWebsiteMode()==WebSite.MODE_TRADE;
			try{
				if(conn==null){
					conn=userSession.getWebSite().getConnection();
				}
				for(int row=this.getConsoleTableModel().getRowCount()-1;row>=0;row--){
					int vatCode=getIntValueAt(row, 21);
					// The 0.002 margin treats a float residue as no VAT charged.
					if(!(getFloatValueAt(row, 22)>.002)){//no VAT charged on this line
						if(vatCode==1061){
							float unitpriceVatAmount=0,wrappingVatAmount=0,messageVatAmount=0,newunitprice,newwrappingamnt,newmessageamnt;
							int vendorArticleId=getIntValueAt(row,6);
							newunitprice=getFloatValueAt(row, 4);
							double vatAmnt =0;
							newwrappingamnt=getFloatValueAt(row, 17);
							newmessageamnt=getFloatValueAt(row, 20);
							vatCode=getIntValueAt(row, 21);

							unitpriceVatAmount= TransactionManager.calcVat(conn,vendorArticleId,vatCode,  newunitprice, true, true);
							vatCode=1061;
							wrappingVatAmount=TransactionManager.calcVat(conn,vendorArticleId,vatCode,  newwrappingamnt, true, true);
							messageVatAmount=TransactionManager.calcVat(conn,vendorArticleId,vatCode,  newmessageamnt, true, true);

							/*
							 * Update Unit Price including VAT
							 */
							this.getConsoleTableModel().setValueAt(new BigDecimal(newunitprice+unitpriceVatAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN),row,4);

							/*
							 * Update WrappingAmount including VAT
							 */
							this.getConsoleTableModel().setValueAt(new BigDecimal(newwrappingamnt+wrappingVatAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN),row,17);

							/*
							 * Update MessageAmount including VAT
							 */
							this.getConsoleTableModel().setValueAt(new BigDecimal(newmessageamnt+messageVatAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN),row,20);

							/*
							 * Update line Total including VAT
							 */
							this.getConsoleTableModel().setValueAt(new BigDecimal((newunitprice+unitpriceVatAmount)*getIntValueAt(row, 2)).setScale(2, BigDecimal.ROUND_HALF_EVEN).add(new BigDecimal(newwrappingamnt+wrappingVatAmount+(newmessageamnt+messageVatAmount))),row,5);

							// The line total set above is round2((unit + unit VAT) × qty) plus
							// wrapping and message with their VAT. For example, 12.00 × 3 + 1.20 +
							// 0 gives 37.20. The VAT amount follows the same pattern.
							vatAmnt =new BigDecimal((unitpriceVatAmount)*getIntValueAt(row, 2)).setScale(2, BigDecimal.ROUND_HALF_EVEN).add(new BigDecimal(wrappingVatAmount+messageVatAmount)).doubleValue();

							/*
							 * Update VAT Amount for this line
							 */
							this.getConsoleTableModel().setValueAt(new BigDecimal(vatAmnt).setScale(2, BigDecimal.ROUND_HALF_EVEN), row, 22);
							// Discounts are recomputed after each changed line, so discount rows
							// follow the new prices.
							discountManager.applyAllDiscountSchemes(conn);

						}//end if vat code matches
						
					}//end if no vat amount
				}//end for rows
				// The basket is saved once, after all rows are processed.
				saveBasket();
			}catch(Exception e){}
			finally{
				// The connection is released here whether the caller passed it in or it was
				// fetched above, so a caller must not use its own connection after this call.
				userSession.getWebSite().releaseConnection(conn);
			}
		}//end if vatFreeBasket


	}//end removeVatFreeLines

	public void setOverRideDescriptions(Connection conn){
		Statement stmt=null;
		try{
			stmt=conn.createStatement();
			String sql="";
			for(int row=0;row<this.getConsoleTableModel().getRowCount();row++){
				if(!discountManager.isDiscountRow(row)){
					sql="select max(vac.override_short_description) "+
					" from vendor_article va "+
					" join master_article_index mai on va.vendor_article_id = mai.vendor_article_id "+ 
					" join vendor_article_clsfn vac on vac.vendor_article_id2 = mai.master_vendor_article_id "+
					" left outer join master_clsfn_index mci on mci.vendor_article_id = vac.vendor_article_id1 "+ 
					" where va.vendor_article_id = "+getIntValueAt(row, 6)+
					" and mci.root_vendor_article_id = "+userSession.getWebSite().getRootId()+
					" group by va.vendor_article_id ";


					// Reusing the Statement closes the previous ResultSet. Any exception silently
					// stops the remaining rows.
					ResultSet rs=stmt.executeQuery(sql);

					// Grouping by article gives at most one row, and max picks one override among
					// several classifications. A null or blank override keeps the current
					// description.
					if(rs.next()){
						String overrideDescription=rs.getString(1);
						if(overrideDescription!=null&&!overrideDescription.trim().equals("")){
							this.getConsoleTableModel().setValueAt(overrideDescription, row, 1);
						}
					}

				}//end if(!discountManager.isDiscountRow(row))

			}//end for(int row=0;row<this.getConsoleTableModel().getRowCount();row++){

		}catch(Exception e){

		}finally{
			if(stmt!=null)try{stmt.close();}catch(Exception e2){}
		}

	}//end setOverRideDescriptions

	public static boolean isBasketPaid(Connection  conn,int basketId){
		boolean paid=false;
		Statement stmt=null;
				try{
					stmt=conn.createStatement();
					String sql="select total ,  transaction_total_def_currency, payment_trans_id from transaction_hdr where transaction_id = "+basketId;
					ResultSet rs=stmt.executeQuery(sql);
					if(rs.next()){
						// A basket counts as paid only when total does not exceed the currency
						// total and a payment transaction id is set. A missing row or an error
						// gives false.
						paid=(rs.getInt(1)<=rs.getInt(2)&&rs.getInt(3)>0);
					}
				}catch(Exception e){}
			finally{
				if(stmt!=null)try{stmt.close();}catch(Exception e2){}
			}
	return paid;
	}

	public void addTransactionActivity(String activityText,int activityType)throws SQLException{
		Connection conn=null;
		Statement stmt=null;

		try{
		conn=getUserSession().getWebSite().getConnection();
			stmt=conn.createStatement();
			Activity.createWebsiteActivity(stmt, transactionId, activityType,1702, activityText);
		}catch(Exception e){
		// Failures are logged here, not thrown, despite the throws clause.
		getUserSession().getWebSite().writeToLog(e);		}
		finally{
			if(stmt!=null)try{stmt.close();}catch(Exception e2){}
			getUserSession().getWebSite().releaseConnection(conn);
		}//end finally
	}//end addTransactionActivity

	/**
	 * The caller owns the statement and decides when its work is committed.
	 */
	public static void addTransactionActivity(Statement stmt,int transactionId,String activityText,int activityType)throws SQLException{
		Activity.createWebsiteActivity(stmt,transactionId,activityType,1702, activityText);

	}//end addTransactionActivity


	public ArrayList<String> getTaggedProductsNamesList(int tagHdrID,String Tagname){
		ArrayList<String> taggedProductNames =new ArrayList<String>();
		Connection conn=null;
		Statement stmt=null;
		try{
			conn=getUserSession().getWebSite().getConnection();
			stmt=conn.createStatement();

			for(int row=0;row<getConsoleTableModel().getRowCount();row++){
				if(!discountManager.isDiscountRow(row)){
					int vendorArticleId=getIntValueAt(row, 6);
					String desc=getStringValueAt(row, 1);
						desc=ArticleDetail.processProductShortDescription(userSession.getWebSite(), desc);
					// The tag name must match a member exactly. The same article on two rows adds
					// its processed description twice.
					if(ListClass.getTagSetMembers(conn, vendorArticleId, tagHdrID).contains(Tagname)){
						taggedProductNames.add(desc);
					}

				}//end if not discount
			}//end for(int row=0;row<getConsoleTableModel().getRowCount();row++){
		}catch(Exception e){
			getUserSession().getWebSite().writeToLog(e);		}
		finally{
			if(stmt!=null)try{stmt.close();}catch(Exception e2){}
			getUserSession().getWebSite().releaseConnection(conn);
		}//end finally
		return taggedProductNames;
	}

	


}//end ShoppingBasket
