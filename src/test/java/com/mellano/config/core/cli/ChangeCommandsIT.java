/*
 * Runs the jar's change commands against a fresh copy of three files per test: root.conf, whose
 * core layer includes app.conf and db.conf. Each test records file bytes before a command and
 * compares them afterwards. A change that rewrites an unrelated segment, or a refused change that
 * still writes, therefore shows up as a byte difference. Results are read back with acfg_getnode
 * in a separate process. The exit codes asserted (0, 11, 12, 13, 42, 100, 107) are what the jar
 * returns in each case.
 */
package com.mellano.config.core.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.JarRun;
import com.mellano.config.ReadConfigFiles;

/**
 * acfg_setnode, acfg_delnode and acfg_customfield as a user starts them, on a root file and two
 * segments: each changes only what it says and rewrites only its own segment, after validation.
 */
public class ChangeCommandsIT {

	/**
	 * There is no customization layer, so core itself is the effective root, and paths such as
	 * /app/port address the included segments directly.
	 */
	static final String ROOT = ReadConfigFiles.HEADER + "<md:effectiveroot>core</md:effectiveroot>\n"
			+ "<core><app><md:include>app.conf</md:include></app><db><md:include>db.conf</md:include></db></core>\n"
			+ "</MellanoConfig>\n";
	/**
	 * level is an enum of INFO and DEBUG, which is why TRACE fails validation; hosts holds one
	 * array row, h1.
	 */
	static final String APP = ReadConfigFiles.HEADER + "<app>\n"
			+ "<port><md:type>integer</md:type>8080</port>\n"
			+ "<level><md:type>string</md:type><md:enum>\n"
			+ "  <row><md:isarray>true</md:isarray><val><md:type>string</md:type></val><desc><md:type>string</md:type></desc></row>\n"
			+ "  <row ID=\"r1\"><val>INFO</val><desc>Normal</desc></row>\n"
			+ "  <row ID=\"r2\"><val>DEBUG</val><desc>Verbose</desc></row>\n"
			+ "</md:enum>INFO</level>\n"
			+ "<hosts><host><md:isarray>true</md:isarray><md:type>string</md:type></host><host ID=\"h1\">alpha</host></hosts>\n"
			+ "</app>\n</MellanoConfig>\n";
	/**
	 * backup inherits primary and overrides only host, so backup's port 5432 comes from primary,
	 * and resetting backup's host falls back to db1.
	 */
	static final String DB = ReadConfigFiles.HEADER + "<db>\n"
			+ "<primary><host><md:type>string</md:type>db1</host><port><md:type>integer</md:type>5432</port></primary>\n"
			+ "<backup><md:inherit>../primary</md:inherit><host>db2</host></backup>\n"
			+ "</db>\n</MellanoConfig>\n";

	/** Writes root.conf, app.conf and db.conf into dir. */
	public static File write(File dir) throws Exception {
		// ReadConfigFiles.write returns the folder, so db.conf lands beside root.conf and
		// app.conf.
		Files.write(new File(ReadConfigFiles.write(dir, ROOT, APP), "db.conf").toPath(), DB.getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh conf folder, but run starts the process one level up in tmp's
		// root, so the configuration is found only through -P.
		dir = write(tmp.newFolder("conf"));
	}

	private String[] run(String command, String... args) throws Exception {
		// The command and -P come first, then the per-call arguments; run("acfg_setnode", "-i",
		// "/app/port", "=", "9090") starts acfg_setnode -P=<dir> -i /app/port = 9090.
		return new JarRun().in(tmp.getRoot()).args(command, "-P=" + dir).run(args);
	}

	private byte[] bytes(String file) throws Exception {
		return Files.readAllBytes(new File(dir, file).toPath());
	}

	private String value(String path) throws Exception {
		// -v prints values only, one per line, which is why two paths read back later come out as
		// "1\n1".
		return run("acfg_getnode", "-v", path)[1];
	}

	@Test
	public void setNodeSetsAndCreatesInItsSegmentOnly() throws Exception {
		byte[] root = bytes("root.conf"), db = bytes("db.conf");
		assertEquals("0", run("acfg_setnode", "-i", "/app/port", "=", "9090")[0]);
		assertEquals("9090", value("/app/port"));
		assertArrayEquals(root, bytes("root.conf"));
		assertArrayEquals(db, bytes("db.conf"));
		byte[] app = bytes("app.conf");
		// a missing tail is created
		assertEquals("0", run("acfg_setnode", "/db/pool/size")[0]);
		assertEquals("/db/pool/size", run("acfg_getnode", "-l", "/db/pool/size")[1]);
		assertArrayEquals(app, bytes("app.conf"));
		// several matches need --multi
		db = bytes("db.conf");
		// The union matches nodes in two segments; without -mu the command exits 107 and leaves
		// db.conf untouched.
		assertEquals("107", run("acfg_setnode", "-i", "/app/port | /db/primary/port", "=", "1")[0]);
		assertArrayEquals(db, bytes("db.conf"));
		assertEquals("0", run("acfg_setnode", "-mu", "-i", "/app/port | /db/primary/port", "=", "1")[0]);
		assertEquals("1\n1", run("acfg_getnode", "-v", "/app/port", "/db/primary/port")[1]);
	}

	@Test
	public void setNodeSavesOnlyAValidTree() throws Exception {
		byte[] app = bytes("app.conf");
		// "abc" is not an integer, so validation exits 42 and the message holds the value and the
		// node path after @; TRACE fails the same way because it is no val of the enum.
		String[] r = run("acfg_setnode", "-i", "/app/port", "=", "abc");
		assertEquals("42", r[0]);
		assertTrue(r[1], r[1].contains("abc") && r[1].contains("@/app/port"));
		r = run("acfg_setnode", "-i", "/app/level", "=", "TRACE");
		assertEquals("42", r[0]);
		assertTrue(r[1], r[1].contains("TRACE") && r[1].contains("@/app/level"));
		assertArrayEquals(app, bytes("app.conf"));
		assertEquals("0", run("acfg_setnode", "-i", "/app/level", "=", "DEBUG")[0]);
		assertEquals("DEBUG", value("/app/level"));
		// quotes are taken off only when they enclose the value
		assertEquals("0", run("acfg_setnode", "-i", "/db/primary/host", "=", "say \"hi\"")[0]);
		assertEquals("say \"hi\"", value("/db/primary/host"));
		assertEquals("0", run("acfg_setnode", "-i", "/db/primary/host", "=", "'")[0]);
		assertEquals("'", value("/db/primary/host"));
		// --novalidation saves without checking
		assertEquals("0", run("acfg_setnode", "-n", "-i", "/app/port", "=", "abc")[0]);
		assertEquals("abc", value("/app/port"));
	}

	@Test
	public void writingCommandsTakeTheConfigurationInTheWorkingFolder() throws Exception {
		// Without -P the commands use root.conf in the working folder, which here is dir itself.
		JarRun here = new JarRun().in(dir);
		assertEquals("0", here.run("acfg_setnode", "-i", "/app/port", "=", "9090")[0]);
		assertEquals("9090", here.run("acfg_getnode", "-v", "/app/port")[1]);
		assertEquals("0", here.run("acfg_validate", "/")[0]);
		// a segment outside the root's folder is still reported
		Files.move(new File(dir, "db.conf").toPath(), new File(tmp.getRoot(), "db.conf").toPath());
		// The moved segment is still readable through ../db.conf, but validate now exits 42 with
		// the include location message.
		Files.write(new File(dir, "root.conf").toPath(), ROOT.replace("db.conf", "../db.conf").getBytes(StandardCharsets.UTF_8));
		String[] r = here.run("acfg_validate", "/");
		assertEquals(r[1], "42", r[0]);
		assertTrue(r[1], r[1].contains("The include is at a bad location in the tree."));
	}

	@Test
	public void delNodeRemovesAndResets() throws Exception {
		byte[] root = bytes("root.conf"), db = bytes("db.conf");
		assertEquals("0", run("acfg_delnode", "/app/level")[0]);
		// 11 is the exit code for a path that matches nothing, given here by getnode and below by
		// delnode on /db/nosuch.
		assertEquals("11", run("acfg_getnode", "/app/level")[0]);
		assertArrayEquals(root, bytes("root.conf"));
		assertArrayEquals(db, bytes("db.conf"));
		// an inherited node and the effective root cannot be removed
		assertEquals("13", run("acfg_delnode", "/db/backup/port")[0]);
		assertEquals("13", run("acfg_delnode", "/")[0]);
		assertEquals("11", run("acfg_delnode", "/db/nosuch")[0]);
		// a customized value goes back to the inherited one; one with nothing to inherit cannot
		assertEquals("0", run("acfg_delnode", "-re", "/db/backup/host")[0]);
		assertEquals("db1", value("/db/backup/host"));
		assertEquals("12", run("acfg_delnode", "-re", "/db/primary/host")[0]);
	}

	@Test
	public void customFieldSetsReadsAndDeletes() throws Exception {
		byte[] root = bytes("root.conf"), db = bytes("db.conf");
		// -s takes name = value pairs, so two fields are set in one call; reading one back prints
		// the path, then a tab-separated name and value per line.
		assertEquals("0", run("acfg_customfield", "-np=/app/port", "-s", "owner", "=", "ops", "team", "=", "core")[0]);
		assertEquals("/app/port: \nowner\tops", run("acfg_customfield", "-np=/app/port", "owner")[1]);
		// Asking for one existing and one missing field exits 11.
		String[] r = run("acfg_customfield", "-np=/app/port", "owner", "nosuch");
		assertEquals("11", r[0]);
		assertEquals("0", run("acfg_customfield", "-np=/app/port", "-d", "owner")[0]);
		assertEquals("/app/port: \nteam\tcore", run("acfg_customfield", "-np=/app/port", "*")[1]);
		// deleting the last field removes the custom rows with their template, in app.conf only
		assertEquals("0", run("acfg_customfield", "-np=/app/port", "-d", "*")[0]);
		assertEquals("/app/port:", run("acfg_customfield", "-np=/app/port", "*")[1]);
		assertArrayEquals(root, bytes("root.conf"));
		assertArrayEquals(db, bytes("db.conf"));
		// //port matches more than one node and exits 107, as setnode does without -mu; a path
		// with no node gives 100 here, not 11.
		assertEquals("107", run("acfg_customfield", "-np=//port", "-s", "a", "=", "b")[0]);
		assertEquals("100", run("acfg_customfield", "-np=/nosuch", "a")[0]);
	}
}
