/*
 * Runs acfg_getnode from the packaged jar over files written by ReadConfigFiles or by hand. The
 * tests check printed values and paths, exit codes, how the root file is found through flags,
 * environment variables or the working directory, and how a file is read in its declared encoding.
 */
package com.mellano.config.core.cli;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.JarRun;
import com.mellano.config.ReadConfigFiles;

/**
 * acfg_getnode as a user starts it, from the packaged jar.
 */
public class GetNodeIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A null env becomes an empty map, and workDir is the working directory for relative lookups.
	 */
	private String[] getnode(File workDir, Map<String, String> env, String... args) throws Exception {
		return new JarRun().in(workDir).env(env == null ? Map.of() : env).args("acfg_getnode").run(args);
	}

	@Test
	public void printsValuesPathsAndExitCodes() throws Exception {
		File dir = ReadConfigFiles.write(tmp.newFolder("conf"), ReadConfigFiles.ROOT, ReadConfigFiles.APP);
		String p = "-P=" + dir;
		// With -v only values are printed, one per line, and the array hosts/host prints both
		// alpha and beta.
		String[] r = getnode(tmp.getRoot(), null, p, "-v", "/app/name", "/app/port", "/app/debug", "/app/level",
				"/app/hosts/host", "/app/backupDb/dbHost", "/app/backupDb/dbPort");
		assertEquals("0", r[0]);
		assertEquals("demo\n9090\ntrue\nDEBUG\nalpha\nbeta\ndb2\n5432", r[1]);
		// With -l only the path is printed.
		assertEquals("/app/port", getnode(tmp.getRoot(), null, p, "-l", "/app/port")[1]);
		// With no flag each line is a path, a tab and the value; a missing node gives 11, but the
		// nodes that were found are still printed.
		r = getnode(tmp.getRoot(), null, p, "/app/port", "/app/nosuch");
		assertEquals("11", r[0]);
		assertEquals(true, r[1].endsWith("/app/port\t9090"));
		// No node path gives 100, and a folder without a root file gives 101.
		assertEquals("100", getnode(tmp.getRoot(), null, p)[0]);
		assertEquals("101", getnode(tmp.getRoot(), null, "-P=" + tmp.newFolder("empty"), "/app")[0]);
		// the root is found through ACFG_PATH and CONF_ROOT, or in the working directory
		ReadConfigFiles.write(dir, ReadConfigFiles.ROOT.replace("app.conf", "gone.conf"), ReadConfigFiles.APP);
		new File(dir, "root.conf").renameTo(new File(dir, "other.conf"));
		assertEquals("104", getnode(dir, null, "-G=other", "/app/port")[0]);
		r = getnode(tmp.getRoot(), Map.of("ACFG_PATH", dir.getPath(), "CONF_ROOT", "other"), "-m", "-v", "/app/port");
		assertEquals("0", r[0]);
		assertEquals("9090", r[1]);
	}

	@Test
	public void readsAFileInItsDeclaredEncoding() throws Exception {
		File dir = tmp.newFolder("latin");
		// The header declares ISO-8859-1 and the bytes are written in it, so é is the single byte
		// 0xE9. Because the JVM runs with file.encoding UTF-8, only the declaration can make it
		// read back as é.
		Files.write(new File(dir, "root.conf").toPath(), ReadConfigFiles.HEADER.replace("UTF-8", "ISO-8859-1")
				.concat("<md:effectiveroot>core</md:effectiveroot><core><name><md:type>string</md:type>caf\u00e9</name></core>\n</MellanoConfig>\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		String[] r = new JarRun().in(dir).sys("file.encoding", "UTF-8").args("acfg_getnode").run("-P=" + dir, "-v", "/name");
		assertEquals("caf\u00e9", r[1].trim());
	}
}
