package com.mellano.config.core.util.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.ExtValidationFiles;
import com.mellano.config.central.context.security.LoginSecurityContext;
import com.mellano.config.central.context.security.impl.ASMTicketSecurityContext;
import com.mellano.config.central.exceptions.DoxConfigException;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.XMLFileToResourceImpl;
import com.mellano.config.core.util.logging.log4j.Log4jLogger;
import com.mellano.config.core.cli.ChangeCommandsIT;

/**
 * Encrypted values through the library, over the sign-in stand-in under stubs/: the security
 * contexts sign in, encrypt, decrypt and log out.
 */
public class EncryptedValuesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File home;

	@Before
	public void setUp() throws Exception {
		home = ExtValidationFiles.signInHome(tmp.getRoot());
		System.setProperty("mellano.system.home", home.getPath());
		System.setProperty("mellano.uams.config.resource", "res/gen/file");
	}

	@After
	public void tearDown() {
		System.clearProperty("mellano.system.home");
		System.clearProperty("mellano.uams.config.resource");
		System.clearProperty("mellano.uams.startup.password");
		// the failed sign-ins were logged into the store an in-process command prints
		Log4jLogger.resetOutputMsg();
	}

	private static MutableConfigManager load(File dir) throws Exception {
		MutableConfigManager m = MutableConfigManager.getIndependentInstance();
		m.initialize(new XMLFileToResourceImpl(dir.getPath()));
		return m;
	}

	@Test
	public void encryptedValueIsSavedEncryptedAndReadsBackInClear() throws Exception {
		File dir = ChangeCommandsIT.write(tmp.newFolder("conf"));
		MutableConfigManager m = load(dir);
		CNode root = m.getRoot();
		// no context on the manager: each call signs in with the credential file for itself
		CNode host = root.getNode("db/primary/host");
		assertFalse(host.isEncrypted());
		host.encryptAndSetValue("s3cret pw");
		assertTrue(host.isEncrypted());
		m.saveTree();

		String db = new String(Files.readAllBytes(new File(dir, "db.conf").toPath()), StandardCharsets.UTF_8);
		assertFalse(db, db.contains("s3cret"));
		CNode again = load(dir).getRoot().getNode("db/primary/host");
		assertNotEquals("s3cret pw", again.getString());
		assertTrue(again.isEncrypted());
		assertEquals("s3cret pw", again.getDecryptedValue());
		// a context set on the manager is used instead
		again.getConfigManager().setSecurityContext(new UAMSSecurityContext("SysCtcUser", "ASC"));
		assertEquals("s3cret pw", again.getDecryptedValue());
	}

	@Test
	public void managerAndTicketContextsEncryptAndDecrypt() throws Exception {
		ConfigManager m = ConfigManager.getIndependentInstance();
		try {
			m.encrypt("x");
			fail();
		} catch (ConfigException e) {
			assertEquals("No security context is set.", e.getMessage());
		}
		LoginSecurityContext login = new LoginSecurityContext("operator", "pw");
		m.setSecurityContext(login);
		String enc = m.encrypt("päss");
		assertNotEquals("päss", enc);
		assertEquals("päss", m.decrypt(enc));
		assertTrue(login.isEncrypted(enc));
		assertFalse(login.isEncrypted("päss"));

		// the ticket of a signed-in context decrypts until that context logs out
		ASMTicketSecurityContext ticket = new ASMTicketSecurityContext(login.getAsmTicket());
		assertTrue(ticket.isEncrypted(enc));
		assertEquals("päss", ticket.decrypt(enc));
		login.logout();
		try {
			ticket.decrypt(enc);
			fail();
		} catch (DoxConfigException expected) {
		}
		// the context itself signs in again on its next use
		assertEquals("päss", m.decrypt(enc));

		// the context of the CLI signs in when it is made, and takes the properties away again
		GUIUAMSSecurityContext gui = new GUIUAMSSecurityContext(home.getPath(), "res/gen/file", "SysCtcUser", "ASC");
		assertEquals(null, System.getProperty("mellano.system.home"));
		assertEquals("päss", gui.decrypt(enc));
		gui.logout();
	}
}
