/*
 * Resolves the name of the MySQL database to synchronize, either as given or read from a remote
 * balancer configuration XML. getMysqlDbToSync() passes a plain value through. For an http or
 * https address it calls getBalancerConfigXmlDocument(), which fetches the text through a
 * RetryerRunnable handed to Retryer and parses it with dom4j.
 */
package co.obvanex.persistence.utils;

import co.obvanex.model.utils.RetryAnnotation;
import co.obvanex.model.utils.Retryer;
import co.obvanex.model.utils.RetryerRunnable;
import co.obvanex.model.utils.helpers.HTMLHelper;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class IRWebsiteHelper {

    public static String getMysqlDbToSync(String  firebirdWebsiteMysqlDbName) throws Exception{
        if (!firebirdWebsiteMysqlDbName.toLowerCase().startsWith("http:")
                && !firebirdWebsiteMysqlDbName.toLowerCase().startsWith("https:")) {
            return firebirdWebsiteMysqlDbName;
        }
        
        Document doc = getBalancerConfigXmlDocument(firebirdWebsiteMysqlDbName);
        // Text of the first balancer's database element; a document without one makes
        // selectSingleNode return null.
        return doc.selectSingleNode("//balancers/balancer/database").getText();
    }

    public static Document getBalancerConfigXmlDocument(final String balancerUrl) throws Exception{
        final RetryerRunnable runnable = new RetryerRunnable() {
            @Override
            @RetryAnnotation(interval = 1, isIncrementInterval = true, repeatTimes = 10)
            public boolean run() throws Exception {
                String xml = HTMLHelper.readHostedHTMLFile(balancerUrl, 30000, 30000).toString();
                if (xml != null) {
                    returnValue.add(xml);
                    return true;
                }
                return false;
            }

        };

        Retryer.run(runnable);
        // remote XML: do not resolve external entities or DTDs
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Parses the first string the runnable stored.
        return reader.read(new StringReader(runnable.get().get(0)+""));
    }
}
