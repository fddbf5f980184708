/*
 * Maps the payment_type table, whose rows hold a description and flags for whether change is
 * given, whether the drawer opens and whether a zero payment is allowed. Single columns of a row
 * are read by payment type id through getColumnIgnoreExceptions.
 */
package co.obvanex.persistence;

public class PaymentType extends AbstractPersistenceObject
{
	public static final String TABLE_NAME = "payment_type";
	public static final String ID_GENERATOR_NAME = "gen_payment_type_id";

	public static final String PAYMENT_TYPE_ID = "payment_type_id";

	public static final String PAYMENT_TYPE_DESCRIPTION = "payment_type_description";

	public static final String CHANGE_GIVEN = "change_given";

	public static final String DRAWER_KICK_REQUIRED = "drawer_kick_required";

	public static final String ALLOW_ZERO_PAYMENT = "allow_zero_payment";

	public static final int PAYMENT_TYPE_CASH = 1;
	public static final int PAYMENT_TYPE_CHEQUE = 2;
	public static final int PAYMENT_TYPE_CHARGE = 3;
	public static final int PAYMENT_TYPE_VOUCHER = 4;
	public static final int PAYMENT_TYPE_ON_ACCOUNT = 5;

	public static final int PAYMENT_TYPE_PAYPAL = 6;

	public PaymentType(PersistenceManager persistenceManager) throws Exception
	{
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		setColumnList(new String[]{PAYMENT_TYPE_ID, PAYMENT_TYPE_DESCRIPTION, CHANGE_GIVEN,
				DRAWER_KICK_REQUIRED, ALLOW_ZERO_PAYMENT});

		setColumnLabelsList(new String[]{"Payment Type Id", "Description", "Change Given", "Open Drawer", "Allow Zero Payment"});
		setPrimaryKeyColumnName(PAYMENT_TYPE_ID);
	}

	public boolean isDrawerKickRequired(int paymentTypeId)
	{
		// The column is read as a Number, so any numeric column type works; only the value 1
		// counts as true, and any other number gives false.
		Number i = (Number) getColumnIgnoreExceptions(paymentTypeId, DRAWER_KICK_REQUIRED);

		if (i.intValue() == 1)
		{
			return true;
		}
		return false;
	}

	public boolean isChangeGiven(int paymentTypeId)
	{
		// Same rule as isDrawerKickRequired: true only when change_given equals 1.
		Number i = (Number) getColumnIgnoreExceptions(paymentTypeId, CHANGE_GIVEN);

		if (i.intValue() == 1)
		{
			return true;
		}
		return false;

	}

	public String getDescription(int paymentTypeId)
	{
		return (String) getColumnIgnoreExceptions(paymentTypeId, PAYMENT_TYPE_DESCRIPTION);
	}
}
