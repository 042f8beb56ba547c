/*
 * Checks that ConfigClassLoader, given the text of a class path, loads a class from a folder and
 * from a jar nested inside another jar, and returns the same Class object when the class is loaded
 * twice. A final case checks that an entry lacking "!/" is read as a plain file path. Probe is
 * compiled into the temporary folder first, so no other class path holds it.
 */
package com.mellano.config.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The class loader that the -xcp class path builds, with a class that only that class path holds.
 */
public class ConfigClassLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadsEachClassOnceFromFoldersAndEmbeddedJars() throws Exception {
		File dir = tmp.newFolder("cp");
		File src = new File(dir, "Probe.java");
		Files.writeString(src.toPath(), "public class Probe {}");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()));
		// The trailing "/" marks the entry as a folder of class files.
		ConfigClassLoader loader = ConfigClassLoader.createNewInstance(dir.getPath() + "/");
		assertSame(loader.loadClass("Probe"), loader.loadClass("Probe"));

		// outer.jar holds inner.jar, which holds Probe.class
		File outer = new File(tmp.getRoot(), "outer.jar");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outer))) {
			out.putNextEntry(new ZipEntry("inner.jar"));
			JarOutputStream inner = new JarOutputStream(out);
			inner.putNextEntry(new ZipEntry("Probe.class"));
			inner.write(Files.readAllBytes(new File(dir, "Probe.class").toPath()));
			// finish completes the inner jar without closing it, because closing it would also
			// close the outer stream, which the try block closes.
			inner.finish();
		}
		// "!/" separates the outer jar from the path of the jar inside it.
		loader = ConfigClassLoader.createNewInstance(outer.getPath() + "!/inner.jar");
		assertSame(loader.loadClass("Probe"), loader.loadClass("Probe"));
	}

	@Test(expected = ClassNotFoundException.class)
	public void anEntryWithoutTheEmbeddedSeparatorIsAPlainPath() throws Exception {
		// Without "/" after "!" the whole text names a file that does not exist, so Probe is not
		// found.
		ConfigClassLoader.createNewInstance(tmp.getRoot() + "/x.jar!y.jar").loadClass("Probe");
	}
}
