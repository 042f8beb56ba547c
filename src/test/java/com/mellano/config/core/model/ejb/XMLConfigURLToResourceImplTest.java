/*
 * Loads and saves a configuration through ejb: locations, where the connection reads and writes
 * documents as files in the folder named by the mellano.config.ejb.dir system property. The test
 * writes root.conf, whose effective root is core and which includes app.conf, then sets the
 * property. It loads the files with an independent MutableConfigManager, changes the port and
 * saves. It then checks the included file's text and a fresh load. The property is set before
 * load() and cleared after each test, so it cannot reach other tests.
 */
package com.mellano.config.core.model.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.MutableNode;

/**
 * Reads and saves a configuration through an ejb: location; the stand-in connection keeps the
 * documents as files in the folder named by mellano.config.ejb.dir.
 */
public class XMLConfigURLToResourceImplTest {

	/**
	 * Name of the system property that tells the ejb: connection which folder holds the documents.
	 */
	private static final String DIR = "mellano.config.ejb.dir";
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<MellanoConfig xmlns:md=\"mellano.com\" version=\"1.1\">\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearDir() {
		System.clearProperty(DIR);
	}

	private MutableConfigManager load() throws Exception {
		MutableConfigManager mgr = MutableConfigManager.getIndependentInstance();
		mgr.setRootXmlLocation("ejb:root.conf");
		mgr.initialize(false);
		return mgr;
	}

	@Test
	public void configurationLoadsAndSavesThroughAnEjbLocation() throws Exception {
		File dir = folder.getRoot();
		Files.write(new File(dir, "root.conf").toPath(), (HEAD + "  <md:effectiveroot>core</md:effectiveroot>\n"
				+ "  <core ID=\"c\">\n    <app ID=\"a\">\n      <md:include>app.conf</md:include>\n    </app>\n"
				+ "  </core>\n</MellanoConfig>\n").getBytes(StandardCharsets.UTF_8));
		File app = new File(dir, "app.conf");
		Files.write(app.toPath(), (HEAD + "  <app ID=\"a\">\n    <port ID=\"p\">\n      <md:type>integer</md:type>\n"
				+ "      8080\n    </port>\n  </app>\n</MellanoConfig>\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty(DIR, dir.getPath());

		MutableConfigManager mgr = load();
		// the value comes from the included segment, read through its own ejb: location
		assertEquals(8080, mgr.getRoot().getNode("app/port").getInt());

		((MutableNode) mgr.getRoot().getNode("app/port")).setValue("9090");
		// The change lands in app.conf, the segment that holds port, which the check on the file's
		// text below confirms.
		mgr.saveTree();
		assertTrue(new String(Files.readAllBytes(app.toPath()), StandardCharsets.UTF_8).contains("9090"));

		// A second independent manager reads the files again, so 9090 comes from disk and not from
		// the edited tree.
		assertEquals(9090, load().getRoot().getNode("app/port").getInt());
	}
}
