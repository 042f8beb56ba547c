/*
 * Runs acfg_validate from the packaged jar over a root.conf built from an XML body for each call,
 * then checks the exit status and the reported message. validate wraps the body in a version 1.1
 * MellanoConfig root, writes it into a fresh folder and runs the jar in that folder with -P
 * pointing at it; the extra arguments name the node to validate. SOUND carries type, range and
 * enum metadata that its values satisfy, and each fault case changes a copy of it or writes its
 * own body to provoke one error.
 */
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
 * Starts the packaged jar as a user does: acfg_validate on a sound configuration and on one
 * with a fault.
 */
public class ValidateIT {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Returns the exit status as text in element 0 and the command output in element 1; the
	 * asserts pass element 1 as the failure message.
	 */
	private String[] validate(String body, String... args) throws Exception {
		File dir = folder.newFolder();
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MellanoConfig xmlns:md=\"mellano.com\" version=\"1.1\">\n"
				+ body + "\n</MellanoConfig>\n";
		Files.write(new File(dir, "root.conf").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return new JarRun().in(dir).args("acfg_validate", "-P=" + dir.getPath()).run(args);
	}

	/**
	 * Valid on purpose: 8080 lies within 1..9000 and INFO is one of the two enum rows.
	 */
	private static final String SOUND = "<app><port><md:type>integer</md:type>"
			+ "<md:range><md:min>1</md:min><md:max>9000</md:max></md:range>8080</port>"
			+ "<level><md:type>string</md:type><md:enum><row><val>INFO</val><desc>i</desc></row>"
			+ "<row><val>DEBUG</val><desc>d</desc></row></md:enum>INFO</level></app>";

	@Test
	public void validateReportsTheFaultWithItsNode() throws Exception {
		String[] r = validate(SOUND, "/app");
		assertEquals(r[1], "0", r[0]);

		// The error names the bad value and, after @, the path of the node that holds it; the
		// status for a validation fault is 42.
		r = validate(SOUND.replace("8080", "80x"), "/app");
		assertEquals(r[1], "42", r[0]);
		assertTrue(r[1], r[1].contains("Error: Invalid integer value 80x. @/app/port"));

		// A start node that does not exist gives status 11 instead of a validation result.
		r = validate(SOUND, "/nothere");
		assertEquals(r[1], "11", r[0]);
	}

	@Test
	public void ignoreClassesAndChildTemplatesHideNoOtherFault() throws Exception {
		// the ignore class of /app/a covers a and its children, not the sibling ab
		String[] r = validate("<app><ab><md:type>integer</md:type>bad</ab><a><md:validation><md:ignoreclass>ALL"
				+ "</md:ignoreclass></md:validation><md:type>integer</md:type>1</a></app>", "/app");
		// ab is a sibling whose name begins with a, and its non-integer value must still be
		// reported even though a carries the ALL ignore class.
		assertEquals(r[1], "42", r[0]);
		assertTrue(r[1], r[1].contains("Error: Invalid integer value bad. @/app/ab"));
		// a child whose inherit points nowhere does not match the child template
		r = validate("<app><tmpls><t1><a>x</a></t1></tmpls><holder><md:childtemplate><md:selectfrom>/app/tmpls/*"
				+ "</md:selectfrom></md:childtemplate><c1><md:inherit>../../tmpls/none</md:inherit></c1></holder></app>", "/app");
		assertEquals(r[1], "42", r[0]);
		assertTrue(r[1], r[1].contains("The child does not match the child template (inherit ../../tmpls/none from /app/tmpls/*). @/app/holder/c1"));
	}
}
