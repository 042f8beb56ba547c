/*
 * Runs the acfg_diff command from the packaged jar over configurations written into a temporary
 * folder and checks its exit code and printed report. conf writes one root.conf and returns its
 * folder, which each test passes as -P; diff then adds either two node paths or -of with another
 * root.conf. The tests read element 0 of the result as the exit code and element 1 as the output.
 * Node mode compares two nodes of one configuration, and file mode compares the configuration with
 * a separately read file.
 */
package com.mellano.config.core.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.JarRun;

/**
 * acfg_diff as a user starts it, from the packaged jar: two nodes of the configuration, and the
 * configuration against another configuration file (-of).
 */
public class DiffIT {

	/**
	 * conf adds the body and the closing MellanoConfig tag after this, so a body passed to conf
	 * must not close the root element itself.
	 */
	private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<MellanoConfig xmlns:md=\"mellano.com\" version=\"1.1\">\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call builds a fresh JarRun with acfg_diff as the first argument, followed by the given
	 * arguments in order.
	 */
	private static String[] diff(String... args) throws Exception {
		return new JarRun().args("acfg_diff").run(args);
	}

	/**
	 * TemporaryFolder.newFolder fails when the folder already exists, so each name may be used
	 * only once per test.
	 */
	private File conf(String name, String body) throws Exception {
		File dir = tmp.newFolder(name);
		Files.write(new File(dir, "root.conf").toPath(), (HEADER + body + "</MellanoConfig>\n").getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	@Test
	public void nodeModeListsChangedAddedAndRemovedChildren() throws Exception {
		// /a and /c have the same children. /b changes y from 2 to 5, drops gone and adds added.
		// /h holds an array e with an md:isarray template entry and two entries with IDs.
		String p = "-P=" + conf("conf", "<md:effectiveroot>core</md:effectiveroot><core>\n"
				+ "<a><x>1</x><y>2</y><gone>3</gone></a>\n"
				+ "<b><x>1</x><y>5</y><added>4</added></b>\n"
				+ "<c><x>1</x><y>2</y><gone>3</gone></c>\n"
				+ "<h><e><md:isarray>true</md:isarray></e><e ID=\"e1\">1</e><e ID=\"e2\">2</e></h></core>\n");
		// The second node is the base: y is reported from /a's 2 to /b's 5, /b/added counts as
		// added, and /a/gone counts as removed.
		String[] r = diff(p, "/b", "/a");
		// The output is passed as the assertion message, so a wrong exit code shows what the
		// command printed.
		assertEquals(r[1], "60", r[0]);
		assertTrue(r[1], r[1].contains("/b/y was changed") && r[1].contains("(from 2 to 5)"));
		assertTrue(r[1], r[1].contains("/b/added was added") && r[1].contains("/a/gone was removed"));
		// With -o the report goes to out.txt, and the exit code is still 60.
		File out = new File(tmp.getRoot(), "out.txt");
		assertEquals("60", diff(p, "-o=" + out, "/b", "/a")[0]);
		String written = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(written, written.contains("/b/y") && written.contains("/b/added") && written.contains("/a/gone"));
		r = diff(p, "/c", "/a");
		assertEquals(r[1], "0", r[0]);
		assertTrue(r[1], r[1].contains("No differences were found."));
		// The tests expect 11 when a node is missing, 107 when the array /h/e is compared, and 100
		// when only one node path is given.
		assertEquals("11", diff(p, "/b", "/nosuch")[0]);
		assertEquals("107", diff(p, "/h/e", "/a")[0]);
		assertEquals("100", diff(p, "/b")[0]);
	}

	@Test
	public void fileModeComparesTheFileWithTheConfiguration() throws Exception {
		String core = "<core><app><name>demo</name><port>8080</port></app></core>\n";
		String custom = "<custom><md:customize>../core</md:customize><app><port>9090</port></app></custom>\n";
		// The custom layer customizes ../core and overrides core's port 8080 with 9090, so the
		// effective port is 9090.
		String p = "-P=" + conf("conf", "<md:effectiveroot>custom</md:effectiveroot>" + core + custom);
		File copy = new File(conf("copy", "<md:effectiveroot>custom</md:effectiveroot>" + core
				+ custom.replace("9090", "7070")), "root.conf");
		String[] r = diff(p, "-of=" + copy);
		assertEquals(r[1], "60", r[0]);
		// In file mode the file is the base: its 7070 is reported as changed to the
		// configuration's 9090.
		assertTrue(r[1], r[1].contains("/app/port was changed") && r[1].contains("(from 7070 to 9090)"));
		// Pointing -of at the configuration's own root.conf gives no differences.
		assertEquals("0", diff(p, "-of=" + copy.getPath().replace("copy", "conf"))[0]);
		// The file is read apart from the configuration, so its layers need not match it.
		File oneLayer = new File(conf("core", "<md:effectiveroot>core</md:effectiveroot>" + core), "root.conf");
		// A file with only the core layer has port 8080 and is still compared with the effective
		// 9090.
		r = diff(p, "-of=" + oneLayer);
		assertEquals(r[1], "60", r[0]);
		assertTrue(r[1], r[1].contains("(from 8080 to 9090)"));
		// A missing -of file gives 100, and so does a node path given together with -of.
		assertEquals("100", diff(p, "-of=" + new File(tmp.getRoot(), "nosuch.conf"))[0]);
		assertEquals("100", diff(p, "-of=" + copy, "/app")[0]);
	}

	@Test
	public void fileModeComparesAConfigurationWithoutLayers() throws Exception {
		String svc = "<svc><a><port><md:type>integer</md:type>80</port></a></svc>\n";
		// -P names the root.conf file here instead of its folder, and the body has no
		// md:effectiveroot.
		String p = "-P=" + new File(conf("plain", svc), "root.conf");
		String[] r = diff(p, p.replace("-P=", "-of="));
		assertEquals(r[1], "0", r[0]);
		assertTrue(r[1], r[1].contains("No differences were found."));
		r = diff(p, "-of=" + new File(conf("changed", svc.replace("80", "81")), "root.conf"));
		assertEquals(r[1], "60", r[0]);
		// The -of file's 81 is the base value and the configuration's 80 is the new one.
		assertTrue(r[1], r[1].contains("/svc/a/port was changed") && r[1].contains("(from 81 to 80)"));
	}
}
