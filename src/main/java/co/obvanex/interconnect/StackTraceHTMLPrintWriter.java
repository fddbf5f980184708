/*
 * Collects printed text in an in-memory buffer and turns each println into one HTML-friendly line:
 * line-break, tab and form-feed characters become spaces, quotes become backticks, and <BR> is
 * appended. getStackTraceString decodes the collected bytes with the platform default charset.
 */
package co.obvanex.interconnect;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

// writes out with <BR>'s rather than line breaks
public class StackTraceHTMLPrintWriter extends PrintStream {
	public StackTraceHTMLPrintWriter() {
		super(new ByteArrayOutputStream());
	}
	
	public String getStackTraceString() {
		byte buffer[] = ((ByteArrayOutputStream) out).toByteArray();
		return (new String(buffer));
	}
	
	// writes x followed by <BR>
	public void println(Object x) {
		stackPrint(x);

	}
	private void stackPrint(Object x) {
		String sX = x + "";
		
		// For example, "at a\n\tb" is written as "at a  b<BR>".
		sX = sX.replace('\n', ' ');
		sX = sX.replace('\t', ' ');
		sX = sX.replace('\r', ' ');
		sX = sX.replace('\f', ' ');
		sX = sX.replace('\'', '`');
		sX = sX.replace('"', '`');

		super.print(sX + "<BR>");
	}
	public void println(String x) {
		stackPrint(x);
	}
	public void println() {
		// empty lines are not written
	}
	public void println(boolean x) {
		stackPrint(new Boolean(x));
	}
	public void println(char x) {
		stackPrint(x + "");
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
	public void println(int x) {
		stackPrint(new Double(x));
	}
	public void println(long x) {
		stackPrint(new Double(x));
	}

}
