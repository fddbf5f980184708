/*
 * Buffers everything printed into an in-memory byte array, and turns each println'd value into one
 * HTML-safe line ending in <br />. Throwable.printStackTrace can write here, and
 * getStackTraceString returns the markup for the report.
 */
package co.obvanex.model.website.error;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * 
 * A Class To Assist in formatting server stack trace messages
 * 
 */
public class StackTraceHTMLPrintWriter extends PrintStream {

	public StackTraceHTMLPrintWriter() {
		super(new ByteArrayOutputStream());
	}

	public String getStackTraceString() {
		// out is the ByteArrayOutputStream given to super, decoded with the platform default
		// charset.
		byte[] stackTrace = ((ByteArrayOutputStream) this.out).toByteArray();
		return new String(stackTrace);
	}

	public void println(Object x) {
		stackPrint(x);
	}

	/**
	 * Line breaks and tabs become spaces and quotes become backticks. & is escaped before < and >
	 * so the new entities are not escaped twice, turning a<b into a&lt;b<br />.
	 */
	private void stackPrint(Object x) {
		String sX = new StringBuilder().append(x).toString();
		sX = sX.replace('\n', ' ');
		sX = sX.replace('\t', ' ');
		sX = sX.replace('\r', ' ');
		sX = sX.replace('\f', ' ');
		sX = sX.replace('\'', '`');
		sX = sX.replace('\"', '`');
		sX = sX.replace("&", "&amp;");
		sX = sX.replace("<", "&lt;");
		sX = sX.replace(">", "&gt;");
		super.print(new StringBuilder().append(sX).append("<br />").toString());
	}

	public void println(String x) {
		stackPrint(x);
	}

	/**
	 * Writes nothing, so blank lines add no <br />.
	 */
	public void println() {
		return;
	}

	public void println(boolean x) {
		stackPrint(new Boolean(x));
	}

	public void println(char x) {
		stackPrint(new StringBuilder().append(x).toString());
	}

	public void println(char[] x) {
		stackPrint(new String(x));
	}

	public void println(double x) {
		stackPrint(new Double(x));
	}

	public void println(float x) {
		stackPrint(new Float(x));
	}

	/**
	 * int and long go through Double, so 5 prints as "5.0".
	 */
	public void println(int x) {
		stackPrint(new Double(x));
	}

	public void println(long x) {
		stackPrint(new Double(x));
	}

}
