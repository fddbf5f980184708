package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;

import java.awt.Component;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Persistence object for the schedule table, which ties a transaction and site to a date, a drop
 * number and a vehicle.
 */
public class Schedule extends AbstractPersistenceObject {

	private static final long serialVersionUID = 6684971122125411960L;

	// DB Constants
	public static final String TABLE_NAME = "schedule";
	public static final String ID_GENERATOR_NAME = "gen_" + Schedule.TABLE_NAME + "_id";
	
	public static final String SCHEDULE_ID = "schedule_id";
	public static final String SCHEDULE_DATE = "schedule_date";
	public static final String SCHEDULE_TYPE_DOMAIN_ID = "schedule_type_domain_id"; 
	public static final String TRANSACTION_ID = "transaction_id"; 
	public static final String SITE_ID = "site_id"; 
	public static final String DROP_NO = "drop_no"; 
	public static final String DROP_SIZE = "drop_size"; 
	public static final String VEHICLE_DOMAIN_ID = "vehicle_domain_id"; 
	public static final String VEHICLE_SEQUENCE = "vehicle_seq";

	
	/**
	 * The TYPE_ constants are the values stored in schedule_type_domain_id by saveSchedule.
	 */
	public static final int DELIVERY_SCHEDULE_TYPES = 35; // domain name
	public static final int TYPE_STANDARD_DROP = 5700;
	public static final int TYPE_STANDARD_PURCHASE_ORDER = 5750;
	
	public static final int DELIVERY_VEHICLES = 36; // domain name
	
	public static final int DELIVERY_OPTIONS = 37; // domain name
	public static final int DELIVERY_OPTION_NUM_DROPS_PER_VEHICLE = 5800; // domain value
	public static final int DELIVERY_OPTION_NUM_VEHICLES = 5801; // domain value
	
	
	public Schedule(PersistenceManager xPM) throws Exception {
		super(xPM);

		setTableName(Schedule.TABLE_NAME);
		setIDGeneratorName(Schedule.ID_GENERATOR_NAME);
		
		// Columns and labels are matched by position, so both arrays must keep the same order and
		// length.
		setColumnList(new String[]{
			Schedule.SCHEDULE_ID, 
			Schedule.SCHEDULE_DATE,
			Schedule.SCHEDULE_TYPE_DOMAIN_ID, 
			Schedule.TRANSACTION_ID,
			Schedule.SITE_ID,
			Schedule.DROP_NO,
			Schedule.DROP_SIZE,
			Schedule.VEHICLE_DOMAIN_ID,
			Schedule.VEHICLE_SEQUENCE});
			
		setColumnLabelsList(new String[]{
			"Schedule Id",
			"Date",
			"Type",
			"Transaction",
			"Site",
			"Drop No",
			"Drop Size",
			"Vehicle",
			"Vehicle Sequence"});
			
		setPrimaryKeyColumnName(Schedule.SCHEDULE_ID);
	}
	
	/**
	 * Saves a standard purchase order schedule - returns 0 if there is a fail.  Drop number and vehicle are set as 1 by default 
	 * @param purchaseTransactionId
	 * @param siteId
	 * @param deliveryDate
	 * @return the schedule id
	 */
	public int savePurchaseOrderDeliveryDate(int purchaseTransactionId, int siteId, Date deliveryDate) {
		// Drop number and vehicle id are both fixed at 1.
		return saveSchedule(purchaseTransactionId, Schedule.TYPE_STANDARD_PURCHASE_ORDER, siteId, deliveryDate, 1, 1);
	}
	
	public int saveSalesOrderDeliveryDate(int salesTransactionId, int siteId, Date deliveryDate) {
		return saveSchedule(salesTransactionId, Schedule.TYPE_STANDARD_DROP, siteId, deliveryDate, 1, 1);
	}

	/**
	 * Saves the schedule and returns the schedule id.  Any errors caught are sent to stdout 
	 * @param transactionId the id of the transaction to which this schedule refers
	 * @param scheduleTypeId the id of a schedule type (constants in this class) e.g. Schedule.TYPE_STANDARD_DROP 
	 * @param siteId the id of the site
	 * @param deliveryDate a java.util.Date of delivery or service
	 * @param dropNo the drop number  
	 * @param vehicleId the domain value id of the vehicle
	 * @return the primary key of the schedule table.  
	 * Will return 0 if there are any errors. 
	 */
	public int saveSchedule(int transactionId, int scheduleTypeId, int siteId, Date deliveryDate, int dropNo, int vehicleId) {
		// Passes no message owner, so failures are only printed and never shown as a dialog.
		return Schedule.saveSchedule(getPersistenceManager(), null, transactionId, scheduleTypeId, siteId, deliveryDate, dropNo, vehicleId);
	}
	
	/**
	 * Saves the schedule and returns the schedule id.  Any errors caught are sent to stdout 
	 * @param xPM pm to use
	 * @param messageOwner if null errors will be lodged at stdout, otherwise, a more user friendly error dialog will appear
	 * @param transactionId the id of the transaction to which this schedule refers
	 * @param scheduleTypeId the id of a schedule type (constants in this class) e.g. Schedule.TYPE_STANDARD_DROP 
	 * @param siteId the id of the site
	 * @param deliveryDate a java.util.Date of delivery or service
	 * @param dropNo the drop number  
	 * @param vehicleId the domain value id of the vehicle
	 * @return the primary key of the schedule table.  
	 * Will return 0 if there are any errors. 
	 */
	public static int saveSchedule(PersistenceManager xPM, Component messageOwner, int transactionId, int scheduleTypeId, int siteId, Date deliveryDate, int dropNo, int vehicleId){
		int pk = 0;
		// A new formatter is created per call, since SimpleDateFormat is not thread-safe and so is
		// not shared across calls.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		// set the default schedule fields and save
		try {
			Hashtable updateRow = new Hashtable();
			updateRow.put(Schedule.TRANSACTION_ID, new Integer(transactionId));
			updateRow.put(Schedule.SCHEDULE_TYPE_DOMAIN_ID, new Integer(scheduleTypeId));
			updateRow.put(Schedule.SITE_ID, new Integer(siteId));
			// Stored as a single-quoted yyyy-MM-dd string, quotes included. A null date throws
			// NullPointerException here, which is not caught and leaves the method.
			updateRow.put(Schedule.SCHEDULE_DATE, "'" + sdf.format(deliveryDate) + "'");
			updateRow.put(Schedule.DROP_NO, new Integer(dropNo));
			// Drop size is always 1, and the vehicle sequence column is never set here.
			updateRow.put(Schedule.DROP_SIZE, new Integer(1));
			updateRow.put(Schedule.VEHICLE_DOMAIN_ID, new Integer(vehicleId));
			
			// Inserts through the pm's own Schedule object, so this static method needs no
			// instance. The commit runs only after the insert returns.
			pk = xPM.getSchedule().add(updateRow);
			xPM.commit();
		} catch (SQLException e) {
			// Only SQLException is handled, and its stack trace is printed whatever the
			// messageOwner.
			e.printStackTrace();
			pk = 0;
			try {
				xPM.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				if (messageOwner!= null) {
					ExceptionManager.handleException(messageOwner, e1);
				}
			}
			if (messageOwner!= null) {
				ExceptionManager.handleException(messageOwner, e);
			}
		}
		
		// 0 when the insert or commit throws.
		return pk;
	}
}
