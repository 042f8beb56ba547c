/*
 * Validates a configuration whose external rules read an XML file, a properties file and a
 * database row, runs the first quick fix of each failure by reflection, and checks that the three
 * sources changed and that a second validation finds nothing. The database, the sign-in home, the
 * encrypted password and the configuration files are all made by ExtValidationFiles under the
 * temporary folder, and the signed-in context is set on the manager before initialize.
 */
package com.mellano.config.core.quickfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.ExtValidationFiles;
import com.mellano.config.QuickFixExecutable;
import com.mellano.config.core.externalvalidation.ExternalValidation;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.util.security.GUIUAMSSecurityContext;
import com.mellano.config.core.validator.Fixable;
import com.mellano.config.core.validator.FixableErrorList;

/**
 * A library caller validates XML, property and database rules and runs the quick fix of each failed
 * rule; the external file, properties file and database row change so that the rules then pass.
 */
public class ValidationQuickFixTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void quickFixesChangeTheFileThePropertyAndTheRow() throws Exception {
		String h2 = ExtValidationFiles.createDatabase(tmp.getRoot());
		System.setProperty("oracle.stub.dir", tmp.getRoot().getPath());
		GUIUAMSSecurityContext ctx = ExtValidationFiles.signIn(ExtValidationFiles.signInHome(tmp.getRoot()));
		// The stored database password is tiger encrypted with the signed-in context; the JDBC
		// check at the end connects with the same password in clear.
		File dir = ExtValidationFiles.write(tmp.getRoot(), ctx.encrypt("tiger"));
		MutableConfigManager m = MutableConfigManager.getIndependentInstance();
		m.setRootXmlLocation(new File(dir, "root.conf").getPath());
		m.setSecurityContext(ctx);
		m.initialize();

		FixableErrorList errors = new ExternalValidation().validate(m);
		List<String> failed = new ArrayList<>();
		// The order of the list fixes the order of the names compared below: XML rule, property
		// rule, database rule.
		for (Object o : errors) {
			Fixable error = (Fixable) o;
			failed.add(error.getNode().getName() + ": " + error.getDescription());
			QuickFix fix = error.getQuickFix();
			// Only the first action of each quick fix is run, and every one of them must be
			// described as "set it".
			QuickFixAction action = fix.get(0);
			assertEquals("set it", action.getDescription());
			// The fix class is loaded by name and built with its no-argument constructor, so it
			// must have one and must implement QuickFixExecutable.
			QuickFixExecutable run = (QuickFixExecutable) Class.forName(fix.getClassName()).getDeclaredConstructor().newInstance();
			run.run(action.getId(), action.getContextNode(), action.getParameters());
		}
		assertEquals(List.of("xmlHost: host is db2", "propMode: mode is slow", "dbOpen: bob is LOCKED"), failed);

		assertTrue(new String(Files.readAllBytes(new File(dir, "ext.xml").toPath()), StandardCharsets.UTF_8)
				.contains("<host>db1</host>"));
		// size=3 must still be present, so the property fix changed only the mode line and kept
		// the rest of the file.
		assertTrue(Files.readAllLines(new File(dir, "ext.properties").toPath()).containsAll(List.of("mode=fast", "size=3")));
		try (Connection c = DriverManager.getConnection(h2, "scott", "tiger");
				ResultSet rs = c.createStatement().executeQuery("SELECT STATUS FROM ACCOUNTS WHERE NAME = 'bob'")) {
			assertTrue(rs.next());
			assertEquals("OPEN", rs.getString(1));
		}
		// Validating the same manager again reads the changed sources and must report no errors.
		assertEquals(0, new ExternalValidation().validate(m).size());
		// Logs the context out at the end, so the sign-in made for this test ends with it.
		ctx.logout();
	}
}
