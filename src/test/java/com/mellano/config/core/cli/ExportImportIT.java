package com.mellano.config.core.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * acfg_export and acfg_import as a user starts them: /app (values, an enum, an array and an
 * inheriting node) is exported and grafted under /other as app2.
 */
public class ExportImportIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = ReadConfigFiles.write(tmp.newFolder("conf"), ReadConfigFiles.ROOT.replace("<core>", "<core><other/>"),
				ReadConfigFiles.APP);
	}

	private String[] run(String command, String... args) throws Exception {
		return new JarRun().in(tmp.getRoot()).args(command, "-P=" + dir).run(args);
	}

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Exports /app into a new folder and returns that folder. */
	private File exportApp() throws Exception {
		File out = tmp.newFolder("out");
		assertEquals("0", run("acfg_export", "-o=" + out, "/app")[0]);
		return out;
	}

	@Test
	public void exportWritesTheSubtreeAsAFile() throws Exception {
		String xml = read(new File(exportApp(), "export.conf"));
		assertTrue(xml, xml.contains("<MellanoConfig xmlns:md=\"mellano.com\" version=\"1.1\">\n  <app ID="));
		assertTrue(xml, xml.contains("<md:inherit>../primaryDb</md:inherit>") && xml.contains("alpha"));
		assertFalse(xml, xml.contains("effectiveroot") || xml.contains("<other"));
		// to standard output; an inherit that points outside the subtree becomes absolute
		String[] r = run("acfg_export", "/app/backupDb");
		assertEquals("0", r[0]);
		assertTrue(r[1], r[1].contains("<md:ABSConv>1</md:ABSConv>") && r[1].contains("/app/primaryDb"));
		assertEquals("100", run("acfg_export", "/nosuch")[0]);
	}

	@Test
	public void importCommitsUnderANewName() throws Exception {
		File out = exportApp();
		byte[] app = Files.readAllBytes(new File(dir, "app.conf").toPath());
		assertEquals("0", run("acfg_import", "-d=/other", "-N=app2", "-c", out.getPath())[0]);
		String[] r = run("acfg_getnode", "-v", "/other/app2/port", "/other/app2/level", "/other/app2/hosts/host",
				"/other/app2/backupDb/dbHost", "/other/app2/backupDb/dbPort");
		assertEquals("0", r[0]);
		assertEquals("9090\nDEBUG\nalpha\nbeta\ndb2\n5432", r[1]);
		assertArrayEquals(app, Files.readAllBytes(new File(dir, "app.conf").toPath()));
	}

	@Test
	public void importWithoutCommitWritesOnlyTheSubtree() throws Exception {
		File out = exportApp();
		byte[] root = Files.readAllBytes(new File(dir, "root.conf").toPath());
		assertEquals("0", run("acfg_import", "-d=/other", "-N=app2", "-o=" + out, out.getPath())[0]);
		String xml = read(new File(out, "importresult.conf"));
		assertTrue(xml, xml.contains("version=\"1.1\">\n  <other ID=") && xml.contains("<app2 ID="));
		assertFalse(xml, xml.contains("effectiveroot") || xml.contains("app.conf"));
		// -r dumps a node whose inherit points outside it, to standard output
		String[] r = run("acfg_import", "-d=/other", "-N=app2", "-r=/other/app2/backupDb", out.getPath());
		assertEquals(r[1], "0", r[0]);
		assertTrue(r[1], r[1].contains("  <backupDb ID=") && r[1].contains("<md:inherit>../primaryDb</md:inherit>"));
		assertFalse(r[1], r[1].contains("<other"));
		assertEquals("100", run("acfg_import", "-d=/nosuch", out.getPath())[0]);
		assertArrayEquals(root, Files.readAllBytes(new File(dir, "root.conf").toPath()));
	}

	@Test
	public void importOfEmptyLinks() throws Exception {
		// an empty md:inherit is not applied
		assertEquals("0", run("acfg_import", "-d=/other", "-c", "-n", importFile("in1", "<ref><md:reference><md:selectfrom>"
				+ "../../../app/*</md:selectfrom></md:reference>x</ref><note><md:inherit></md:inherit><y>1</y></note>"))[0]);
		// an empty md:selectfrom empties the one that is there
		assertEquals("0", run("acfg_import", "-d=/other", "-c", "-n", importFile("in2", "<ref><md:reference><md:selectfrom>"
				+ "</md:selectfrom></md:reference>x</ref>"))[0]);
		assertEquals("x\n1", run("acfg_getnode", "-v", "/other/app2/ref", "/other/app2/note/y")[1]);
	}

	/** Writes export.conf, app2 with the given children, into a new folder and returns the folder. */
	private String importFile(String folder, String children) throws Exception {
		File in = tmp.newFolder(folder);
		Files.write(new File(in, "export.conf").toPath(), (ReadConfigFiles.HEADER + "<app2>" + children + "</app2>\n"
				+ "</MellanoConfig>\n").getBytes(StandardCharsets.UTF_8));
		return in.getPath();
	}
}
