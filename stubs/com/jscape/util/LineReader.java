/*
 * Stand-in for com.jscape.util.LineReader of a commercial library that no registry serves. A
 * reader of text lines over an input stream (ISO 8859-1, the encoding Properties.store writes),
 * so an ini file can be handed to Properties.load(Reader) and closed afterwards.
 */
package com.jscape.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class LineReader extends BufferedReader {

	public LineReader(InputStream in) {
		super(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
	}
}
