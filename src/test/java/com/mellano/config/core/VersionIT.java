package com.mellano.config.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.Test;

/**
 * Starts the packaged jar as a user does and checks the version lines against its manifest.
 */
public class VersionIT {

	private static final String JAR = System.getProperty("config.jar");

	static String[] run(String... args) throws Exception {
		String[] cmd = new String[args.length + 3];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-cp";
		cmd[2] = JAR;
		System.arraycopy(args, 0, cmd, 3, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(p.waitFor()), out };
	}

	@Test
	public void versionLinesComeFromTheManifest() throws Exception {
		Attributes attrs;
		try (JarFile jf = new JarFile(JAR)) {
			attrs = jf.getManifest().getMainAttributes();
		}
		String date = " Build-Date:" + attrs.getValue("Build-Date");
		String[] r = run("com.mellano.config.core.MainClass", "-version");
		assertEquals("0", r[0]);
		assertEquals("Product:" + attrs.getValue("Mellano-Product") + " Version:"
				+ attrs.getValue("Mellano-Version") + date, r[1].trim());
		r = run("com.mellano.config.core.cli.CommandMain", "-version");
		assertEquals("0", r[0]);
		assertEquals("Product:" + attrs.getValue("Implementation-Title") + " Version:"
				+ attrs.getValue("Implementation-Version") + date, r[1].trim());
		r = run("com.mellano.config.core.MainClass");
		assertEquals("0", r[0]);
		assertTrue(r[1], r[1].startsWith("Usage:"));
	}
}
