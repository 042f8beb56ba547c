/*
 * Packages a delivery written by ReadConfigFiles with acfg_package into a folder, packages a
 * customized package again with a named layer, and packages into .zip and .tgz archives. Every run
 * goes through the static JarRun.run with the temporary root as the working directory, so the -P
 * and -d names are relative to that root. The tests check the files written, the stamps in
 * root.conf, values read back and exit codes.
 */
package com.mellano.config.core.cli;

import static com.mellano.config.JarRun.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.ReadConfigFiles;

/**
 * acfg_package from the packaged jar: into a directory, a .zip and a .tgz.
 */
public class PackageIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesStampsAndAddsLayer() throws Exception {
		File work = tmp.getRoot();
		// src is kept so the test can later show that packaging left the delivery's root.conf
		// unchanged.
		File src = ReadConfigFiles.write(tmp.newFolder("deliv"), DeliveryFiles.CORE_ROOT, DeliveryFiles.app("demo", 8080, false));
		tmp.newFolder("pkg");
		// -v=v1 becomes md:packageversion. The packaged root also gets md:checksum, effective root
		// runtime, and a runtime.conf layer file.
		String[] r = run(work, "acfg_package", "-P=deliv", "-d=pkg", "-v=v1");
		assertEquals(r[1], "0", r[0]);
		String root = new String(Files.readAllBytes(new File(work, "pkg/root.conf").toPath()), StandardCharsets.UTF_8);
		assertTrue(root, root.contains("<md:effectiveroot>runtime</md:effectiveroot>"));
		assertTrue(root, root.contains("<md:packageversion>v1</md:packageversion>"));
		assertTrue(root, root.contains("<md:checksum>"));
		assertTrue(new File(work, "pkg/runtime.conf").isFile());
		assertEquals(DeliveryFiles.CORE_ROOT, new String(Files.readAllBytes(new File(src, "root.conf").toPath()), StandardCharsets.UTF_8));
		assertEquals("demo", run(work, "acfg_getnode", "-P=pkg", "-v", "/app/name")[1]);
		// The stamped package passes acfg_validate with 0.
		assertEquals("0", run(work, "acfg_validate", "-P=pkg", "/")[0]);

		// a customized package packaged again: the new stamp sits on runtime and checks out
		assertEquals("0", run(work, "acfg_setnode", "-P=pkg", "-i", "/app/port", "=", "9999")[0]);
		tmp.newFolder("pkg2");
		// -l names the new layer site and -L names its file, so sitefile.conf is written, and the
		// customized port 9999 is carried into pkg2.
		assertEquals("0", run(work, "acfg_package", "-P=pkg", "-d=pkg2", "-l=site", "-L=sitefile")[0]);
		assertTrue(new File(work, "pkg2/sitefile.conf").isFile());
		assertEquals("9999", run(work, "acfg_getnode", "-P=pkg2", "-v", "/app/port")[1]);
		r = run(work, "acfg_validate", "-P=pkg2", "/");
		assertEquals(r[1], "0", r[0]);

		// a .zip holds the same files
		tmp.newFolder("out");
		// The out folder must exist first, and afterwards it holds only pkg.zip, with nothing left
		// beside the archive.
		assertEquals("0", run(work, "acfg_package", "-P=deliv", "-d=out/pkg.zip")[0]);
		Set<String> names = new TreeSet<>();
		try (ZipFile zip = new ZipFile(new File(work, "out/pkg.zip"))) {
			for (ZipEntry e : java.util.Collections.list(zip.entries())) {
				names.add(e.getName());
			}
		}
		// TreeSet comparison ignores entry order, so only the names count.
		assertEquals(new TreeSet<>(Set.of("app.conf", "root.conf", "runtime.conf")), names);
		assertArrayEquals(new String[] { "pkg.zip" }, new File(work, "out").list());
		// a .tgz is a gzip-compressed tar of the same files
		assertEquals("0", run(work, "acfg_package", "-P=deliv", "-d=out/pkg.tgz")[0]);
		names.clear();
		// The archive is read through gzip and then tar; getNextEntry returns null at the end.
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(new File(work, "out/pkg.tgz"))))) {
			for (TarArchiveEntry e = tar.getNextEntry(); e != null; e = tar.getNextEntry()) {
				names.add(e.getName());
			}
		}
		assertEquals(new TreeSet<>(Set.of("app.conf", "root.conf", "runtime.conf")), names);
		// the destination is an existing directory or a .zip/.tgz name
		assertEquals("100", run(work, "acfg_package", "-P=deliv", "-d=nosuch")[0]);
		assertEquals("100", run(work, "acfg_package", "-P=deliv")[0]);
	}
}
