/*
 * Runs acfg_getdoxconfigparam through JarRun.withStubs against a database that TestDatabase
 * creates in the temporary folder, so each test builds its own CONFIGDB. run fixes the connect
 * string and the environment, instance and component ids, then appends the file name, flags and
 * parameter names. Tree files such as root.conf are queried by node path, and property files given
 * with -cft=2 are queried by key. Each call's exit status and output are checked.
 */
package com.mellano.config.core.cli.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.ExtValidationFiles;
import com.mellano.config.JarRun;
import com.mellano.config.TestDatabase;

/**
 * Starts acfg_getdoxconfigparam with the database stand-in on the class path, as the README shows,
 * over a database made by the README's script.
 */
public class GetDoxConfigParamIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The form is user/password@host:port:name; the second test drops the /password part, and the
	 * command then exits with 100.
	 */
	private static final String DBC = "-dbc=scott/tiger@localhost:1521:CONFIGDB";

	private String[] run(String dbc, String... args) throws Exception {
		return JarRun.withStubs(tmp.getRoot()).args("acfg_getdoxconfigparam", dbc, "-eid=prod", "-iid=node1", "-cn=billing")
				.run(args);
	}

	@Test
	public void printsATreeParameterFromTheIncludedRowAndAProperty() throws Exception {
		TestDatabase.create(tmp.getRoot(), "CONFIGDB");
		String[] r = run(DBC, "-cfn=root.conf", "-v", "/app/port");
		assertEquals(r[1], "0", r[0]);
		assertEquals("8080", r[1].trim());
		r = run(DBC, "-cfn=root.conf", "/app/name");
		assertEquals(r[1], "0", r[0]);
		// Without -v the output is the path, a tab and the value.
		assertEquals("/app/name\tbilling", r[1].trim());
		r = run(DBC, "-cfn=limits.properties", "-cft=2", "-v", "max.sessions");
		assertEquals(r[1], "0", r[0]);
		assertEquals("25", r[1].trim());
		// a user and password without -at sign in through the default credential file
		String home = "-ah=" + ExtValidationFiles.signInHome(tmp.getRoot());
		r = run(DBC, "-cfn=root.conf", home, "-au=bob", "-ap=pw", "-v", "/app/port");
		assertEquals(r[1], "0", r[0]);
		assertEquals("8080", r[1].trim());
	}

	@Test
	public void exitCodesForMissingParameterMissingConfigurationAndMalformedConnectString() throws Exception {
		TestDatabase.create(tmp.getRoot(), "CONFIGDB");
		// One missing key makes the status 11, yet the output still names no.such and prints 90,
		// the value of the key that was found.
		String[] r = run(DBC, "-cfn=limits.properties", "-cft=2", "-v", "no.such", "timeout.seconds");
		assertEquals(r[1], "11", r[0]);
		assertTrue(r[1], r[1].contains("no.such") && r[1].contains("90"));
		// A configuration file name that the database does not hold ends with status 1.
		r = run(DBC, "-cfn=no-such.conf", "/app/port");
		assertEquals(r[1], "1", r[0]);
		r = run("-dbc=scott@localhost:1521:CONFIGDB", "-cfn=root.conf", "/app/port");
		assertEquals(r[1], "100", r[0]);
	}
}
