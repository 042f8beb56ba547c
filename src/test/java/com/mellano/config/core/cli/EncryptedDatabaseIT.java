/*
 * Creates an H2 database and a sign-in home in the temporary folder before each test, then
 * encrypts values through a signed-in GUIUAMSSecurityContext and runs jar commands through
 * JarRun.withStubs. One test stores a fully encrypted DOX_CONFIG row and reads it back with
 * acfg_getdoxconfigparam, with and without the sign-in flags. The other test deploys a database
 * unit whose password is encrypted, then checks ASC_CONFIG for the stored root.
 */
package com.mellano.config.core.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.ExtValidationFiles;
import com.mellano.config.JarRun;
import com.mellano.config.ReadConfigFiles;
import com.mellano.config.TestDatabase;
import com.mellano.config.core.util.security.GUIUAMSSecurityContext;

/**
 * Encrypted values in the database, with the database and sign-in stand-ins on the class path:
 * acfg_getdoxconfigparam -ah prints them in clear, acfg_deploy -ah/-at decrypts a
 * DatabaseTransporter's password.
 */
public class EncryptedDatabaseIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The sign-in home folder is passed to the commands as -ah and is also used to encrypt test
	 * values.
	 */
	private File home;
	/**
	 * The JDBC URL of the CONFIGDB database under tmp; the tests use it to insert rows and to read
	 * what a command wrote.
	 */
	private String h2Url;

	@Before
	public void setUp() throws Exception {
		// The database must exist before its URL is used, and the sign-in home is prepared again
		// for each test.
		TestDatabase.create(tmp.getRoot(), "CONFIGDB");
		h2Url = TestDatabase.h2Url(tmp.getRoot(), "CONFIGDB");
		home = ExtValidationFiles.signInHome(tmp.getRoot());
	}

	/**
	 * Signs in for every value and logs out in finally, so the session is closed even when encrypt
	 * throws.
	 */
	private String encrypt(String value) throws Exception {
		GUIUAMSSecurityContext ctx = ExtValidationFiles.signIn(home);
		try {
			return ctx.encrypt(value);
		} finally {
			ctx.logout();
		}
	}

	/**
	 * The first argument is the command name; the stubs are looked up under the temporary root.
	 */
	private String[] run(String... args) throws Exception {
		return JarRun.withStubs(tmp.getRoot()).run(args);
	}

	@Test
	public void getDoxConfigParamPrintsAnEncryptedRowInClear() throws Exception {
		// the whole row is encrypted (IS_ENCRYPTED 'Y'), and so is the value of /app/password in it
		String tree = ReadConfigFiles.HEADER + "<app><user><md:type>string</md:type>admin</user>"
				+ "<password><md:type>string</md:type>" + encrypt("s3cret") + "</password></app>\n</MellanoConfig>\n";
		// The ENVIRONMENT_ID, INSTANCE_ID, COMPONENT_ID and CONFIGURATION_NAME values match the
		// -eid, -iid, -cn and -cfn flags that get passes.
		try (Connection c = DriverManager.getConnection(h2Url, TestDatabase.USER, TestDatabase.PASSWORD);
				PreparedStatement ps = c.prepareStatement("INSERT INTO DOX_CONFIG (ENVIRONMENT_ID, COMPONENT_ID, "
						+ "CONFIGURATION_NAME, INSTANCE_ID, ROOT_CONFIGURATION, CONFIGURATION_TYPE, DATA, IS_ENCRYPTED) "
						+ "VALUES ('prod', 'billing', 'secure.conf', 'node1', 'secure.conf', 'ASC', ?, 'Y')")) {
			// The encrypted text of the whole tree is stored as UTF-8 bytes in DATA, so reading it
			// back needs two decryptions: one for the row and one for the password value inside
			// it.
			ps.setBytes(1, encrypt(tree).getBytes(StandardCharsets.UTF_8));
			ps.executeUpdate();
		}
		String[] r = get("-ah=" + home);
		assertEquals(r[1], "0", r[0]);
		// Each output line holds a path, a tab and the clear value, in the order the paths were
		// given.
		assertEquals("/app/user\tadmin\n/app/password\ts3cret", r[1]);
		// signed in with a user and a password instead of the credential file
		r = get("-ah=" + home, "-at=res/gen/file", "-au=operator", "-ap=pw");
		assertEquals("/app/user\tadmin\n/app/password\ts3cret", r[1]);
		// without -ah the row can't be decrypted
		r = get();
		// Without -ah the command ends with 1 and says that the home directory is missing.
		assertEquals(r[1], "1", r[0]);
		assertTrue(r[1], r[1].contains("The ASM home directory is not specified."));
	}

	@Test
	public void deployedDatabaseUnitUsesTheDecryptedPassword() throws Exception {
		// A single DatabaseTransporter unit whose Password is TestDatabase.PASSWORD, encrypted, so
		// a deploy can only connect after decrypting it.
		String unit = "<dbunit><Transporter><t>"
				+ "<Class><md:type>string</md:type>com.mellano.config.core.deploy.DatabaseTransporter</Class>"
				+ "<JdbcURL><md:type>string</md:type>db:jdbc:oracle:thin:@localhost:1521:CONFIGDB</JdbcURL>"
				+ "<Username><md:type>string</md:type>scott</Username>"
				+ "<Password><md:type>string</md:type>" + encrypt(TestDatabase.PASSWORD) + "</Password>"
				+ "</t></Transporter></dbunit>";
		// Places the unit under mellanoCommon/config/Deployer/DeploymentUnits inside core.
		String root = ReadConfigFiles.ROOT.replace("</core>",
				"<mellanoCommon><config><Deployer><DeploymentUnits>" + unit + "</DeploymentUnits></Deployer></config></mellanoCommon></core>");
		String p = "-P=" + ReadConfigFiles.write(tmp.newFolder("conf"), root, ReadConfigFiles.APP);

		// without a sign-in the password can't be decrypted and nothing is written
		String[] r = run("acfg_deploy", p);
		assertEquals(r[1], "1", r[0]);
		// A null root means that a failed decrypt inserted no row.
		assertEquals(null, storedRoot());
		r = run("acfg_deploy", p, "-ah=" + home, "-at=res/gen/file");
		assertEquals(r[1], "0", r[0]);
		assertTrue(r[1], r[1].contains("Inserted the configuration root.conf"));
		String stored = storedRoot();
		// The stored configuration holds the app's port value 9090, so the whole root was written.
		assertTrue(stored, stored.contains("9090"));
	}

	/**
	 * Returns VALUE of the first row named root.conf, or null when there is no such row.
	 */
	private String storedRoot() throws Exception {
		try (Connection c = DriverManager.getConnection(h2Url, TestDatabase.USER, TestDatabase.PASSWORD);
				ResultSet rs = c.createStatement().executeQuery("SELECT VALUE FROM ASC_CONFIG WHERE NAME = 'root.conf'")) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** acfg_getdoxconfigparam for /app/user and /app/password of the row secure.conf, with the flags. */
	private String[] get(String... flags) throws Exception {
		// The fixed connection and row arguments come first, then the caller's flags, then the two
		// node paths.
		List<String> args = new ArrayList<>(Arrays.asList("acfg_getdoxconfigparam", "-dbc=scott/tiger@localhost:1521:CONFIGDB",
				"-eid=prod", "-iid=node1", "-cn=billing", "-cfn=secure.conf"));
		args.addAll(Arrays.asList(flags));
		args.add("/app/user");
		args.add("/app/password");
		return run(args.toArray(new String[0]));
	}
}
