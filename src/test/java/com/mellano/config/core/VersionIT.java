/*
 * Runs the packaged jar through two main classes and compares each -version line with the
 * manifest. MainClass reports Mellano-Product and Mellano-Version, while CommandMain reports
 * Implementation-Title and Implementation-Version, both followed by the same Build-Date. Without
 * arguments, MainClass prints its usage and exits 0, while CommandMain exits 100.
 */
package com.mellano.config.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.Test;

import com.mellano.config.JarRun;

/**
 * Starts the packaged jar as a user does and checks the version lines against its manifest.
 */
public class VersionIT {

	@Test
	public void versionLinesComeFromTheManifest() throws Exception {
		Attributes attrs;
		try (JarFile jf = new JarFile(JarRun.JAR)) {
			attrs = jf.getManifest().getMainAttributes();
		}
		// Both version lines end with this date part, so it is built once.
		String date = " Build-Date:" + attrs.getValue("Build-Date");
		String[] r = new JarRun().main("com.mellano.config.core.MainClass").run("-version");
		assertEquals("0", r[0]);
		assertEquals("Product:" + attrs.getValue("Mellano-Product") + " Version:"
				+ attrs.getValue("Mellano-Version") + date, r[1].trim());
		r = new JarRun().main("com.mellano.config.core.cli.CommandMain").run("-version");
		assertEquals("0", r[0]);
		assertEquals("Product:" + attrs.getValue("Implementation-Title") + " Version:"
				+ attrs.getValue("Implementation-Version") + date, r[1].trim());
		r = new JarRun().main("com.mellano.config.core.MainClass").run();
		assertEquals("0", r[0]);
		assertTrue(r[1], r[1].startsWith("Usage:"));
		assertEquals("100", new JarRun().main("com.mellano.config.core.cli.CommandMain").run()[0]);
	}
}
