package com.mellano.config.core.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.JarRun;

/**
 * A command given -ah/-at signs in through the sign-in stand-in (stubs/), found on the class path
 * or in a jar given with -xcp.
 */
public class SignInIT {

	private static final File STUBS = new File(new File(JarRun.JAR).getParentFile(), "test-classes");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The stand-in's classes (mellano/...) from target/test-classes, packed into a jar. */
	private File stubsJar() throws Exception {
		File jar = tmp.newFile("uams.jar");
		Path base = STUBS.toPath();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
				Stream<Path> files = Files.walk(base.resolve("mellano"))) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new JarEntry(base.relativize(f).toString().replace(File.separatorChar, '/')));
				out.write(Files.readAllBytes(f));
			}
		}
		return jar;
	}

	@Test
	public void asmHomeAndTemplateSignIn() throws Exception {
		String p = "-P=" + ChangeCommandsIT.write(tmp.newFolder("conf"));
		File home = tmp.newFolder("asmhome");
		String ah = "-ah=" + home, at = "-at=res/gen/file";
		JarRun withStubs = new JarRun().classPath(STUBS.getPath()).args("acfg_getnode");
		JarRun jarOnly = new JarRun().classPath().args("acfg_getnode");

		// no credential file in the home folder: the sign-in fails, the command still reads
		String[] r = withStubs.run(p, ah, at, "-v", "/app/port");
		assertEquals("0", r[0]);
		assertTrue(r[1], r[1].contains("Login failed") && r[1].endsWith("8080"));
		Files.write(new File(home, "uams_ctc.xml").toPath(), "<ctc/>".getBytes(StandardCharsets.UTF_8));
		assertEquals("8080", withStubs.run(p, ah, at, "-v", "/app/port")[1]);

		// the security product's classes can come from a jar given with -xcp
		r = jarOnly.run(p, ah, at, "-v", "/app/port");
		assertTrue(r[1], r[1].contains("Class not found: mellano.uams.UamsSystem"));
		assertEquals("8080", jarOnly.run(p, "-xcp=" + stubsJar(), ah, at, "-v", "/app/port")[1]);

		// both flags are needed
		assertTrue(withStubs.run(p, ah, "-v", "/app/port")[1].contains("(--asmtemplate) was not provided"));
		assertTrue(withStubs.run(p, at, "-v", "/app/port")[1].contains("(--asmhome) was not provided"));
		assertTrue(withStubs.run(p, "-ah=" + new File(home, "none"), at, "-v", "/app/port")[1]
				.contains("home directory was not found"));
	}
}
