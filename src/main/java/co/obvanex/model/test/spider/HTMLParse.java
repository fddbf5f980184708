/*
 * Overrides HTMLEditorKit's protected getParser as public, so outside callers can obtain its HTML
 * parser.
 */
package co.obvanex.model.test.spider;

import javax.swing.text.html.HTMLEditorKit;

public class HTMLParse extends HTMLEditorKit {
  public Parser getParser() {
    return super.getParser();
  }
}
