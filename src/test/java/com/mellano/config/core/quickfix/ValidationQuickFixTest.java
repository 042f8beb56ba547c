package com.mellano.config.core.quickfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.ExtValidationFiles;
import com.mellano.config.QuickFixExecutable;
import com.mellano.config.core.externalvalidation.ExternalValidation;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.util.logging.log4j.Log4jLogger;
import com.mellano.config.core.util.security.SecurityContext;
import com.mellano.config.core.validator.Fixable;
import com.mellano.config.core.validator.FixableErrorList;

/**
 * A library caller validates XML, property and database rules and runs the quick fix of each failed
 * rule; the external file, properties file and database row change so that the rules then pass.
 */
public class ValidationQuickFixTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The caller's security context: the connection's password is written as "enc:" + clear text. */
	private static final SecurityContext PREFIXED = new SecurityContext() {
		public String encrypt(String value) {
			return "enc:" + value;
		}

		public String decrypt(String value) {
			return value.substring(4);
		}

		public boolean isEncrypted(String value) {
			return value.startsWith("enc:");
		}
	};

	/** The library's log lines collect in a buffer that an in-process command would print as its output. */
	@After
	public void clearLogBuffer() {
		Log4jLogger.resetOutputMsg();
	}

	@Test
	public void quickFixesChangeTheFileThePropertyAndTheRow() throws Exception {
		File dir = ExtValidationFiles.write(tmp.getRoot(), true);
		String h2 = "jdbc:h2:file:" + new File(dir, "EXTVALDB").getAbsolutePath() + ";MODE=Oracle";
		try (Connection c = DriverManager.getConnection(h2, "scott", "tiger"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE ACCOUNTS (NAME VARCHAR(20), STATUS VARCHAR(10))");
			s.execute("INSERT INTO ACCOUNTS VALUES ('alice', 'OPEN'), ('bob', 'LOCKED')");
		}
		System.setProperty("oracle.stub.dir", dir.getPath());
		MutableConfigManager m = MutableConfigManager.getIndependentInstance();
		m.setRootXmlLocation(new File(dir, "root.conf").getPath());
		m.setSecurityContext(PREFIXED);
		m.initialize();

		FixableErrorList errors = new ExternalValidation().validate(m);
		List<String> failed = new ArrayList<>();
		for (Object o : errors) {
			Fixable error = (Fixable) o;
			failed.add(error.getNode().getName() + ": " + error.getDescription());
			QuickFix fix = error.getQuickFix();
			QuickFixAction action = fix.get(0);
			assertEquals("set it", action.getDescription());
			QuickFixExecutable run = (QuickFixExecutable) Class.forName(fix.getClassName()).getDeclaredConstructor().newInstance();
			run.run(action.getId(), action.getContextNode(), action.getParameters());
		}
		assertEquals(List.of("xmlHost: host is db2", "propMode: mode is slow", "dbOpen: bob is LOCKED"), failed);

		assertTrue(new String(Files.readAllBytes(new File(dir, "ext.xml").toPath()), StandardCharsets.UTF_8)
				.contains("<host>db1</host>"));
		assertTrue(Files.readAllLines(new File(dir, "ext.properties").toPath()).containsAll(List.of("mode=fast", "size=3")));
		try (Connection c = DriverManager.getConnection(h2, "scott", "tiger"); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT STATUS FROM ACCOUNTS WHERE NAME = 'bob'")) {
			assertTrue(rs.next());
			assertEquals("OPEN", rs.getString(1));
		}
		assertEquals(0, new ExternalValidation().validate(m).size());
	}
}
