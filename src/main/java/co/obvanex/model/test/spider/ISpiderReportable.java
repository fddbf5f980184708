/*
 * Package-private callback interface through which a crawler reports found links, failing URLs and
 * email addresses.
 */
package co.obvanex.model.test.spider;

import java.net.URL;

interface ISpiderReportable {
  boolean spiderFoundURL( URL url, URL source );
  void spiderURLError( URL url );
  void spiderFoundEMail( String eMail );
}
