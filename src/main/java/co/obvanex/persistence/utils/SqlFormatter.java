package co.obvanex.persistence.utils;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Ref;
import java.sql.SQLException;

/**
 * Stores default methods to format java object into string representation that could be used to
 * generate SQL statements to be executed against a database. This is an example of a Strategy pattern.
 * Each format method is a template method.
 *
 */
public abstract class SqlFormatter {

	/**
	 * Large objects are shown by length only, not content. For example, a 10-byte blob gives
	 * '<Blob length = 10>'.
	 */
	protected String format(Blob blob) throws SQLException {
		StringBuilder buf = new StringBuilder("'<Blob length = ");
		buf.append(blob.length());
		buf.append(">'");
		return buf.toString();
	}

	protected String format(Clob clob) throws SQLException {
		StringBuilder buf = new StringBuilder("'<Clob length = ");
		buf.append(clob.length());
		buf.append(">'");
		return buf.toString();
	}

	protected String format(Array array) throws SQLException {
		return array.getBaseTypeName();
	}

	protected String format(Ref ref) throws SQLException {
		return ref.getBaseTypeName();
	}

	protected String format(String string) throws SQLException {
		//TODO: replace quotes with double instances of themselves
		if (string.equals("NULL")) {
			return string;
		}
		StringBuilder buf = new StringBuilder("'");
		buf.append(string);
		buf.append("'");
		return buf.toString();
	}

	/**
	 * Dispatches on runtime type, because an Object argument always resolves to this overload.
	 * Other types use toString unquoted, so Integer 5 gives 5.
	 */
	public String format(Object o) throws SQLException {
		if (o == null) {
			return "NULL";
		}
		if (o instanceof Blob) {
			return this.format((Blob)o);
		}
		if (o instanceof Clob) {
			return this.format((Clob)o);
		}
		if (o instanceof Array) {
			return this.format((Array)o);
		}
		if (o instanceof Ref) {
			return this.format((Ref)o);
		}
		if (o instanceof String) {
			return this.format((String)o);
		}
		return o.toString();
	}

}
