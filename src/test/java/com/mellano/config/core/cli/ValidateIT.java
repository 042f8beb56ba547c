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
 * Starts the packaged jar as a user does: acfg_validate on a sound configuration and on
 * configurations with one fault each.
 */
public class ValidateIT {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String[] validate(String version, String body, String... args) throws Exception {
		File dir = folder.newFolder();
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MellanoConfig xmlns:md=\"mellano.com\" version=\""
				+ version + "\">\n" + body + "\n</MellanoConfig>\n";
		Files.write(new File(dir, "root.conf").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return new JarRun().in(dir).args("acfg_validate", "-P=" + dir.getPath()).run(args);
	}

	private static final String SOUND = "<app><port><md:type>integer</md:type>"
			+ "<md:range><md:min>1</md:min><md:max>9000</md:max></md:range>8080</port>"
			+ "<level><md:type>string</md:type><md:enum><row><val>INFO</val><desc>i</desc></row>"
			+ "<row><val>DEBUG</val><desc>d</desc></row></md:enum>INFO</level></app>";

	@Test
	public void validateReportsEachFaultWithItsNode() throws Exception {
		String[] r = validate("1.1", SOUND, "/app");
		assertEquals(r[1], "0", r[0]);

		r = validate("1.1", SOUND.replace("8080", "80x"), "/app");
		assertEquals(r[1], "42", r[0]);
		assertTrue(r[1], r[1].contains("Error: Invalid integer value 80x. @/app/port"));

		r = validate("1.1", SOUND.replace(">INFO</level>", ">WARN</level>"), "/app");
		assertEquals(r[1], "42", r[0]);
		assertTrue(r[1], r[1].contains("Error: The value WARN is not in the enum list. @/app/level"));

		r = validate("1.0", SOUND, "/app");
		assertEquals(r[1], "41", r[0]);
		assertTrue(r[1], r[1].contains("Warning: The file version 1.0 is older than the current version 1.1"));

		r = validate("1.1", SOUND, "/nothere");
		assertEquals(r[1], "11", r[0]);

		// Exit-point failures count only with -vep.
		String exitPoint = "<app><v><md:type>string</md:type><md:expression>exit-point('no.such.ExitPoint')"
				+ "</md:expression></v></app>";
		r = validate("1.1", exitPoint, "/app");
		assertEquals(r[1], "0", r[0]);
		r = validate("1.1", exitPoint, "-vep", "/app");
		assertEquals(r[1], "42", r[0]);
		assertTrue(r[1], r[1].contains("no.such.ExitPoint"));
		assertTrue(r[1], r[1].contains("@/app/v"));
	}
}
