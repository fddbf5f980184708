/*
 * Maps the v_activity_site_till view for the persistence base class, with no queries of its own.
 * The constructor registers the view name, a generator name derived from it, nine columns with
 * matching display labels, and activity_id as the primary key.
 */
package co.obvanex.persistence;

public class VActivitySiteTill extends AbstractPersistenceObject
{
	
	public static final String TABLE_NAME = "v_activity_site_till";
	public static final String ID_GENERATOR_NAME = "gen_" + TABLE_NAME + "_id";
	public static final String ACTIVITY_ID = "activity_id";
	public static final String OBJECT_NAME = "object_name";
	public static final String RAISED_BY_SITE_TILL = "raised_by_site_till";
	public static final String RAISED_ON = "raised_on";
	public static final String FOR_SITE_TILL = "for_site_till";
	public static final String ACTIONED_BY_SITE_TILL = "actioned_by_site_till";
	public static final String DEADLINE = "deadline";
	public static final String COMPLETED = "completed";
	public static final String ACTIVITY_DESCRIPTION = "activity_description";

	public VActivitySiteTill(PersistenceManager persistenceManager) throws Exception
	{
		super(persistenceManager);
	
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		
		// This order differs from the field declarations. Labels pair by position, so
		// ACTIVITY_DESCRIPTION is shown as "Activity" and COMPLETED as "Closed".
		setColumnList(new String[] {ACTIVITY_ID, ACTIVITY_DESCRIPTION, OBJECT_NAME, RAISED_BY_SITE_TILL, RAISED_ON, FOR_SITE_TILL,
				DEADLINE, ACTIONED_BY_SITE_TILL, COMPLETED});

		setColumnLabelsList(new String[] {"Activity Id", "Activity", "Source", "Raised", "On", "For", "Deadline",
				"Action", "Closed"});

		setPrimaryKeyColumnName(ACTIVITY_ID);
	}

}
