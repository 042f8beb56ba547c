/*
 * Checks that configuration files load into the tree they describe, and that malformed ones fail
 * with a specific ConfigException subclass. load writes the XML into a new temporary file, points
 * an independent ConfigManager at the file's URL and initializes it, optionally with the JDOM
 * parser. The first test repeats its checks for both parser settings. CONFIG declares the empty
 * entity in the DOCTYPE internal subset, so &empty; resolves during parsing.
 */
package com.mellano.config.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.CorruptedFileException;
import com.mellano.config.core.exception.InvalidConfigFileVersionException;

/**
 * Loads configuration files the way the program does: ConfigManager reads the root file through
 * XMLFileToResourceImpl and builds the tree with ConfigParser.
 */
public class ConfigParserTest {

	/** The header Dumper writes, with the "empty" entity declared in the internal subset. */
	private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE ASC [\n"
			+ "<!ENTITY empty \"&#x2400;\" >]>\n\n";

	/**
	 * The three parameters under core/server are host with text, note with only the empty-value
	 * marker, and port with a type but no text.
	 */
	private static final String CONFIG = HEADER + "<MellanoConfig xmlns:md=\"mellano.com\" version=\"1.1\">\n"
			+ "  <core ID=\"c1\">\n"
			+ "    <server ID=\"s1\">\n"
			+ "      <host ID=\"h1\">\n        <md:type>string</md:type>\n        alpha\n      </host>\n"
			+ "      <note ID=\"n1\">\n        <md:type>string</md:type>\n        &empty;\n      </note>\n"
			+ "      <port ID=\"p1\">\n        <md:type>integer</md:type>\n      </port>\n"
			+ "    </server>\n"
			+ "  </core>\n"
			+ "</MellanoConfig>\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The location is passed as a file: URL string, whereas the other tests give a plain path.
	 */
	private ConfigManager load(String xml, boolean useJDom) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		ConfigManager mgr = ConfigManager.getIndependentInstance();
		mgr.setUseJDom(useJDom);
		mgr.setRootXmlLocation(file.toURI().toURL().toString());
		mgr.initialize();
		return mgr;
	}

	@Test
	public void fileLoadsIntoTheTreeItDescribes() throws Exception {
		for (boolean useJDom : new boolean[] { false, true }) {
			ConfigManager mgr = load(CONFIG, useJDom);
			CNode root = mgr.getAbsoluteRoot();
			assertEquals("MellanoConfig", root.getName());
			assertEquals("1.1", ((NodeImpl) root).getAttributeValue("version"));

			CNode server = root.getNode("core/server");
			assertEquals("server", server.getName());
			// The md:type children are metadata and are excluded from this count, which leaves
			// host, note and port.
			assertEquals(3, server.getAllChildrenNoMetaData().size());
			NodeImpl host = (NodeImpl) server.getChildNode("host");
			// The newlines and indentation around alpha in the file are gone from the raw value.
			assertEquals("alpha", host.getValueRaw());
			// The RawNoFilter lookup reaches the md:type child itself, so its metadata flag and
			// text can be checked.
			CNode type = host.getChildNodeRawNoFilter("md:type");
			assertTrue(type.isMetadata());
			assertEquals("string", ((NodeImpl) type).getValueRaw());
			// &empty; arrives as U+2400, which marks an explicitly empty value; no text is no value
			assertEquals("", ((NodeImpl) server.getChildNode("note")).getValueRaw());
			assertNull(((NodeImpl) server.getChildNode("port")).getValueRaw());

			// one of the program's own XPath functions, evaluated over the loaded tree
			assertEquals("/core/server/host", root.evaluateXPathExpression("getpath(core/server/host)"));
		}
	}

	@Test
	public void brokenFilesAreRejectedWithTheirOwnException() throws Exception {
		String body = "<core ID=\"c1\"/>";
		// Unclosed core and MellanoConfig elements: XML that is not well-formed is reported as a
		// corrupted file.
		assertRejected(HEADER + "<MellanoConfig xmlns:md=\"mellano.com\" version=\"1.1\"><core>",
				CorruptedFileException.class);
		// no version: not a configuration file
		assertRejected("<MellanoConfig xmlns:md=\"mellano.com\">" + body + "</MellanoConfig>",
				CorruptedFileException.class);
		// A root element with another name is a corrupted file even when it carries a valid
		// version.
		assertRejected("<Other version=\"1.1\">" + body + "</Other>", CorruptedFileException.class);
		// A version that is not a number, and 0.9, which is older than the 1.0 that still loads,
		// both give a version error rather than a corrupted-file error.
		assertRejected("<MellanoConfig version=\"one\">" + body + "</MellanoConfig>",
				InvalidConfigFileVersionException.class);
		assertRejected("<MellanoConfig version=\"0.9\">" + body + "</MellanoConfig>",
				InvalidConfigFileVersionException.class);
		// the previous and newer versions still load; Validator only warns about them
		load("<MellanoConfig xmlns:md=\"mellano.com\" version=\"1.0\">" + body + "</MellanoConfig>", false);
		load("<MellanoConfig xmlns:md=\"mellano.com\" version=\"2.0\">" + body + "</MellanoConfig>", false);
	}

	/**
	 * fail() throws AssertionError, which the catch does not take, so XML that loads fails the
	 * test. The class comparison uses equals, so a subclass of the expected exception also fails,
	 * with the XML as the message.
	 */
	private void assertRejected(String xml, Class<? extends ConfigException> expected) throws Exception {
		try {
			load(xml, false);
			fail("loaded: " + xml);
		} catch (ConfigException e) {
			assertEquals(xml, expected, e.getClass());
		}
	}
}
