package co.obvanex.interconnect;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import co.obvanex.testsupport.TestWorkDir;

/**
 * A till's working directory as the interconnect finds it: the example's settings naming the
 * company, the till TILL1 and the local database by the labels the interconnect reads them by,
 * and its ic.ini.
 */
final class TillDir {

	private TillDir() {
	}

	/** Settings for the local database db of the company, and ic.ini of these lines. */
	static void write(File db, String company, String... icIni) throws Exception {
		TestWorkDir.writeSettings(db);
		File file = new File("configuration.tex");
		String config = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
				.replaceFirst("<Driver [^>]*value=", "<Driver name=\"Driver\" value=")
				.replaceFirst("<URL [^>]*value=", "<URL name=\"URL\" value=")
				.replaceFirst("<TillUniqueName [^>]*value=", "<TillUniqueName name=\"Till Unique Name\" value=")
				.replaceFirst("<CompanyUniqueName [^>]*value=\"[^\"]*\"", "<CompanyUniqueName name=\"Company Unique Name\" value=\"" + company + "\"");
		Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
		Files.write(new File("ic.ini").toPath(), String.join("\n", icIni).getBytes(StandardCharsets.UTF_8));
	}

	/** Sets these "key=value" lines of cred.ini. */
	static void cred(String... lines) throws Exception {
		File file = new File("cred.ini");
		String cred = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		for (String line : lines)
			cred = cred.replaceFirst("(?m)^" + line.substring(0, line.indexOf('=') + 1) + ".*$", line);
		Files.write(file.toPath(), cred.getBytes(StandardCharsets.UTF_8));
		Files.deleteIfExists(new File("cred.raw").toPath());
	}
}
