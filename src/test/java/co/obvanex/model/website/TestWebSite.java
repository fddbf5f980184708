package co.obvanex.model.website;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import co.obvanex.model.utils.Security;
import co.obvanex.testsupport.TestWorkDir;

/**
 * A hosted web site over a fresh MariaDB web database created from the shipped schema, its
 * connections set up as WebSite.initialise sets them up (database.xml and the password file of its
 * folder, then the pool), without the shop's own settings.
 */
public final class TestWebSite {

	private TestWebSite() {
	}

	public static WebSite create(String db) throws Exception {
		TestWorkDir.createMysql(db);
		File dir = new File(db).getAbsoluteFile();
		dir.mkdirs();
		Files.write(new File(dir, "database.xml").toPath(), ("<database><driver>com.mysql.jdbc.Driver</driver><url>jdbc:mysql://localhost/" + db
				+ "</url><username>obvanex</username><password>dbenc.raw</password><poolersize>2</poolersize></database>").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "dbenc.raw").toPath(), Security.multiPlatformEncrypt("obvanex".getBytes(StandardCharsets.UTF_8)));
		WebSite site = new WebSite();
		site.webSitePath = dir.getPath() + "/";
		site.loadDatabaseConfiguration();
		site.loadPooler();
		return site;
	}
}
