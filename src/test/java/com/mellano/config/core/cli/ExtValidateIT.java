package com.mellano.config.core.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.ExtValidationFiles;

/**
 * acfg_extvalidate as a user starts it, from the packaged jar, over XML and property rules.
 */
public class ExtValidateIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String[] extvalidate(String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-jar";
		cmd[2] = System.getProperty("config.jar");
		cmd[3] = "acfg_extvalidate";
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(p.waitFor()), out };
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		file.setLastModified(file.lastModified() + 5000);
	}

	@Test
	public void errorsGive42WarningsOnly41AndPassingRules0() throws Exception {
		File dir = ExtValidationFiles.write(tmp.newFolder("conf"), false);
		String p = "-P=" + dir;
		String[] r = extvalidate(p);
		assertEquals(r[1], "42", r[0]);
		assertTrue(r[1], r[1].contains("Error: host is db2 @/mellanoCommon/config/ExternalValidation/ValidationList/xmlHost"));
		assertTrue(r[1], r[1].contains("Warning: mode is slow @/mellanoCommon/config/ExternalValidation/ValidationList/propMode"));
		assertFalse(r[1], r[1].contains("xmlOk") || r[1].contains("propOk"));

		write(new File(dir, "ext.xml"), ExtValidationFiles.XML.replace("db2", "db1"));
		r = extvalidate(p);
		assertEquals(r[1], "41", r[0]);
		assertFalse(r[1], r[1].contains("xmlHost"));

		write(new File(dir, "ext.properties"), ExtValidationFiles.PROPERTIES.replace("slow", "fast"));
		assertEquals("0", extvalidate(p)[0]);

		// getxmlvalue and getproperty in the passing rules' conditions read the other files
		write(new File(dir, "ext.properties"), "mode=fast\nsize=4\n");
		r = extvalidate(p);
		assertEquals(r[1], "42", r[0]);
		assertTrue(r[1], r[1].contains("port is 8080") && r[1].contains("size is 4"));

		// a missing file is reported on its rule; positional arguments and a missing rule root give 100
		new File(dir, "ext.xml").delete();
		r = extvalidate(p);
		assertEquals(r[1], "42", r[0]);
		assertTrue(r[1], r[1].contains("The file ext.xml was not found."));
		assertEquals("100", extvalidate(p, "extra")[0]);
		Files.write(new File(dir, "root.conf").toPath(),
				"<MellanoConfig xmlns:md=\"mellano.com\" version=\"1.1\"><a/></MellanoConfig>".getBytes(StandardCharsets.UTF_8));
		assertEquals("100", extvalidate(p)[0]);
	}
}
