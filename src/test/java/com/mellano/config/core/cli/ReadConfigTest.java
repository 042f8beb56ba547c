/*
 * Checks reading a configuration two ways: through a ConfigManager instance over files that
 * ReadConfigFiles writes, and through CommandMain running acfg_getnode and acfg_setnode inside the
 * same JVM. The library test queries typed values, a default, child nodes, enums and an XPath
 * count. It then rewrites app.conf and moves its timestamp forward, so isUpToDate turns false and
 * reloadTree picks up the new name. The command test relies on global state, namely Log4jLogger's
 * collected output and CliConsoleLogDispatcher's stream, and restores that stream to System.out in
 * a finally block so later tests print normally.
 */
package com.mellano.config.core.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.ReadConfigFiles;
import com.mellano.config.core.util.logging.CliConsoleLogDispatcher;
import com.mellano.config.core.util.logging.log4j.Log4jLogger;

/**
 * Reading a configuration through the library and through a command run in-process.
 */
public class ReadConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void libraryReadsIncludedInheritedAndCustomizedValues() throws Exception {
		// JUnit gives each test a fresh temporary folder, so the value the second test writes with
		// setnode never reaches the files this test reads.
		File dir = ReadConfigFiles.write(tmp.getRoot(), ReadConfigFiles.ROOT, ReadConfigFiles.APP);
		ConfigManager m = ConfigManager.getIndependentInstance();
		m.setRootXmlLocation(new File(dir, "root.conf").getPath());
		m.initialize();
		CNode root = m.getRoot();
		// the effective root is the custom layer, which overrides port and takes the rest from core
		assertEquals("/", root.getPath());
		assertEquals(9090, root.getInt("app/port"));
		assertEquals("demo", root.getString("app/name"));
		assertTrue(root.getBoolean("app/debug"));
		// The second argument is the default, returned here because app/nosuch does not exist.
		assertEquals(7, root.getInt("app/nosuch", 7));
		assertEquals("db2", root.getNode("app/backupDb").getString("dbHost"));
		assertEquals(5432, root.getNode("app/backupDb").getInt("dbPort"));
		assertEquals(2, root.getNodes("app/hosts/host").size());
		assertEquals(Map.of("Normal", "INFO", "Verbose", "DEBUG"), root.getNode("app/level").getEnums());
		// count() gives a number whose boxed type the test does not fix, so the result is read
		// through Number and compared with a zero delta.
		assertEquals(2.0, ((Number) root.evaluateXPathExpression("count(app/hosts/host)")).doubleValue(), 0);
		assertNull(root.getChildNode("app").getChildNode("nosuch"));

		assertTrue(m.isUpToDate());
		File app = new File(dir, "app.conf");
		Files.write(app.toPath(), ReadConfigFiles.APP.replace("demo", "demo2").getBytes("UTF-8"));
		// Moving the modification time 5000 ms ahead makes the rewrite detectable even when it
		// lands within the file system's timestamp resolution of the first read.
		app.setLastModified(app.lastModified() + 5000);
		assertFalse(m.isUpToDate());
		m.reloadTree();
		assertEquals("demo2", m.getRoot().getString("app/name"));
	}

	@Test
	public void commandRunsInProcess() throws Exception {
		File dir = ReadConfigFiles.write(tmp.getRoot(), ReadConfigFiles.ROOT, ReadConfigFiles.APP);
		// log text of earlier calls in this JVM would come out as the command's output
		Log4jLogger.resetOutputMsg();
		// -P names the configuration folder and -v prints only the value, so the output is 5432
		// rather than a path-and-value line.
		CommandMain cm = new CommandMain(new String[] { "acfg_getnode", "-P=" + dir, "-v", "/app/backupDb/dbPort" });
		assertEquals(0, cm.getCommandStatus());
		assertEquals("5432", cm.getCommandOutput().trim());
		// a write command after the read gets a mutable manager, and each command's log lines come once
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		CliConsoleLogDispatcher.setOut(new PrintStream(console, true));
		try {
			// The node path, '=' and the new value form the assignment; the getnode that follows
			// reads bye back from the same folder.
			assertEquals(0, new CommandMain(new String[] { "acfg_setnode", "-P=" + dir, "-i", "/app/name", "=", "bye" }).getCommandStatus());
			// Cleared again so that log text from the setnode run does not show up in the getnode
			// output checked next.
			Log4jLogger.resetOutputMsg();
			cm = new CommandMain(new String[] { "acfg_getnode", "-P=" + dir, "-v", "/app/name" });
			assertEquals("bye", cm.getCommandOutput().trim());
			// Without -v, a node that does not exist ends the command with status 11 and
			// dispatches one error line to the captured console.
			assertEquals(11, new CommandMain(new String[] { "acfg_getnode", "-P=" + dir, "/app/nosuch" }).getCommandStatus());
		} finally {
			CliConsoleLogDispatcher.setOut(System.out);
		}
		// Only the missing-node error reached the captured stream, once; the successful setnode
		// and getnode runs wrote nothing to it.
		assertEquals("error:Node not found: /app/nosuch", console.toString().trim());
	}
}
