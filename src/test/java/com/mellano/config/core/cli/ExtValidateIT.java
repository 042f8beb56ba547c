package com.mellano.config.core.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.ExtValidationFiles;
import com.mellano.config.JarRun;
import com.mellano.config.core.util.security.GUIUAMSSecurityContext;

/**
 * acfg_extvalidate as a user starts it, with the database and sign-in stand-ins on the class path,
 * over XML, property and database rules.
 */
public class ExtValidateIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String[] extvalidate(String... args) throws Exception {
		return JarRun.withStubs(tmp.getRoot()).args("acfg_extvalidate").run(args);
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		file.setLastModified(file.lastModified() + 5000);
	}

	@Test
	public void errorsGive42WarningsOnly41AndPassingRules0() throws Exception {
		String h2 = ExtValidationFiles.createDatabase(tmp.getRoot());
		File home = ExtValidationFiles.signInHome(tmp.getRoot());
		GUIUAMSSecurityContext ctx = ExtValidationFiles.signIn(home);
		File dir = ExtValidationFiles.write(tmp.newFolder("conf"), ctx.encrypt("tiger"));
		ctx.logout();
		String p = "-P=" + dir;
		String ah = "-ah=" + home;
		String at = "-at=res/gen/file";
		String rules = "@/mellanoCommon/config/ExternalValidation/ValidationList/";
		String[] r = extvalidate(p, ah, at);
		assertEquals(r[1], "42", r[0]);
		assertTrue(r[1], r[1].contains("Error: host is db2 " + rules + "xmlHost"));
		assertTrue(r[1], r[1].contains("Warning: mode is slow " + rules + "propMode"));
		assertTrue(r[1], r[1].contains("Error: bob is LOCKED " + rules + "dbOpen"));
		assertFalse(r[1], r[1].contains("xmlOk") || r[1].contains("propOk") || r[1].contains("dbOk") || r[1].contains("alice"));
		// an empty disabled in a fix action leaves the action enabled, and the rule is still checked
		File root = new File(dir, "root.conf");
		write(root, new String(Files.readAllBytes(root.toPath()), StandardCharsets.UTF_8).replace("false</disabled>", "</disabled>"));
		r = extvalidate(p, ah, at);
		assertTrue(r[1], r[1].contains("Error: host is db2 " + rules + "xmlHost"));

		write(new File(dir, "ext.xml"), ExtValidationFiles.XML.replace("db2", "db1"));
		try (Connection c = DriverManager.getConnection(h2, "scott", "tiger")) {
			c.createStatement().executeUpdate("UPDATE ACCOUNTS SET STATUS = 'OPEN'");
		}
		r = extvalidate(p, ah, at);
		assertEquals(r[1], "41", r[0]);
		assertFalse(r[1], r[1].contains("xmlHost") || r[1].contains("dbOpen"));

		write(new File(dir, "ext.properties"), ExtValidationFiles.PROPERTIES.replace("slow", "fast"));
		assertEquals("0", extvalidate(p, ah, at)[0]);

		// getxmlvalue, getproperty and getdbvalue in the passing rules' conditions read the other sources
		write(new File(dir, "ext.properties"), "mode=fast\nsize=4\n");
		try (Connection c = DriverManager.getConnection(h2, "scott", "tiger")) {
			c.createStatement().executeUpdate("INSERT INTO ACCOUNTS VALUES ('carol', 'OPEN')");
		}
		r = extvalidate(p, ah, at);
		assertEquals(r[1], "42", r[0]);
		assertTrue(r[1], r[1].contains("port is 8080") && r[1].contains("size is 4") && r[1].contains("no alice"));

		// without a sign-in the database password can't be decrypted; a missing file is reported on its
		// rule; positional arguments and a missing rule root give 100
		new File(dir, "ext.xml").delete();
		r = extvalidate(p);
		assertEquals(r[1], "42", r[0]);
		assertTrue(r[1], r[1].contains("The file ext.xml was not found.") && r[1].contains("Failed to decrypt the JDBC password."));
		assertEquals("100", extvalidate(p, "extra")[0]);
		write(new File(dir, "root.conf"), "<MellanoConfig xmlns:md=\"mellano.com\" version=\"1.1\"><a/></MellanoConfig>");
		assertEquals("100", extvalidate(p)[0]);
	}
}
